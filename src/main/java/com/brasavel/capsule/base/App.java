package com.brasavel.capsule.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brasavel.capsule.R;
import com.brasavel.capsule.http.BaseApi;
import com.orhanobut.hawk.Hawk;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The application: sets up Hawk and the HTTP layer and keeps the session that every screen reads.
 */
public class App extends Application {

    /** The setting that points the app at its server, e.g. http://127.0.0.1:8080/ (ends with "/"). */
    public static final String HOST_SETTING = "capsule.host";

    private static final String KEY_TOKEN = "access_token";

    public static String REAL_API_HOST;

    public static String REAL_FILE_HOST;

    public static Context appContext;

    public static boolean isDownload;

    /** "2" until checked, "0" when there is no update, else the URL of the new APK. */
    public static String isHasVersion = "2";

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Hawk.init(this).build();
        BaseApi.init(this);
        REAL_API_HOST = System.getProperty(HOST_SETTING, getString(R.string.server_host));
        REAL_FILE_HOST = REAL_API_HOST + "file/";
    }

    /** Outside hosts that the code names in full are served by the app's own server host. */
    public static String rehost(String url) {
        return url.replace("https://maps.googleapis.com/", REAL_API_HOST + "google/")
                .replace("http://203.0.113.10:7878", REAL_API_HOST + "chatfile");
    }

    public static String getVersion() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAuthorization() {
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
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static String getLang() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }
}
