/*
 * Holds one forbidden period: its id, two time strings sec1 and sec2, a repeat expression and an
 * on/off status, with plain accessors.
 */
package com.brasavel.capsule.bean;

/**
 * A forbidden period of a device (forbidPeriod/list).
 */
public class K10ClassDisableListBean {

    private long forbidPeriodId;
    private String sec1;
    private String sec2;
    /**
     * Kept as an opaque string; nothing here parses it or checks it against sec1 and sec2.
     */
    private String repeatExpression;
    /**
     * Defaults to false, so a period whose status is never set reads as off.
     */
    private boolean status;

    public long getForbidPeriodId() {
        return forbidPeriodId;
    }

    public void setForbidPeriodId(long forbidPeriodId) {
        this.forbidPeriodId = forbidPeriodId;
    }

    public String getSec1() {
        return sec1;
    }

    public void setSec1(String sec1) {
        this.sec1 = sec1;
    }

    public String getSec2() {
        return sec2;
    }

    public void setSec2(String sec2) {
        this.sec2 = sec2;
    }

    public String getRepeatExpression() {
        return repeatExpression;
    }

    public void setRepeatExpression(String repeatExpression) {
        this.repeatExpression = repeatExpression;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
