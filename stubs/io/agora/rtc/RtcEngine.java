// Stand-in for the Agora RTC SDK's engine: a plain stand-in, no media or networking; it keeps the channel state and calls the handler back on the main looper.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RtcEngine {
    private static RtcEngine instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler handler;
    private final List<Integer> remoteUsers = new ArrayList<>();
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    private VideoCanvas localCanvas;
    private VideoEncoderConfiguration videoConfig;
    private String channel;
    private int uid;
    private long joinedAt;
    private int channelProfile;
    private boolean videoEnabled;
    private boolean previewing;
    private boolean speakerphone;
    private boolean localAudioMuted;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** One engine per process, as in the SDK: later calls return the first one and its handler. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (instance == null) {
            instance = new RtcEngine(handler);
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        videoConfig = config;
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        remoteCanvases.put(remote.uid, remote);
        return 0;
    }

    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    /** Nothing is ever recorded to a file, so there is nothing to stop. */
    public int stopAudioRecording() {
        return 0;
    }

    /** Reports onJoinChannelSuccess; a uid of 0 gets one assigned. Rejected while already in a channel. */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return -Constants.ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        joinedAt = SystemClock.elapsedRealtime();
        final String joined = channel;
        final int joinedUid = uid;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onJoinChannelSuccess(joined, joinedUid, 0);
            }
        });
        return 0;
    }

    /** Reports onLeaveChannel when it was in a channel. */
    public int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        channel = null;
        remoteUsers.clear();
        remoteCanvases.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onLeaveChannel(stats);
            }
        });
        return 0;
    }

    // Stand-in only, below: a test plays the far end and reads the state.

    /** The engine created, or null: the far end's way into the call. */
    public static synchronized RtcEngine current() {
        return instance;
    }

    /** A remote user joins this channel: onUserJoined, then, with video on, onFirstRemoteVideoDecoded. */
    public void remoteUserJoined(final int remoteUid) {
        if (channel == null) {
            throw new IllegalStateException("not in a channel");
        }
        remoteUsers.add(remoteUid);
        final VideoEncoderConfiguration.VideoDimensions size =
                videoConfig != null ? videoConfig.dimensions : VideoEncoderConfiguration.VD_240x240;
        final boolean video = videoEnabled;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onUserJoined(remoteUid, 0);
                if (video) {
                    handler.onFirstRemoteVideoDecoded(remoteUid, size.width, size.height, 0);
                }
            }
        });
    }

    /** A remote user leaves; reason is Constants.USER_OFFLINE_QUIT or USER_OFFLINE_DROPPED. */
    public void remoteUserOffline(final int remoteUid, final int reason) {
        remoteUsers.remove(Integer.valueOf(remoteUid));
        remoteCanvases.remove(remoteUid);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onUserOffline(remoteUid, reason);
            }
        });
    }

    /** The channel joined, or null. */
    public String getChannel() {
        return channel;
    }

    public int getUid() {
        return uid;
    }

    public List<Integer> getRemoteUsers() {
        return new ArrayList<>(remoteUsers);
    }

    public VideoCanvas getLocalCanvas() {
        return localCanvas;
    }

    public VideoCanvas getRemoteCanvas(int remoteUid) {
        return remoteCanvases.get(remoteUid);
    }

    public int getChannelProfile() {
        return channelProfile;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isLocalAudioMuted() {
        return localAudioMuted;
    }
}
