/*
 * Gives each table helper a common set of key-based operations on top of the Dao that a subclass
 * supplies. The constructor borrows the DatabaseHelper and lets the subclass fetch its Dao before
 * any operation runs, and release gives the reference back once. Every operation catches SQL
 * errors, prints them and returns a neutral value.
 */
package com.selbera.android.helper.db;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.solrinia.core.BaseInfoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the table helpers. Each instance holds one reference to the shared DatabaseHelper
 * (OpenHelperManager counts them) until release(). SQL errors are printed and turned into null,
 * false or 0 results.
 */
public abstract class BaseDBHelper<T, ID> {

    /**
     * Obtained from OpenHelperManager rather than created here; it also supplies the writable
     * database for transactions.
     */
    private DatabaseHelper mDatabaseHelper;

    private boolean mIsReleased;

    protected BaseDBHelper() {
        mDatabaseHelper = OpenHelperManager.getHelper(BaseInfoManager.getInstance().getContext(),
                DatabaseHelper.class);
        try {
            // Called from the constructor, so subclass fields are not yet initialized; an SQL
            // error here leaves the subclass Dao null.
            initDBHelper(mDatabaseHelper);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected abstract Dao<T, ID> getDao();

    protected abstract void initDBHelper(DatabaseHelper dbHelper) throws SQLException;

    protected abstract String getIdColumnName();

    public boolean updateColumnValueById(ID id, String columnName, Object value) {
        UpdateBuilder<T, ID> updateBuilder = getDao().updateBuilder();
        try {
            // True only when a row with that id was updated; a missing id gives false.
            updateBuilder.updateColumnValue(columnName, value).where().eq(getIdColumnName(), id);
            return updateBuilder.update() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a transaction on the database; the caller ends it with commit(null).
     */
    public AndroidDatabaseConnection beginTransation() {
        // The second argument marks the connection as read-write.
        AndroidDatabaseConnection connection = new AndroidDatabaseConnection(
                mDatabaseHelper.getWritableDatabase(), true);
        // Turning off auto-commit opens the transaction, and nothing is saved until the caller
        // commits.
        connection.setAutoCommit(false);
        return connection;
    }

    public boolean deleteById(ID id) {
        try {
            return getDao().deleteById(id) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public T queryById(ID id) {
        try {
            // Gives null both for an unknown id and for an SQL error.
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean idExists(ID id) {
        try {
            return getDao().idExists(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean update(T data) {
        try {
            return getDao().update(data) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean create(T data) {
        try {
            return getDao().create(data) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A new row's generated id is written back into data.
     */
    public boolean updateOrCreate(T data) {
        try {
            Dao.CreateOrUpdateStatus status = getDao().createOrUpdate(data);
            // True when a row was either inserted or changed.
            return status.isCreated() || status.isUpdated();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All rows in one transaction.
     */
    public boolean updateOrCreateList(final List<T> dataList) {
        // A null or empty list returns false without touching the database.
        if (ListUtils.isEmpty(dataList)) {
            return false;
        }
        try {
            return getDao().callBatchTasks(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    for (T data : dataList) {
                        // The status of each row is ignored: the batch returns true when no row
                        // threw, and any exception makes the whole call return false.
                        getDao().createOrUpdate(data);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isOpen() {
        // A released helper reports itself closed even while other helpers keep the database open.
        return !mIsReleased && mDatabaseHelper.isOpen();
    }

    /**
     * Gives back this helper's reference; the database closes when the last one is released.
     */
    public synchronized void release() {
        // The flag turns repeated calls into no-ops, so this instance lowers OpenHelperManager's
        // shared count only once.
        if (!mIsReleased) {
            mIsReleased = true;
            OpenHelperManager.releaseHelper();
        }
    }
}
