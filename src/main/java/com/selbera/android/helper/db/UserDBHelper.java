package com.selbera.android.helper.db;

import com.j256.ormlite.dao.Dao;
import com.selbera.android.data.UserInfo;

import java.sql.SQLException;

/**
 * Data access for the signed-in user's UserInfo row. Each getInstance() is a new helper that the
 * caller releases.
 */
public class UserDBHelper extends BaseDBHelper<UserInfo, String> {

    /**
     * Despite the name, every call returns a new helper, not a shared one.
     */
    public static UserDBHelper getInstance() {
        return new UserDBHelper();
    }

    private UserDBHelper() {

    }

    protected Dao<UserInfo, String> mUserDao;

    @Override
    protected Dao<UserInfo, String> getDao() {
        return mUserDao;
    }

    @Override
    protected void initDBHelper(DatabaseHelper dbHelper) throws SQLException {
        mUserDao = dbHelper.getDao(UserInfo.class);
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }
}
