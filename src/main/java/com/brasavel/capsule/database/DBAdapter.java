/*
 * Keeps the user's watches, their positions and pushed messages in one SQLite database behind a
 * single shared helper. Every public method opens it through db(context), so no setup call is
 * needed. Each table stores the whole bean as JSON beside the columns used for lookups. For
 * holders, the current column, not the JSON, decides which watch is selected.
 */
package com.brasavel.capsule.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store: the user's watches (one of them current), their last positions and the pushed
 * messages. Each row keeps its bean as JSON beside the columns it is looked up by.
 */
public class DBAdapter extends SQLiteOpenHelper {

    private static final String DB_NAME = "capsule.db";
    private static final int DB_VERSION = 1;

    /**
     * One helper per process, rebuilt only when another application context arrives.
     */
    private static DBAdapter instance;

    private final Context appContext;

    private DBAdapter(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot build two helpers; getWritableDatabase runs onCreate on
     * first use and then returns the same open database.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new DBAdapter(context);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY makes holderId the rowid: there is one row per watch, and
        // ordering by rowid orders by holderId.
        db.execSQL("CREATE TABLE holder (holderId INTEGER PRIMARY KEY, imei TEXT, current INTEGER, json TEXT)");
        // The autoincrement _id grows with each insert; nothing here limits the rows per holder.
        db.execSQL("CREATE TABLE position (_id INTEGER PRIMARY KEY AUTOINCREMENT, holderId INTEGER, json TEXT)");
        // Keyed by messageId, so saving a known id replaces its row.
        db.execSQL("CREATE TABLE push (messageId INTEGER PRIMARY KEY, holderId INTEGER, date TEXT, isRead INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- holders

    private static List<HolderBean> queryHolders(Context context, String where, String... args) {
        // The current column overrides the JSON's selection, since setCurrentHolder changes only
        // that column and the JSON may hold an older one.
        List<HolderBean> list = new ArrayList<>();
        // rowid is holderId, so watches 42 and 7 come back as 7 then 42, whatever order the server
        // sent.
        Cursor c = db(context).query("holder", new String[]{"json", "current"}, where, args, null, null, "rowid");
        while (c.moveToNext()) {
            HolderBean holder = JsonUtil.toBean(c.getString(0), HolderBean.class);
            holder.setSelect(c.getInt(1));
            list.add(holder);
        }
        c.close();
        return list;
    }

    public static List<HolderBean> getHolders(Context context) {
        return queryHolders(context, null);
    }

    public static HolderBean getHolderById(Context context, long holderId) {
        List<HolderBean> list = queryHolders(context, "holderId=?", String.valueOf(holderId));
        return list.isEmpty() ? null : list.get(0);
    }

    public static HolderBean getHolderByIMEI(Context context, String imei) {
        // imei is not unique; if two rows share one, the lower holderId wins.
        List<HolderBean> list = queryHolders(context, "imei=?", imei);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The watch picked last, else the first one, else null. */
    public static HolderBean getCurrentHolder(Context context) {
        // If saveHolders marked several watches, the lowest holderId is taken; with none marked,
        // the fallback gives the lowest holderId, or null on an empty table.
        List<HolderBean> list = queryHolders(context, "current=1");
        if (list.isEmpty()) {
            list = getHolders(context);
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /** Makes this watch the current one; null leaves none picked. */
    public static void setCurrentHolder(Context context, HolderBean holder) {
        ContentValues none = new ContentValues();
        none.put("current", 0);
        // Clearing every row first keeps at most one marked; an unknown holderId leaves none
        // marked, as null does.
        db(context).update("holder", none, null, null);
        if (holder == null) {
            return;
        }
        ContentValues current = new ContentValues();
        current.put("current", 1);
        db(context).update("holder", current, "holderId=?", new String[]{String.valueOf(holder.getHolderId())});
    }

    /**
     * Leaves out current, so updateHolder rewrites a watch without changing which one is picked.
     */
    private static ContentValues holderValues(HolderBean holder) {
        ContentValues values = new ContentValues();
        values.put("holderId", holder.getHolderId());
        values.put("imei", holder.getImei());
        values.put("json", JsonUtil.toJson(holder));
        return values;
    }

    /** Replaces the stored watches with the server's list; the one marked with setSelect(1) is current. */
    public static void saveHolders(Context context, List<HolderBean> holders) {
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction: anything thrown before
            // setTransactionSuccessful rolls it back and the old list stays. Positions and
            // messages are not touched.
            db.delete("holder", null, null);
            for (HolderBean holder : holders) {
                ContentValues values = holderValues(holder);
                // Any selection other than 1 is stored as 0.
                values.put("current", holder.getSelect() == 1 ? 1 : 0);
                db.insert("holder", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void updateHolder(Context context, HolderBean holder) {
        // An unknown holderId changes nothing; no row is inserted.
        db(context).update("holder", holderValues(holder), "holderId=?", new String[]{String.valueOf(holder.getHolderId())});
    }

    public static void delHolder(Context context, HolderBean holder) {
        String[] args = {String.valueOf(holder.getHolderId())};
        // The watch's pushed messages stay; if it was current, getCurrentHolder falls back to the
        // lowest remaining holderId.
        db(context).delete("holder", "holderId=?", args);
        db(context).delete("position", "holderId=?", args);
    }

    public static void deleteAllHolder(Context context) {
        db(context).delete("holder", null, null);
    }

    public static void delAllData(Context context) {
        db(context).delete("holder", null, null);
        db(context).delete("position", null, null);
        db(context).delete("push", null, null);
    }

    // ---- positions

    public static HolderPositionDto getLastPosition(Context context, long holderId) {
        // Newest means the highest _id, the last inserted row, not the latest time inside the
        // JSON; null when there is none.
        Cursor c = db(context).query("position", new String[]{"json"}, "holderId=?",
                new String[]{String.valueOf(holderId)}, null, null, "_id DESC", "1");
        HolderPositionDto position = c.moveToFirst() ? JsonUtil.toBean(c.getString(0), HolderPositionDto.class) : null;
        c.close();
        return position;
    }

    public static void addHolderPosition(Context context, HolderPositionDto position) {
        ContentValues values = new ContentValues();
        values.put("holderId", position.getHolderID());
        values.put("json", JsonUtil.toJson(position));
        db(context).insert("position", null, values);
    }

    public static void addPositions(Context context, List<HolderPositionDto> positions) {
        // One insert per entry, with no transaction and no deduplication, so saving a list twice
        // stores it twice.
        for (HolderPositionDto position : positions) {
            addHolderPosition(context, position);
        }
    }

    // ---- pushed messages

    public static void savePushData(Context context, PushMessageData data) {
        ContentValues values = new ContentValues();
        values.put("messageId", data.getMessageId());
        values.put("holderId", data.getHolderId());
        values.put("date", data.getDate());
        values.put("isRead", data.getIsRead());
        values.put("json", JsonUtil.toJson(data));
        // Replace rewrites the whole row, isRead included, for an existing messageId.
        db(context).insertWithOnConflict("push", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static boolean isHasPushMessage(Context context, PushMessageData data) {
        Cursor c = db(context).query("push", new String[]{"messageId"}, "messageId=?",
                new String[]{String.valueOf(data.getMessageId())}, null, null, null);
        boolean has = c.getCount() > 0;
        c.close();
        return has;
    }

    /** Keeps the server's messages of a watch; those already read here stay read. */
    public static void savePushDataList(Context context, List<PushMessageData> list, long holderId) {
        // Overwrites the holder id on the caller's beans before storing them.
        for (PushMessageData data : list) {
            data.setHolderId(holderId);
            // Known messages are skipped, so their rows keep isRead and JSON: a message read here
            // and sent again stays read.
            if (!isHasPushMessage(context, data)) {
                savePushData(context, data);
            }
        }
    }

    /** The number of unread messages of a watch. */
    public static int countAllPushData(Context context, long holderId) {
        // Counts only rows whose isRead is exactly 0.
        Cursor c = db(context).query("push", new String[]{"messageId"}, "holderId=? AND isRead=0",
                new String[]{String.valueOf(holderId)}, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    public static void updatePushDataToRead(Context context, long holderId) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        // Only the isRead column changes; the JSON copies are not rewritten.
        db(context).update("push", values, "holderId=?", new String[]{String.valueOf(holderId)});
    }

    public static void updateIsReadBy(Context context, String date, long holderId) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        // The date must equal the stored text exactly to match.
        db(context).update("push", values, "holderId=? AND date=?", new String[]{String.valueOf(holderId), date});
    }

    public static void updateMessageAdress(Context context, String address, PushMessageData data) {
        // Changes the caller's bean and rewrites only the JSON; the lookup columns and isRead stay
        // as they were, and an unknown messageId changes nothing.
        data.setAddress(address);
        ContentValues values = new ContentValues();
        values.put("json", JsonUtil.toJson(data));
        db(context).update("push", values, "messageId=?", new String[]{String.valueOf(data.getMessageId())});
    }

    public static void deletePushDataByHolderId(Context context, long holderId) {
        db(context).delete("push", "holderId=?", new String[]{String.valueOf(holderId)});
    }

    public static void clearPushMessage(Context context) {
        db(context).delete("push", null, null);
    }
}
