/*
 * Typed access to a named private SharedPreferences file: value() makes a handle for one key whose
 * default fixes the stored type, and each get, put or remove opens the file anew through
 * BaseInfoManager's context, so BaseInfoManager.init must have run first. Handles are inner
 * instances bound to the file that made them.
 */
package com.solrinia.core.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrinia.core.BaseInfoManager;

/**
 * A named preference file whose values are typed handles. The file is opened on each access
 * through the context in BaseInfoManager.
 */
public class PreferenceFile {
    private final String mName;

    private PreferenceFile(String name) {
        mName = name;
    }

    public static PreferenceFile newInstance(String name) {
        return new PreferenceFile(name);
    }

    /**
     * @param defValue read back while the key is unset; its type (String, Boolean, Integer or
     *                 Long) is the value's type.
     */
    public <T> SharedPreference<T> value(String key, T defValue) {
        return new SharedPreference<T>(key, defValue);
    }

    private SharedPreferences getSharedPreferences() {
        return BaseInfoManager.getInstance().getContext()
                .getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    public class SharedPreference<T> {
        private final String mKey;
        private final T mDefValue;

        private SharedPreference(String key, T defValue) {
            mKey = key;
            mDefValue = defValue;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            SharedPreferences sp = getSharedPreferences();
            Object value;
            // The default's type picks the getter; any other type, null included, is read as a
            // String, so a null default gives a String handle.
            if (mDefValue instanceof Boolean) {
                value = sp.getBoolean(mKey, (Boolean) mDefValue);
            } else if (mDefValue instanceof Integer) {
                value = sp.getInt(mKey, (Integer) mDefValue);
            } else if (mDefValue instanceof Long) {
                value = sp.getLong(mKey, (Long) mDefValue);
            } else {
                value = sp.getString(mKey, (String) mDefValue);
            }
            return (T) value;
        }

        public void put(T value) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // The value's own type picks the setter, not the default's; a null value falls through
            // to putString, which SharedPreferences treats as removing the key.
            if (value instanceof Boolean) {
                editor.putBoolean(mKey, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(mKey, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(mKey, (Long) value);
            } else {
                editor.putString(mKey, (String) value);
            }
            // apply writes to disk in the background, while the in-memory value is visible to the
            // next get at once.
            editor.apply();
        }

        public void remove() {
            getSharedPreferences().edit().remove(mKey).apply();
        }
    }
}
