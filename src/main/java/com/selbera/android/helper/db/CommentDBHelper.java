/*
 * Supplies the comment table's Dao and key column to the base class, which does all the work.
 */
package com.selbera.android.helper.db;

import com.j256.ormlite.dao.Dao;
import com.selbera.android.data.CommentEntity;

import java.sql.SQLException;

/**
 * Data access for CommentEntity rows, keyed by comment id.
 */
public class CommentDBHelper extends BaseDBHelper<CommentEntity, String> {

    /**
     * Each instance holds a database reference until release is called.
     */
    public static CommentDBHelper newInstance() {
        return new CommentDBHelper();
    }

    private CommentDBHelper() {

    }

    /**
     * Left without an initializer, so the value set during the base constructor is kept.
     */
    protected Dao<CommentEntity, String> mCommentDao;

    @Override
    protected Dao<CommentEntity, String> getDao() {
        return mCommentDao;
    }

    @Override
    protected void initDBHelper(DatabaseHelper dbHelper) throws SQLException {
        mCommentDao = dbHelper.getDao(CommentEntity.class);
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }
}
