/*
 * Carries an int type plus a map of named values, and its getters convert each value when it is
 * read.
 */
package com.selbera.android.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A message TransitionManager hands to the listeners registered for its type, with named extras.
 */
public class TransitionMessage {

    private final int mMsgType;

    private final Map<String, Object> mExtras = new HashMap<String, Object>();

    public TransitionMessage(int msgType) {
        mMsgType = msgType;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public void putExtra(String key, Object value) {
        // Putting a key again replaces the earlier value.
        mExtras.put(key, value);
    }

    public Object getObject(String key) {
        return mExtras.get(key);
    }

    public String getString(String key) {
        Object value = mExtras.get(key);
        // Any stored object is turned into text with toString, so an Integer 5 gives "5".
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = mExtras.get(key);
        // A missing key, or a value of another type such as the string "true", returns defValue.
        return value instanceof Boolean ? (Boolean) value : defValue;
    }
}
