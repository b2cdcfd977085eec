/*
 * A Parcelable holder for one push packet: its kind, title and content, sender and receiver,
 * numeric type, data string, and a string map of extra properties. fromBundle fills a packet from
 * push-receiver Bundle extras and copies the parsed JSON extras into the properties. The parcel
 * round trip writes and reads fields in a fixed order. noticeTitle and noticeContent are not part
 * of the parcel, so a packet read back from a parcel has them null.
 */
package com.brasavel.utils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PushPacket implements Parcelable {
    /**
     * Values for packetType. The no-argument constructor leaves packetType at 0, which is the same
     * as PACKET_MESSAGE.
     */
    public static final int PACKET_MESSAGE = 0;
    public static final int PACKET_PRESENCE = 1;

    /**
     * The Parcelable factory. It rebuilds packets through the Parcel constructor, which in turn
     * calls readFromParcel.
     */
    public static final Creator<PushPacket> CREATOR = new Creator<PushPacket>() {
        @Override
        public PushPacket createFromParcel(Parcel parcel) {
            return new PushPacket(parcel);
        }

        @Override
        public PushPacket[] newArray(int i) {
            return new PushPacket[i];
        }
    };
    /**
     * Map keys under which the subject and thread values are kept in the property map, rather than
     * in separate fields.
     */
    private static final String Subject = "Subject";
    private static final String Thread = "Thread";
    // 包的类型
    private int packetType;
    private String noticeTitle;
    private String noticeContent;
    private String from;
    private String to;
    private int type;// 消息类型
    private String data;// 消息内容
    private HashMap<String, String> propertys;

    public PushPacket() {
        super();
    }

    public PushPacket(int packetType) {
        super();
        this.packetType = packetType;
    }

    public PushPacket(Parcel parcel) {
        super();
        readFromParcel(parcel);
    }

    public int getPacketType() {
        return packetType;
    }

    public void setPacketType(int packetType) {
        this.packetType = packetType;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    @SuppressLint("WrongConstant")
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public String getSubject() {
        return getProperty(Subject);
    }

    public String getThread() {
        return getProperty(Thread);
    }

    /**
     * Returns the previous value stored under the key, or null if there was none, as HashMap.put
     * does.
     */
    public String setSubject(final String subject) {
        return getPropertys().put(Subject, subject);
    }

    public String setThread(final String thread) {
        return getPropertys().put(Thread, thread);
    }

    public Collection<String> getPropertyNames() {
        return getPropertys().keySet();
    }

    public String getProperty(final String name) {
        return getPropertys().get(name);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Creates the map on first use, so the getters and setters never see a null map unless
     * setPropertys stores one.
     */
    protected HashMap<String, String> getPropertys() {
        if (this.propertys == null) {
            this.propertys = new HashMap<String, String>();
        }
        return this.propertys;
    }

    public void setPropertys(HashMap<String, String> propertys) {
        this.propertys = propertys;
    }

    public void setProperty(final String name, final Object data) {
        // Stores data.toString(), so data must not be null.
        this.getPropertys().put(name, data.toString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int arg1) {
        // The write order must match readFromParcel field for field. The property map is written
        // as a Serializable and may be null if it was never used.
        parcel.writeInt(packetType);
        parcel.writeString(from);
        parcel.writeString(to);
        parcel.writeInt(type);
        parcel.writeString(data);
        parcel.writeSerializable(propertys);
    }

    @Override
    public String toString() {
        return "PushPacket{" +
                "packetType=" + packetType +
                ", noticeTitle='" + noticeTitle + '\'' +
                ", noticeContent='" + noticeContent + '\'' +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", type=" + type +
                ", data='" + data + '\'' +
                ", propertys=" + propertys +
                '}';
    }

    public void readFromParcel(Parcel parcel) {
        packetType = parcel.readInt();
        from = parcel.readString();
        to = parcel.readString();
        type = parcel.readInt();
        data = parcel.readString();
        // Reads back in the order written. The unchecked cast restores the property map, which is
        // null when none was written.
        propertys = (HashMap) parcel.readSerializable();
    }

    public static PushPacket fromBundle(Bundle bundle) {
        PushPacket packet = new PushPacket();
        // Title, message and alert come from fixed Bundle keys, and a missing key leaves that
        // field null.
        packet.setNoticeTitle((String) bundle.get("cn.jpush.android.TITLE"));
        packet.setNoticeContent((String) bundle.get("cn.jpush.android.MESSAGE"));
        packet.setData((String) bundle.get("cn.jpush.android.ALERT"));

        String extraJson = (String) bundle.get("cn.jpush.android.EXTRA");
        // With no extra JSON, the packet is returned with an empty property set. Otherwise each
        // parsed JSON entry becomes a property, stored through toString.
        if (extraJson == null || extraJson.equals(""))
            return packet;
        Map mapForJson = CommonUtils.getMapForJson(extraJson);
        for (Object key : mapForJson.keySet()) {
            packet.setProperty((String) key, mapForJson.get(key));
        }

        return packet;
    }
}
