/*
 * Holds one chat message in the shape the server sends it, together with fields the app fills
 * itself and a nested MessageDetail for structured content. messageId is stored as text, but its
 * only setter takes a long, so the server's numeric id is kept as its decimal string. msgId is a
 * separate numeric field and is not derived from messageId.
 */
package com.brasavel.capsule.bean;

/**
 * One chat message (im/message/*, chat/*); id, path, state, direction and length are local.
 */
public class ChatMsgBean {

    private int id;
    /**
     * Can be set only through setMessageId(long): an id of 123 is stored as 123 in text.
     */
    private String messageId;
    private long msgId;
    private String from;
    private String to;
    private int msgType;
    private String msg;
    private long msgTime;
    private String url;
    private String path;
    private int length;
    private int state;
    private int direction;
    /**
     * Stays null until setDetail is called.
     */
    private MessageDetail detail;

    /**
     * String.valueOf adds no padding and keeps the minus sign of a negative id.
     */
    public void setMessageId(long messageId) {
        this.messageId = String.valueOf(messageId);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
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

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public MessageDetail getDetail() {
        return detail;
    }

    public void setDetail(MessageDetail detail) {
        this.detail = detail;
    }

    /** The JSON in msg of alert messages (types 4, 8, 10, 20). */
    public static class MessageDetail {

        private double latitude;
        private double longitude;
        /**
         * A long like msgTime, not a formatted string.
         */
        private long reportTime;
        private String address;
        private String title;
        private String content;
        private String url;
        private boolean target;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public long getReportTime() {
            return reportTime;
        }

        public void setReportTime(long reportTime) {
            this.reportTime = reportTime;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isTarget() {
            return target;
        }

        public void setTarget(boolean target) {
            this.target = target;
        }
    }
}
