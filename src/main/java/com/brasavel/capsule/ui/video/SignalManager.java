package com.brasavel.capsule.ui.video;

import android.os.Handler;
import android.os.Looper;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

import io.agora.AgoraAPI;
import io.agora.AgoraAPIOnlySignal;

/**
 * The app's signalling session: logs in, joins the call's channel, invites the watch and hands the
 * signalling events to the call screen that listens, always on the main thread.
 */
public class SignalManager {

    /** Login result: [Boolean ok, Integer uid (ok) or error code]. */
    public static final int EVENT_LOGIN = 1;
    /** Channel joined or not: [Boolean ok, String channel, Integer error code (0 when ok)]. */
    public static final int EVENT_CHANNEL_JOIN = 2;
    /** The peer accepted the invite: [String channel, String peer]. */
    public static final int EVENT_PEER_ACCEPT = 3;
    /** The peer refused the invite: [String channel, String peer]. */
    public static final int EVENT_PEER_REFUSE = 4;
    /** The peer left the channel: [String peer, Integer uid]. */
    public static final int EVENT_PEER_LEFT = 6;
    /** The peer ended the invite: [String channel, String peer]. */
    public static final int EVENT_INVITE_END = 7;
    /** The peer got the invite: [String channel, String peer]. */
    public static final int EVENT_INVITE_RECEIVED = 9;
    /** The invite could not be sent: [String channel, String peer, Integer error code]. */
    public static final int EVENT_INVITE_FAILED = 10;
    /** This side left the channel: [String channel, Integer error code]. */
    public static final int EVENT_CHANNEL_LEAVE = 11;
    /** How many are in a channel: [String channel, Integer error code, Integer count]. */
    public static final int EVENT_USER_NUM = 12;

    /** The token to give when the project has no certificate. */
    private static final String NO_TOKEN = "_no_need_token";

    public interface SignalCallback {
        void onSignalEvent(int event, Object... data);
    }

    private static SignalManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AgoraAPIOnlySignal signal;
    private final String appId;
    private SignalCallback listener;
    private boolean loggedIn;
    /** The channel joined or being joined, or null. */
    private String channel;
    /** Whether this side invited the peer into that channel (and so ends the invite on leaving). */
    private boolean inviting;

    private SignalManager() {
        appId = App.appContext.getString(R.string.agora_app_id);
        signal = AgoraAPIOnlySignal.getInstance(App.appContext, appId);
        signal.callbackSet(new SignalHandler());
    }

    public static synchronized SignalManager getInstance() {
        if (instance == null) {
            instance = new SignalManager();
        }
        return instance;
    }

    public AgoraAPIOnlySignal getSignal() {
        return signal;
    }

    /** The screen that gets the events, or null for none. */
    public void setSignalListener(SignalCallback listener) {
        this.listener = listener;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The result comes as EVENT_LOGIN. */
    public void login(String account) {
        signal.login(appId, account, NO_TOKEN, 0, "");
    }

    /** The caller's side: joins the new channel it will invite the watch into (EVENT_CHANNEL_JOIN). */
    public void joinChannelAsCreator(String channel) {
        join(channel, true);
    }

    /** The called side: joins the channel it was invited into (EVENT_CHANNEL_JOIN). */
    public void joinChannelAsInvitee(String channel) {
        join(channel, false);
    }

    private void join(String channel, boolean creator) {
        this.channel = channel;
        inviting = creator;
        signal.channelJoin(channel);
    }

    /** The answer comes as EVENT_INVITE_RECEIVED, EVENT_INVITE_FAILED, then accept or refuse. */
    public void inviteUser(String channel, String peer) {
        signal.channelInviteUser(channel, peer, 0);
    }

    /** Leaves the call's channel once; the inviting side also ends its invite to the peer. */
    public void leaveChannel(String channel, String peer) {
        if (channel == null || !channel.equals(this.channel)) {
            return;
        }
        if (inviting && peer != null) {
            signal.channelInviteEnd(channel, peer, 0);
        }
        signal.channelLeave(channel);
        this.channel = null;
        inviting = false;
    }

    /** Posted, so the listener set when the event is handled gets it, never a screen already gone. */
    private void dispatch(final int event, final Object... data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SignalCallback callback = listener;
                if (callback != null) {
                    callback.onSignalEvent(event, data);
                }
            }
        });
    }

    private class SignalHandler extends AgoraAPI.CallBack {
        @Override
        public void onLoginSuccess(int uid, int fd) {
            loggedIn = true;
            dispatch(EVENT_LOGIN, true, uid);
        }

        @Override
        public void onLoginFailed(int ecode) {
            loggedIn = false;
            dispatch(EVENT_LOGIN, false, ecode);
        }

        @Override
        public void onLogout(int ecode) {
            loggedIn = false;
        }

        @Override
        public void onChannelJoined(String channelID) {
            dispatch(EVENT_CHANNEL_JOIN, true, channelID, 0);
        }

        @Override
        public void onChannelJoinFailed(String channelID, int ecode) {
            dispatch(EVENT_CHANNEL_JOIN, false, channelID, ecode);
        }

        @Override
        public void onChannelLeaved(String channelID, int ecode) {
            dispatch(EVENT_CHANNEL_LEAVE, channelID, ecode);
        }

        @Override
        public void onChannelUserLeaved(String account, int uid) {
            dispatch(EVENT_PEER_LEFT, account, uid);
        }

        @Override
        public void onChannelQueryUserNumResult(String channelID, int ecode, int num) {
            dispatch(EVENT_USER_NUM, channelID, ecode, num);
        }

        @Override
        public void onInviteReceivedByPeer(String channelID, String account, int uid) {
            dispatch(EVENT_INVITE_RECEIVED, channelID, account);
        }

        @Override
        public void onInviteAcceptedByPeer(String channelID, String account, int uid, String extra) {
            dispatch(EVENT_PEER_ACCEPT, channelID, account);
        }

        @Override
        public void onInviteRefusedByPeer(String channelID, String account, int uid, String extra) {
            dispatch(EVENT_PEER_REFUSE, channelID, account);
        }

        @Override
        public void onInviteFailed(String channelID, String account, int uid, int ecode, String extra) {
            dispatch(EVENT_INVITE_FAILED, channelID, account, ecode);
        }

        @Override
        public void onInviteEndByPeer(String channelID, String account, int uid, String extra) {
            dispatch(EVENT_INVITE_END, channelID, account);
        }
    }
}
