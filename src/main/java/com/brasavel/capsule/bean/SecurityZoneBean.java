/*
 * Describes one watched area: a centre point, radius, address, active hours and a week string,
 * plus an on/off flag. It is Serializable so a zone can be passed as one value, and the home test
 * compares the zone's name with a localized string resource.
 */
package com.brasavel.capsule.bean;

import android.content.Context;

import com.brasavel.capsule.R;

import java.io.Serializable;

/**
 * A safe zone of a device (barrier/list.json).
 */
public class SecurityZoneBean implements Serializable {

    private String barrierId;
    private String railName;
    private String address;
    private double latitude;
    private double longitude;
    /**
     * Stored as given; this class does no unit conversion or range check on the radius.
     */
    private double radius;
    private String startHours;
    private String endHours;
    private String weekTime;
    /** 1 while the zone watches, 0 once it is turned off (barrier/operate.json). */
    private int open = 1;

    public String getBarrierId() {
        return barrierId;
    }

    public void setBarrierId(String barrierId) {
        this.barrierId = barrierId;
    }

    public String getRailName() {
        return railName;
    }

    public void setRailName(String railName) {
        this.railName = railName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getStartHours() {
        return startHours;
    }

    public void setStartHours(String startHours) {
        this.startHours = startHours;
    }

    public String getEndHours() {
        return endHours;
    }

    public void setEndHours(String endHours) {
        this.endHours = endHours;
    }

    public String getWeekTime() {
        return weekTime;
    }

    public void setWeekTime(String weekTime) {
        this.weekTime = weekTime;
    }

    /**
     * Any nonzero value counts as on, not just 1; a bean built with new starts at 1 and so reads
     * as on.
     */
    public boolean isOpen() {
        return open != 0;
    }

    /** The zone named "home" (R.string.sec_home) is the child's home. */
    public boolean isHome(Context context) {
        // Passes the stored name to the static form, so a raw name and a saved zone are judged by
        // one rule.
        return isHome(context, railName);
    }

    /**
     * Compares with equals on the resource text, so the match is exact and case-sensitive, follows
     * the context's current locale, and a null name gives false.
     */
    public static boolean isHome(Context context, String name) {
        return context.getString(R.string.sec_home).equals(name);
    }
}
