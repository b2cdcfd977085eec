/*
 * Plain holder of one follower's member id, nickname, mobile number and admin flag, read and
 * written only through getters and setters.
 */
package com.brasavel.capsule.bean;

/**
 * A user following a device (monitor/list.json).
 */
public class HolderMembersDto {

    private long memberId;
    private String nickName;
    private String mobile;
    /**
     * A bare int with no helper here; HolderBean reads its own isAdmin as admin only when it
     * equals 1.
     */
    private int isAdmin;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }
}
