/*
 * Describes one scheduled volume setting: an id, a volume level, start and end times, a repeat
 * expression and an on/off status. It is Serializable so a range can be handed on as one value.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * A volume time range of a device (holderSchedule/volume/list).
 */
public class VolumeInfoBean implements Serializable {

    private long volumeId;
    /**
     * An int stored as given; no bounds are applied here.
     */
    private int volumeValue;
    /**
     * Start and end are kept as text; nothing here checks their format or that start comes before
     * end.
     */
    private String startTime;
    private String endTime;
    private String repeatExpression;
    private boolean status;

    public long getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(long volumeId) {
        this.volumeId = volumeId;
    }

    public int getVolumeValue() {
        return volumeValue;
    }

    public void setVolumeValue(int volumeValue) {
        this.volumeValue = volumeValue;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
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
