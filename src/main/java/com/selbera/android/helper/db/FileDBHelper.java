/*
 * Reads and deletes FileEntity rows through the ORMLite Dao that initDBHelper takes from
 * DatabaseHelper, so mFileDao must be set before any other method runs. Files belong to an album
 * and, within it, to a batch: batch queries match both album and batch_id, and results are ordered
 * by seq_num, newest first unless asked otherwise. Each method catches SQLException, prints it and
 * returns its starting value: null for queries, 0 for counts, or no further effect.
 */
package com.selbera.android.helper.db;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for FileEntity rows, keyed by id and found by album and batch_id.
 */
public class FileDBHelper extends BaseDBHelper<FileEntity, String> {

    public static FileDBHelper newInstance() {
        return new FileDBHelper();
    }

    private FileDBHelper() {

    }

    /**
     * Adds or takes one from a count column ("likes", "comments", "downloads", "shares"); a count
     * never goes below 0.
     */
    public boolean changeSize(String id, String column, boolean isIncrease) {
        // Passes this table's update builder to AlbumDBHelper.changeColumnSize, so files and
        // albums share one rule for changing counts.
        return AlbumDBHelper.changeColumnSize(mFileDao.updateBuilder(), id, column, isIncrease);
    }

    public int deleteAlbumFiles(String albumId) {
        int result = 0;
        // Returns how many rows the delete removed, or 0 when it fails.
        DeleteBuilder<FileEntity, String> deleteBuilder = mFileDao.deleteBuilder();
        try {
            deleteBuilder.where().eq("album", albumId);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void deleteBatchsFiles(List<Batch> batchs) {
        // A null or empty list deletes nothing.
        if (ListUtils.isEmpty(batchs)) {
            return;
        }
        for (Batch batch : batchs) {
            // A new builder per batch keeps each delete's where clause separate; a failure on one
            // batch is printed and the loop moves on to the next.
            DeleteBuilder<FileEntity, String> deleteBuilder = mFileDao.deleteBuilder();
            try {
                deleteBuilder.where().eq("album", batch.getAlbum_id()).and().eq("batch_id", batch.getBatch_id());
                deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The batch's files by sequence number, ascending or descending.
     */
    public List<FileEntity> queryBatchFiles(Batch batch, boolean isAsc) {
        List<FileEntity> result = null;
        QueryBuilder<FileEntity, String> builder = mFileDao.queryBuilder();
        try {
            builder.where().eq("album", batch.getAlbum_id()).and().eq("batch_id", batch.getBatch_id());
            builder.orderBy("seq_num", isAsc);
            result = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The batch's files whose content is not on the server yet (placeholders and files without
     * content), by sequence number.
     */
    public List<FileEntity> queryUnfinishedBatchFiles(Batch batch) {
        List<FileEntity> result = null;
        QueryBuilder<FileEntity, String> builder = mFileDao.queryBuilder();
        try {
            // where.and(a, b, c) joins the three clauses already added to this Where. The or needs
            // its isNull branch because in SQL a null status never matches ne; for example, status
            // null or "pending" is returned, and "active" is not.
            Where<FileEntity, String> where = builder.where();
            where.and(where.eq("album", batch.getAlbum_id()), where.eq("batch_id", batch.getBatch_id()),
                    where.or(where.isNull("status"), where.ne("status", "active")));
            builder.orderBy("seq_num", true);
            result = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The album's newest file, or null.
     */
    public FileEntity queryLatestFile4Album(String albumId) {
        FileEntity result = null;
        QueryBuilder<FileEntity, String> builder = mFileDao.queryBuilder();
        try {
            builder.where().eq("album", albumId);
            // Files sharing one create_date are told apart by seq_num, highest first;
            // queryForFirst gives null when the album has no files.
            builder.orderBy("create_date", false).orderBy("seq_num", false);
            result = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<FileEntity> listForBatchId(List<String> batchIds) {
        List<FileEntity> result = null;
        // A null or empty id list returns null without querying.
        if (ListUtils.isEmpty(batchIds)) {
            return result;
        }
        try {
            result = mFileDao.queryBuilder().where().in("batch_id", batchIds).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A page of the album's files (of one owner unless ownerUid is empty), ordered by the column
     * dbSort names, highest first, then newest first.
     */
    public List<FileEntity> listForNomal(String albumId, String ownerUid, String dbSort, int start, int limit) {
        List<FileEntity> result = null;
        QueryBuilder<FileEntity, String> builder = mFileDao.queryBuilder();
        try {
            Where<FileEntity, String> where = builder.where().eq("album", albumId);
            if (!TextUtils.isEmpty(ownerUid)) {
                where.and().eq("owner", ownerUid);
            }
            builder.orderBy(dbSort, false);
            // Skips a second create_date ordering when dbSort already is create_date; for dbSort
            // "likes" the order is likes, create_date, then seq_num, all descending.
            if (!"create_date".equals(dbSort)) {
                builder.orderBy("create_date", false);
            }
            builder.orderBy("seq_num", false);
            // start counts rows to skip: with start 20 and limit 20, rows 21 to 40 of the ordering
            // come back.
            builder.offset((long) start).limit((long) limit);
            result = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected Dao<FileEntity, String> mFileDao;

    @Override
    protected Dao<FileEntity, String> getDao() {
        return mFileDao;
    }

    @Override
    protected void initDBHelper(DatabaseHelper dbHelper) throws SQLException {
        mFileDao = dbHelper.getDao(FileEntity.class);
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }
}
