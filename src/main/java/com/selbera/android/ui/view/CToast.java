package com.selbera.android.ui.view;

import android.widget.Toast;

import com.solrinia.core.BaseInfoManager;

/**
 * The app's short toast, shown with the application context so it outlives the calling screen.
 */
public class CToast {

    public static void showToast(int resId) {
        showToast(BaseInfoManager.getInstance().getContext().getString(resId));
    }

    public static void showToast(String text) {
        Toast.makeText(BaseInfoManager.getInstance().getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
