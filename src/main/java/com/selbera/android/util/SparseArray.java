package com.selbera.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Values kept in ascending key order (for a row of files, their sequence numbers), read by index.
 */
public class SparseArray<E> {

    private final List<Integer> mKeys = new ArrayList<Integer>();
    private final List<E> mValues = new ArrayList<E>();

    /**
     * With replace, a value already under key is replaced; without it, the new value is kept as
     * well, after those with the same key, so nothing put in is lost.
     */
    public void put(int key, E value, boolean replace) {
        int index = 0;
        // Stays sorted by inserting before the first larger key. Without replace, a new value
        // lands after equal keys: putting 3 into keys [1, 3, 3, 5] inserts at index 3.
        while (index < mKeys.size() && mKeys.get(index) <= key) {
            if (replace && mKeys.get(index) == key) {
                mValues.set(index, value);
                return;
            }
            index++;
        }
        mKeys.add(index, key);
        mValues.add(index, value);
    }

    public int size() {
        return mKeys.size();
    }

    /**
     * The index is the position in key order, not the key.
     */
    public E valueAt(int index) {
        return mValues.get(index);
    }

    public E getByIndex(int index) {
        return valueAt(index);
    }
}
