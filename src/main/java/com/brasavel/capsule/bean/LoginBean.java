/*
 * Carries only the new member's id, which stays 0 until it is set.
 */
package com.brasavel.capsule.bean;

/**
 * The reply to member/regist.json.
 */
public class LoginBean {

    private long memberId;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }
}
