package com.selbera.android.helper.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe list helpers.
 */
public class ListUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Returns the list stored under key, putting a new empty one there first if there is none.
     */
    public static <K, V> List<V> checkToInitMapList(Map<K, List<V>> map, K key) {
        // map must not be null. A key mapped to null also gets a fresh list, which replaces the
        // null.
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        return list;
    }

    /**
     * A new list holding the same entries; null for null.
     */
    public static <T> List<T> cloneList(List<T> list) {
        // Only the list is new; the entries are the same objects as in the original list.
        return list == null ? null : new ArrayList<T>(list);
    }
}
