/*
 * Holds the address a device is pointed at, an IP and a port, with channel, SMS channel and
 * device-type strings; all fields are text with plain accessors.
 */
package com.brasavel.capsule.bean;

/**
 * The server a device must use (server/get.json), sent to it by SMS.
 */
public class UrlBean {

    private String ip;
    /**
     * A String, not a number, so no parsing or range check happens here.
     */
    private String port;
    private String channel;
    /**
     * The accessors keep the underscore in their names.
     */
    private String channel_sms;
    private String devicetype;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel_sms() {
        return channel_sms;
    }

    public void setChannel_sms(String channel_sms) {
        this.channel_sms = channel_sms;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }
}
