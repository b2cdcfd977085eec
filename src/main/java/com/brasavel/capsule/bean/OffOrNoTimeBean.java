/*
 * Holds a power-on time and a power-off time as strings, a status flag and a repeat expression,
 * with no parsing or checks.
 */
package com.brasavel.capsule.bean;

/**
 * A device's power on/off times (holderSchedule/getPowerSwitchTime).
 */
public class OffOrNoTimeBean {

    private String powerOnTime;
    private String powerOffTime;
    /**
     * Defaults to false, so a schedule whose status is never set reads as off.
     */
    private boolean status;
    /**
     * Has a getter but no setter, so it gets a value only from code that writes the field
     * directly, as Gson does by reflection.
     */
    private String repeatExpression;

    public String getPowerOnTime() {
        return powerOnTime;
    }

    public void setPowerOnTime(String powerOnTime) {
        this.powerOnTime = powerOnTime;
    }

    public String getPowerOffTime() {
        return powerOffTime;
    }

    public void setPowerOffTime(String powerOffTime) {
        this.powerOffTime = powerOffTime;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getRepeatExpression() {
        return repeatExpression;
    }
}
