/*
 * Describes one weekly time range of a holder for a member: morning and afternoon spans as
 * strings, a repeat expression, an on/off status and, for care time, a frequency.
 */
package com.brasavel.capsule.bean;

/**
 * A class or care time range (holderSchedule/getClassTime, getConcernTime).
 */
public class TimeRangeSetting {

    private long memberId;
    private long holderId;
    /**
     * Kept as raw text; no format is checked here.
     */
    private String amSec;
    private String pmSec;
    private String repeatExpression;
    private boolean status;
    /** Care time only (getConcernTime): the report interval setConcernTime sent. */
    private int frequency;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public String getAmSec() {
        return amSec;
    }

    public void setAmSec(String amSec) {
        this.amSec = amSec;
    }

    public String getPmSec() {
        return pmSec;
    }

    public void setPmSec(String pmSec) {
        this.pmSec = pmSec;
    }

    public String getRepeatExpression() {
        return repeatExpression;
    }

    public void setRepeatExpression(String repeatExpression) {
        this.repeatExpression = repeatExpression;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * There is no setter, so the value comes only from whatever fills the field directly; a bean
     * built with new reads 0.
     */
    public int getFrequency() {
        return frequency;
    }
}
