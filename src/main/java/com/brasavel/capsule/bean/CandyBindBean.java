/*
 * Holds the device returned after binding: its id, its type code and whether the user is its
 * admin.
 */
package com.brasavel.capsule.bean;

/**
 * The reply to holder/bind2.json: the bound device.
 */
public class CandyBindBean {

    private long id;
    /**
     * An int here, while App's device-type checks take strings, so it must go through
     * String.valueOf before them.
     */
    private int deviceType;
    private boolean admin;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
