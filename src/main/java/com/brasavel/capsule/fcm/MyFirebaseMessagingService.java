package com.brasavel.capsule.fcm;

import com.brasavel.utils.PushMsgUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.hawk.Hawk;

import java.util.Map;

/**
 * Receives the pushes: a new token waits in Hawk until MainTabActivity has posted it to the
 * server, and each message's data goes to PushMsgUtils.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /** Hawk key of the token not yet posted; MainTabActivity deletes it once the post succeeds. */
    public static final String REFRESHED_TOKEN = "fcm_refreshed_token";

    @Override
    public void onNewToken(String token) {
        Hawk.put(REFRESHED_TOKEN, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data != null && !data.isEmpty()) {
            PushMsgUtils.handleChatMsg(this, data);
        }
    }
}
