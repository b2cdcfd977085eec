/*
 * Carries one device message: ids, a numeric type, sender and device details, location text,
 * times, message text, phone numbers, recording URLs and two int flags. The static isSaveMsg
 * decides from the type alone whether messages of that type are kept. It reads no instance field,
 * so it can be called before any bean exists. The class implements Serializable, so Java
 * serialization writes the whole bean.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * A device message (message/list.json, log_message/list.json, or a stored push).
 */
public class PushMessageData implements Serializable {

    private long messageId;
    private long holderId;
    private long memberId;
    private int type;
    private String name;
    private String imei;
    private String address;
    /**
     * Latitude and longitude are strings here, unlike the doubles in HolderPositionDto, so they
     * must be parsed before any arithmetic.
     */
    private String latitude;
    private String longitude;
    /**
     * date and datatime are two separate strings; nothing here fills one from the other.
     */
    private String date;
    private String datatime;
    private String msg;
    private String sim;
    private String adminMobile;
    private String memberMobile;
    /**
     * tapeurl and fullTapUrl are separate fields; nothing here builds one from the other.
     */
    private String tapeurl;
    private String fullTapUrl;
    /**
     * ispush and isRead are plain ints; no helper here turns them into booleans.
     */
    private int ispush;
    private int isRead;

    /**
     * The push types kept in the message list: position alerts (12 fence, 14 SOS, 15 position,
     * 17 low battery, 20 silent mode, 24 vibration, 25 call, 26 power off) and follow requests and
     * answers (21, 22, 23). Chat, calls, records and device list changes are not kept.
     */
    public static boolean isSaveMsg(int type) {
        // Example: isSaveMsg(14) hits the shared case list and returns true, while 13, 16, 18, 19
        // and any type below 12 or above 26 go to default and return false.
        switch (type) {
            case 12:
            case 14:
            case 15:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // All eleven kept types fall through to this one return.
                return true;
            default:
                return false;
        }
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDatatime() {
        return datatime;
    }

    public void setDatatime(String datatime) {
        this.datatime = datatime;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public String getAdminMobile() {
        return adminMobile;
    }

    public void setAdminMobile(String adminMobile) {
        this.adminMobile = adminMobile;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getTapeurl() {
        return tapeurl;
    }

    public void setTapeurl(String tapeurl) {
        this.tapeurl = tapeurl;
    }

    public String getFullTapUrl() {
        return fullTapUrl;
    }

    public void setFullTapUrl(String fullTapUrl) {
        this.fullTapUrl = fullTapUrl;
    }

    public int getIspush() {
        return ispush;
    }

    public void setIspush(int ispush) {
        this.ispush = ispush;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
