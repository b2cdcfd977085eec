/*
 * Holds a device's switches as ten booleans plus a time zone string, with is and set accessors and
 * no logic. Every flag defaults to false, so a switch that is never set reads as off.
 */
package com.brasavel.capsule.bean;

/**
 * A device's switches (holderSet/get).
 */
public class HolderSetting {

    /**
     * A boolean here, while HolderBean keeps answer as an int that counts as on only when it is 1;
     * nothing in this class converts between the two.
     */
    private boolean answer;
    private boolean refusePhone;
    private boolean callLocation;
    private boolean electricProtect;
    private boolean powerOffLocation;
    private boolean deviceOffAlarm;
    private boolean languageFlag;
    private boolean classTimeProtect;
    private boolean concernTimeProtect;
    private boolean prohibitShutdown;
    /**
     * A free string, as in HolderBean; no time zone format is checked.
     */
    private String timeZone;

    public boolean isAnswer() {
        return answer;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }

    public boolean isRefusePhone() {
        return refusePhone;
    }

    public void setRefusePhone(boolean refusePhone) {
        this.refusePhone = refusePhone;
    }

    public boolean isCallLocation() {
        return callLocation;
    }

    public void setCallLocation(boolean callLocation) {
        this.callLocation = callLocation;
    }

    public boolean isElectricProtect() {
        return electricProtect;
    }

    public void setElectricProtect(boolean electricProtect) {
        this.electricProtect = electricProtect;
    }

    public boolean isPowerOffLocation() {
        return powerOffLocation;
    }

    public void setPowerOffLocation(boolean powerOffLocation) {
        this.powerOffLocation = powerOffLocation;
    }

    public boolean isDeviceOffAlarm() {
        return deviceOffAlarm;
    }

    public void setDeviceOffAlarm(boolean deviceOffAlarm) {
        this.deviceOffAlarm = deviceOffAlarm;
    }

    public boolean isLanguageFlag() {
        return languageFlag;
    }

    public void setLanguageFlag(boolean languageFlag) {
        this.languageFlag = languageFlag;
    }

    public boolean isClassTimeProtect() {
        return classTimeProtect;
    }

    public void setClassTimeProtect(boolean classTimeProtect) {
        this.classTimeProtect = classTimeProtect;
    }

    public boolean isConcernTimeProtect() {
        return concernTimeProtect;
    }

    public void setConcernTimeProtect(boolean concernTimeProtect) {
        this.concernTimeProtect = concernTimeProtect;
    }

    public boolean isProhibitShutdown() {
        return prohibitShutdown;
    }

    public void setProhibitShutdown(boolean prohibitShutdown) {
        this.prohibitShutdown = prohibitShutdown;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
