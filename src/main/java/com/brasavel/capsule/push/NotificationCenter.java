package com.brasavel.capsule.push;

import android.content.Context;
import android.content.Intent;

import com.orhanobut.hawk.Hawk;

/**
 * The unread flags of the main screen's tabs, per watch (tab 1 = messages, 2 = chat). A change is
 * broadcast as "action_tab_new" so that the main screen redraws its dots.
 */
public class NotificationCenter {

    public static final String ACTION_TAB_NEW = "action_tab_new";

    private static String key(int tab, long holderId) {
        return "tab_new_" + tab + "_" + holderId;
    }

    public static boolean isTabNew(Context context, int tab, long holderId) {
        return Hawk.get(key(tab, holderId), false);
    }

    public static void setTabNew(Context context, int tab, boolean isNew, long holderId) {
        Hawk.put(key(tab, holderId), isNew);
        context.sendBroadcast(new Intent(ACTION_TAB_NEW).setPackage(context.getPackageName()));
    }
}
