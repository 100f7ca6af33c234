/*
 * Dialog helpers that show nothing when the activity is null or finishing, plus a visibility
 * setter that ignores a null view and writes only when the visibility actually changes.
 */
package com.selbera.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class ViewUtil {

    /**
     * A message with one action button and a cancel button.
     */
    public static void aleartMessage(int msg, int btn, DialogInterface.OnClickListener listener, Activity activity) {
        // With no live activity the dialog is skipped, so the listener is never called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The cancel button has no listener, so it only closes the dialog and never calls the
        // given one.
        new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(btn, listener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * A message with an OK button.
     */
    public static void aleartMessage(int msg, DialogInterface.OnClickListener listener, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(android.R.string.ok, listener).show();
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
