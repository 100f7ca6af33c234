package com.selbera.android.util;

/**
 * Unbinds this device from the push service: nothing is registered with it, so there is nothing
 * to unbind. (The server side, DELETE user/push/{rid}, is
 * sent by UserManager.logout itself.)
 */
public class UnbindDevice {

    private static final String TAG = "UnbindDevice";

    public static void unbindDevice(boolean logout) {
        LogUtil.d(TAG, "unbindDevice logout=" + logout);
    }
}
