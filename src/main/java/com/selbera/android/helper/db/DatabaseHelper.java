/*
 * Creates the per-user SQLite file and its tables from the ORMLite entity classes, and rebuilds
 * all of them when the version rises.
 */
package com.selbera.android.helper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.selbera.android.AppPreference;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.CommentEntity;
import com.selbera.android.data.Contact;
import com.selbera.android.data.Event;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.UserInfo;

import java.sql.SQLException;

/**
 * The app's SQLite database, one file per signed-in user (UserManager resets OpenHelperManager's
 * helper when the user changes). Get it through OpenHelperManager, as BaseDBHelper does.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this triggers onUpgrade, which drops every table and so discards all stored data.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every entity that a helper stores must be listed here, or its table is never created.
     */
    private static final Class<?>[] TABLES = { Batch.class, AlbumEntity.class, FileEntity.class,
            CommentEntity.class, Event.class, MemberEntity.class, Contact.class, UserInfo.class };

    public DatabaseHelper(Context context) {
        // The user id read at construction picks the file name, so id 42 gives selbera_42.db.
        super(context, "selbera_" + AppPreference.USER_ID.get() + ".db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // createTableIfNotExists lets this run over an existing file without failing.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // The error is rethrown unchecked because onCreate cannot declare SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
            int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // Passing true ignores errors such as a table that is missing from the file.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Recreates all tables, now empty.
        onCreate(database, connectionSource);
    }
}
