/*
 * One bean serves two replies, so each field holds a value only when the reply it was filled from
 * carries it. After a profile fetch accessToken can be null, and after a login the profile fields
 * can be null. It has only getters and setters.
 */
package com.brasavel.capsule.bean;

/**
 * The login reply (oauth2/accessToken, with the Bearer token) and the profile (member/get).
 */
public class Oauth2LoginBean {

    private long memberId;
    private String accessToken;
    private String nickName;
    /**
     * mobile and tel are separate strings; nothing here links them or falls back from one to the
     * other.
     */
    private String mobile;
    private String tel;
    private String avatar;
    private String gender;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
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

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
