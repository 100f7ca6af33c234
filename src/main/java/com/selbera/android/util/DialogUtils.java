package com.selbera.android.util;

import android.app.AlertDialog;

import com.solrinia.core.utils.ActivityManager;

public class DialogUtils {

    /**
     * A dialog builder on the activity in the foreground.
     */
    public static AlertDialog.Builder create() {
        // Built on whichever activity is current at call time, not the caller's.
        return new AlertDialog.Builder(ActivityManager.getInstance().getCurrentActivity());
    }
}
