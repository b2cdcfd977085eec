/*
 * Holds the string keys the app uses for stored values, intent extras and broadcast action names,
 * plus one mutable static flag.
 */
package com.brasavel.capsule.constants;

public class Extras {

    /**
     * This is the only non-final member: a process-wide flag that starts as true and that any
     * class can read or reset. It lives only in memory, so each new process starts with it true
     * again.
     */
    public static boolean NEED_REFRESH = true;

    public static final String KEY_STEP_RANK = "step_rank";

    public static final String KEY_STEP_VALUE = "today_step_value";

    public static final String KEY_LAST_VIEW_TIME = "last_view_time";

    public static final String KEY_LAST_LOCA_TIME = "last_location_time";

    public static final String KEY_RECOMMEND_PIC_LIST = "recommend_pic_list";

    /**
     * Readers and writers match on the quoted text, not on the constant name. Renaming a constant
     * is harmless, but changing its text makes lookups miss anything stored or sent under the old
     * text.
     */
    public static final String KEY_PREF_ACCOUNT = "pref_account";

    public static final String KEY_USER_DATA = "user_data";

    public static final String EXTRA_CHANNEL = "channel";

    public static final String EXTRA_USERNAME = "username";

    public static final String EXTRA_PASSWORD = "password";

    public static final String EXTRA_IMEI = "imei";

    public static final String EXTRA_LOGOUT = "isLogout";

    public static final String EXTRAS_CMD = "cmd";

    public static final String EXTRAS_HOLDER = "current_holder";

    public static final String EXTRAS_USER = "current_user";

    public static final String EXTRAS_ALARM = "holder_alarm";

    public static final String EXTRAS_FAMILY_MEMBER = "holder_family_member";

    public static final String EXTRAS_WATCH_FRIEND = "holder_friend";

    public static final String EXTRAS_VOLUME = "holder_volume";

    /**
     * Several values, such as "calss_moudel", "file_update_num" and the "_sended" keys, are
     * spelled differently from their constant names. Any code that builds these keys by hand must
     * copy the exact text shown here.
     */
    public static final String EXTRAS_CLASS_MOUDEL = "calss_moudel";

    public static final String EXTRAS_CURRICULUM = "curriculum";

    public static final String TIME_ZONE = "timezone";

    public static final String CURRENT_TIME_ZONE = "current_timezone";

    public static final String EXTRAS_ADD_FLAG = "flag_add";

    public static final String KEY_HOLDER_CACHE = "key_cache";

    public static final String KEY_FILE_UPLOAD_NUM = "file_update_num";

    public static final String KEY_LOAC_SENDED = "loca_cmd_sended";

    public static final String KEY_RMON_SENDED = "rmon_cmd_sended";

    public static final String KEY_TAKEPIC_SENDED = "take_pic_cmd_sended";

    public static final String ACTION_REFRESH_POSITION = "refresh_position";

    public static final String ACTION_REFRESH_HOLDER = "refresh_holder";

    public static final String ACTION_REFRESH_RECORD = "refresh_record";

    public static final String ACTION_INCOMING_VIDEO = "incoming_video";

    public static final String ACTION_CANCEL_VOICE = "cancel_voice";

    public static final String ACTION_CANCEL_VIDEO = "cancel_video";
    /**
     * Unlike the other action values in this class, this one carries the full package prefix, so
     * receivers must register for the exact qualified string.
     */
    public static final String ACTION_REFRESH_DEVICE_LIST = "com.brasavel.capsule.REFRESH_DEVICE_LIST";
}
