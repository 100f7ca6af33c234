/*
 * Reads and updates stored contacts through the base class, and adds a lookup by registered
 * account and a full listing.
 */
package com.selbera.android.helper.db;

import com.j256.ormlite.dao.Dao;
import com.selbera.android.data.Contact;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for the phone contacts sent to the server, keyed by number.
 */
public class ContactDBHelper extends BaseDBHelper<Contact, String> {

    public static ContactDBHelper newInstance() {
        return new ContactDBHelper();
    }

    private ContactDBHelper() {

    }

    /**
     * True when a stored contact has the account uid.
     */
    public boolean exist(String uid) {
        try {
            // queryForFirst stops at the first match; an SQL error also gives false.
            return mContactDao.queryBuilder().where().eq("reg_user_id", uid).queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<Contact> listAllContacts() {
        List<Contact> result = null;
        try {
            // Returns null rather than an empty list when the query fails.
            result = mContactDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Left without an initializer, so the Dao assigned during the base constructor is kept.
     */
    protected Dao<Contact, String> mContactDao;

    @Override
    protected Dao<Contact, String> getDao() {
        return mContactDao;
    }

    @Override
    protected void initDBHelper(DatabaseHelper dbHelper) throws SQLException {
        mContactDao = dbHelper.getDao(Contact.class);
    }

    @Override
    protected String getIdColumnName() {
        // "contact" is the key column, so updateColumnValueById expects a number here, not a uid.
        return "contact";
    }
}
