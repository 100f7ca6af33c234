package com.selbera.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.selbera.R;

/**
 * One modal progress dialog at a time, shown while a request runs.
 */
public class LoadingDialog {

    private static Dialog sDialog;

    public static void show(Context context) {
        dismiss();
        sDialog = new Dialog(context);
        sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sDialog.setContentView(R.layout.loading_dialog_detail);
        sDialog.setCancelable(false);
        sDialog.show();
    }

    public static void dismiss() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            sDialog = null;
        }
    }
}
