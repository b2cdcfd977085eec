// Stand-in for the Agora Signaling SDK's client: a plain stand-in, no networking; it keeps login, channel and invite state and calls back on the main looper.
package io.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AgoraAPIOnlySignal extends AgoraAPI {
    public static final String INVITED = "invited";
    public static final String RECEIVED = "received";
    public static final String ACCEPTED = "accepted";
    public static final String REFUSED = "refused";
    public static final String ENDED = "ended";
    private static final int NOT_LOGGED_IN = 1;

    private static AgoraAPIOnlySignal instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Set<String>> channels = new HashMap<>();
    private final Map<String, String> invites = new HashMap<>();
    private CallBack callback = new CallBack();
    private String account;

    private AgoraAPIOnlySignal() {
    }

    /**
     * The context and appId are ignored, and one client serves the whole process; the SDK's
     * getInstance sets its client up for the given appId.
     */
    public static synchronized AgoraAPIOnlySignal getInstance(Context context, String appId) {
        if (instance == null) {
            instance = new AgoraAPIOnlySignal();
        }
        return instance;
    }

    public void callbackSet(CallBack handler) {
        callback = handler != null ? handler : new CallBack();
    }

    public void login(String appId, String account, String token, int uid, String deviceID) {
        login2(appId, account, token, uid, deviceID, 30, 3);
    }

    /**
     * The appId, token, deviceID and both retry settings are ignored, and login always reports
     * success with fd 0; the SDK checks the token and can report onLoginFailed instead.
     */
    public void login2(String appId, final String account, String token, final int uid, String deviceID,
                       int retryTimeInSeconds, int retryCount) {
        this.account = account;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoginSuccess(uid, 0);
            }
        });
    }

    public void logout() {
        for (Set<String> members : channels.values()) {
            members.remove(account);
        }
        account = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLogout(0);
            }
        });
    }

    public int isOnline() {
        return account != null ? 1 : 0;
    }

    public void channelJoin(final String channelID) {
        if (account == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onChannelJoinFailed(channelID, NOT_LOGGED_IN);
                }
            });
            return;
        }
        members(channelID).add(account);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onChannelJoined(channelID);
            }
        });
    }

    public void channelLeave(final String channelID) {
        members(channelID).remove(account);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onChannelLeaved(channelID, 0);
            }
        });
    }

    /** Counts everyone in the channel, this client included. */
    public void channelQueryUserNum(final String channelID) {
        final int num = members(channelID).size();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onChannelQueryUserNumResult(channelID, 0, num);
            }
        });
    }

    /** Every peer counts as online: the invite is reported received by the peer, unless not logged in. */
    public void channelInviteUser(final String channelID, final String peer, final int uid) {
        if (account == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInviteFailed(channelID, peer, uid, NOT_LOGGED_IN, "");
                }
            });
            return;
        }
        invites.put(channelID, INVITED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInviteReceivedByPeer(channelID, peer, uid);
            }
        });
    }

    /**
     * Accepting only records the state here and tells nobody; in the SDK the answer goes to the
     * inviting peer.
     */
    public void channelInviteAccept(String channelID, String account, int uid, String extra) {
        invites.put(channelID, ACCEPTED);
    }

    /**
     * Refusing likewise only records the state, while the SDK sends the refusal to the inviting
     * peer.
     */
    public void channelInviteRefuse(String channelID, String account, int uid, String extra) {
        invites.put(channelID, REFUSED);
    }

    public void channelInviteEnd(final String channelID, final String peer, final int uid) {
        invites.put(channelID, ENDED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInviteEndByMyself(channelID, peer, uid);
            }
        });
    }

    /** Nobody sets attributes here, so the answer is an empty JSON object. */
    public void getUserAttrAll(final String account) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onUserAttrAllResult(account, "{}");
            }
        });
    }

    private Set<String> members(String channelID) {
        Set<String> members = channels.get(channelID);
        if (members == null) {
            members = new LinkedHashSet<>();
            channels.put(channelID, members);
        }
        return members;
    }

    // Stand-in only, below: a test plays the peer (the watch) and reads the state.

    /** The peer invites this client into a channel. */
    public void peerInvites(final String channelID, final String peer, final int uid, final String extra) {
        invites.put(channelID, RECEIVED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInviteReceived(channelID, peer, uid, extra);
            }
        });
    }

    public void peerAccepts(final String channelID, final String peer) {
        invites.put(channelID, ACCEPTED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInviteAcceptedByPeer(channelID, peer, 0, "");
            }
        });
    }

    public void peerRefuses(final String channelID, final String peer) {
        invites.put(channelID, REFUSED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInviteRefusedByPeer(channelID, peer, 0, "");
            }
        });
    }

    public void peerEnds(final String channelID, final String peer) {
        invites.put(channelID, ENDED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInviteEndByPeer(channelID, peer, 0, "");
            }
        });
    }

    /** The peer joins the channel; this client hears of it if it is in the channel. */
    public void peerJoins(final String channelID, final String peer, final int uid) {
        members(channelID).add(peer);
        if (members(channelID).contains(account)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onChannelUserJoined(peer, uid);
                }
            });
        }
    }

    public void peerLeaves(final String channelID, final String peer, final int uid) {
        members(channelID).remove(peer);
        if (members(channelID).contains(account)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onChannelUserLeaved(peer, uid);
                }
            });
        }
    }

    /** INVITED, RECEIVED, ACCEPTED, REFUSED, ENDED, or null if no invite was seen for the channel. */
    public String getInviteState(String channelID) {
        return invites.get(channelID);
    }

    public Set<String> getChannelMembers(String channelID) {
        return new LinkedHashSet<>(members(channelID));
    }
}
