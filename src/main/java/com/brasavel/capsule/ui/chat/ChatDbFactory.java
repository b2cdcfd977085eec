package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.brasavel.capsule.base.App;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Hands out the chat tables (one database per user, kept for the process) and the folders of the
 * chat's voice and picture files.
 */
public class ChatDbFactory {
    private static final HashMap<String, ChatDatabaseReal> sChatDbs = new HashMap<String, ChatDatabaseReal>();
    private static final HashMap<String, GroupChatDatabaseReal> sGroupChatDbs = new HashMap<String, GroupChatDatabaseReal>();

    /** The one-to-one table of user and friend, or null without a context, user or friend. */
    public static synchronized ChatDatabase createDbWrapper(Context context, String user, String friend) {
        if (context == null || TextUtils.isEmpty(user) || TextUtils.isEmpty(friend)) {
            return null;
        }
        ChatDatabaseReal db = sChatDbs.get(user);
        if (db == null) {
            db = new ChatDatabaseReal(context.getApplicationContext(), user);
            sChatDbs.put(user, db);
        }
        return db.createDatabaseWarapper(friend);
    }

    /** The group table of user and group, or null without a context, user or group. */
    public static synchronized ChatDatabase createGroupChatDbWrapper(Context context, String user, String friend) {
        if (context == null || TextUtils.isEmpty(user) || TextUtils.isEmpty(friend)) {
            return null;
        }
        GroupChatDatabaseReal db = sGroupChatDbs.get(user);
        if (db == null) {
            db = new GroupChatDatabaseReal(context.getApplicationContext(), user);
            sGroupChatDbs.put(user, db);
        }
        return db.createDatabaseWarapper(friend);
    }

    /** Folder of the one-to-one chat's files. */
    public static String generateFilePath(String user, String friend) {
        return folder("chat", user, friend);
    }

    /** Folder of the group chat's files. */
    public static String getGroupGenerateFilePath(String user, String friend) {
        return folder("groupchat", user, friend);
    }

    private static String folder(String root, String user, String friend) {
        return new File(App.getAppSDDir(), root + File.separator + processName(user)
                + File.separator + processName(friend)).getAbsolutePath();
    }

    /**
     * Keeps ASCII letters and digits and writes every other character as '_' and its four hex
     * digits, so the name fits a file name and an SQL table name and two names never share one.
     */
    public static String processName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : name.toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                out.append(c);
            } else {
                out.append(String.format(Locale.US, "_%04x", (int) c));
            }
        }
        return out.toString();
    }
}
