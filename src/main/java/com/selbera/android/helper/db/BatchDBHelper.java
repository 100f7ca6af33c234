/*
 * Reads and changes Batch rows through an ORMLite Dao that initDBHelper stores in mBatchDao, so
 * any method used before that call works on a null Dao. Each method builds a query, update or
 * delete builder filtered mostly by album_id and batch_id, and runs it. A SQLException is printed
 * and turned into a fallback: null for lists and single rows, false for checks and 0 for counts.
 * Status 3 marks a locked batch; resetWaitStatus moves it back to status 2, the value
 * queryWaitUploadBatch reads.
 */
package com.selbera.android.helper.db;

import android.text.TextUtils;

import com.selbera.android.data.Batch;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class BatchDBHelper extends BaseDBHelper<Batch, Integer> {

    private static final String TAG = "BatchDBHelper";

    public static BatchDBHelper newInstance() {
        return new BatchDBHelper();
    }

    private BatchDBHelper() {

    }

    /**
     * Filters on album_id, adding owner equality only when owner is non-null and non-empty; on a
     * SQLException the builder is returned with whatever where clause was built so far.
     */
    private QueryBuilder createOwnerAlbumBuilder(String albumID, String owner) {
        QueryBuilder<Batch, Integer> queryBuilder = mBatchDao.queryBuilder();
        try {
            Where<Batch, Integer> where = queryBuilder.where();
            where.eq("album_id", albumID);
            if (!TextUtils.isEmpty(owner)) {
                where.and().eq("owner", owner);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return queryBuilder;
    }

    /**
     * Returns the first row matching both batch_id and album_id, or null when none matches or the
     * query fails.
     */
    public Batch queryBatch(String batchID, String albumID) {
        Batch result = null;
        QueryBuilder<Batch, ?> builder = mBatchDao.queryBuilder();
        try {
            builder.where().eq("batch_id", batchID).and()
                    .eq("album_id", albumID);
            result = builder.queryForFirst();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Pages batches newest first by create_date; offset 20 with count 10 yields the 21st to 30th
     * newest. Returns null on failure.
     */
    public List<Batch> listBatchSplit(String albumID, String owner, int offset, int count) {
        List<Batch> batchs = null;
        QueryBuilder queryBuilder = createOwnerAlbumBuilder(albumID, owner);
        try {
            queryBuilder.orderBy("create_date", false);
            queryBuilder.offset(offset).limit(count);
            batchs = queryBuilder.query();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return batchs;
    }

    /**
     * Shorthand for lowering size by one.
     */
    public void decreaseFileSize(String batchID, String albumID) {
        decreaseFileSize(batchID, albumID, 1);
    }

    /**
     * The column expression "size + count" lets the database add in one UPDATE without reading the
     * row first; count 3 turns size 5 into 8, and a negative count lowers it.
     */
    public void increateFileSize(String batchID, String albumID, int count) {
        UpdateBuilder<Batch, Integer> updateBuilder = getDao().updateBuilder();
        try {
            updateBuilder.where().eq("batch_id", batchID).and()
                    .eq("album_id", albumID);
            updateBuilder.updateColumnExpression("size", "size + " + count);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when at least one row matched and was updated; false on no match or on error.
     */
    public boolean updateCreateDate(String batchID, String albumID, String createDate) {
        boolean isSuccess = false;
        UpdateBuilder<Batch, Integer> updateBuilder = getDao().updateBuilder();
        try {
            updateBuilder.where().eq("batch_id", batchID).and()
                    .eq("album_id", albumID);
            updateBuilder.updateColumnValue("create_date", createDate);
            isSuccess = updateBuilder.update() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Subtracts in one UPDATE; size can reach zero or below, and such rows are what
     * deleteInvalidBatch removes.
     */
    public void decreaseFileSize(String batchID, String albumID, int count) {
        UpdateBuilder<Batch, Integer> updateBuilder = getDao().updateBuilder();
        try {
            updateBuilder.where().eq("batch_id", batchID).and()
                    .eq("album_id", albumID);
            updateBuilder.updateColumnExpression("size", "size - " + count);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses ge, so batches whose create_date equals beginTime are included. Returns null on
     * failure.
     */
    public List<Batch> queryNewBatchs(String albumID, String beginTime) {
        List<Batch> result = null;
        QueryBuilder<Batch, Integer> batchBuilder = getDao().queryBuilder();
        try {
            batchBuilder.where().eq("album_id", albumID).and()
                    .ge("create_date", beginTime);
            result = batchBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when any batch in the album has a status other than 1; an error makes it false, reading
     * as no unfinished batch.
     */
    public boolean existsUnfinishedBatch(String albumID) {
        boolean result = true;
        QueryBuilder<Batch, Integer> batchBuilder = getDao().queryBuilder();
        try {
            batchBuilder.where().eq("album_id", albumID).and()
                    .ne("status", 1);
            result = batchBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Covers every album; returns null on failure.
     */
    public List<Batch> queryWaitUploadBatch() {
        List<Batch> batchs = null;
        QueryBuilder<Batch, Integer> batchBuilder = getDao().queryBuilder();
        try {
            batchs = batchBuilder.where().eq("status", 2)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return batchs;
    }

    /**
     * Returns every locked (status 3) batch to status 2 and gives the number of rows changed, or 0
     * on failure.
     */
    public int resetWaitStatus() {
        int result = 0;
        UpdateBuilder<Batch, Integer> updateBuilder = getDao().updateBuilder();
        try {
            updateBuilder.updateColumnValue("status",
                    2).where()
                    .eq("status", 3);
            result = updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Marks the row with this database id as status 3, the value resetWaitStatus later undoes.
     */
    public boolean lockBatch(int batchIDInDB) {
        return updateStatus(batchIDInDB, 3);
    }

    public boolean updateStatus(int batchIDInDB, int status) {
        return updateColumnValueById(batchIDInDB, "status", status);
    }

    /**
     * All deletes run inside one transaction committed at the end with no savepoint; a failed
     * commit is only printed.
     */
    public void deleteBatchs(List<Batch> batchs) {
        AndroidDatabaseConnection adc = beginTransation();
        for (Batch batch : batchs) {
            deleteById(batch.getBatchIDInDB());
        }
        try {
            adc.commit(null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every batch whose size is zero or negative, such as one driven down by
     * decreaseFileSize.
     */
    public void deleteInvalidBatch() {
        DeleteBuilder<Batch, Integer> deleteBuilder = getDao().deleteBuilder();
        try {
            deleteBuilder.where().le("size", 0);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only existence matters, so one row is enough; true when that query returns a non-empty list,
     * false on error.
     */
    public boolean existsOwnerBatch(String albumID, String owner) {
        boolean result = true;
        QueryBuilder builder = createOwnerAlbumBuilder(albumID, owner);
        builder.limit(1);
        try {
            List<Batch> data = builder.query();
            result = !ListUtils.isEmpty(data);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns the number of rows deleted for the album, or 0 on failure.
     */
    public int deleteAlbumBatch(String albumID) {
        int result = 0;
        DeleteBuilder<Batch, Integer> deleteBuilder = getDao().deleteBuilder();
        try {
            deleteBuilder.where().eq("album_id", albumID);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null until initDBHelper fills it; getDao returns this same reference.
     */
    protected Dao<Batch, Integer> mBatchDao;

    @Override
    protected Dao<Batch, Integer> getDao() {
        return mBatchDao;
    }

    @Override
    protected void initDBHelper(DatabaseHelper dbHelper) throws SQLException {
        mBatchDao = dbHelper.getDao(Batch.class);
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }

}
