package com.brasavel.capsule.bean;

/**
 * The reply to member/checkAccountInfo. The screen reads the field itself.
 */
public class AccountBean {

    public boolean isAccountExist;
}
