/*
 * Turns an incoming push message, given as a string map, into app actions. handleChatMsg is the
 * entry point: it resolves the holder id, reads title and body from the "notification" JSON, and
 * then routes on the numeric "cmd" through one of three branches, chosen by whether the holder is
 * known and by what App.hasMsg reports for its device type. The private helpers post system
 * notifications, send refresh broadcasts, open the SOS and incoming-call screens, play the SOS
 * sound and store push records. Static state is shared across calls: notifyId feeds every
 * notification id, and the SoundPool fields are guarded by the class lock. The public time helpers
 * parse and compare "HH:mm" strings for a quiet-hours window.
 */
package com.brasavel.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.SOSDialogNoAddressActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.capsule.ui.video.IncomingActivity;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class PushMsgUtils {

    private static final String TAG = PushMsgUtils.class.getName();

    /**
     * Base offset that createNotifyId adds to the holder id and cmd. It is public and mutable, so
     * changing it shifts every notification id created after the change.
     */
    public static int notifyId = 10;

    public static void handleChatMsg(final Context ctx, final Map<String, String> map) {
        String cmd = map.get("cmd");
        // A missing or non-numeric "cmd" is passed to StringUtil.toInt with a default of 0.
        int type = StringUtil.toInt(cmd, 0);

        String holderid = map.get("holderId");
        long holderId = StringUtil.toLong(holderid, 0);
        // A holder id of 0 is treated as "not given", so the sender key "from_key" is used
        // instead. savePushPacket repeats this same lookup.
        if (holderId == 0) {
            holderid = map.get("from_key");
            holderId = StringUtil.toLong(holderid, 0);
        }

        // May be null when no holder with this id is stored locally. That case falls through to
        // the type 2 branch or the last branch below.
        final HolderBean holder = DBAdapter.getHolderById(ctx, holderId);
        // 从推送消息的内容中获取到相应的信息
        // 信息示例：
        // {header={cmd=1, from_key=1000287},
        // notification={"body":"\u63a8\u9001\u6d4b\u8bd5","tag":"","title":"test","sound":"pushsound.wav","mode":"all"},
        // tomember=0, frommember=1000287, date=0000-00-00 00:00:00}
        String title = null;
        String body = null;
        // org.json getString throws when a key is absent, while "sound" is read as optional. A
        // payload without "body" therefore leaves both body and title null, and one without "title" keeps
        // body but leaves title null. A malformed JSON string has the same effect as a missing
        // one.
        String content = map.get("notification");
        if (content != null) {
            try {
                JSONObject json = new JSONObject(content);
                json.optString("sound");
                body = json.getString("body");
                title = json.getString("title");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String name = map.get("name");
        if (TextUtils.isEmpty(name) && holder != null) {
            name = holder.getHolderName();
        }

        // Known holders whose device type App.hasMsg rejects take this branch. It is the only
        // branch that handles the call commands, and those read holder.getImei() safely because
        // holder is non-null here.
        if (holder != null && !App.hasMsg(holder.getDevicetype())) {
            switch (type) {
                case 12:
                    // Posts the notification with cmd 0 rather than 12, and then asks listeners to
                    // refresh the holder's position.
                    notifyToStartMain(ctx, 0, title, body, holderId);
                    Intent fenceIntent = new Intent();
                    fenceIntent.setAction("refresh_position");
                    fenceIntent.putExtra("current_holder", holder);
                    ctx.sendBroadcast(fenceIntent);
                    break;
                case 14:
                    Intent intent = new Intent();
                    intent.setAction("refresh_position");
                    intent.putExtra("current_holder", holder);
                    ctx.sendBroadcast(intent);
                    playVoice(ctx);
                    // Unlike case 14 in the last branch, this opens the SOS screen with only the
                    // holder id, so no address or coordinates are passed.
                    intent = new Intent(ctx, SOSDialogNoAddressActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("holderId", holderId);
                    ctx.startActivity(intent);
                    AmrManager.getManager(ctx).getChatMsgList2(String.valueOf(holderId));
                    break;
                case 19:
                case 29:
                case 35:
                    sendBroadcast2RefreshDeviceList(ctx);
                    break;
                case 53:
                    notifyToStartMain(ctx, 2, title, body, holderId);
                    break;
                // Commands 50 and 55 start an incoming video or voice call, passing TYPE 0 or 1.
                // Commands 51 and 56 cancel the matching call through CancelVideo with that same 0
                // or 1.
                case 50:
                    ctx.sendBroadcast(new Intent("incoming_video"));
                    StartInComingActivity(0, ctx, map.get("channel"), holder.getImei());
                    break;
                case 51:
                    CancelVideo(ctx, 0, map.get("channel"), holder.getImei());
                    break;
                case 55:
                    StartInComingActivity(1, ctx, map.get("channel"), holder.getImei());
                    break;
                case 56:
                    CancelVideo(ctx, 1, map.get("channel"), holder.getImei());
                    break;
                // Any other cmd is treated as a chat message: it reloads the holder's chat list
                // and posts the notification with cmd 2, whatever the received value was.
                default:
                    AmrManager.getManager(ctx).getChatMsgList2(String.valueOf(holderId));
                    notifyToStartMain(ctx, 2, title, body, holderId);
                    MainTabActivity activity = (MainTabActivity) App
                            .getActivity(MainTabActivity.class);
                    // The chat tab is flagged as new unless MainTabActivity is alive, has this
                    // exact holder selected and shows its chat fragment. The null checks come
                    // first, so the chain stops before dereferencing a missing activity or holder.
                    if (activity == null || activity.getmCurrentHolder() == null
                            || !activity.isChatFragmentVisibale()
                            || activity.getmCurrentHolder().getHolderId() != holderId) {
                        NotificationCenter.setTabNew(ctx, 2, true, holderId);
                    }
                    break;
            }
        } else if (type == 2) {
            if (type == 2) {
                notifyToStartMain(ctx, type, title, body, holderId);
                MainTabActivity activity = (MainTabActivity) App
                        .getActivity(MainTabActivity.class);
                if (activity == null || activity.getmCurrentHolder() == null
                        || !activity.isChatFragmentVisibale()
                        || activity.getmCurrentHolder().getHolderId() != holderId) {
                    NotificationCenter
                            .setTabNew(ctx, 2, true, holderId);
                }
                AmrManager.getManager(ctx).getChatMsgList(String.valueOf(holderId));
            }
        } else {
            // Here holder can be null, so cases 12 and 14 may broadcast "refresh_position" with a
            // null "current_holder" extra. Commands not listed in this switch post nothing, but
            // they can still be saved below.
            switch (type) {
                case 1:
                case 17:
                case 4:
                case 52:
                case 53:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
                case 5:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    sendBroadcast2RefreshDeviceList(ctx);
                    break;
                case 12:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    Intent fenceIntent = new Intent();
                    fenceIntent.setAction("refresh_position");
                    fenceIntent.putExtra("current_holder", holder);
                    ctx.sendBroadcast(fenceIntent);
                    break;
                case 15:
                    playVoice(ctx);
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
                case 13:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    ctx.sendBroadcast(new Intent("refresh_record"));
                    break;
                case 14:
                    Intent intent = new Intent();
                    intent.setAction("refresh_position");
                    intent.putExtra("current_holder", holder);
                    ctx.sendBroadcast(intent);

                    // SOS with full details: handleSos plays the sound and opens the
                    // address-bearing SOS dialog built from the map fields.
                    handleSos(ctx, map, holderId);
                    break;
                case 19:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    sendBroadcast2RefreshDeviceList(ctx);
                    break;
                case 20:
                case 24:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
                case 21:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
                case 22:
                    FileLogger.e("收到推送：管理员同意关注," + type);
                    notifyToStartMain(ctx, type, title, body, holderId);
                    sendBroadcast2RefreshDeviceList(ctx);
                    break;
                case 23:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
                case 25:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
                case 26:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
                case 27:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
                case 28:
                    notifyToStartMain(ctx, type, title, body, holderId);
                    break;
            }

            // Runs after the switch for every cmd in this branch. Only types that
            // PushMessageData.isSaveMsg accepts are stored, and those raise the badge on tab 1.
            if (PushMessageData.isSaveMsg(type)) {
                savePushPacket(ctx, type, map, body);
                NotificationCenter.setTabNew(ctx, 1, true, holderId);
            }
        }
    }

    /**
     * Makes the device list refresh. If MainTabActivity is not the running activity, as reported
     * by Utility, it is first brought to the front so that a receiver exists, and the broadcast is
     * sent after startActivity.
     */
    private static void sendBroadcast2RefreshDeviceList(final Context ctx) {
        if (MainTabActivity.class.getName().equals(Utility.getRunningActivityName(ctx))) {
            ctx.sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST"));
        } else {
            Intent intent = new Intent(ctx, MainTabActivity.class);
            int FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            intent.addFlags(FLAGS);
            ctx.startActivity(intent);
            ctx.sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST"));
        }
    }

    /**
     * Builds the tap target for a notification: MainTabActivity with "holderId" and "cmd" extras,
     * whose id comes from createNotifyId.
     */
    private static void notifyToStartMain(final Context ctx, int type, String title,
                                          String body, final long holderId) {
        Intent mis = new Intent(ctx, MainTabActivity.class);

        mis.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // setFlags replaces the flag added on the line above, so the intent carries only
        // SINGLE_TOP here. showNotification then adds CLEAR_TOP.
        mis.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mis.putExtra("holderId", holderId);
        mis.putExtra("cmd", type);
        showNotification(ctx, createNotifyId(holderId, type), title, body, 0, mis);
    }

    private static int createNotifyId(final long holderId, int type) {
        // Sum truncated to int. For example, holder 1000287 with cmd 2 gives 10 + 1000287 + 2 =
        // 1000299. Any holder and cmd pair with the same sum shares an id, so the later
        // notification replaces the earlier one.
        return (int) (notifyId + holderId + type);
    }

    private static void playVoice(final Context ctx) {
        LogUtils.d("播放SOS通知音");
        // The SOS sound is skipped only when CommonUtils.isPhoneMute reports the phone as muted.
        if (!CommonUtils.isPhoneMute(ctx)) {
            playSOS(ctx);
        }
    }

    /**
     * Returns true when quiet hours are enabled and the current time falls inside the stored
     * "start-end" window. A missing separator or a bad time part returns false.
     */
    private static boolean isNotPlayVoice(final Context ctx) {
        Log.e(TAG, "isNotPlayVoice ==== " + AppSetDB.isAppDisturb(ctx));
        // 是否开启了消息免打扰
        boolean isHasNoDisturbed = AppSetDB.isAppDisturb(ctx);
        if (isHasNoDisturbed) {
            // 现在的时间
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);

            // exp: 09:00-06:30
            String noDisturbStr = AppSetDB.getDisturbTime(ctx);
            String[] noDisturbTimes = noDisturbStr.split("-");
            // The split must yield exactly two parts, as in "22:00-06:30". Anything else disables
            // quiet hours.
            if (noDisturbTimes.length != 2) {
                // 若设置免打扰字段不是00:00-00:00类型,则默认为不免打扰
                return false;
            }

            // 免打扰开始时间
            int[] startTime = createTimeArray(noDisturbTimes[0]);
            // 免打扰结束时间
            int[] endTime = createTimeArray(noDisturbTimes[1]);

            if (startTime != null && endTime != null) {
                // 开始与结束相等，视为免打扰
                if (intEquals(startTime, endTime)) {
                    return true;
                }

                // 当前时间
                int[] nowTime = new int[]{mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE)};

                // 开始时间不早于结束时间(跨天),如22:00--6:30
                if (compareTimeArray(startTime, endTime)) {
                    // 开始时间到23:59以及00:00到结束时间
                    if (compareTimeArray(nowTime, startTime) || compareTimeArray(endTime, nowTime)) {
                        return true;
                    }
                    return false;
                }

                // 开始到结束
                if (compareTimeArray(nowTime, startTime) && compareTimeArray(endTime, nowTime)) {
                    return true;
                }
                return false;
            } else {
                // 若设置免打扰字段不是00:00-00:00类型,则默认为不免打扰
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * intArray是否相等
     *
     * @param intArray1
     * @param intArray2
     * @return
     */
    public static boolean intEquals(int[] intArray1, int[] intArray2) {
        // Validates input
        if (intArray1 == intArray2) {
            // The same reference, including both arguments being null, counts as equal before any
            // length check.
            return true;
        }
        if (intArray1.length != intArray2.length) {
            return false;
        }
        // Tests the values, returning false if they are not equal
        for (int i = 0; i < intArray1.length; i++) {
            if (intArray1[i] != intArray2[i]) {
                return false;
            }
        }
        // If it gets here, the values are really identical
        return true;
    }

    /**
     * string to int array
     *
     * @param time
     * @return
     */
    public static int[] createTimeArray(String time) {
        // Splits on ":" and needs exactly two parts, otherwise it returns null. The callers treat
        // null as malformed.
        String[] hour_min = time.split(":");
        if (hour_min.length != 2)
            return null;

        int[] result = new int[2];
        // Only one leading zero is removed before parsing. "09:05" gives {9, 5}, and "00:00"
        // parses "0" and "0".
        if (hour_min[0].startsWith("0")) {
            result[0] = StringUtil.toInt(hour_min[0].substring(1, hour_min[0].length()), 0);
        } else {
            result[0] = StringUtil.toInt(hour_min[0], 0);
        }

        if (hour_min[1].startsWith("0")) {
            result[1] = StringUtil.toInt(hour_min[1].substring(1, hour_min[1].length()), 0);
        } else {
            result[1] = StringUtil.toInt(hour_min[1], 0);
        }

        return result;
    }

    /**
     * 判断hour:min1 >= hour:min2
     *
     * @param time1
     * @param time2
     * @return
     */
    public static boolean compareTimeArray(int[] time1, int[] time2) {
        // Compares the hour first and the minute only when the hours tie. For example, {22,0}
        // against {6,30} gives true, and {6,30} against {6,31} gives false. A null argument gives
        // false.
        if (time1 != null && time2 != null) {
            if (time1[0] > time2[0]) {
                return true;
            } else if (time1[0] == time2[0]) {
                return time1[1] >= time2[1];
            }
        }
        return false;
    }

    private static boolean isVoice(final Context ctx) {
        return AppSetDB.isForeRing(ctx);
    }

    /**
     * 铃声音量为0时，将媒体音量设为铃声最大音量
     *
     * @param
     */
    private static void setVoice(final Context ctx) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int current_volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        LogUtils.d("当前声音：" + current_volume + "最大声音：" + streamMaxVolume);

        if (current_volume == 0) {
            // 声音设置成最大
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, 0);
        }
    }

    /**
     * The PendingIntent uses the notification id as request code with FLAG_ONE_SHOT, so each can
     * be sent only once.
     */
    private static void showNotification(final Context ctx,
                                         int id, String title,
                                         String body,
                                         int notificationType,
                                         Intent intent) {
        // CLEAR_TOP is added to every notification intent, on top of whatever flags the caller
        // set.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The same resource string serves as both the channel id and the channel name when the
        // channel is created below.
        String channelId = ctx.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
        Notification notification = builder.setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(body)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)  //设置这个标志当用户单击面板就可以让通知将自动取消
                .setLights(Color.RED, 1, 1)  //设置通知显示的颜色
                .setOnlyAlertOnce(true)
                .setSound(defaultSoundUri) //设置通知铃声
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent) //关联PendingIntent
                .build();

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later the channel must exist before notify, or the notification is
        // not shown. Re-creating an existing channel keeps its importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //如果版本高于8.0，就创建渠道
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A notify call with an id that is already showing replaces that notification instead of
        // adding a new one.
        notificationManager.notify(id, notification);
    }

    /**
     * Lazily created sound state. The pool, the id of the loaded sample and the loaded flag are
     * read and written only while holding the PushMsgUtils class lock.
     */
    private static SoundPool sosSoundPool;
    private static int sosSoundId;
    private static boolean sosSoundLoaded;

    /**
     * 播放SOS语音
     *
     * @param context
     */
    private static void playSOS(final Context context) {
        // Runs on a new thread for each call, so the caller never blocks on pool creation or
        // playback.
        new Thread(new Runnable() {
            @Override
            @TargetApi(21)
            public void run() {
                synchronized (PushMsgUtils.class) {
                    if (sosSoundPool == null) {
                        sosSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
                        // The first call only starts loading, so the sound plays from this
                        // listener once loading succeeds. The loop argument of 3 repeats the clip,
                        // giving four plays in all.
                        sosSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                if (status == 0) {
                                    synchronized (PushMsgUtils.class) {
                                        sosSoundLoaded = true;
                                    }
                                    // 播放音频，第一个参数为音频Id,第二个参数为左声道音量值,第三个为右声道音量值，第四个参数为优先级;第五个为是否循环：0不循环，-1循环;第六个参数为播放比率
                                    soundPool.play(sampleId, 1, 1, 1, 3, 1);
                                }
                            }
                        });
                        // 加载音频第一个参数为Contex,第二个参数为资源Id，第三个为优先级
                        sosSoundId = sosSoundPool.load(context, R.raw.sos, 1);
                    } else if (sosSoundLoaded) {
                        // Later calls replay the cached sample. A call that arrives while the
                        // first load is still pending plays nothing.
                        sosSoundPool.play(sosSoundId, 1, 1, 1, 3, 1);
                    }
                }
            }
        }).start();
    }

    /**
     * Removes dashes, whitespace and colons, then compares the results as numbers, inclusive at
     * both ends. For example, "12:30:00" lies between "12:00:00" and "13:00:00" because 120000 <=
     * 123000 <= 130000. The three strings must share one layout, and Long.valueOf throws
     * NumberFormatException if anything other than digits remains.
     */
    public static boolean between(final String time, final String start, final String end) {
        long atime = Long.valueOf(time.replaceAll("[-\\s:]", ""));
        long astart = Long.valueOf(start.replaceAll("[-\\s:]", ""));
        long aend = Long.valueOf(end.replaceAll("[-\\s:]", ""));
        return atime >= astart && aend >= atime;
    }

    /**
     * The holder id is the one the caller resolved, from "holderId" or else "from_key".
     * "datatime" fills both the datatime and the date fields.
     */
    private static void handleSos(final Context ctx, final Map<String, String> map, final long holderId) {
        // The sound plays before the dialog opens. The PushMessageData record is marked type 14
        // and handed over as a Serializable "messagedata" extra.
        playVoice(ctx);

        Intent intent = new Intent(ctx, SOSDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 重要,如果不加会无法弹出对话框;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        PushMessageData pushMessageData = new PushMessageData();
        pushMessageData.setType(14);
        pushMessageData.setName(map.get("name"));
        LogUtils.e("name == " + map.get("name"));
        pushMessageData.setAddress(map.get("address"));
        pushMessageData.setDatatime(map.get("datatime"));
        pushMessageData.setDate(map.get("datatime"));
        pushMessageData.setLatitude(map.get("latitude"));
        pushMessageData.setMessageId(StringUtil.toLong(map.get("logMessageId"), 0));
        pushMessageData.setLongitude(map.get("longitude"));
        pushMessageData.setHolderId(holderId);
        bundle.putSerializable("messagedata", pushMessageData);
        intent.putExtras(bundle); // 传递对象可以包含
        ctx.startActivity(intent);

    }

    /**
     * Opens the incoming-call screen only when no call or voice session is active according to
     * App, and only when the channel is non-empty. Otherwise the invite is silently dropped.
     */
    private static void StartInComingActivity(int type, Context ctx, String channel, String invitee) {
        Log.e("PushPublicUtils", String.valueOf(channel));
        if (!App.isInVideoCalls() && !App.isInVoice() && !App.isInVoiceCalls()
                && !App.isVideoing() && !App.isVoiceing() && !TextUtils.isEmpty(channel)) {
            Intent intent = new Intent();
            intent.setClass(ctx, IncomingActivity.class);
            intent.putExtra("channel", channel);
            intent.putExtra("invitee", invitee);
            intent.putExtra("TYPE", type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * Sends the cancel broadcast only while App reports video or voice in progress. TYPE 0 maps to
     * "cancel_video", and any other value maps to "cancel_voice".
     */
    private static void CancelVideo(Context ctx, int type, String channel, String imei) {
        if (App.isVideoing() || App.isVoiceing()) {
            Intent intent = new Intent();
            if (type == 0)
                intent.setAction("cancel_video");
            else
                intent.setAction("cancel_voice");
            intent.putExtra("channel", channel);
            intent.putExtra("imei", imei);
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Stores the push as an unread record with ispush = 1, and msg holds the body parsed from the
     * notification JSON.
     */
    private static void savePushPacket(final Context ctx, final int type,
                                       final Map<String, String> map, final String msg) {
        PushMessageData pushMessageData = new PushMessageData();
        pushMessageData.setAddress(map.get("address"));
        String datatime = map.get("datatime");
        // An empty or missing "datatime" is replaced by the current time formatted as "yyyy-MM-dd
        // HH:mm:ss".
        if (TextUtils.isEmpty(datatime)) {
            pushMessageData.setDate(StringUtil.getFormatDate(System.currentTimeMillis(),
                    "yyyy-MM-dd HH:mm:ss"));
        } else {
            pushMessageData.setDate(datatime);
        }
        pushMessageData.setLatitude(map.get("latitude"));
        pushMessageData.setLongitude(map.get("longitude"));
        pushMessageData.setName(map.get("name"));
        pushMessageData.setSim(map.get("sim"));
        pushMessageData.setAdminMobile(map.get("frmobile"));
        pushMessageData.setMemberMobile(map.get("tomobile"));
        long holderId = StringUtil.toLong(map.get("holderId"), 0);
        if (holderId == 0) {
            holderId = StringUtil.toLong(map.get("from_key"), 0);
        }
        pushMessageData.setHolderId(holderId);
        pushMessageData.setMessageId(StringUtil.toLong(map.get("logMessageId"), 0));
        pushMessageData.setTapeurl(map.get("tapeurl"));
        pushMessageData.setFullTapUrl(map.get("fullTtapUrl"));
        pushMessageData.setIspush(1);
        pushMessageData.setIsRead(0);
        pushMessageData.setType(type);
        pushMessageData.setMsg(msg);
        // The record is saved only if DBAdapter.isHasPushMessage does not find a matching one, so
        // a repeated delivery is stored once.
        if (!DBAdapter.isHasPushMessage(ctx, pushMessageData))
            DBAdapter.savePushData(ctx, pushMessageData);
    }

}
