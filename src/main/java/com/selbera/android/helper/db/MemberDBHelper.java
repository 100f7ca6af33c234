/*
 * Reads and writes MemberEntity rows, which have integer ids, through the Dao that initDBHelper
 * takes from DatabaseHelper, so mMemberDao must be set first. Rows are found by their album_id and
 * user_id columns. updateMember4Album writes several rows at once and runs them on the connection
 * beginTransation returns; the other methods make one call each. SQLException is printed and turns
 * into false or null.
 */
package com.selbera.android.helper.db;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.selbera.android.data.MemberEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for MemberEntity rows: one row per album and user.
 */
public class MemberDBHelper extends BaseDBHelper<MemberEntity, Integer> {

    public static MemberDBHelper newInstance() {
        return new MemberDBHelper();
    }

    private MemberDBHelper() {

    }

    public boolean deleteAlbumMember(String albumId, String userId) {
        DeleteBuilder<MemberEntity, Integer> deleteBuilder = mMemberDao.deleteBuilder();
        try {
            deleteBuilder.where().eq("album_id", albumId).and().eq("user_id", userId);
            // True only when at least one row matched both the album and the user.
            return deleteBuilder.delete() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the album's stored members with memberList, in one transaction.
     */
    public void updateMember4Album(String albumId, List<MemberEntity> memberList) {
        AndroidDatabaseConnection adc = beginTransation();
        try {
            // The delete runs before the creates so the new list is not added beside the old rows.
            // A null list only clears the album's members, and that is still committed.
            DeleteBuilder<MemberEntity, Integer> deleteBuilder = mMemberDao.deleteBuilder();
            deleteBuilder.where().eq("album_id", albumId);
            deleteBuilder.delete();
            if (memberList != null) {
                for (MemberEntity member : memberList) {
                    mMemberDao.create(member);
                }
            }
            adc.commit(null);
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                // If the delete or any create throws, rolling back leaves the album with the
                // members it had before.
                adc.rollback(null);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    public List<MemberEntity> listByAlbumId(String albumId) {
        List<MemberEntity> result = null;
        try {
            result = mMemberDao.queryBuilder().where().eq("album_id", albumId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A stored membership of the user with this id, in any album.
     */
    public MemberEntity queryById(String userId) {
        MemberEntity result = null;
        try {
            // One user can have a row in each album, and with no ordering, which of those rows
            // comes first is not fixed; null when the user has none.
            result = mMemberDao.queryBuilder().where().eq("user_id", userId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected Dao<MemberEntity, Integer> mMemberDao;

    @Override
    protected Dao<MemberEntity, Integer> getDao() {
        return mMemberDao;
    }

    @Override
    protected void initDBHelper(DatabaseHelper dbHelper) throws SQLException {
        mMemberDao = dbHelper.getDao(MemberEntity.class);
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }
}
