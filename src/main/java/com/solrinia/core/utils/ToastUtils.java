package com.solrinia.core.utils;

import android.widget.Toast;

import com.solrinia.core.BaseInfoManager;

public class ToastUtils {

    /**
     * Shows the text on the main thread, posting there when called from another thread.
     */
    public static void showToast(final int resId) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseInfoManager.getInstance().getContext(), resId, Toast.LENGTH_SHORT).show();
            }
        };
        // Toasts are shown on the main thread. Off it, the toast is posted to the main handler and
        // shows later, after this method returns.
        if (UIUtils.isUIThread()) {
            show.run();
        } else {
            BaseInfoManager.getInstance().getMainHandler().post(show);
        }
    }
}
