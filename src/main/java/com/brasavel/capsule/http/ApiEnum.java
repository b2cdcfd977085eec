/*
 * Defines a fixed set of HTTP endpoints, each an enum constant holding its HTTP verb, a host type,
 * a path or full URL, and a Gson TypeToken that captures the generic reply type. A caller picks a
 * constant, then asks getUrl for the address, getMethod for GET or POST, and getTypeToken for the
 * reply type. getUrl builds the address on each call from the host type: type 0 joins the path to
 * App.REAL_API_HOST, type 1 joins it to App.REAL_FILE_HOST, and any other type hands the stored
 * string to App.rehost. The constants are created once when the class loads. Their fields are
 * final, and the only outside state they read is the host values in App.
 */
package com.brasavel.capsule.http;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.AccountBean;
import com.brasavel.capsule.bean.AlarmId;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.BabyCenterTopBean;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.CandyBindBean;
import com.brasavel.capsule.bean.CareLogBean;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.Curriculum;
import com.brasavel.capsule.bean.DiscoverItem;
import com.brasavel.capsule.bean.ForbidPeriodIdBean;
import com.brasavel.capsule.bean.GroupChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.HolderMembersDto;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.K10ClassDisableListBean;
import com.brasavel.capsule.bean.LoginBean;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.OffOrNoTimeBean;
import com.brasavel.capsule.bean.PaiPaiShowTopBean;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.QRCodeInfo;
import com.brasavel.capsule.bean.RecommendInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SOSNumberBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.SportDataBean;
import com.brasavel.capsule.bean.StepCount;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.capsule.bean.TrackBean;
import com.brasavel.capsule.bean.UrlBean;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.bean.WiFiInfo;

import java.util.List;

import static com.lidroid.xutils.http.client.HttpRequest.HttpMethod.GET;
import static com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST;

/**
 * Each constant passes its arguments in the order verb, host type, path, reply token. The shown
 * entries use host type 0 for most paths, 1 for the two file entries and -1 for full URLs.
 * HttpMethod.POST and the statically imported POST name the same constant, so the two spellings
 * below behave identically.
 */
public enum ApiEnum {
    /**
     * UPLOAD_FILE and DOWNLOAD_FILE are the only host type 1 entries, so they are the only ones
     * whose address is built from App.REAL_FILE_HOST.
     */
    UPLOAD_FILE(POST, 1, "", new TypeToken<ReturnBean<String>>() {}),
    DOWNLOAD_FILE(HttpMethod.POST, 1, "", new TypeToken<ReturnBean<String>>() {}),
    /**
     * The login reply is captured as ReturnBean<Oauth2LoginBean>. GET_USERINFO below uses the same
     * token, so both replies are read into the same bean shape.
     */
    OAUTH2_LOGIN(HttpMethod.POST, 0, "oauth2/accessToken", new TypeToken<ReturnBean<Oauth2LoginBean>>() {}),
    REGISTER(HttpMethod.POST, 0, "member/regist.json", new TypeToken<ReturnBean<LoginBean>>() {}),
    GET_USERINFO(HttpMethod.GET, 0, "member/get", new TypeToken<ReturnBean<Oauth2LoginBean>>() {}),
    /**
     * ReturnBean<Object> lets Gson accept any data payload without a bean shape; Gson turns such a
     * payload into maps, lists, strings or numbers.
     */
    UPDATE_USERINFO(HttpMethod.POST, 0, "member/update", new TypeToken<ReturnBean<Object>>() {}),

    GET_CHECK_CODE(HttpMethod.GET, 0, "common/msg.json", new TypeToken<ReturnBean<String>>() {}),
    GET_GOOGLECHECK_CODE(HttpMethod.GET, 0, "common/email.json", new TypeToken<ReturnBean<String>>() {}),
    /**
     * The path already ends in the '?' that opens a query string, so getUrl returns an address
     * with that separator in place. The same holds for GET_CARE_LOG and GET_PUSH_MESSAGE.
     */
    GET_URL(HttpMethod.GET, 0, "server/get.json?", new TypeToken<ReturnBean<UrlBean>>() {}),
    MODIFY_PASSWORD(HttpMethod.POST, 0, "member/upass.json", new TypeToken<ReturnBean<String>>() {}),
    GET_FOLLOW_MEMBER(HttpMethod.GET, 0, "monitor/list.json", new TypeToken<ReturnBean<List<HolderMembersDto>>>() {}),
    /**
     * The spaces inside the generic brackets are only formatting; the captured type is
     * ReturnBean<List<HolderMembersForBaby2>>.
     */
    GET_FOLLOW_MEMBER_FOR_BABY2(HttpMethod.GET, 0, "familyNumber/v2/list", new TypeToken<ReturnBean < List<HolderMembersForBaby2>>>() {}),
    ADD_FOLLOW_MEMBER_FOR_BABY2(HttpMethod.POST, 0, "familyNumber/v2/add", new TypeToken<ReturnBean<Object>>() {}),
    DELETE_FOLLOW_MEMBER_FOR_BABY2(HttpMethod.POST, 0, "familyNumber/v2/delete", new TypeToken<ReturnBean<Object>>() {}),
    UPDATE_FOLLOW_MEMBER_FOR_BABY2(HttpMethod.POST, 0, "familyNumber/v2/update", new TypeToken<ReturnBean<Object>>() {}),
    BOUND_DEVICE(HttpMethod.POST, 0, "holder/bind.json", new TypeToken<ReturnBean<String>>() {}),
    GET_SECURITY_ZONE(HttpMethod.GET, 0, "barrier/list.json", new TypeToken<ReturnBean<List<SecurityZoneBean>>>() {}),
    SOS_SET(HttpMethod.POST, 0, "holder/sos.json", new TypeToken<ReturnBean<String>>() {}),
    SET_SECURITY_ZONE(HttpMethod.POST, 0, "barrier/set.json", new TypeToken<ReturnBean<String>>() {}),
    EDITOR_SECURITY_ZONE(HttpMethod.POST, 0, "barrier/update.json", new TypeToken<ReturnBean<String>>() {}),
    GET_HOLDER_LIST(HttpMethod.GET, 0, "holder/list.json", new TypeToken<ReturnBean<List<HolderBean>>>() {}),
    GET_HOLDER_DETAIL(HttpMethod.GET, 0, "holder/detail.json", new TypeToken<ReturnBean<HolderDetailBean>>() {}),
    ADD_HOLDER_INFO(HttpMethod.POST, 0, "holder/improve.json", new TypeToken<ReturnBean<String>>() {}),
    UPDATE_HOLDER_INFO(HttpMethod.POST, 0, "holder/v2/update.json", new TypeToken<ReturnBean<String>>() {}),
    GET_HOLDER_POSITION(HttpMethod.GET, 0, "position/list.json", new TypeToken<ReturnBean<List<HolderPositionDto>>>() {}),
    CHECK_UPDATE(HttpMethod.GET, 0, "common/checkUpdate", new TypeToken<ReturnBean<CheckUpdateBean>>() {}),
    LOCATION_FREQ(HttpMethod.POST, 0, "holder/frequency.json", new TypeToken<ReturnBean<String>>() {}),
    HAS_ADMIN(HttpMethod.POST, 0, "monitor/is_admin.json", new TypeToken<ReturnBean<String>>() {}),
    APPLY_FOLLOW(HttpMethod.POST, 0, "monitor/apply.json", new TypeToken<ReturnBean<String>>() {}),
    AGREE_APPLY(HttpMethod.POST, 0, "monitor/accept.json", new TypeToken<ReturnBean<String>>() {}),
    PASS_APPLY(HttpMethod.POST, 0, "monitor/pass.json", new TypeToken<ReturnBean<String>>() {}),
    SOS_LIST(HttpMethod.GET, 0, "holder/sos_list.json", new TypeToken<ReturnBean<String>>() {}),
    OPERATE_SECURITY_ZONE(HttpMethod.POST, 0, "barrier/operate.json", new TypeToken<ReturnBean<String>>() {}),
    DELETE_SECURITY_ZONE(HttpMethod.POST, 0, "barrier/delete.json", new TypeToken<ReturnBean<String>>() {}),
    CANCEL_FOLLOW(HttpMethod.POST, 0, "monitor/cancelAttention.json", new TypeToken<ReturnBean<String>>() {}),
    AGREE_REFUSE(HttpMethod.POST, 0, "monitor/refuse.json", new TypeToken<ReturnBean<String>>() {}),
    INVITE_FOLLOW(HttpMethod.POST, 0, "monitor/invitation.json", new TypeToken<ReturnBean<String>>() {}),
    GET_LOCATION_CODE(HttpMethod.GET, 0, "member/genLocationCode.json", new TypeToken<ReturnBean<String>>() {}),
    GET_REGIST_CODE(HttpMethod.GET, 0, "holder/genRegistCode.json", new TypeToken<ReturnBean<String>>() {}),
    UNBOUND_DEVICE(HttpMethod.POST, 0, "holder/unbound.json", new TypeToken<ReturnBean<String>>() {}),
    INIT_TOKEN(HttpMethod.POST, 0, "member/iosInit.json", new TypeToken<ReturnBean<String>>() {}),
    /**
     * Create and update both reply with an AlarmId, while delete and status changes reply with an
     * untyped Object payload.
     */
    HOLDERALARM_CREATE(HttpMethod.POST, 0, "holderAlarm/create", new TypeToken<ReturnBean<AlarmId>>() {}),
    HOLDERALARM_UPDATE(HttpMethod.POST, 0, "holderAlarm/update", new TypeToken<ReturnBean<AlarmId>>() {}),
    HOLDERALARM_DELETE(HttpMethod.POST, 0, "holderAlarm/delete", new TypeToken<ReturnBean<Object>>() {}),
    HOLDERALARM_UPDATESTATUS(HttpMethod.POST, 0, "holderAlarm/updateStatus", new TypeToken<ReturnBean<Object>>() {}),
    HOLDERALARM_GET(HttpMethod.GET, 0, "holderAlarm/list", new TypeToken<ReturnBean<List<AlarmInfoBean>>>() {}),
    SEND_CHAT_MSG(HttpMethod.POST, 0, "im/message/send", new TypeToken<ReturnBean< ChatMsgBean>>() {}),
    GET_CHAT_LIST(HttpMethod.GET, 0, "im/message/list", new TypeToken<ReturnBean< List<ChatMsgBean>>>() {}),
    /**
     * This entry shares the path of GET_CHAT_LIST and differs only in its reply token. The
     * constant chosen therefore decides whether the same list is read as ChatMsgBean or
     * GroupChatMsgBean items.
     */
    GET_GROUP_CHAT_LIST(HttpMethod.GET, 0, "im/message/list", new TypeToken<ReturnBean< List<GroupChatMsgBean>>>() {}),

    /**
     * These two entries carry the same reply types as SEND_CHAT_MSG and GET_CHAT_LIST but point at
     * different paths under the same API host.
     */
    SEND_CHAT_MSG2(HttpMethod.POST, 0, "chat/sendInfo", new TypeToken<ReturnBean< ChatMsgBean>>() {}),
    GET_CHAT_LIST2(HttpMethod.GET, 0, "chat/getInfo", new TypeToken<ReturnBean< List<ChatMsgBean>>>() {}),

    GET_CARE_LOG(HttpMethod.GET, 0, "record/list.json?", new TypeToken<ReturnBean<List<CareLogBean>>>() {}),
    GET_ALERT_MSG(HttpMethod.GET, 0, "message/list.json", new TypeToken<ReturnBean<List<PushMessageData>>>() {}),
    DELETE_RECORD(HttpMethod.POST, 0, "record/delete.json", new TypeToken<ReturnBean<String>>() {}),
    DEL_SYSMSG(HttpMethod.POST, 0, "message/delete.json", new TypeToken<ReturnBean<String>>() {}),
    FEEDBACK(HttpMethod.POST, 0, "suggestion/addsuggest.json", new TypeToken<ReturnBean<String>>() {}),
    DEL_ATTENTION(HttpMethod.POST, 0, "monitor/admincancelAttention.json", new TypeToken<ReturnBean<String>>() {}),
    ADD_SOSNUMBER(HttpMethod.POST, 0, "family_number/add.json", new TypeToken<ReturnBean<String>>() {}),
    DEL_SOSNUMBER(HttpMethod.POST, 0, "family_number/delete.json", new TypeToken<ReturnBean<String>>() {}),
    SET_SOSNUMBERINDEX(HttpMethod.POST, 0, "family_number/set_sort.json", new TypeToken<ReturnBean<String>>() {}),
    GET_SOSNUMBERLIST(HttpMethod.GET, 0, "family_number/list.json", new TypeToken<ReturnBean<List<SOSNumberBean>>>() {}),
    GET_PUSH_MESSAGE(HttpMethod.GET, 0, "log_message/list.json?", new TypeToken<ReturnBean<List<PushMessageData>>>() {}),
    DEL_PUSH_MESSAGE(HttpMethod.POST, 0, "log_message/delete.json", new TypeToken<ReturnBean<String>>() {}),
    SET_MOVE_REMIND(HttpMethod.POST, 0, "holder/set_move.json", new TypeToken<ReturnBean<String>>() {}),
    SET_STATIC_OPEN(HttpMethod.POST, 0, "holder/set_static.json", new TypeToken<ReturnBean<String>>() {}),
    SET_AUDIO_TYPE(HttpMethod.POST, 0, "holder/setAudioTypes", new TypeToken<ReturnBean<String>>() {}),
    EDITOR_SOS_ADMIN(HttpMethod.POST, 0, "family_number/edit_admin.json", new TypeToken<ReturnBean<String>>() {}),
    SET_TIME_ZONE(HttpMethod.POST, 0, "holder/setTimeZone.json", new TypeToken<ReturnBean<String>>() {}),

    GET_DISCOVER_LIST(HttpMethod.GET, 0, "content/list.json", new TypeToken<ReturnBean<List<DiscoverItem>>>() {}),
    /**
     * Host type -1 means getUrl passes this whole string to App.rehost instead of joining it to a
     * host. Its three %s placeholders are not filled anywhere in this enum. The token is plain
     * String rather than a ReturnBean wrapper, unlike every other entry here.
     */
    QUERY_LOCATION_FROM_GOOGLE(GET, -1, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=true&language=%s", new TypeToken<String>() {}),
    BIND_BABYWEI2(POST, 0, "holder/bind2.json", new TypeToken<ReturnBean<CandyBindBean>>() {}),
    UPDATE_SIM(POST, 0, "holder/updateSim.json", new TypeToken<ReturnBean<String>>() {}),
    GET_QR_CODE_2(GET, 0, "holder/getQrCode.json", new TypeToken<ReturnBean<QRCodeInfo>>() {}),
    SET_DISABLE_IN_CLASS(POST, 0, "holderSchedule/setClassTime", new TypeToken<ReturnBean<String>>() {}),
    GET_DISABLE_IN_CLASS(GET, 0, "holderSchedule/getClassTime", new TypeToken<ReturnBean<TimeRangeSetting>>() {}),
    GET_HOLDER_WIFI_LIST(GET, 0, "holderWifi/list", new TypeToken<ReturnBean<List<WiFiInfo>>>() {}),
    /**
     * Adding or updating a WiFi entry replies with a Long. Deleting one replies with the WiFi
     * list, read as List<WiFiInfo>.
     */
    ADD_HOLDER_WIFI(POST, 0, "holderWifi/add", new TypeToken<ReturnBean<Long>>() {}),
    UPDATE_HOLDER_WIFI(POST, 0, "holderWifi/update", new TypeToken<ReturnBean<Long>>() {}),
    DELETE_HOLDER_WIFI(POST, 0, "holderWifi/delete", new TypeToken<ReturnBean<List<WiFiInfo>>>() {}),
    GET_CURRICULUM(GET, 0, "holderClassSchedule/list", new TypeToken<ReturnBean<Curriculum>>() {}),
    SET_CURRICULUM(POST, 0, "holderClassSchedule/set", new TypeToken<ReturnBean<Object>>() {}),
    CMD_RMON(POST, 0, "cmd/callPhone", new TypeToken<ReturnBean<Object>>() {}),
    CMD_TAKE_PIC(POST, 0, "cmd/takePhoto", new TypeToken<ReturnBean<Object>>() {}),
    SET_CARE_TIME_RANGE(POST, 0, "holderSchedule/setConcernTime", new TypeToken<ReturnBean<String>>() {}),
    GET_CARE_TIME_RANGE(GET, 0, "holderSchedule/getConcernTime", new TypeToken<ReturnBean<TimeRangeSetting>>() {}),
    GET_DEVICE_PARAMS(GET, 0, "holderSet/get", new TypeToken<ReturnBean<HolderSetting>>() {}),
    SET_DEVICE_PARAM(POST, 0, "holderSet/update", new TypeToken<ReturnBean<String>>() {}),
    GET_TIMEZONE_LIST(GET, 0, "holderSet/listTimeZone", new TypeToken<ReturnBean<List<TimeZone>>>() {}),
    BABY2_GET_MAIN(GET, 0, "home/get", new TypeToken<ReturnBean<Baby2MainData>>() {}),
    BABY2_GET_LAST_LOC(GET, 0, "cmd/getLocation", new TypeToken<ReturnBean<String>>() {}),

    GET_WATCH_FRIEND_LIST(GET, 0, "im/friend/list", new TypeToken<ReturnBean<List<WatchFriendBean>>>() {}),
    UPDATE_WATCH_FRIEND(POST, 0, "im/friend/update", new TypeToken<ReturnBean<Object>>() {}),
    DETELE_WATCH_FRIEND(POST, 0, "im/friend/delete", new TypeToken<ReturnBean<Object>>() {}),


    /**
     * This is the other host type -1 entry, so its full address also goes through App.rehost in
     * getUrl. Its reply is captured as ReturnBean<Oauth2LoginBean>.
     */
    SEND_CHAT_FILE(POST, -1, "http://203.0.113.10:7878", new TypeToken<ReturnBean<Oauth2LoginBean>>() {}),

    GET_QINIU_TOKEN(GET, 0, "qiniu/getUpToken", new TypeToken<ReturnBean<String>>() {}),
    GET_BABY_PICTURE_LIST(GET, 0, "holderAlbum/set/list", new TypeToken<ReturnBean<List<BabyPictureBean>>>() {}),
    GET_BABY_DAY_MORE_PICTURE(GET, 0, "holderAlbum/day/list", new TypeToken<ReturnBean<BabyPictureBean>>() {}),
    GET_RECOMMEND(GET, 0, "holderAlbum/recommend", new TypeToken<ReturnBean<RecommendInfo>>() {}),
    GET_PAIPAI_LIST(GET, 0, "paipai/list", new TypeToken<ReturnBean<List<PaipaiPictureBean>>>() {}),
    GET_BABY_ZONE_LIST(GET, 0, "paipai/space/list", new TypeToken<ReturnBean<List<BabyZonePictureBean>>>() {}),
    GET_PAIPAI_SHOW_TOP_LIST(GET, 0, "paipai/top", new TypeToken<ReturnBean<List<PaiPaiShowTopBean>>>() {}),

    SHARE_TO_PAIPAI(POST, 0, "holderAlbum/shareToPaipai", new TypeToken<ReturnBean<Object>>() {}),
    FAVOR_DAY_PICTURE(POST, 0, "holderAlbum/day/upvote", new TypeToken<ReturnBean<Object>>() {}),
    DELETE_BABY_PICTURE(POST, 0, "holderAlbum/delete", new TypeToken<ReturnBean<Object>>() {}),

    VIEW_SINGLE_PICTURE(POST, 0, "paipai/view", new TypeToken<ReturnBean<Object>>() {}),
    FAVOR_SHOW_PICTURE(POST, 0, "paipai/zan", new TypeToken<ReturnBean<Object>>() {}),
    BABY_CENTER_TOP(GET, 0, "paipai/space/top", new TypeToken<ReturnBean<BabyCenterTopBean>>() {}),

    DELETE_PAIPAI_PICTURE(POST, 0, "paipai/delete", new TypeToken<ReturnBean<Object>>() {}),

    SEND_VIDEO_REQUEST(POST, 0, "video/notifyJoinChannel", new TypeToken<ReturnBean<Object>>() {}),

    SEND_VIDEO_RECORD(POST, 0, "callRecords/add", new TypeToken<ReturnBean<Object>>() {}),

    GET_SPORT_DATA(GET, 0, "sport/info", new TypeToken<ReturnBean<SportDataBean>>() {}),
    GET_HIS_SPORT_DATA(GET, 0, "sport/getHisStep", new TypeToken<ReturnBean<SportDataBean>>() {}),
    GET_SPORT_GOAL(GET, 0, "sport/getGoal", new TypeToken<ReturnBean<SportDataBean>>() {}),
    UPDATE_SPORT_GOAL(POST, 0, "sport/updateGoal", new TypeToken<ReturnBean<String>>() {}),
    SPORT_COUNT(POST, 0, "sport/step/count", new TypeToken<ReturnBean<StepCount>>() {}),
    POST_fCM_REGISTID(POST, 0, "fcm/regId", new TypeToken<ReturnBean<String>>() {}),

    GET_VOLUME_LIST(GET, 0, "holderSchedule/volume/list", new TypeToken<ReturnBean<List<VolumeInfoBean>>>() {}),
    DELETE_VOLUME(POST, 0, "holderSchedule/volume/delete", new TypeToken<ReturnBean<Object>>() {}),
    ADD_VOLUME(POST, 0, "holderSchedule/volume/add", new TypeToken<ReturnBean<Object>>() {}),
    UPDATE_VOLUME(POST, 0, "holderSchedule/volume/update", new TypeToken<ReturnBean<Object>>() {}),
    CLOSE_VOLUME(POST, 0, "holderSchedule/volume/status", new TypeToken<ReturnBean<Object>>() {}),

    FING_DEVICE(POST, 0, "cmd/findDevice", new TypeToken<ReturnBean<Object>>() {}),
    REMOTE_SHUTDOWN(POST, 0, "cmd/smsOperator", new TypeToken<ReturnBean<Object>>() {}),

    /**
     * The getter and the setter for power switch times both use ReturnBean<OffOrNoTimeBean> as
     * their reply type.
     */
    OFFNOTIME(GET, 0, "holderSchedule/getPowerSwitchTime", new TypeToken<ReturnBean<OffOrNoTimeBean>>() {}),
    K10_ClASS_DISABLE_LIST(GET, 0, "forbidPeriod/list", new TypeToken<ReturnBean<List<K10ClassDisableListBean>>>() {}),
    SETOFFNOTIME(POST, 0, "holderSchedule/setPowerSwitchTime", new TypeToken<ReturnBean<OffOrNoTimeBean>>() {}),

    /**
     * Add, update and status change all reply with a ForbidPeriodIdBean. Delete replies with an
     * untyped payload.
     */
    ADD_CLASS_TIME(POST, 0, "forbidPeriod/add", new TypeToken<ReturnBean<ForbidPeriodIdBean>>() {}),
    UPDATE_CLASS_TIME(POST, 0, "forbidPeriod/update", new TypeToken<ReturnBean<ForbidPeriodIdBean>>() {}),
    UPDATE_CLASS_MOUDEL_STATUS(POST, 0, "forbidPeriod/updateStatus", new TypeToken<ReturnBean<ForbidPeriodIdBean>>() {}),
    DELETE_CLASS_MOUDEL(POST, 0, "forbidPeriod/delete", new TypeToken<ReturnBean<Object>>() {}),

    TRACK_TRACKING(POST, 0, "cmd/tracking", new TypeToken<ReturnBean<TrackBean>>() {}),

    /**
     * The semicolon closes the constant list. Java requires enum constants to come before any
     * field, constructor or method.
     */
    CHECK_HAS_ACCOUNT(GET, 0, "member/checkAccountInfo", new TypeToken<ReturnBean<AccountBean>>() {});

    /**
     * The fields are set once in the constructor and never reassigned. Each constant is a single
     * shared instance, so its values are the same wherever it is used.
     */
    private final String url;
    private final HttpMethod method;
    private final int type;
    /**
     * The token is held as a raw TypeToken. The anonymous subclass written at each constant is
     * what keeps the full generic type, such as ReturnBean<List<AlarmInfoBean>>, available at
     * runtime.
     */
    private final TypeToken typeToken;

    /**
     * The parameter order is method, type, url, token, which differs from the order the fields are
     * declared in. Every constant above must pass its arguments in this order, or the int and
     * String would not compile into the right slots.
     */
    ApiEnum(HttpMethod method, int type, String url, TypeToken typeToken) {
        this.url = url;
        this.method = method;
        this.type = type;
        this.typeToken = typeToken;
    }

    /**
     * Returns the same host type that getUrl branches on: 0, 1, or -1 for the full URL entries.
     */
    public int getType() {
        return type;
    }

    // type 0 is relative to the API host, 1 to the file host; anything else is used as given
    public String getUrl() {
        // The API host is read from App on every call and not cached. For GET_HOLDER_LIST the
        // result is App.REAL_API_HOST followed by "holder/list.json". The paths carry no leading
        // slash, so any separator has to come from the host value.
        if (type == 0) {
            return App.REAL_API_HOST + url;
        } else if (type == 1) {
            // Only UPLOAD_FILE and DOWNLOAD_FILE reach this branch.
            return App.REAL_FILE_HOST + url;
        }
        // Absolute URLs: their outside hosts are pointed at the app's server host.
        return App.rehost(url);
    }

    /**
     * Returns the verb fixed at construction: GET for fetches and POST for changes and commands in
     * the entries above.
     */
    public HttpMethod getMethod() {
        return method;
    }

    /**
     * Because the return type is raw, callers get no compile-time check that the token matches the
     * type they read the reply into.
     */
    public TypeToken getTypeToken() {
        return typeToken;
    }

}
