package com.brasavel.capsule.bean;

/**
 * The reply to holderAlarm/create and update.
 */
public class AlarmId {

    private long alarmId;

    public long getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }
}
