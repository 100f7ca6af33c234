/*
 * Reads screen size, orientation and density from the app's resources, and tells whether the
 * caller is on the main thread.
 */
package com.solrinia.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.solrinia.core.BaseInfoManager;

public class UIUtils {

    public static int getWidthPixels() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightPixels() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dip2px(int dip) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input: 3 dip
        // at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dip * dm.density + 0.5f);
    }

    public static boolean isUIThread() {
        // True only when the calling thread's looper is the main looper; a thread with no looper
        // gets false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The application's resources; the system's before the core is initialised (dip2px may run
     * in a class's static fields).
     */
    private static Resources getResources() {
        // The fallback system resources report the device's display, but not resources defined by
        // the app.
        Context context = BaseInfoManager.getInstance().getContext();
        return context != null ? context.getResources() : Resources.getSystem();
    }
}
