/*
 * Keeps one SQLite file per user for group chats, named from the processed user name. Each group,
 * keyed by the friend string, has its own table, named from the processed friend name. Tables are
 * made on demand: every DbWrapper call first runs CREATE TABLE IF NOT EXISTS, so onCreate does
 * nothing. Wrappers are cached per friend in mTableMap. A successful insert, update or delete
 * notifies every registered UpdateListener with the user and the friend. onUpgrade adds the
 * location, report and content columns to existing group tables. close() closes every cached
 * wrapper and then the helper itself.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GroupChatDatabaseReal extends SQLiteOpenHelper {
    private static final int DB_VERSION = 2;
    /**
     * The %s in the file name and the table name is filled with ChatDbFactory.processName of the
     * user or friend.
     */
    private static final String DB_NAME = "groupchat_%s.db";
    private static final String TABLE_FORMAT = "groupchat_%s";
    // 版本更新，表修改
    public static final String ALTER_TABLE_TOV1_1 = "ALTER TABLE %s ADD COLUMN longitude REAL";
    public static final String ALTER_TABLE_TOV1_2 = "ALTER TABLE %s ADD COLUMN latitude REAL";
    public static final String ALTER_TABLE_TOV1_3 = "ALTER TABLE %s ADD COLUMN reportTime TEXT";
    public static final String ALTER_TABLE_TOV1_4 = "ALTER TABLE %s ADD COLUMN address TEXT";
    public static final String ALTER_TABLE_TOV1_5 = "ALTER TABLE %s ADD COLUMN title TEXT";
    public static final String ALTER_TABLE_TOV1_6 = "ALTER TABLE %s ADD COLUMN content TEXT";
    public static final String ALTER_TABLE_TOV1_7 = "ALTER TABLE %s ADD COLUMN target INTEGER";
    public static final String ALTER_TABLE_TOV1_8 = "ALTER TABLE %s ADD COLUMN contentUrl TEXT";

    private String mUser;
    /**
     * One wrapper per friend key; removal happens in closeWrapper and in DbWrapper.close.
     */
    private ConcurrentHashMap<String, ChatDatabase> mTableMap
            = new ConcurrentHashMap<String, ChatDatabase>();
    /**
     * All reads and writes of the set are guarded by synchronizing on the set itself.
     */
    private HashSet<ChatDatabase.UpdateListener> mListeners
            = new HashSet<ChatDatabase.UpdateListener>();

    GroupChatDatabaseReal(Context context, String user) {
        super(context, String.format(DB_NAME, ChatDbFactory.processName(user)), null, DB_VERSION);
        mUser = user;
    }

    @Override
    public void close() {
        // The keys are copied first, because each closeWrapper call removes its entry from the
        // map.
        List<String> keys = new ArrayList<String>(mTableMap.keySet());
        for (String key : keys) {
            closeWrapper(key);
        }
        mTableMap.clear();
        super.close();
    }

    public ChatDatabase createDatabaseWarapper(String friend) {
        // Double-checked lookup: the unlocked get serves existing wrappers, and the second get
        // under the lock ensures two threads asking for the same new friend share one wrapper.
        ChatDatabase db = mTableMap.get(friend);
        if (db == null) {
            synchronized (this) {
                db = mTableMap.get(friend);
                if (db == null) {
                    db = new DbWrapper(friend,this);
                    mTableMap.put(friend, db);
                }
            }
        }
        return db;
    }

    private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS %s(" +
            "_id  INTEGER PRIMARY KEY AUTOINCREMENT," +
            "msg_id TEXT UNIQUE ON CONFLICT REPLACE," +
            "direction INTEGER," +
            "url TEXT," +
            "path TEXT," +
            "time TEXT," +
            "state INTEGER," +
            "msg TEXT," +
            "type INTEGER," +
            "longitude REAL,"+
            "latitude REAL,"+
            "reportTime TEXT,"+
            "address TEXT,"+
            "title TEXT,"+
            "content TEXT,"+
            "target INTEGER,"+
            "contentUrl TEXT,"+
            "length INTEGER"+
            ");";

    private static void checkTableExists(SQLiteDatabase db, String tableName) {
        // Runs on every wrapper operation; IF NOT EXISTS makes it a no-op once the table exists.
        db.execSQL(String.format(SQL_CREATE, tableName));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.e("************************数据库升级**************************");
        ArrayList<String> tableNames = new ArrayList<String>();
        // Only tables whose names start with groupchat_ are altered.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' " +
                "order by name", null);
        // Table names are collected first and the cursor is closed before any ALTER runs.
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            if (tableName != null && tableName.startsWith("groupchat_")) {
                tableNames.add(tableName);
            }
        }
        cursor.close();

        for (String tableName : tableNames) {
            // Walks each version from oldVersion up to newVersion inclusive; only step 2 has work.
            // Going from 1 to 2 runs nothing at i=1 and the eight ALTERs at i=2.
            for (int i = oldVersion; i <= newVersion; i++) {
                try {
                    switch (i) {
                        case 2:
                            // The eight columns are added in order; when one ALTER fails, the ones
                            // after it are not run for this table.
                            db.execSQL(String.format(ALTER_TABLE_TOV1_1, tableName));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_2, tableName));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_3, tableName));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_4, tableName));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_5, tableName));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_6, tableName));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_7, tableName));
                            db.execSQL(String.format(ALTER_TABLE_TOV1_8, tableName));
                            break;
                    }
                } catch (Exception e) {
                    LogUtils.e("升级数据库发送错误:" + e);
                    // 本表升级失败，继续处理下一张表
                    break;
                }
            }
        }
    }

    public void closeWrapper(String key) {
        // Removing from the map before closing means later createDatabaseWarapper calls for this
        // key build a new wrapper.
        DbWrapper db = (DbWrapper) mTableMap.remove(key);
        if (db != null) {
            db.close();
        }
    }

    public void addListener(ChatDatabase.UpdateListener listener) {
        if (listener != null) {
            synchronized (mListeners) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(ChatDatabase.UpdateListener listener) {
        if (listener != null) {
            synchronized (mListeners) {
                mListeners.remove(listener);
            }
        }
    }

    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    private void dispatchUpdateExent(String friend) {
        List<ChatDatabase.UpdateListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<ChatDatabase.UpdateListener>(mListeners);
        }
        for (ChatDatabase.UpdateListener listener : listeners) {
            listener.onUpdate(mUser, friend);
        }
    }

    private static class DbWrapper implements ChatDatabase {
        private String friend;
        private String tableName;
        private GroupChatDatabaseReal db;
        /**
         * Once true, every data call throws from checkCondition.
         */
        private boolean isClosed = false;

        private DbWrapper(String friend,GroupChatDatabaseReal db) {
            this.friend = friend;
            this.db = db;
            this.tableName = String.format(TABLE_FORMAT, ChatDbFactory.processName(friend));
        }

        /**
         * Used by every data call: it refuses to work after close, then makes sure the table
         * exists through the writable database.
         */
        private void checkCondition() {
            if (isClosed) {
                throw new UnsupportedOperationException("Can't call query() after closed Dbwrapper");
            }
            checkTableExists(db.getWritableDatabase(), this.tableName);
        }

        private void close() {
            isClosed = true;
            if (db != null) {
                // Removes the map entry by friend; when called from closeWrapper the entry is
                // already gone and this does nothing.
                db.mTableMap.remove(friend);
            }
            db = null;
        }

        @Override
        public boolean isClosed() {
            return isClosed;
        }

        @Override
        public int delete(String whereClause, String[] whereArgs) {
            checkCondition();
            int result = db.getWritableDatabase().delete(tableName, whereClause, whereArgs);
            // Listeners hear only about deletes that removed at least one row.
            if (result > 0) {
                db.dispatchUpdateExent(friend);
            }
            return result;
        }

        @Override
        public long insert(ContentValues values) {
            checkCondition();
            long result = db.getWritableDatabase().insert(tableName, null, values);
            // SQLite insert returns -1 on failure, so only a stored row notifies listeners; msg_id
            // is UNIQUE ON CONFLICT REPLACE, so a repeated msg_id replaces the old row.
            if (result > 0) {
                db.dispatchUpdateExent(friend);
            }
            return result;
        }

        @Override
        public Cursor query(String[] projection, String selection,
                            String[] selectionArgs, String orderBy, String limit) {
            checkCondition();
            // Reads use the readable database; checkCondition has already opened the writable one
            // to create the table.
            return db.getReadableDatabase().query(tableName, projection, selection,
                    selectionArgs, null, null, orderBy, limit);
        }

        @Override
        public int update(ContentValues values, String selection, String[] selectionArgs) {
            checkCondition();
            int result = db.getWritableDatabase().update(
                    tableName, values, selection, selectionArgs);
            // Listeners hear only about updates that changed at least one row.
            if (result > 0) {
                db.dispatchUpdateExent(friend);
            }
            return result;
        }

        @Override
        public void dropTable() {
            checkCondition();
            try {
                // Removes every row but keeps the table; errors are ignored, and no listener is
                // notified.
                db.getWritableDatabase().execSQL("DELETE FROM " + tableName);
            } catch (Exception e) {

            }
        }
    }
}
