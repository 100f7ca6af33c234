package com.selbera.android.util;

/**
 * Stand-in for unbinding this device from the push service, which is not rebuilt here: nothing is
 * registered with it, so there is nothing to unbind. (The server side, DELETE user/push/{rid}, is
 * sent by UserManager.logout itself.)
 */
public class UnbindDevice {

    private static final String TAG = "UnbindDevice";

    /**
     * Only logs the flag, so calling it repeatedly has no effect.
     */
    public static void unbindDevice(boolean logout) {
        LogUtil.d(TAG, "unbindDevice logout=" + logout);
    }
}
