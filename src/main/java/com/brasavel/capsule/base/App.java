/*
 * Sets up process-wide state at launch and hands it to screens through static members: the server
 * hosts, the login session kept in Hawk, the list of living activities, and the call flags.
 * onCreate must run before the session, host, version or storage members are used, because
 * appContext, the hosts and Hawk are set there. Lifecycle callbacks add each activity to the list
 * when it is created and remove it when it is destroyed, and getActivity searches that list. The
 * device-type checks at the end are plain string tests that screens combine to decide which
 * features a watch offers.
 */
package com.brasavel.capsule.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The application: sets up Hawk and the HTTP layer and keeps the session that every screen reads.
 */
public class App extends Application {

    /** The setting that points the app at its server, e.g. http://127.0.0.1:8080/ (ends with "/"). */
    public static final String HOST_SETTING = "capsule.host";

    /**
     * Hawk key of the server's access token; getAuthorization reads it and exitToLogin deletes it.
     */
    private static final String KEY_TOKEN = "access_token";

    /**
     * Hawk key of the signed-in User; getUser gives null when nothing is stored under it.
     */
    private static final String KEY_USER = "user";

    /**
     * Activities created and not yet destroyed, in creation order; only the callbacks registered
     * in onCreate change it.
     */
    private static final List<Activity> activities = new ArrayList<>();

    /**
     * These flags live in memory only, so each starts as false in a new process.
     */
    private static boolean videoing;
    private static boolean inVideoCalls;
    private static boolean inVoiceCalls;

    /**
     * Base URL for API calls, set in onCreate from the HOST_SETTING system property or, when that
     * is absent, the server_host string resource.
     */
    public static String REAL_API_HOST;

    /**
     * Built by appending file/ to REAL_API_HOST, so the host must end with a slash.
     */
    public static String REAL_FILE_HOST;

    /**
     * Set first in onCreate so that getVersion and getAppSDDir work without a Context argument.
     */
    public static Context appContext;

    public static boolean isDownload;

    /** "2" until checked, "0" when there is no update, else the URL of the new APK. */
    public static String isHasVersion;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The process starts unchecked, with nothing downloading and no screen.
        isHasVersion = "2";
        isDownload = false;
        activities.clear();
        // Hawk must be built before any session method or other Hawk read runs.
        Hawk.init(this).build();
        BaseApi.init(this);
        // The file host on the next line is derived from this value, so the two must stay in this
        // order.
        REAL_API_HOST = System.getProperty(HOST_SETTING, getString(R.string.server_host));
        REAL_FILE_HOST = REAL_API_HOST + "file/";
        // Only creation and destruction are tracked; the remaining callbacks exist to satisfy the
        // interface and do nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** The living screen of that class, or null. */
    public static Activity getActivity(Class<?> cls) {
        // Compares exact classes, so a subclass instance does not match. When several instances of
        // one class are alive, the oldest is returned.
        for (Activity activity : activities) {
            if (activity.getClass() == cls) {
                return activity;
            }
        }
        return null;
    }

    public static User getUser(Context context) {
        return Hawk.get(KEY_USER, null);
    }

    public static void setUser(Context context, User user) {
        Hawk.put(KEY_USER, user);
    }

    /** Opens the main screen; clearTask leaves it alone on a new task. */
    public static void startMain(Context context, boolean clearTask) {
        Intent intent = new Intent(context, MainTabActivity.class);
        // Starting an activity from a non-Activity context requires NEW_TASK, so such callers
        // always get the cleared task as well.
        if (clearTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    /** Logs out: user and token cleared, the login screen on a cleared task. */
    public static void exitToLogin(Context context) {
        // The session entries are deleted before the login screen opens, and CLEAR_TASK empties
        // the back stack so that back cannot return to signed-in screens.
        Hawk.delete(KEY_USER);
        Hawk.delete(KEY_TOKEN);
        DBAdapter.deleteAllHolder(context);
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** The screen that binds a watch; a user with no watch goes there. */
    public static void showAddCapsule(Context context) {
        Intent intent = new Intent(context, AddCapsuleActivity.class);
        // From an Activity the new screen stacks on the current task; any other context needs
        // NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Keeps the server's list of watches as the local one and hands it on. */
    public static List<HolderBean> processHolderList(Context context, List<HolderBean> holders) {
        // A null list skips the database and is returned as null, so callers still have to check
        // for it.
        if (holders != null) {
            DBAdapter.saveHolders(context, holders);
        }
        return holders;
    }

    /** Outside hosts that the code names in full are served by the app's own server host. */
    public static String rehost(String url) {
        // The second prefix has no trailing slash, so the rest of the path keeps its own: that
        // prefix followed by /v/a.amr becomes REAL_API_HOST + chatfile/v/a.amr. url must not be
        // null.
        return url.replace("https://maps.googleapis.com/", REAL_API_HOST + "google/")
                .replace("http://203.0.113.10:7878", REAL_API_HOST + "chatfile");
    }

    public static String getVersion() {
        try {
            // Gives an empty string if the package manager cannot find this app's own package.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAuthorization() {
        // Gives an empty string, not null, when no token is stored.
        return Hawk.get(KEY_TOKEN, "");
    }

    public static void setAuthorization(String token) {
        Hawk.put(KEY_TOKEN, token);
    }

    /** The app's own folder on external storage (internal storage when there is none). */
    public static String getAppSDDir() {
        return getSdCardPath(appContext);
    }

    public static String getSdCardPath(Context context) {
        java.io.File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to the internal files directory.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    // ---- call state

    public static void setIsVideoing(boolean isVideoing) {
        videoing = isVideoing;
    }

    public static boolean isVideoing() {
        return videoing;
    }

    public static void inVideoCalls(boolean in) {
        inVideoCalls = in;
    }

    public static boolean isInVideoCalls() {
        return inVideoCalls;
    }

    public static void inVoiceCalls(boolean in) {
        inVoiceCalls = in;
    }

    public static boolean isInVoiceCalls() {
        return inVoiceCalls;
    }

    public static boolean isVoiceing() {
        return inVoiceCalls;
    }

    public static boolean isInVoice() {
        return inVoiceCalls;
    }

    public static void AddLastCallTime(long holderId, long time) {
        // Keeps one Hawk entry per holder and overwrites it on each call; holder 42 is stored
        // under last_call_time_42.
        Hawk.put("last_call_time_" + holderId, time);
    }

    // ---- what each device type (HolderBean.getDevicetype, constants/DeviceType) offers

    private static boolean in(String type, String... types) {
        // None of the listed codes is null, so a null type matches nothing and every isX check
        // below returns false for null.
        return Arrays.asList(types).contains(type);
    }

    public static boolean isCandy(String type) {
        return in(type, "1", "3", "9");
    }

    public static boolean isGen1(String type) {
        return in(type, "2", "4", "6");
    }

    public static boolean isGen2(String type) {
        // Any non-null code outside both lists counts, so 11 and 20 are Gen2 and 2 is not.
        return type != null && !isCandy(type) && !isGen1(type);
    }

    public static boolean isBabyK5(String type) {
        return in(type, "15", "19");
    }

    public static boolean isBabyK6(String type) {
        return in(type, "17");
    }

    public static boolean isBabyK7(String type) {
        // Overlaps isIndiaBabyK7, since code 24 is in both.
        return in(type, "18", "24", "25", "26");
    }

    public static boolean isIndiaBabyK7(String type) {
        return in(type, "24");
    }

    public static boolean isBabyK8(String type) {
        // Codes 20, 21 and 32 also appear in isAndroidDevice, so hasAlarm and hasVolume hold for
        // them through either branch.
        return in(type, "20", "21", "32");
    }

    public static boolean isBabyWei(String type) {
        return isGen2(type);
    }

    /** The watches that run Android: chat through chat/sendInfo, video calls. */
    public static boolean isAndroidDevice(String type) {
        return in(type, "10", "20", "21", "29", "30", "32", "36");
    }

    /** The messages tab. */
    public static boolean hasMsg(String type) {
        // This is the inverse of isAndroidDevice, so it is true for null and for any unlisted
        // code.
        return !isAndroidDevice(type);
    }

    public static boolean hasChat(String type) {
        // True for null and for every code except 1, 3, 9 and 11.
        return !isCandy(type) && !in(type, "11");
    }

    public static boolean hasAlarm(String type) {
        return isBabyK5(type) || isBabyK6(type) || isBabyK8(type) || isAndroidDevice(type);
    }

    public static boolean hasContacts(String type) {
        return !isCandy(type);
    }

    public static boolean hasTrackingMode(String type) {
        return !isAndroidDevice(type);
    }

    public static boolean hasFriends(String type) {
        // Same test as hasStepCount: a Gen2 code other than 11.
        return isGen2(type) && !in(type, "11");
    }

    public static boolean hasConcernTime(String type) {
        return isGen2(type);
    }

    public static boolean hasVolume(String type) {
        return isBabyK8(type) || isAndroidDevice(type);
    }

    public static boolean hasStepCount(String type) {
        return isGen2(type) && !in(type, "11");
    }

    public static String getLang() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }
}
