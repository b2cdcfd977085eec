/*
 * Holds one device alarm as the server lists it; it is Serializable so it can travel between
 * screens in an Intent or Bundle.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * An alarm of a device (holderAlarm/list).
 */
public class AlarmInfoBean implements Serializable {

    private long alarmId;
    private String alarmName;
    private String alarmTime;
    private String alarmTimeStr;
    private String repeatExpression;
    /**
     * The getter for this flag is getStatus, not isStatus.
     */
    private boolean status;

    public long getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getAlarmTimeStr() {
        return alarmTimeStr;
    }

    public void setAlarmTimeStr(String alarmTimeStr) {
        this.alarmTimeStr = alarmTimeStr;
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
}
