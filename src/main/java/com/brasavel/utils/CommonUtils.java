package com.brasavel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Date, unit, package and SMS helpers shared by the screens.
 */
public class CommonUtils {

    /** The format the server uses for every date it sends as text. */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String time2Date(long millis, String format) {
        return date2String(new Date(millis), format);
    }

    public static String date2String(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /** The day of date as yyyy-MM-dd. */
    public static String getNowDateYMD(Date date) {
        return date2String(date, "yyyy-MM-dd");
    }

    /** Millis of a server date "yyyy-MM-dd HH:mm:ss"; 0 when it can't be read. */
    public static long getDateLong(String date) {
        if (date == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A message time: the clock time alone for today, else the date and time. */
    public static String formatDate(Context context, long millis) {
        String clock = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return time2Date(millis, today ? clock : "yyyy-MM-dd " + clock);
    }

    /** Shows a server date as a message time (see formatDate). */
    public static void setTextView(TextView textView, String date, Context context) {
        textView.setText(formatDate(context, getDateLong(date)));
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Whether the package is installed. */
    public static boolean checkPackage(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the system messaging app on an SMS to phone with body filled in; the user sends it. label titles the app chooser. */
    public static void sendSmsBySystemApp(Context context, String phone, String body, String channelSms, String label) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
        intent.putExtra("sms_body", body);
        Intent chooser = Intent.createChooser(intent, label);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** A fresh six-digit code. */
    public static String getRandomCode() {
        return String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
    }

    /** The account as the server stores it: every "@" becomes "$" (undone by respaceJtoA). */
    public static String respaceAtoJ(String account) {
        return account == null ? null : account.replace('@', '$');
    }

    /** The account as the user typed it: every "$" of the stored form becomes "@" again. */
    public static String respaceJtoA(String account) {
        return account == null ? null : account.replace('$', '@');
    }

    /** True for a non-empty string of digits 0-9. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    /** True when the ringer is silent or on vibrate. */
    public static boolean isPhoneMute(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /** The top-level keys and values of a JSON object; empty when the text is not one. */
    public static Map<String, Object> getMapForJson(String json) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
        } catch (JSONException e) {
            return map;
        }
        return map;
    }
}
