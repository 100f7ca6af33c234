/*
 * Declares one unit of database work that returns a result of type T.
 */
package com.selbera.android.helper.db;

public interface IDatabaseTask<T> {

    public T handleDatabase();
}
