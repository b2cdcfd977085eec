package com.brasavel.capsule.ui.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * The app's one RTC engine: joins and leaves the media channel of a call and hands the engine's
 * events to the call screen that listens, always on the main thread.
 */
public class MediaManager {

    /** Media channel joined or not: [Boolean ok, String channel, Integer uid (ok) or error code]. */
    public static final int EVENT_JOIN_CHANNEL = 1;
    /** The first frame of the peer's video arrived: [Integer uid, Integer width, Integer height]. */
    public static final int EVENT_FIRST_REMOTE_VIDEO = 2;
    /** The peer joined the media channel, so the call is connected: [Integer uid]. */
    public static final int EVENT_USER_JOINED = 4;
    /** This side left the media channel: [Integer seconds spent in it]. */
    public static final int EVENT_LEAVE_CHANNEL = 5;
    /** The peer left the media channel (hung up or dropped): [Integer uid, Integer reason]. */
    public static final int EVENT_USER_OFFLINE = 6;

    public interface MediaCallback {
        void onMediaEvent(int event, Object... data);
    }

    private static MediaManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RtcEngine rtcEngine;
    private MediaCallback listener;

    private MediaManager(Context context) {
        try {
            rtcEngine = RtcEngine.create(context, context.getString(R.string.agora_app_id), new EngineHandler());
        } catch (Exception e) {
            throw new IllegalStateException("The RTC engine could not be created", e);
        }
    }

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager(App.appContext);
        }
        return instance;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    /** The screen that gets the events, or null for none. */
    public void setMediaListener(MediaCallback listener) {
        this.listener = listener;
    }

    /** Type 0 is a video call, any other a voice call. */
    public void enableVideo(int type) {
        if (type == 0) {
            rtcEngine.enableVideo();
        } else {
            rtcEngine.disableVideo();
        }
    }

    /** The result comes as EVENT_JOIN_CHANNEL. */
    public void joinChannel(String channel) {
        int result = rtcEngine.joinChannel(null, channel, "", 0);
        if (result < 0) {
            dispatch(EVENT_JOIN_CHANNEL, false, channel, result);
        }
    }

    public void leaveChannel() {
        rtcEngine.leaveChannel();
    }

    /** Posted, so the listener set when the event is handled gets it, never a screen already gone. */
    private void dispatch(final int event, final Object... data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MediaCallback callback = listener;
                if (callback != null) {
                    callback.onMediaEvent(event, data);
                }
            }
        });
    }

    private class EngineHandler extends IRtcEngineEventHandler {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            dispatch(EVENT_JOIN_CHANNEL, true, channel, uid);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            dispatch(EVENT_FIRST_REMOTE_VIDEO, uid, width, height);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            dispatch(EVENT_USER_JOINED, uid);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            dispatch(EVENT_LEAVE_CHANNEL, stats.totalDuration);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            dispatch(EVENT_USER_OFFLINE, uid, reason);
        }
    }
}
