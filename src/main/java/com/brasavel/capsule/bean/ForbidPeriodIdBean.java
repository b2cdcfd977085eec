package com.brasavel.capsule.bean;

/**
 * The reply to forbidPeriod/add, update and updateStatus.
 */
public class ForbidPeriodIdBean {

    private long forbidPeriodId;

    public long getForbidPeriodId() {
        return forbidPeriodId;
    }

    public void setForbidPeriodId(long forbidPeriodId) {
        this.forbidPeriodId = forbidPeriodId;
    }
}
