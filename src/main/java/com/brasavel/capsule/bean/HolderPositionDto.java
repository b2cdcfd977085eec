/*
 * Carries one location fix: the device id, latitude and longitude as doubles, address text, a date
 * string, battery level, radius and location mode. It has only getters and setters, with no
 * checks.
 */
package com.brasavel.capsule.bean;

/**
 * One position fix of a device, as position/list.json gives it; also the row kept by DBAdapter.
 */
public class HolderPositionDto {

    /**
     * Spelled holderID, with accessors getHolderID and setHolderID, unlike holderId in the other
     * beans.
     */
    private long holderID;
    /**
     * Coordinates default to 0.0, which is also a valid coordinate, so here an unset pair looks
     * the same as a real fix at zero.
     */
    private double latitude;
    private double longitude;
    private String address;
    /**
     * Kept as text; no date format is parsed or checked here.
     */
    private String date;
    private int electric;
    private int radius;
    private String locationMode;

    public long getHolderID() {
        return holderID;
    }

    public void setHolderID(long holderID) {
        this.holderID = holderID;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getElectric() {
        return electric;
    }

    public void setElectric(int electric) {
        this.electric = electric;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }
}
