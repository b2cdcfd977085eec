/*
 * Holds the signed-in account's profile: a numeric id and text fields for phone numbers, names,
 * avatar and gender. It is Serializable so the whole object can be stored or passed as one value.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * The signed-in user, kept by App.getUser/setUser.
 */
public class User implements Serializable {

    /**
     * A primitive long, so an account not yet filled in reads id 0.
     */
    private long id;
    private String mobile;
    private String tel;
    private String nickName;
    /**
     * Stored as the given text; nothing here loads or checks it.
     */
    private String avatar;
    private String alias;
    /**
     * Kept as text; no set of allowed values is checked here.
     */
    private String gender;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
