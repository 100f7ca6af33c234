package com.solrinia.core.entity;

/**
 * A mutable pair of an int key and a value, e.g. a status code and a parsed body.
 */
public class IntKeyEntry<T> {
    private int mKey;
    private T mValue;

    public IntKeyEntry(int key, T value) {
        mKey = key;
        mValue = value;
    }

    public int getKey() {
        return mKey;
    }

    public T getValue() {
        return mValue;
    }

    /**
     * Sets both at once, so an entry is reused and key and value stay paired.
     */
    public void setValuePair(int key, T value) {
        mKey = key;
        mValue = value;
    }
}
