/*
 * Holds one stored network as an id, an SSID and a password, each kept exactly as set, with plain
 * accessors.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * A WiFi network stored on a device (holderWifi/list).
 */
public class WiFiInfo implements Serializable {

    /**
     * A primitive long, so an entry without an id reads 0.
     */
    private long wifiId;
    private String ssid;
    private String password;

    public long getWifiId() {
        return wifiId;
    }

    public void setWifiId(long wifiId) {
        this.wifiId = wifiId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
