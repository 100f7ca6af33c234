package com.selbera.android.helper.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.selbera.android.data.Event;

import java.sql.SQLException;

/**
 * Data access for the events kept for the user to see, keyed by event id.
 */
public class EventDBHelper extends BaseDBHelper<Event, String> {

    /**
     * Each call makes a new helper. mEventDao stays null until initDBHelper has run.
     */
    public static EventDBHelper newInstance() {
        return new EventDBHelper();
    }

    private EventDBHelper() {

    }

    /**
     * Deletes the events about the object with this id.
     */
    public int deleteByObjID(String objId) {
        // A failed delete is only logged and returns 0, the same as when no event matched objId.
        int result = 0;
        DeleteBuilder<Event, String> deleteBuilder = mEventDao.deleteBuilder();
        try {
            deleteBuilder.where().eq("obj_id", objId);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected Dao<Event, String> mEventDao;

    @Override
    protected Dao<Event, String> getDao() {
        return mEventDao;
    }

    @Override
    protected void initDBHelper(DatabaseHelper dbHelper) throws SQLException {
        mEventDao = dbHelper.getDao(Event.class);
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }
}
