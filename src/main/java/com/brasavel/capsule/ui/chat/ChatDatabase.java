package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.brasavel.capsule.R;

/**
 * One chat table (one friend or group of one user). Rows: _id, msg_id, direction, url, path, time,
 * state, msg, type, length and the detail columns of alerts.
 */
public interface ChatDatabase {
    /** Emoji codes "101".."118" in order. */
    int[] emoji_list = {
            R.drawable.emoji_101, R.drawable.emoji_102, R.drawable.emoji_103, R.drawable.emoji_104,
            R.drawable.emoji_105, R.drawable.emoji_106, R.drawable.emoji_107, R.drawable.emoji_108,
            R.drawable.emoji_109, R.drawable.emoji_110, R.drawable.emoji_111, R.drawable.emoji_112,
            R.drawable.emoji_113, R.drawable.emoji_114, R.drawable.emoji_115, R.drawable.emoji_116,
            R.drawable.emoji_117, R.drawable.emoji_118};
    /** Stickers sent as "1".."16". */
    int[] sticker_1_list = {
            R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3, R.drawable.sticker_4,
            R.drawable.sticker_5, R.drawable.sticker_6, R.drawable.sticker_7, R.drawable.sticker_8,
            R.drawable.sticker_9, R.drawable.sticker_10, R.drawable.sticker_11, R.drawable.sticker_12,
            R.drawable.sticker_13, R.drawable.sticker_14, R.drawable.sticker_15, R.drawable.sticker_16};
    /** Stickers sent as "201".."216". */
    int[] sticker_2_list = {
            R.drawable.sticker_201, R.drawable.sticker_202, R.drawable.sticker_203, R.drawable.sticker_204,
            R.drawable.sticker_205, R.drawable.sticker_206, R.drawable.sticker_207, R.drawable.sticker_208,
            R.drawable.sticker_209, R.drawable.sticker_210, R.drawable.sticker_211, R.drawable.sticker_212,
            R.drawable.sticker_213, R.drawable.sticker_214, R.drawable.sticker_215, R.drawable.sticker_216};

    long insert(ContentValues values);

    int delete(String whereClause, String[] whereArgs);

    int update(ContentValues values, String selection, String[] selectionArgs);

    Cursor query(String[] projection, String selection, String[] selectionArgs, String orderBy, String limit);

    /** Removes every row of the table. */
    void dropTable();

    boolean isClosed();

    interface UpdateListener {
        void onUpdate(String user, String friend);
    }
}
