/*
 * Queries and updates the "album" table through an ORMLite Dao that the base class sets up. List
 * queries return null when SQL fails, and single updates return false. Count changes and column
 * copies run as SQL expressions, so the database computes the new value without the row being read
 * first. Each instance comes from newInstance and holds a database reference until release is
 * called.
 */
package com.selbera.android.helper.db;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.selbera.android.data.AlbumEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for AlbumEntity rows. Joined albums are the user's own list; albums stored only
 * because a friend shares them have has_joined false.
 */
public class AlbumDBHelper extends BaseDBHelper<AlbumEntity, String> {

    /**
     * Each call makes a new instance with its own database reference, which the caller must
     * release.
     */
    public static AlbumDBHelper newInstance() {
        return new AlbumDBHelper();
    }

    private AlbumDBHelper() {

    }

    public List<AlbumEntity> listJoinedAlbums() {
        List<AlbumEntity> result = null;
        try {
            // Returns null, not an empty list, when the query fails.
            result = mAlbumDao.queryBuilder().where().eq("has_joined", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The albums owned by uid; with onlyJoined, only those the user has joined.
     */
    public List<AlbumEntity> listUserAlbums(String uid, boolean onlyJoined) {
        List<AlbumEntity> result = null;
        try {
            // With onlyJoined false the joined flag is not checked, so that owner's albums that
            // are stored only as friends' albums are included too.
            Where<AlbumEntity, String> where = mAlbumDao.queryBuilder().where().eq("owner", uid);
            if (onlyJoined) {
                where.and().eq("has_joined", true);
            }
            result = where.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<AlbumEntity> listUserAlbums(String uid) {
        return listUserAlbums(uid, false);
    }

    /**
     * Friends' albums the user has not joined.
     */
    public List<AlbumEntity> listAllFriendAlbums() {
        return listAlbums(false, null);
    }

    /**
     * Albums with the given joined flag, of one owner unless owner is empty.
     */
    public List<AlbumEntity> listAlbums(boolean joined, String owner) {
        List<AlbumEntity> result = null;
        QueryBuilder<AlbumEntity, String> builder = mAlbumDao.queryBuilder();
        try {
            Where<AlbumEntity, String> where = builder.where().eq("has_joined", joined);
            // A null or empty owner leaves the joined flag as the only filter.
            if (!TextUtils.isEmpty(owner)) {
                where.and().eq("owner", owner);
            }
            // Runs through the builder that owns the where clause, so both conditions apply.
            result = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int deleteAlbums(String owner, boolean joined) {
        int result = 0;
        DeleteBuilder<AlbumEntity, String> deleteBuilder = mAlbumDao.deleteBuilder();
        try {
            // Only rows matching both the owner and the joined flag are removed; the result is the
            // number of rows deleted.
            deleteBuilder.where().eq("owner", owner).and().eq("has_joined", joined);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Updates a stored album; with keepLocalField the stored phone-only fields are kept (an album
     * from an event carries none). False when the album is not stored.
     */
    public boolean update(AlbumEntity album, boolean keepLocalField) {
        if (keepLocalField) {
            // The stored row is read first, and its phone-only fields are copied into album before
            // the full-row update.
            AlbumEntity local = queryById(album.getId());
            if (local == null) {
                return false;
            }
            album.copyLocalField(local);
        }
        return update(album);
    }

    /**
     * Adds or takes one from a count column; a count never goes below 0.
     */
    public boolean changeSize(String id, String column, boolean isIncrease) {
        return changeColumnSize(mAlbumDao.updateBuilder(), id, column, isIncrease);
    }

    /**
     * Package access lets other helpers in this package reuse it; the key column is always "id"
     * here.
     */
    static <T> boolean changeColumnSize(UpdateBuilder<T, String> updateBuilder, String id, String column,
            boolean isIncrease) {
        try {
            Where<T, String> where = updateBuilder.where().eq("id", id);
            // On a decrease, rows already at 0 don't match, so nothing changes and the method
            // returns false: a count of 0 stays 0, and a count of 3 becomes 2.
            if (!isIncrease) {
                where.and().gt(column, 0);
            }
            // The new value is computed in SQL from the current one; for column "likes" the
            // expression is likes + 1 or likes - 1.
            updateBuilder.updateColumnExpression(column, column + (isIncrease ? " + 1" : " - 1"));
            return updateBuilder.update() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean refreshUpdateMembersTime(String id) {
        // Stores the current time in milliseconds since the epoch.
        return updateColumnValueById(id, "update_members_time", System.currentTimeMillis());
    }

    public boolean resetOldSize(String id) {
        return setColumnToColumn(id, "old_size", "size");
    }

    public boolean resetOldMember(String id) {
        return setColumnToColumn(id, "old_members", "members");
    }

    private boolean setColumnToColumn(String id, String column, String fromColumn) {
        UpdateBuilder<AlbumEntity, String> updateBuilder = mAlbumDao.updateBuilder();
        try {
            // fromColumn is used as an SQL expression, so for resetOldSize old_size takes the
            // value that size has in the same row when the update runs.
            updateBuilder.updateColumnExpression(column, fromColumn).where().eq("id", id);
            return updateBuilder.update() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setHasLoadEarliestFile(String id) {
        return updateColumnValueById(id, "has_load_earliest_file", true);
    }

    public boolean updateCover(String id, String cover) {
        return updateColumnValueById(id, "cover", cover);
    }

    public boolean updateOwner(String id, String owner) {
        return updateColumnValueById(id, "owner", owner);
    }

    /**
     * Declared without an initializer: the base constructor assigns it through initDBHelper before
     * this class's field initializers run, and an initializer would overwrite that value.
     */
    protected Dao<AlbumEntity, String> mAlbumDao;

    @Override
    protected Dao<AlbumEntity, String> getDao() {
        return mAlbumDao;
    }

    @Override
    protected void initDBHelper(DatabaseHelper dbHelper) throws SQLException {
        mAlbumDao = dbHelper.getDao(AlbumEntity.class);
    }

    @Override
    protected String getIdColumnName() {
        // updateColumnValueById filters on this column name.
        return "id";
    }
}
