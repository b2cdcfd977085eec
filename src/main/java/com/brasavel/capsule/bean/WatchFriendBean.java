/*
 * Holds one friend entry of a watch: two IM ids, a nickname, a photo flag and a mobile number, as
 * plain fields with accessors. It is Serializable so an entry can be passed as one value.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * A friend of the watch (im/friend/list).
 */
public class WatchFriendBean implements Serializable {

    private String imUserID;
    private String imFriendID;
    private String nick;
    /**
     * An int, so an entry whose flag was never set reads 0.
     */
    private int photoFlag;
    private String mobile;

    public String getImUserID() {
        return imUserID;
    }

    public void setImUserID(String imUserID) {
        this.imUserID = imUserID;
    }

    public String getImFriendID() {
        return imFriendID;
    }

    public void setImFriendID(String imFriendID) {
        this.imFriendID = imFriendID;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(int photoFlag) {
        this.photoFlag = photoFlag;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
