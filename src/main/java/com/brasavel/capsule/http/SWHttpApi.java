/*
 * Builds and sends the app's server calls as static one-shot helpers. Nearly every method copies
 * its arguments into a new HashMap under the field names the server expects. It then calls
 * doRequest with an ApiEnum endpoint, the caller's Callback and an extra object. Methods that
 * carry a picture first upload the local file through FileApi.uploadFileAsync, under a key from
 * generateAvatarObjectKey; only the upload's success handler adds the returned key as fullAvatar
 * and sends the request, while an upload failure reaches the callback as an HttpException instead.
 * Two methods skip doRequest: queryAddressFromGoogle enqueues a raw OkHttp GET, and getRecord
 * hands off to FileApi.downloadFile.
 */
package com.brasavel.capsule.http;

import android.text.TextUtils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.Curriculum;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.K10ClassDisableListBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.bean.WiFiInfo;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;

/**
 * Every member is static and the class declares no fields, so each call works only on the map it
 * builds itself and calls may come in any order. Values go in as Strings in some methods and as
 * boxed Long, Integer or Boolean in others; how each type is written into the request is up to
 * doRequest.
 */
public class SWHttpApi extends BaseApi {

    /**
     * The account id goes in as text under memberId. appId and token are always put as empty
     * strings rather than left out, so the map always holds all three keys.
     */
    public static void initToken(Callback callback, long accountId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(accountId));
        params.put("appId", "");
        params.put("token", "");
        doRequest(ApiEnum.INIT_TOKEN, params, callback, null);
    }

    /**
     * Every argument is put exactly as given, and a HashMap accepts null values, so nothing here
     * drops a missing field. mobile and tel are separate keys even though both hold phone-like
     * text.
     */
    public static void register(Callback callback, String mobile, String nickName, String tel,
                                String password, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("nickName", nickName);
        params.put("mobile", mobile);
        params.put("tel", tel);
        params.put("password", password);
        params.put("code", code);
        doRequest(ApiEnum.REGISTER, params, callback, null);
    }

    public static void getUserInfo(Callback callback, long accountid) {
        Map<String, Object> params = new HashMap<>();
        // Unlike most lookups in this class, the id goes in as a boxed Long rather than as text.
        params.put("memberId", accountid);
        doRequest(ApiEnum.GET_USERINFO, params, callback, null);
    }

    /**
     * gender is always sent as 0, whatever the account holds. With an empty filaPath the request
     * goes out at once. Otherwise it waits for the avatar upload: if the upload fails,
     * UPDATE_USERINFO is never sent and the caller sees onFailure tagged with that endpoint
     * instead.
     */
    public static void updateUserInfo(final Callback callback, final long accountid,final String nickName,
                                      final String tel, String filaPath) {
        // Declared final because the anonymous upload callback below adds fullAvatar to this same
        // map after the upload finishes.
        final Map<String, Object> params = new HashMap<>();
        params.put("memberId", accountid);
        params.put("nickName", nickName);
        params.put("tel", tel);
        params.put("gender", 0);
        if (!StringUtil.isEmpty(filaPath)) {
            FileApi.uploadFileAsync(generateAvatarObjectKey(filaPath), filaPath, new FileApi.UploadCallback() {
                @Override
                public void onFailure(Exception e, Object extra) {
                    if (null != callback) {
                        // The upload exception is wrapped in HttpException, so the caller's
                        // failure handler gets the same type it gets for a failed request. It is
                        // tagged with the endpoint that was never reached.
                        callback.onFailure(new HttpException(e), ApiEnum.UPDATE_USERINFO, extra);
                    }
                }

                @Override
                public void onSuccess(String objectKey, Object extra) {
                    // The uploaded object key, not the local path, is sent as fullAvatar. It can
                    // only be added here, because the key is known only once the upload has
                    // succeeded.
                    params.put("fullAvatar", objectKey);
                    doRequest(ApiEnum.UPDATE_USERINFO, params, callback, extra);
                }
            }, null);
        } else {
            doRequest(ApiEnum.UPDATE_USERINFO, params, callback, null);
        }
    }

    /**
     * Builds a fresh storage key on each call from three parts: the text after the last dot of the
     * path, a folder named by today's date as yyyyMMdd, and a random UUID. Repeated uploads of one
     * file therefore get distinct keys. For /sdcard/pic/head.jpg the key is avatar/<today as
     * yyyyMMdd>/<random UUID>.jpg. With no dot at all, lastIndexOf gives -1, so the whole path
     * becomes the extension. A path whose only dot sits in a folder name yields everything after
     * that dot.
     */
    public static String generateAvatarObjectKey(String path) {
        String extension = path.substring(path.lastIndexOf(".") + 1);
        String key = String.format("avatar/%s/%s.%s",
                Utility.long2DateString(System.currentTimeMillis(), "yyyyMMdd"),
                UUID.randomUUID(),
                extension);

        return key;
    }

    /**
     * type is converted to text with String.valueOf; the number itself passes through unchanged
     * from the caller.
     */
    public static void getCheckCode(Callback callback, String mobile,int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("type", String.valueOf(type));
        doRequest(ApiEnum.GET_CHECK_CODE, params, callback, null);
    }

    /**
     * Same shape as getCheckCode, but keyed by email instead of mobile and sent to its own
     * endpoint.
     */
    public static void getGoogleCheckCode(Callback callback, String email,int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("type", String.valueOf(type));
        doRequest(ApiEnum.GET_GOOGLECHECK_CODE, params, callback, null);
    }

    /**
     * The member id goes in as text. The returned list comes only through the callback, since this
     * method returns nothing.
     */
    public static void getHolderList(Callback callback, long memberId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        doRequest(ApiEnum.GET_HOLDER_LIST, params, callback, null);
    }

    /**
     * The date range goes out under the keys dept (startDate) and dest (endDate). Both strings
     * pass through unchanged, so they must already be in the format the endpoint accepts. extra is
     * forwarded untouched to doRequest.
     */
    public static void getHolderPositionList(Callback callback, String mobile, long holderId
            , String startDate, String endDate, Object extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("holderId", String.valueOf(holderId));
        params.put("dept", startDate);
        params.put("dest", endDate);
        doRequest(ApiEnum.GET_HOLDER_POSITION, params, callback, extra);
    }

    /**
     * The IMEI is the only field; it is passed through exactly as given, null included.
     */
    public static void getUrl(Callback callback, String imei) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei",imei);
        doRequest(ApiEnum.GET_URL,params,callback,null);
    }

    /**
     * The new password is sent under newpass, together with the mobile number and code. No old
     * password is part of this request.
     */
    public static void modifyPassword(Callback callback, String mobile, String password, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("newpass", password);
        params.put("code", code);
        doRequest(ApiEnum.MODIFY_PASSWORD, params, callback, null);
    }

    /**
     * holderId arrives as a String and is sent as is, unlike getFollowMemberForBaby2, which takes
     * a long.
     */
    public static void getFollowMember(Callback callback, String holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        doRequest(ApiEnum.GET_FOLLOW_MEMBER, params, callback, null);
    }

    /**
     * Same lookup shape as getFollowMember, but on its own endpoint, and the long id is turned
     * into text here.
     */
    public static void getFollowMemberForBaby2(Callback callback, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_FOLLOW_MEMBER_FOR_BABY2, params, callback, null);
    }

    /**
     * mobile is added only when non-null, while name, email, photoFlag and type are always
     * present; photoFlag and type are stringified with String.valueOf. With a photo path the
     * request waits for the upload. Without one it goes out at once, with the bean itself as
     * extra.
     */
    public static void addFollowMemberForBaby2(Callback callback, long holderId, final HolderMembersForBaby2 holderMembersForBaby2) {
        final Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        if (holderMembersForBaby2.getMobile() != null)
            params.put("mobile", holderMembersForBaby2.getMobile());
        params.put("name", holderMembersForBaby2.getName());
        params.put("photoFlag", String.valueOf(holderMembersForBaby2.getPhotoFlag()));
        params.put("type", String.valueOf(holderMembersForBaby2.getType()));
        params.put("email", holderMembersForBaby2.getEmail());

        // The same key generator as the user avatar is used, so member photos also land under the
        // avatar/ prefix.
        if (!StringUtil.isEmpty(holderMembersForBaby2.getPhotoPath())) {
            FileApi.uploadFileAsync(generateAvatarObjectKey(holderMembersForBaby2.getPhotoPath()), holderMembersForBaby2.getPhotoPath(), new FileApi.UploadCallback() {
                @Override
                public void onFailure(Exception e, Object extra) {
                    if (null != callback) {
                        callback.onFailure(new HttpException(e), ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2, extra);
                    }
                }

                @Override
                public void onSuccess(String objectKey, Object extra) {
                    // Only now does the map gain fullAvatar; the other fields were fixed before
                    // the upload began.
                    params.put("fullAvatar", objectKey);
                    doRequest(ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2, params, callback, extra);
                }
            }, null);
        } else {
            doRequest(ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2, params, callback, holderMembersForBaby2);
        }
    }

    /**
     * The family number id is the only field, sent as text.
     */
    public static void deleteFollowMemberForBaby2(Callback callback, long familyNumberId) {
        Map<String, Object> params = new HashMap<>();
        params.put("familyNumberId", String.valueOf(familyNumberId));
        doRequest(ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2, params, callback, null);
    }

    /**
     * Unlike the add variant, mobile is put even when null, and email and type are not sent at
     * all. familyNumberId from the bean names the record to change. The bean is the extra both for
     * the upload and for the direct request.
     */
    public static void updateFollowMemberForBaby2(Callback callback, long holderId, long memberId, final HolderMembersForBaby2 holderMembersForBaby2) {
        final Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        params.put("familyNumberId", String.valueOf(holderMembersForBaby2.getFamilyNumberId()));
        params.put("name", holderMembersForBaby2.getName());
        params.put("photoFlag", String.valueOf(holderMembersForBaby2.getPhotoFlag()));
        params.put("mobile", holderMembersForBaby2.getMobile());

        if (!StringUtil.isEmpty(holderMembersForBaby2.getPhotoPath())) {
            FileApi.uploadFileAsync(generateAvatarObjectKey(holderMembersForBaby2.getPhotoPath()), holderMembersForBaby2.getPhotoPath(), new FileApi.UploadCallback() {
                @Override
                public void onFailure(Exception e, Object extra) {
                    if (null != callback) {
                        callback.onFailure(new HttpException(e), ApiEnum.UPDATE_FOLLOW_MEMBER_FOR_BABY2, extra);
                    }
                }

                @Override
                public void onSuccess(String objectKey, Object extra) {
                    params.put("fullAvatar", objectKey);
                    doRequest(ApiEnum.UPDATE_FOLLOW_MEMBER_FOR_BABY2, params, callback, extra);
                }
            }, holderMembersForBaby2);
        } else {
            doRequest(ApiEnum.UPDATE_FOLLOW_MEMBER_FOR_BABY2, params, callback, holderMembersForBaby2);
        }
    }

    /**
     * mFriendTypes is sent as text under friendType; both ids are stringified too.
     */
    public static void getWatchFriendList(Callback callback, long holderid, long memberid, int mFriendTypes) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderid));
        params.put("memberId", String.valueOf(memberid));
        params.put("friendType", String.valueOf(mFriendTypes));
        doRequest(ApiEnum.GET_WATCH_FRIEND_LIST, params, callback, null);
    }

    /**
     * The IM ids and nick are copied from the bean as stored; only photoFlag is turned into text.
     * The whole bean is passed as extra.
     */
    public static void updateWatchFriend(Callback callback, WatchFriendBean watchFriendBean) {
        Map<String, Object> params = new HashMap<>();
        params.put("imUserID", watchFriendBean.getImUserID());
        params.put("imFriendID", watchFriendBean.getImFriendID());
        params.put("nick", watchFriendBean.getNick());
        params.put("photoFlag", String.valueOf(watchFriendBean.getPhotoFlag()));
        doRequest(ApiEnum.UPDATE_WATCH_FRIEND, params, callback, watchFriendBean);
    }

    /**
     * Both IM ids are needed to name the friendship being removed; no member or holder id is sent.
     */
    public static void deleteWatchFriend(Callback callback, String imUserID, String imFriendID) {
        Map<String, Object> params = new HashMap<>();
        params.put("imUserID", imUserID);
        params.put("imFriendID", imFriendID);
        doRequest(ApiEnum.DETELE_WATCH_FRIEND, params, callback, null);
    }

    /**
     * Shares INVITE_FOLLOW with invitation, which also sends mobile and msg; here only holderId
     * goes out.
     */
    public static void sendInvite(Callback callback, String holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        doRequest(ApiEnum.INVITE_FOLLOW, params, callback, null);
    }

    /**
     * accountId is sent under memberId. imei, code, command and sim pass through unchanged, nulls
     * included.
     */
    public static void boundDevice(Callback callback, String accountId, String imei, String code, String command, String sim) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", accountId);
        params.put("imei", imei);
        params.put("code", code);
        params.put("command", command);
        params.put("sim", sim);
        doRequest(ApiEnum.BOUND_DEVICE, params, callback, null);
    }

    /**
     * A null request returns at once without calling the callback, so the caller gets no reply at
     * all. Name, gender, birthday, sim and relation are added only when non-null. height and
     * weight are also skipped when empty. grade is put unconditionally, even as null.
     */
    public static void addHolderInfo(final Callback callback, HolderDetailBean request, String filaPath) {
        if (request == null)
            return;
        final Map<String, Object> params = new HashMap<>();
        // holderId is always present and is turned into text with String.valueOf.
        params.put("holderId", String.valueOf(request.getHolderId()));
        if (request.getName() != null)
            params.put("name", request.getName());
        if (request.getGender() != null)
            params.put("gender", request.getGender());
        if (request.getBirthday() != null)
            params.put("birthday", request.getBirthday());
        if (request.getSim() != null)
            params.put("sim", request.getSim());
        if (!TextUtils.isEmpty(request.getHeight()))
            params.put("height", request.getHeight());
        if (!TextUtils.isEmpty(request.getWeight()))
            params.put("weight", request.getWeight());
        params.put("grade", request.getGrade());
        if (request.getRelation() != null)
            params.put("relation", String.valueOf(request.getRelation()));
        // The request is held back until the picture upload succeeds. On failure the callback gets
        // onFailure tagged with ADD_HOLDER_INFO, and no request is sent.
        if (!StringUtil.isEmpty(filaPath)) {
            FileApi.uploadFileAsync(generateAvatarObjectKey(filaPath), filaPath, new FileApi.UploadCallback() {
                @Override
                public void onFailure(Exception e, Object extra) {
                    if (null != callback) {
                        callback.onFailure(new HttpException(e), ApiEnum.ADD_HOLDER_INFO, extra);
                    }
                }

                @Override
                public void onSuccess(String objectKey, Object extra) {
                    params.put("fullAvatar", objectKey);
                    doRequest(ApiEnum.ADD_HOLDER_INFO, params, callback, extra);
                }
            }, null);
        } else {
            doRequest(ApiEnum.ADD_HOLDER_INFO, params, callback, null);
        }
    }

    /**
     * Merges up to three phone numbers into one comma-separated soses value. The order is
     * monitorPhone, tel, tel1, and any number that is null or empty is skipped, so no stray commas
     * appear. Example: monitorPhone empty, tel 111 and tel1 222 give tel 111, then tel1 111,222.
     * All three empty give an empty soses.
     */
    public static void SOSSet(Callback callback, String monitorCode, String accountId, String holderId, String monitorPhone, String tel, String tel1) {
        Map<String, Object> params = new HashMap<>();
        params.put("monitorId", monitorCode);
        params.put("memberId", accountId);
        params.put("holderId", holderId);
        // monitorPhone is normalised to an empty string first, so the equals calls below never run
        // on null.
        if (monitorPhone == null || monitorPhone.equals(""))
            monitorPhone = "";
        // After this branch tel is never null: it holds monitorPhone plus tel, tel alone, or
        // monitorPhone (possibly empty).
        if (tel != null && !tel.equals("")) {
            if (!monitorPhone.equals("")) {
                tel = monitorPhone + "," + tel;
            }
        } else {
            tel = monitorPhone;
        }
        // The same joining step one level up. tel1 ends as the full list, whether or not tel1
        // itself was given.
        if (tel1 != null && !tel1.equals("")) {
            if (!tel.equals("")) {
                tel1 = tel + "," + tel1;
            }
        } else {
            tel1 = tel;
        }
        params.put("soses", tel1);
        doRequest(ApiEnum.SOS_SET, params, callback, null);
    }
    /**
     * Unlike SOSSet, this joins all three arguments with commas without checking them, and sends
     * the result to the same SOS_SET endpoint. The list therefore always has three slots, and
     * empty arguments leave empty slots: A, empty and empty give A,,.
     */
    public static void GoogleSOSSet(Callback callback, String monitorCode, String accountId, String holderId, String monitorPhone, String tel, String tel1) {
        Map<String, Object> params = new HashMap<>();
        params.put("monitorId", monitorCode);
        params.put("memberId", accountId);
        params.put("holderId", holderId);
        params.put("soses", monitorPhone+","+tel+","+tel1);
        doRequest(ApiEnum.SOS_SET, params, callback, null);
    }

    /**
     * timeYear is sent under date unchanged; the two ids go in as text.
     */
    public static void getRecordList(Callback callback, long accountId, long holderId, String timeYear) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(accountId));
        params.put("holderId", String.valueOf(holderId));
        params.put("date", timeYear);
        doRequest(ApiEnum.GET_CARE_LOG, params, callback, null);
    }

    /**
     * Does not use doRequest. It logs the file name at error level and passes callback, url and
     * fileName to FileApi.downloadFile.
     */
    public static void getRecord(Callback callback, String url, String fileName) {
        LogUtils.e("getRecordFile" + fileName);
        FileApi.downloadFile(callback, url, fileName);
    }

    public static void deleteRecord(Callback callback, int recordId) {
        Map<String, Object> params = new HashMap<>();
        // Concatenating with an empty string gives the same text as String.valueOf for an int.
        params.put("recordId", recordId + "");
        doRequest(ApiEnum.DELETE_RECORD, params, callback, null);
    }

    /**
     * day is sent as text. holderId, boxed as a Long, is passed as extra.
     */
    public static void getSystemMsgList(Callback callback, long memberId, long holderId, int day) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("day", String.valueOf(day));
        doRequest(ApiEnum.GET_ALERT_MSG, params, callback, holderId);
    }

    /**
     * Only the message id is sent; the whole PushMessageData travels as extra.
     */
    public static void delSystemMsgList(Callback callback, PushMessageData pushMessageData) {
        Map<String, Object> params = new HashMap<>();
        params.put("messageId", String.valueOf(pushMessageData.getMessageId()));
        doRequest(ApiEnum.DEL_SYSMSG, params, callback, pushMessageData);
    }

    /**
     * The time window uses the same dept and dest keys as getHolderPositionList. first and count
     * are sent as text, and mobile passes through unchanged.
     */
    public static void getPushMessageList(Callback callback, long holderId, String startTime, String endTime, int first, int count, String mobile) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("dept", startTime);
        params.put("dest", endTime);
        params.put("first", String.valueOf(first));
        params.put("count", String.valueOf(count));
        params.put("mobile", mobile);
        // holderId is passed as extra for the callback.
        doRequest(ApiEnum.GET_PUSH_MESSAGE, params, callback, holderId);
    }

    /**
     * Same pattern as delSystemMsgList, but on the push-message endpoint, with the id turned into
     * text by concatenation.
     */
    public static void delPushMessage(Callback callback, PushMessageData pushMessageData) {
        Map<String, Object> params = new HashMap<>();
        params.put("messageId", pushMessageData.getMessageId() + "");
        doRequest(ApiEnum.DEL_PUSH_MESSAGE, params, callback, pushMessageData);
    }

    /**
     * accountId is sent under memberId, and both ids go in as text.
     */
    public static void getSecurityZone(Callback callback, long holderId, long accountId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(accountId));
        doRequest(ApiEnum.GET_SECURITY_ZONE, params, callback, null);
    }

    /**
     * Numbers become text by concatenation, which for double uses Double.toString. 22.5 becomes
     * 22.5, but a value below 0.001 such as 0.0001 becomes 1.0E-4, and values of 1.0E7 or more
     * also switch to exponent form. address, railName, weekTime and the hour strings pass through
     * unchanged.
     */
    public static void setSecurityZone(Callback callback, long holderId, long memberId, double latitude,
                                       double longitude, String address, double radius, String railName
            , String weekTime, String startHours, String endHours) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId + "");
        params.put("memberId", memberId + "");
        params.put("latitude", latitude + "");
        params.put("address", address);
        params.put("radius", radius + "");
        params.put("longitude", longitude + "");
        params.put("railName", railName);
        params.put("weekTime", weekTime);
        params.put("startHours", startHours);
        params.put("endHours", endHours);
        doRequest(ApiEnum.SET_SECURITY_ZONE, params, callback, null);
    }

    /**
     * Same fields as setSecurityZone, plus barrierId naming the zone to change. String.valueOf
     * gives the same text as the concatenation used there.
     */
    public static void editorSecurityZone(Callback callback, long holderId, long memberId, double latitude
            , double longitude, String address, double radius, String railName, String weekTime
            , String startHours, String endHours, String barrierId) {
        Map<String, Object> params = new HashMap<>();
        params.put("barrierId", barrierId);
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        params.put("latitude", String.valueOf(latitude));
        params.put("address", address);
        params.put("radius", String.valueOf(radius));
        params.put("longitude", String.valueOf(longitude));
        params.put("railName", railName);
        params.put("weekTime", weekTime);
        params.put("startHours", startHours);
        params.put("endHours", endHours);
        doRequest(ApiEnum.EDITOR_SECURITY_ZONE, params, callback, null);
    }

    /**
     * The installed version code is sent as text, along with a fixed client_id and type 1.
     */
    public static void checkUpdate(Callback callback, int versionCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("currentVersion", String.valueOf(versionCode));
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("type", "1");
        doRequest(ApiEnum.CHECK_UPDATE, params, callback, null);
    }

    /**
     * frequency is sent as text; both ids pass through as given.
     */
    public static void setFrequency(Callback callback, String holderId, String monitorId, int frequency) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("monitorId", monitorId);
        params.put("frequency", String.valueOf(frequency));
        doRequest(ApiEnum.LOCATION_FREQ, params, callback, null);
    }

    /**
     * The IMEI alone makes up the query.
     */
    public static void hasAdmin(Callback callback, String imei) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        doRequest(ApiEnum.HAS_ADMIN, params, callback, null);
    }

    /**
     * Both fields arrive as Strings and are sent as given.
     */
    public static void applyFollow(Callback callback, String memberId, String imei) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("imei", imei);
        doRequest(ApiEnum.APPLY_FOLLOW, params, callback, null);
    }

    /**
     * Same fields as applyFollow, plus messageId.
     */
    public static void agreeApply(Callback callback, String memberId, String imei, String messageId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("imei", imei);
        params.put("messageId", messageId);
        doRequest(ApiEnum.AGREE_APPLY, params, callback, null);
    }

    /**
     * Sends memberId, imei and messageId taken from the push message, with memberId and messageId
     * turned into text by concatenation. refuseApply sends only messageId. In both, the message
     * bean is the extra.
     */
    public static void passApply(Callback callback, final PushMessageData pushMessageData) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", pushMessageData.getMemberId() + "");
        params.put("imei", pushMessageData.getImei());
        params.put("messageId", pushMessageData.getMessageId() + "");
        doRequest(ApiEnum.PASS_APPLY, params, callback, pushMessageData);
    }

    public static void refuseApply(Callback callback, final PushMessageData pushMessageData) {
        Map<String, Object> params = new HashMap<>();
        params.put("messageId", pushMessageData.getMessageId() + "");
        doRequest(ApiEnum.AGREE_REFUSE, params, callback, pushMessageData);
    }

    /**
     * holderId is sent as given; no extra.
     */
    public static void sosList(Callback callback, String holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        doRequest(ApiEnum.SOS_LIST, params, callback, null);
    }

    /**
     * safetyStatus is sent as text under the key open.
     */
    public static void operateSecurityZone(Callback callback, String holderId, String barrierId, int safetyStatus) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("barrierId", barrierId);
        params.put("open", String.valueOf(safetyStatus));
        doRequest(ApiEnum.OPERATE_SECURITY_ZONE, params, callback, null);
    }

    /**
     * accountId is sent under memberId, and barrierId names the zone.
     */
    public static void delSecurityZone(Callback callback, long holderId, long accountId, String barrierId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(accountId));
        params.put("barrierId", barrierId);
        doRequest(ApiEnum.DELETE_SECURITY_ZONE, params, callback, null);
    }

    /**
     * holderId is also the extra, a String here, unlike the Long extras used by the message
     * lookups.
     */
    public static void cancelFollow(Callback callback, String memberId, String holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("holderId", holderId);
        doRequest(ApiEnum.CANCEL_FOLLOW, params, callback, holderId);
    }

    /**
     * Uses the same endpoint as sendInvite, but adds the mobile to invite and a message text.
     */
    public static void invitation(Callback callback, String mobile, String holderId, String msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("holderId", holderId);
        params.put("msg", msg);
        doRequest(ApiEnum.INVITE_FOLLOW, params, callback, null);
    }

    /**
     * The member id is the only field, sent as text.
     */
    public static void getLocationCode(Callback callback, long memberId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        doRequest(ApiEnum.GET_LOCATION_CODE, params, callback, null);
    }

    /**
     * callback is final but not captured by any inner class; the body is a plain single-field
     * request.
     */
    public static void getRegistCode(final Callback callback, String imei) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        doRequest(ApiEnum.GET_REGIST_CODE, params, callback, null);
    }

    /**
     * holderId goes in as text, and the IMEI names the device to unbind.
     */
    public static void unBoundDevice(Callback callback, long holderId, String imei) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("imei", imei);
        doRequest(ApiEnum.UNBOUND_DEVICE, params, callback, null);
    }

    /**
     * All seven strings pass through unchanged, nulls included.
     */
    public static void sFeedBack(Callback callback, String mobile, String imei, String suggestType, String suggestContext
            , String phoneSystem, String systemVersion, String phoneType) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("imei", imei);
        params.put("suggestType", suggestType);
        params.put("suggestContext", suggestContext);
        params.put("phoneSystem", phoneSystem);
        params.put("systemVersion", systemVersion);
        params.put("phoneType", phoneType);
        doRequest(ApiEnum.FEEDBACK, params, callback, null);
    }

    /**
     * mobile, holderId and memberId are all sent; the two ids go in as text.
     */
    public static void admincancelAttention(Callback callback, long holderId, String mobile, long memberId) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        doRequest(ApiEnum.DEL_ATTENTION, params, callback, null);
    }

    /**
     * The SOS entry is described by name and mobile for the given holder.
     */
    public static void addSOSNumber(Callback callback, String holderId, String name, String mobile) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("holderId", holderId);
        params.put("mobile", mobile);
        doRequest(ApiEnum.ADD_SOSNUMBER, params, callback, null);
    }

    /**
     * The entry is named by familyNumberId, which arrives already as a String.
     */
    public static void deleteSOSNumber(Callback callback, String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("familyNumberId", id);
        doRequest(ApiEnum.DEL_SOSNUMBER, params, callback, null);
    }

    /**
     * familyNumberId goes in as a boxed Long while sort is text. code is not sent; it is only
     * passed as extra.
     */
    public static void setSOSNumberIndex(Callback callback, long id, int index, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("familyNumberId", id);
        params.put("sort", index + "");
        doRequest(ApiEnum.SET_SOSNUMBERINDEX, params, callback, code);
    }

    public static void getSOSNumberList(Callback callback, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_SOSNUMBERLIST, params, callback, null);
    }

    /**
     * state is sent as given under moveRemind.
     */
    public static void setMoveRemind(Callback callback, long holderId, String state) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId + "");
        params.put("moveRemind", state);
        doRequest(ApiEnum.SET_MOVE_REMIND, params, callback, null);
    }

    /**
     * state goes under staticOpen, together with the start and end hours exactly as given.
     */
    public static void setStaticOpen(Callback callback, long holderId, String state, String startHours, String endHours) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId + "");
        params.put("staticOpen", state);
        params.put("startHours", startHours);
        params.put("endHours", endHours);
        doRequest(ApiEnum.SET_STATIC_OPEN, params, callback, null);
    }

    /**
     * audioStrType is sent under audioTypes.
     */
    public static void setAudioType(Callback callback, String mStrHolderId, String audioStrType) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", mStrHolderId);
        params.put("audioTypes", audioStrType);
        doRequest(ApiEnum.SET_AUDIO_TYPE, params, callback, null);
    }

    /**
     * Sends the old and the new mobile together with the new name.
     */
    public static void editorSOSAdmin(Callback callback, String holderId, String newName, String oldMobile, String newMobile) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("newName", newName);
        params.put("oldMobile", oldMobile);
        params.put("newMobile", newMobile);
        doRequest(ApiEnum.EDITOR_SOS_ADMIN, params, callback, null);
    }

    /**
     * Both ids become text by concatenation, and timeZone passes through.
     */
    public static void setTimeZone(Callback callback, long holderId, long monitorId, String timeZone) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId + "");
        params.put("monitorId", monitorId + "");
        params.put("timeZone", timeZone);
        doRequest(ApiEnum.SET_TIME_ZONE, params, callback, null);
    }

    /**
     * monitorId and holderId are both sent as text.
     */
    public static void getHolderDetail(Callback callback, long monitorId, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("monitorId", String.valueOf(monitorId));
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_HOLDER_DETAIL, params, callback, null);
    }


    /**
     * Convenience overload that passes no extra.
     */
    public static void updateHolderDetail(Callback callback, HolderDetailBean request) {
        updateHolderDetail(callback, request, null);
    }

    /**
     * Builds a partial update. Each object field is sent only when non-null, holderId (as id) and
     * monitorId only when non-zero, and freq only when the frequency is zero or more. Example: a
     * bean with only name set and frequency -1 sends just name, plus id and monitorId if they are
     * non-zero. request must be non-null, since it is read without a check.
     */
    public static void updateHolderDetail(final Callback callBack, final HolderDetailBean request, Object extra) {
        final Map<String, Object> params = new HashMap<>();
        if (request.getBirthday() != null)
            params.put("birthday", request.getBirthday());
        if (request.getGrade() != null)
            params.put("grade", request.getGrade());
        if (request.getHeight() != null)
            params.put("height", request.getHeight());
        if (request.getWeight() != null)
            params.put("weight", request.getWeight());
        if (request.getName() != null)
            params.put("name", request.getName());
        if (request.getHolderId() != 0)
            params.put("id", String.valueOf(request.getHolderId()));
        if (request.getMonitorId() != 0)
            params.put("monitorId", String.valueOf(request.getMonitorId()));
        if (request.getGender() != null)
            params.put("gender", String.valueOf(request.getGender()));
        if (request.getRelation() != null)
            params.put("relation", String.valueOf(request.getRelation()));
        if (request.getSim() != null)
            params.put("sim", request.getSim());
        if (request.getFrequency() >= 0)
            params.put("freq", String.valueOf(request.getFrequency()));
        // getAvatar holds a local file path here. It is both the upload source and the base of the
        // new key.
        if (!TextUtils.isEmpty(request.getAvatar())) {
            FileApi.uploadFileAsync(generateAvatarObjectKey(request.getAvatar()), request.getAvatar(), new FileApi.UploadCallback() {
                @Override
                public void onFailure(Exception e, Object extra) {
                    if (callBack != null) {
                        callBack.onFailure(new HttpException(e), ApiEnum.UPDATE_HOLDER_INFO, extra);
                    }
                }

                @Override
                public void onSuccess(String objectKey, Object extra) {
                    // Both the local path (as avatar) and the uploaded object key (as fullAvatar)
                    // go into the request.
                    params.put("avatar", request.getAvatar());
                    params.put("fullAvatar", objectKey);
                    doRequest(ApiEnum.UPDATE_HOLDER_INFO, params, callBack, extra);
                }
            }, extra);
        } else {
            doRequest(ApiEnum.UPDATE_HOLDER_INFO, params, callBack, extra);
        }
    }

    public static void getDiscoverList(Callback callback, long holderId, long memberId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        doRequest(ApiEnum.GET_DISCOVER_LIST, params, callback, null);
    }

    /**
     * Bypasses doRequest. The endpoint's URL is a format template filled with latitude, longitude
     * and language, in that order, and the request is a plain GET. The call is enqueued, so it
     * runs off the caller's thread, and the response goes to a StringCallback built from callback
     * and this endpoint. No extra is involved.
     */
    public static void queryAddressFromGoogle(Callback callback, String language, double latitude, double longitude) {
        String URL = String.format(ApiEnum.QUERY_LOCATION_FROM_GOOGLE.getUrl(), latitude, longitude, language);
        Request.Builder builder = new Request.Builder().url(URL);
        String method = "GET";
        // OkHttp rejects a body on GET, so the body is null.
        builder.method(method, null);
        final Request request = builder.build();
        GetOkhttpClient.getInstance().newCall(request).enqueue(new StringCallback(callback, ApiEnum.QUERY_LOCATION_FROM_GOOGLE));
    }

    /**
     * bindCode passes through unchanged; memberId goes in as text.
     */
    public static void bindBabyW2(Callback callback, long memberId, String bindCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("bindCode", bindCode);
        doRequest(ApiEnum.BIND_BABYWEI2, params, callback, null);
    }

    /**
     * sim passes through unchanged, and holderId goes in as text.
     */
    public static void updateSim(Callback callback, long holderId, String sim) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("sim", sim);
        doRequest(ApiEnum.UPDATE_SIM, params, callback, null);
    }

    /**
     * The holder id alone selects the record.
     */
    public static void getDeviceQRCodeInfo(Callback callback, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_QR_CODE_2, params, callback, null);
    }
    /**
     * msgType and msgTime are turned into text. The ids from getFrom and getTo go in as stored,
     * under memberId and holderId. The fixed extra sendChatMessage marks the reply as coming from
     * this send; the group variant uses the same endpoint with another tag.
     */
    public static void sendChatMsg(Callback callback, ChatMsgBean msgBean){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",msgBean.getFrom());
        params.put("holderId",msgBean.getTo());
        params.put("msgType",String.valueOf(msgBean.getMsgType()));
        params.put("msg",msgBean.getMsg());
        params.put("msgTime",String.valueOf(msgBean.getMsgTime()));
        doRequest(ApiEnum.SEND_CHAT_MSG,params,callback,"sendChatMessage");
    }
    /**
     * The payload matches sendChatMsg except for two added keys: type 1, as an Integer, and
     * familyGroupId. The extra tag is also different.
     */
    public static void sendGroupChatMsg(Callback callback, ChatMsgBean msgBean,String familyGroupId){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",msgBean.getFrom());
        params.put("holderId",msgBean.getTo());
        params.put("msgType",String.valueOf(msgBean.getMsgType()));
        params.put("msg",msgBean.getMsg());
        params.put("msgTime",String.valueOf(msgBean.getMsgTime()));
        params.put("type",1);
        params.put("familyGroupId",familyGroupId);
        doRequest(ApiEnum.SEND_CHAT_MSG,params,callback,"sendGroupChatMessage");
    }

    /**
     * The receiver is sent as friendId, with type as the text 0. msgType and msgTime keep their
     * own types instead of being turned into text. The extra tag sendChatMessage is the same one
     * sendChatMsg uses.
     */
    public static void sendChatMsg2(Callback callback, ChatMsgBean msgBean){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",msgBean.getFrom());
        params.put("friendId",msgBean.getTo());
        params.put("msgType",msgBean.getMsgType());
        params.put("msg",msgBean.getMsg());
        params.put("type","0");
        params.put("msgTime",msgBean.getMsgTime());
        doRequest(ApiEnum.SEND_CHAT_MSG2,params,callback,"sendChatMessage");
    }

    /**
     * messageId passes through, while rows and dataFlag are sent as text. The fixed extra
     * isSingleChat marks these replies apart from those of getGroupChatList.
     */
    public static void getChatList(Callback callback, long memberId, long holderId, String messageId, int rows, int dataFlag){
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        params.put("messageId", messageId);
        params.put("rows",String.valueOf(rows));
        params.put("dataFlag",String.valueOf(dataFlag));
        doRequest(ApiEnum.GET_CHAT_LIST,params,callback,"isSingleChat");
    }
    /**
     * Same fields as getChatList, plus familyGroupId and type 1. It uses its own endpoint and the
     * extra isGroupChat.
     */
    public static void getGroupChatList(Callback callback, long memberId, long holderId, String messageId, int rows, int dataFlag,String groupId){
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        params.put("messageId", messageId);
        params.put("rows",String.valueOf(rows));
        params.put("dataFlag",String.valueOf(dataFlag));
        params.put("familyGroupId",groupId);
        params.put("type",1);
        doRequest(ApiEnum.GET_GROUP_CHAT_LIST,params,callback,"isGroupChat");
    }
    /**
     * holderId is sent as friendId, with type as the text 0, as in sendChatMsg2. No extra is
     * passed.
     */
    public static void getChatList2(Callback callback, long memberId, long holderId, String messageId){
        Map<String, Object> params = new HashMap<>();
        params.put("friendId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        params.put("type","0");
        params.put("messageId", messageId);
        doRequest(ApiEnum.GET_CHAT_LIST2,params,callback,null);
    }

    /**
     * repeatFlag is derived from the repeat expression: exactly 0000000 gives 0, and any other
     * value, including null, gives 1, since equals is called on the literal. The ids go in as
     * boxed Longs, and the bean is the extra.
     */
    public static void createHolderAlarm(Callback callback, Long memberId, Long holderId, AlarmInfoBean holderAlarmBean) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("holderId", holderId);
        params.put("alarmName", holderAlarmBean.getAlarmName());
        params.put("alarmTime", holderAlarmBean.getAlarmTime());
        params.put("alarmTimeStr", holderAlarmBean.getAlarmTimeStr());
        params.put("repeatFlag", "0000000".equals(holderAlarmBean.getRepeatExpression()) ? "0" : "1");
        params.put("repeatExpression", holderAlarmBean.getRepeatExpression());
        params.put("status", holderAlarmBean.getStatus());
        doRequest(ApiEnum.HOLDERALARM_CREATE, params, callback, holderAlarmBean);
    }

    /**
     * Same derivation and fields as createHolderAlarm, plus alarmId to pick the alarm to change.
     */
    public static void updateHolderAlarm(Callback callback, Long memberId, Long holderId, AlarmInfoBean holderAlarmBean) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("holderId", holderId);
        params.put("alarmId", holderAlarmBean.getAlarmId());
        params.put("alarmName", holderAlarmBean.getAlarmName());
        params.put("alarmTime", holderAlarmBean.getAlarmTime());
        params.put("alarmTimeStr", holderAlarmBean.getAlarmTimeStr());
        params.put("repeatFlag", "0000000".equals(holderAlarmBean.getRepeatExpression()) ? "0" : "1");
        params.put("repeatExpression", holderAlarmBean.getRepeatExpression());
        params.put("status", holderAlarmBean.getStatus());
        doRequest(ApiEnum.HOLDERALARM_UPDATE, params, callback, holderAlarmBean);
    }


    /**
     * Both ids are turned into text with String.valueOf.
     */
    public static void holderAlarmGet(Callback callback, Long memberId, Long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        doRequest(ApiEnum.HOLDERALARM_GET, params, callback, null);
    }

    /**
     * The ids go in as boxed Longs, not text.
     */
    public static void getK10ClassDisableList(Callback callback, Long memberId, Long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("memberId", memberId);
        doRequest(ApiEnum.K10_ClASS_DISABLE_LIST, params, callback, null);
    }


    /**
     * alarmId names the alarm to remove; all three ids are sent as text.
     */
    public static void holderAlarmDelete(Callback callback, Long memberId, Long holderId, Long alarmId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("alarmId", String.valueOf(alarmId));
        doRequest(ApiEnum.HOLDERALARM_DELETE, params, callback, null);
    }

    /**
     * status becomes the text true or false; no extra is passed.
     */
    public static void holderAlarmUpdateStatus(Callback callback, Long memberId, Long holderId, Long alarmId, Boolean status) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("alarmId", String.valueOf(alarmId));
        params.put("status", String.valueOf(status));
        doRequest(ApiEnum.HOLDERALARM_UPDATESTATUS, params, callback, null);
    }

    /**
     * holderId goes in as a boxed Long.
     */
    public static void getHolderWiFiList(Callback callback, Long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        doRequest(ApiEnum.GET_HOLDER_WIFI_LIST, params, callback, null);
    }


    /**
     * The SSID and password are sent from the bean, and the WiFiInfo itself is the extra.
     */
    public static void addHolderWiFi(Callback callback, Long holderId, WiFiInfo wiFiInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("ssid", wiFiInfo.getSsid());
        params.put("password", wiFiInfo.getPassword());
        doRequest(ApiEnum.ADD_HOLDER_WIFI, params, callback, wiFiInfo);
    }


    /**
     * wifiId from the bean names the entry to change, alongside the new SSID and password.
     */
    public static void updateHolderWiFi(Callback callback, Long holderId, WiFiInfo wiFiInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("wifiId", wiFiInfo.getWifiId());
        params.put("ssid", wiFiInfo.getSsid());
        params.put("password", wiFiInfo.getPassword());
        doRequest(ApiEnum.UPDATE_HOLDER_WIFI, params, callback, wiFiInfo);
    }

    /**
     * Only holderId and wifiId are sent; the bean is the extra.
     */
    public static void deleteHolderWiFi(Callback callback, Long holderId, WiFiInfo wiFiInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("wifiId", wiFiInfo.getWifiId());
        doRequest(ApiEnum.DELETE_HOLDER_WIFI, params, callback, wiFiInfo);
    }

    /**
     * holderId is read from the HolderBean, and the whole bean is the extra.
     */
    public static void getCurriculum(Callback callback, HolderBean request) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", request.getHolderId());
        doRequest(ApiEnum.GET_CURRICULUM, params, callback, request);
    }

    /**
     * Each of w1 to w5 is converted by JsonUtil.objectToArray inside one try block, so a failure
     * stops at that day. If w3 throws, w1 and w2 are sent and w3 to w5 are absent. The exception
     * is only printed, and the request still goes out.
     */
    public static void setCurriculum(Callback callback, Curriculum curriculum) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", curriculum.getHolderId());
        try {
            params.put("w1", JsonUtil.objectToArray(curriculum.getW1()));
            params.put("w2", JsonUtil.objectToArray(curriculum.getW2()));
            params.put("w3", JsonUtil.objectToArray(curriculum.getW3()));
            params.put("w4", JsonUtil.objectToArray(curriculum.getW4()));
            params.put("w5", JsonUtil.objectToArray(curriculum.getW5()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        doRequest(ApiEnum.SET_CURRICULUM, params, callback, curriculum);
    }

    /**
     * message is sent under the key phone; extra is forwarded unchanged.
     */
    public static void sendCmdRmon(Callback callback, Long holderId, Long memberId, String message, Object extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("memberId", memberId);
        params.put("phone", message);
        doRequest(ApiEnum.CMD_RMON, params, callback, extra);
    }

    /**
     * Only the two ids are sent, as boxed Longs; extra is forwarded unchanged.
     */
    public static void sendCmdTakePic(Callback callback, Long holderId, Long memberId, Object extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", holderId);
        params.put("memberId", memberId);
        doRequest(ApiEnum.CMD_TAKE_PIC, params, callback, extra);
    }

    /**
     * status is sent as the text true or false and is also passed, boxed, as extra.
     */
    public static void setHolderDisbaleInClass(Callback callback, long memberId, long holderId, String amSec,
                                               String pmSec, String repeatExpression, boolean status) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("amSec", amSec);
        params.put("pmSec", pmSec);
        params.put("repeatExpression", repeatExpression);
        params.put("status", String.valueOf(status));
        doRequest(ApiEnum.SET_DISABLE_IN_CLASS, params, callback, status);
    }

    /**
     * Both ids go in as text; no extra.
     */
    public static void getHodlerDisableInClass(Callback callback, long memberId, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_DISABLE_IN_CLASS, params, callback, null);
    }


    /**
     * Same pattern as setHolderDisbaleInClass, with frequency added as text and status again as
     * both field and extra.
     */
    public static void setHolderCareTimeRange(Callback callback, long memberId, long holderId, String amSec, String pmSec, String repeatExpression, int frequency,boolean status) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("amSec", amSec);
        params.put("pmSec", pmSec);
        params.put("repeatExpression", repeatExpression);
        params.put("frequency", String.valueOf(frequency));
        params.put("status",String.valueOf(status));
        doRequest(ApiEnum.SET_CARE_TIME_RANGE, params, callback, status);
    }

    public static void getHodlerCareTimeRange(Callback callback, long memberId, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_CARE_TIME_RANGE, params, callback, null);
    }

    /**
     * Both ids go in as text; the reply carries the device parameters.
     */
    public static void getHolderParams(Callback callback, long memberId, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_DEVICE_PARAMS, params, callback, null);
    }

    /**
     * Same two-id shape as getHolderParams, on the time zone list endpoint.
     */
    public static void getTimeZoneList(Callback callback, long memberId, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_TIMEZONE_LIST, params, callback, null);
    }

    /**
     * paramkey is sent as itemFlag, and valueKey becomes its text value, true or false, under
     * itemVal.
     */
    public static void setHolderParam(Callback callback, long memberId, long holderId, int paramkey, boolean valueKey, Object extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("itemFlag", String.valueOf(paramkey));
        params.put("itemVal", String.valueOf(valueKey));
        doRequest(ApiEnum.SET_DEVICE_PARAM, params, callback, extra);
    }

    /**
     * hisDate is sent as currentDate, and holderId is the extra.
     */
    public static void getBaby2MainData(Callback callback, long memberId, long holderId, String hisDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("currentDate", hisDate);
        doRequest(ApiEnum.BABY2_GET_MAIN, params, callback, holderId);
    }

    /**
     * Same ids as getBaby2MainData without a date, again with holderId as extra.
     */
    public static void getBaby2LastLoc(Callback callback, long memberId, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.BABY2_GET_LAST_LOC, params, callback, holderId);
    }

    /**
     * status is sent as trackStatus in its boxed form. The log line picks one of two messages by
     * whether status is 0.
     */
    public static void trackTracking(Callback callback, long memberId, long holderId, final Integer status, Object extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("holderId", holderId);
        params.put("trackStatus",status);
        LogUtils.e(status==0?"track关闭追踪模式":"track开启追踪模式");
        doRequest(ApiEnum.TRACK_TRACKING,params,callback,extra);
    }
    /**
     * Sends a password grant: grant_type is fixed to password and the phone number goes as
     * username. It also sends the client credentials, the app version, localeKey as lang, the
     * timezone, a fixed packageName and pushMode 2 as an Integer.
     */
    public static void oauth2TokenLogin(Callback callback, String client_id, String client_secret, String mUserPhone,
                                        String password, String version, String localeKey, String timezone) {
        Map<String, Object> params = new HashMap<>();
        params.put("client_id", client_id);
        params.put("client_secret", client_secret);
        params.put("grant_type", "password");
        params.put("username", mUserPhone);
        params.put("password", password);
        params.put("version", version);
        params.put("lang", localeKey);
        params.put("packageName", "com.example.tracker");
        params.put("timezone", timezone);
        params.put("pushMode", 2);
        doRequest(ApiEnum.OAUTH2_LOGIN, params, callback, null);
    }


    /**
     * Sends an empty map, so the endpoint alone defines the request.
     */
    public static void getQiNiuToken(Callback callback) {
        HashMap<String, Object> params = new HashMap<>();
        doRequest(ApiEnum.GET_QINIU_TOKEN, params, callback, null);
    }

    /**
     * The map holds the File object itself plus the upload token, so doRequest is handed a value
     * that is not text here.
     */
    public static void sendFile(Callback callback, File imgFile, String upToken){
        Map<String, Object> params = new HashMap<>();
        params.put("file",imgFile);
        params.put("upToken",upToken);
        doRequest(ApiEnum.SEND_CHAT_FILE,params,callback,null);
    }

    /**
     * limit is sent under the key day, and viewFlag and fromDate as text.
     */
    public static void getBabyPictureList(Callback callback, long memberId, long holderId, String fromDate, int viewFlag,int limit){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",memberId);
        params.put("holderId",holderId);
        params.put("fromDate", String.valueOf(fromDate));
        params.put("viewFlag",String.valueOf(viewFlag));
        params.put("day",String.valueOf(limit));
        doRequest(ApiEnum.GET_BABY_PICTURE_LIST,params,callback,null);
    }
    /**
     * lastViewTime goes in as a boxed Long, like the two ids.
     */
    public static void getRecommend(Callback callback, long memberId, long holderId, long lastViewTime){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",memberId);
        params.put("holderId",holderId);
        params.put("lastViewTime", lastViewTime);
        doRequest(ApiEnum.GET_RECOMMEND,params,callback,null);
    }

    /**
     * holderId is left out when 0 rather than sent as 0. fromDate goes under paipaiId, viewFlag as
     * a boxed Integer, and page and rows as text.
     */
    public static void getPaiPaiList(Callback callback, long memberId, long holderId,String fromDate, int viewFlag,int page, int rows){
        final Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        if (holderId != 0) {
            params.put("holderId", holderId);
        }
        params.put("paipaiId", fromDate);
        params.put("viewFlag", viewFlag);
        params.put("page",String.valueOf(page));
        params.put("rows",String.valueOf(rows));
        doRequest(ApiEnum.GET_PAIPAI_LIST,params,callback,null);
    }

    /**
     * fromDate again goes under paipaiId. memberId is a boxed Long here, unlike getPaiPaiList,
     * which sends it as text.
     */
    public static void getBabyZoneList(Callback callback, long memberId, String fromDate, int page, int rows){
        final Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("paipaiId", fromDate);
        params.put("page",String.valueOf(page));
        params.put("rows",String.valueOf(rows));
        doRequest(ApiEnum.GET_BABY_ZONE_LIST,params,callback,null);
    }

    /**
     * memberId alone, boxed.
     */
    public static void getPaiPaiShowTopList(Callback callback, long memberId){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",memberId);
        doRequest(ApiEnum.GET_PAIPAI_SHOW_TOP_LIST,params,callback,null);
    }

    /**
     * rows is fixed at 9, and dayTime is sent as text under fromTime.
     */
    public static void getDayMorePicture(Callback callback, long memberId, long holderId, long dayTime){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("fromTime", String.valueOf(dayTime));
        params.put("rows",String.valueOf(9));
        doRequest(ApiEnum.GET_BABY_DAY_MORE_PICTURE,params,callback,null);
    }

    /**
     * 分享到派派
     */
    public static void shareToPaipai(Callback callback, long memberId, long holderId,String fileIds, String shareTitle, String shareDesc) {
        // fileIds is a single string passed through as given, together with the share title and
        // description.
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("fileIds", fileIds);
        params.put("shareTitle",shareTitle);
        params.put("shareDesc",shareDesc);
        doRequest(ApiEnum.SHARE_TO_PAIPAI,params,callback,null);
    }

    /**
     * 收藏全部
     */
    public static void favorDayPicture(Callback callback, long memberId, long holderId, String day) {
        // day passes through as a string; both ids go in as text.
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("day", day);
        doRequest(ApiEnum.FAVOR_DAY_PICTURE,params,callback,null);
    }

    /**
     * 删除宝宝圈多张图片
     */
    public static void deleteBabyPicture(Callback callback, long memberId, long holderId, String fileIds) {
        // fileIds is one string holding every picture to remove.
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("fileIds", fileIds);
        doRequest(ApiEnum.DELETE_BABY_PICTURE,params,callback,null);
    }

    /**
     * 查看单独的内容页
     */
    public static void viewSinglePicture(Callback callback, long memberId, String paipaiId, String fileId){
        // paipaiId and fileId together pick the single item to view.
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("paipaiId", String.valueOf(paipaiId));
        params.put("fileId",fileId);
        doRequest(ApiEnum.VIEW_SINGLE_PICTURE,params,callback,null);
    }

    /**
     * 收藏派派圈->文章
     */
    public static void favorShowPicture(Callback callback, long memberId, String paipaiId, String fileId){
        // Same three fields as viewSinglePicture, sent to the favourite endpoint.
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",String.valueOf(memberId));
        params.put("paipaiId",paipaiId);
        params.put("fileId",fileId);
        doRequest(ApiEnum.FAVOR_SHOW_PICTURE,params,callback,null);
    }

    /**
     * 热门话题顶部数据
     */
    public static void getBabyCenterTop(Callback callback, long memberId, String paipaiId, String fileId){
        // Same three fields again, on the top-section endpoint.
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",String.valueOf(memberId));
        params.put("paipaiId",paipaiId);
        params.put("fileId",fileId);
        doRequest(ApiEnum.BABY_CENTER_TOP,params,callback,null);
    }

    /**
     * 删除派派圈图片
     */
    public static void deletePaiPaiPicture(Callback callback, long memberId, long paipaiId,String fileId){
        // paipaiId arrives as a long here and is turned into text.
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("paipaiId", String.valueOf(paipaiId));
        params.put("fileId", fileId);
        doRequest(ApiEnum.DELETE_PAIPAI_PICTURE,params,callback,null);
    }

    /**
     * version is fixed to the text 3.
     */
    public static void sendVideoRequest(Callback callback, long holderId, long memberId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        params.put("version","3");
        doRequest(ApiEnum.SEND_VIDEO_REQUEST,params,callback,null);
    }

    /**
     * startTime, endTime and type are all sent as text.
     */
    public static void sendVideoCallTime(Callback callback, long holderId, long memberId, long startTime, long endTime, int type){
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("memberId", String.valueOf(memberId));
        params.put("startTime", String.valueOf(startTime));
        params.put("endTime",String.valueOf(endTime));
        params.put("type", String.valueOf(type));
        doRequest(ApiEnum.SEND_VIDEO_RECORD,params,callback,null);
    }

    //运动
    public static void getSportData(Callback callback, long holderId, String date) {
        // date is sent under currentDate.
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("currentDate", date);
        doRequest(ApiEnum.GET_SPORT_DATA,params,callback,null);
    }

    /**
     * currentTime is sent under hisDate, and accountId as memberId.
     */
    public static void getHisSportData(Callback callback, long accountId, long holderId, String currentTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(accountId));
        params.put("holderId", String.valueOf(holderId));
        params.put("hisDate",currentTime);
        doRequest(ApiEnum.GET_HIS_SPORT_DATA,params,callback,null);
    }

    /**
     * Only the holder id is sent.
     */
    public static void getSportGoal(Callback callback, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_SPORT_GOAL,params,callback,null);
    }

    /**
     * prize is always sent empty. planValue is both sent as text and passed, boxed, as extra.
     */
    public static void updateSportGoal(Callback callback, long holderId, int planValue){
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        params.put("planValue", String.valueOf(planValue));
        params.put("prize", "");
        doRequest(ApiEnum.UPDATE_SPORT_GOAL,params,callback,planValue);
    }

    /**
     * type is sent as text and also passed as extra.
     */
    public static void sportCount(Callback callback, long holderId, long memberId, int type, String fromDate, String toDate){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(holderId));
        params.put("holderId", String.valueOf(memberId));
        params.put("type", String.valueOf(type));
        params.put("fromDate", fromDate);
        params.put("toDate",toDate);
        doRequest(ApiEnum.SPORT_COUNT,params,callback,type);
    }
    /**
     * regType is fixed to 0, and versionName is sent as appVersion. The numbers go in as boxed
     * values.
     */
    public static void postFCMRegistId(Callback callback, long memberId, String packageString, String registId, int versionCode,
                                       String versionName, int osType, String phoneVersion, String phoneType){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",memberId);
        params.put("packageName",packageString);
        params.put("regId",registId);
        params.put("regType",0);
        params.put("appVersion",versionName);
        params.put("sysType",osType);
        params.put("phoneVersion",phoneVersion);
        params.put("phoneType",phoneType);
        doRequest(ApiEnum.POST_fCM_REGISTID,params,callback,null);
    }

    /**
     * The holder id alone selects the list.
     */
    public static void holderVolumeGet(Callback callback, Long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("holderId", String.valueOf(holderId));
        doRequest(ApiEnum.GET_VOLUME_LIST,params,callback,null);
    }
    /**
     * The volume entry is named by id, sent as text.
     */
    public static void holderVolumeDelete(Callback callback, Long memberId, Long holderId, Long volumeId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("id", String.valueOf(volumeId));
        doRequest(ApiEnum.DELETE_VOLUME,params,callback,null);
    }
    /**
     * status comes from isStatus as a boxed Boolean. The update call below does not send status;
     * it changes only through holderVolumeUpdateStatus.
     */
    public static void createHolderVolume(Callback callback, Long memberId, Long holderId, VolumeInfoBean volumeInfoBean) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("holderId", holderId);
        params.put("volumeNum", volumeInfoBean.getVolumeValue());
        params.put("startTime", volumeInfoBean.getStartTime());
        params.put("endTime", volumeInfoBean.getEndTime());
        params.put("repeatExpression", volumeInfoBean.getRepeatExpression());
        params.put("status", volumeInfoBean.isStatus());
        doRequest(ApiEnum.ADD_VOLUME,params,callback,volumeInfoBean);
    }

    /**
     * 修改音量时段
     */
    public static void updateHolderVolume(Callback callback, Long memberId, Long holderId, VolumeInfoBean volumeInfoBean) {
        // The volume id goes under id; status is not part of this request.
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("holderId", holderId);
        params.put("id", volumeInfoBean.getVolumeId());
        params.put("startTime", volumeInfoBean.getStartTime());
        params.put("endTime", volumeInfoBean.getEndTime());
        params.put("volumeNum", volumeInfoBean.getVolumeValue());
        params.put("repeatExpression", volumeInfoBean.getRepeatExpression());
        doRequest(ApiEnum.UPDATE_VOLUME,params,callback,volumeInfoBean);
    }
    /**
     * status becomes the text true or false and goes to the CLOSE_VOLUME endpoint, whichever value
     * it has.
     */
    public static void holderVolumeUpdateStatus(Callback callback, Long memberId, Long holderId, Long volumeId, Boolean status) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", String.valueOf(memberId));
        params.put("holderId", String.valueOf(holderId));
        params.put("id", String.valueOf(volumeId));
        params.put("status", String.valueOf(status));
        doRequest(ApiEnum.CLOSE_VOLUME,params,callback,null);
    }
    /**
     * itemFlag is sent under type, and the int extra is boxed.
     */
    public static void remoteShutdown(Callback callback, long memberId, long holderId, int itemFlag, int extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",memberId);
        params.put("holderId",holderId);
        params.put("type",itemFlag);
        doRequest(ApiEnum.REMOTE_SHUTDOWN,params,callback,extra);
    }

    /**
     * Only the two ids, boxed, are sent.
     */
    public static void FindDevice(Callback callback, long memberId, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",memberId);
        params.put("holderId",holderId);
        doRequest(ApiEnum.FING_DEVICE,params,callback,null);
    }

    public static void ForbiddenTrunOff(Callback callback, long memberId, long holderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",memberId);
        params.put("holderId",holderId);
        doRequest(ApiEnum.FING_DEVICE,params,callback,null);
    }

    /**
     * Both ids are sent as boxed Longs.
     */
    public static void getOffNoTime(Callback callback, Long memberId, Long holderId){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",memberId);
        params.put("holderId",holderId);

        doRequest(ApiEnum.OFFNOTIME,params,callback,null);
    }

    /**
     * startTime is sent as powerOnTime and endTime as powerOffTime. status goes in boxed and is
     * also the extra.
     */
    public static void setOffNoTime(Callback callback, long memberId, long holderId, String startTime, String endTime, boolean status, String repeatExpression) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId",String.valueOf(memberId));
        params.put("holderId",String.valueOf(holderId));
        params.put("powerOffTime",endTime);
        params.put("powerOnTime",startTime);
        params.put("repeatExpression",repeatExpression);
        params.put("status",status);
        doRequest(ApiEnum.SETOFFNOTIME,params,callback,status);
    }

    /**
     * The K10ClassDisableListBean is not sent; it travels only as extra.
     */
    public static void commitEditTime(Callback callback, Long memberId, Long holderId, String stratSec, String endSec, K10ClassDisableListBean k10ClassDisableListBean){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("holderId", holderId);
        params.put("sec1", stratSec);
        params.put("sec2", stratSec);
        params.put("repeatExpression", endSec);
        doRequest(ApiEnum.ADD_CLASS_TIME, params, callback, k10ClassDisableListBean);
    }


    /**
     * forbidPeriodId names the period to change, and the bean is again only the extra.
     */
    public static void updateHolderClassMoudel(Callback callback, long accountId, long holderId, int forbidPeriodId, String stratSec, String endSec, K10ClassDisableListBean k10ClassDisableListBean) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", accountId);
        params.put("holderId", holderId);
        params.put("sec1", stratSec);
        params.put("sec2", stratSec);
        params.put("forbidPeriodId", forbidPeriodId);
        params.put("repeatExpression", endSec);
        doRequest(ApiEnum.UPDATE_CLASS_TIME, params, callback, k10ClassDisableListBean);
    }

    /**
     * status goes in as a boxed Boolean; no extra.
     */
    public static void holderUpdateClassMoudelStatus(Callback callback, long accountId, long holderId, int forbidPeriodId, boolean status) {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", accountId);
        params.put("holderId", holderId);
        params.put("forbidPeriodId", forbidPeriodId);
        params.put("status", status);
        doRequest(ApiEnum.UPDATE_CLASS_MOUDEL_STATUS, params, callback, null);
    }

    /**
     * forbidPeriodId names the period to remove.
     */
    public static void deleteClassMoudel(Callback callback, long accountId, long holderId, int forbidPeriodId){
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", accountId);
        params.put("holderId", holderId);
        params.put("forbidPeriodId", forbidPeriodId);
        doRequest(ApiEnum.DELETE_CLASS_MOUDEL, params, callback, null);
    }

    /**
     * The account string is the only field.
     */
    public static void hasAccount(Callback callback, String account) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        doRequest(ApiEnum.CHECK_HAS_ACCOUNT, params, callback, null);
    }


}
