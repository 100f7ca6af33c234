/*
 * Process-wide singleton store of keys to objects, used to hand values between components. The map
 * is created on the first put, and reads either peek at a value or take it out. Every method is
 * synchronized on the one instance.
 */
package com.selbera.android.manager;

import java.util.HashMap;
import java.util.Map;

public class TempDataManager {

    public static final String KEY_OUT_LINK = "out_link";

    private static TempDataManager sInstance;

    private Map<String, Object> mDataMap;

    public static synchronized TempDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new TempDataManager();
        }
        return sInstance;
    }

    public synchronized void putData(String key, Object data) {
        if (mDataMap == null) {
            mDataMap = new HashMap<String, Object>();
        }
        mDataMap.put(key, data);
    }

    /**
     * One-shot hand-off: the entry is gone after this call, so a second call with the same key
     * returns null.
     */
    public synchronized Object removeData(String key) {
        return getValue(key, true);
    }

    public synchronized Object getData(String key) {
        return getValue(key, false);
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value, and also when
     * nothing has ever been put.
     */
    private synchronized Object getValue(String key, boolean remove) {
        Object value = null;

        if (mDataMap != null && mDataMap.containsKey(key)) {
            if (remove) {
                value = mDataMap.remove(key);
            } else {
                value = mDataMap.get(key);
            }
        }

        return value;
    }
}
