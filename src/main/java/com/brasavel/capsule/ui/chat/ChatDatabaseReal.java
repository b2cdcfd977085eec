/*
 * Opens one SQLite file per user and hands out a ChatDatabase wrapper per friend, each bound to
 * its own table in that file. Wrappers are cached by the raw friend string. Each one creates its
 * table with CREATE TABLE IF NOT EXISTS on its first call, so a friend's table only appears once
 * its wrapper is used.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One-to-one chat: one SQLite file per user and one table per friend, laid out like
 * GroupChatDatabaseReal's tables.
 */
public class ChatDatabaseReal extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "chat_%s.db";
    private static final String TABLE_FORMAT = "chat_%s";
    /**
     * With msg_id ON CONFLICT REPLACE, inserting a message whose msg_id is already stored deletes
     * the old row and stores the new one, so a repeated message is kept once.
     */
    private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS %s(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "msg_id TEXT UNIQUE ON CONFLICT REPLACE," +
            "direction INTEGER," +
            "url TEXT," +
            "path TEXT," +
            "time TEXT," +
            "state INTEGER," +
            "msg TEXT," +
            "type INTEGER," +
            "longitude REAL," +
            "latitude REAL," +
            "reportTime TEXT," +
            "address TEXT," +
            "title TEXT," +
            "content TEXT," +
            "target INTEGER," +
            "contentUrl TEXT," +
            "length INTEGER" +
            ");";

    private ConcurrentHashMap<String, ChatDatabase> mTableMap = new ConcurrentHashMap<String, ChatDatabase>();

    ChatDatabaseReal(Context context, String user) {
        // The file name runs the user through processName; e.g. user "a@b" gives
        // "chat_a_0040b.db".
        super(context, String.format(DB_NAME, ChatDbFactory.processName(user)), null, DB_VERSION);
    }

    public ChatDatabase createDatabaseWarapper(String friend) {
        ChatDatabase db = mTableMap.get(friend);
        // The map is read again under the lock so that two threads asking for the same new friend
        // end up sharing one wrapper.
        if (db == null) {
            synchronized (this) {
                db = mTableMap.get(friend);
                if (db == null) {
                    db = new DbWrapper(String.format(TABLE_FORMAT, ChatDbFactory.processName(friend)));
                    mTableMap.put(friend, db);
                }
            }
        }
        return db;
    }

    /** Tables are made by their wrappers, on first use. */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * There is nothing to migrate at version 1; tables that already exist keep the layout they
     * were created with, since CREATE TABLE IF NOT EXISTS leaves them unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private class DbWrapper implements ChatDatabase {
        private final String tableName;
        private boolean created;

        private DbWrapper(String tableName) {
            this.tableName = tableName;
        }

        private SQLiteDatabase db() {
            SQLiteDatabase sql = getWritableDatabase();
            // getWritableDatabase is fetched on every call, while the create statement runs only
            // on this wrapper's first call.
            if (!created) {
                sql.execSQL(String.format(SQL_CREATE, tableName));
                created = true;
            }
            return sql;
        }

        @Override
        public long insert(ContentValues values) {
            return db().insert(tableName, null, values);
        }

        @Override
        public int delete(String whereClause, String[] whereArgs) {
            return db().delete(tableName, whereClause, whereArgs);
        }

        @Override
        public int update(ContentValues values, String selection, String[] selectionArgs) {
            return db().update(tableName, values, selection, selectionArgs);
        }

        @Override
        public Cursor query(String[] projection, String selection, String[] selectionArgs,
                            String orderBy, String limit) {
            return db().query(tableName, projection, selection, selectionArgs, null, null, orderBy, limit);
        }

        @Override
        public void dropTable() {
            // Deletes all rows but keeps the table, so the wrapper's created flag stays true to
            // the file.
            db().delete(tableName, null, null);
        }

        @Override
        public boolean isClosed() {
            // The wrapper never reports itself closed.
            return false;
        }
    }
}
