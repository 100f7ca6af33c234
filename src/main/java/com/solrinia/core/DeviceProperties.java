/*
 * Lazily created singleton that reports the device's brand and product names straight from
 * android.os.Build.
 */
package com.solrinia.core;

import android.os.Build;

public class DeviceProperties {
    private static DeviceProperties sInstance;

    private DeviceProperties() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DeviceProperties getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceProperties();
        }
        return sInstance;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }
}
