package com.brasavel.capsule;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.StandInServer;

/** Another parent's phone: signs up and binds watches over the stand-in's API, to set the scene for a job. */
public class Phone {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private final StandInServer server;
    public String token = "";
    public long memberId;

    public Phone(StandInServer server) {
        this.server = server;
    }

    /** Posts a form to the stand-in's API as this parent; the reply must be a success. */
    public JsonObject post(String path, String... keyValues) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        Request request = new Request.Builder().url(server.host() + path).post(form.build())
                .addHeader("Authorization", "Bearer " + token).build();
        JsonObject reply = JsonParser.parseString(HTTP.newCall(request).execute().body().string()).getAsJsonObject();
        if (!"1".equals(reply.get("code").getAsString())) {
            throw new IllegalStateException(path + ": " + reply);
        }
        return reply;
    }

    /** Registers the account (a phone number) with its check code, then logs in. */
    public Phone signUp(String mobile, String password) throws IOException {
        post("common/msg.json", "mobile", mobile, "type", "0");
        post("member/regist.json", "nickName", "Parent", "mobile", mobile, "tel", mobile, "password", password,
                "code", server.lastCode());
        JsonObject login = post("oauth2/accessToken", "username", mobile, "password", password).getAsJsonObject("object");
        token = login.get("accessToken").getAsString();
        memberId = login.get("memberId").getAsLong();
        return this;
    }

    /** Asks the watch's administrator to let this parent follow the watch. */
    public void applyFollow(String imei) throws IOException {
        post("monitor/apply.json", "memberId", String.valueOf(memberId), "imei", imei);
    }

    /** As the watch's administrator, makes the member with this number one of its followers. */
    public void invite(long holderId, String mobile) throws IOException {
        post("monitor/invitation.json", "memberId", String.valueOf(memberId), "holderId", String.valueOf(holderId),
                "mobile", mobile);
    }

    /** Brings a watch online and binds it by its bind code; returns the watch's id. */
    public long bindWatch(String imei, String devicetype) throws IOException {
        String code = server.watchOn(imei, devicetype);
        return post("holder/bind2.json", "memberId", String.valueOf(memberId), "bindCode", code)
                .getAsJsonObject("object").get("id").getAsLong();
    }

    /** Sends a voice clip into the watch's family group (whose id is the watch's), as the app does: the clip to
     *  the file host, then the message. */
    public void groupVoice(long holderId) throws IOException {
        byte[] amr = ("#!AMR\n" + "|".repeat(50)).getBytes("US-ASCII"); // a second of empty AMR frames
        RequestBody file = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("key", "im/" + holderId + ".amr")
                .addFormDataPart("file", "clip.amr", RequestBody.create(MediaType.parse("application/octet-stream"), amr)).build();
        String url = HTTP.newCall(new Request.Builder().url(server.host() + "file/").post(file).build()).execute().body().string();
        groupMessage(holderId, "1", url);
    }

    /** Sends a message of a type into the watch's family group, as the app does (a sticker: type 2 and its number). */
    public void groupMessage(long holderId, String msgType, String msg) throws IOException {
        post("im/message/send", "memberId", String.valueOf(memberId), "holderId", String.valueOf(holderId), "msgType", msgType,
                "msg", msg, "msgTime", String.valueOf(System.currentTimeMillis()), "type", "1", "familyGroupId", String.valueOf(holderId));
    }

    /** How many messages of the watch's family group that this parent did not send the parent gets. */
    public int groupMessages(long holderId) throws IOException {
        return post("im/message/list", "holderId", String.valueOf(holderId), "messageId", "", "type", "1",
                "familyGroupId", String.valueOf(holderId)).getAsJsonArray("object").size();
    }
}
