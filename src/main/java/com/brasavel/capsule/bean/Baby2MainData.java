/*
 * Carries one device's home-screen reply and can turn its location part into a HolderPositionDto,
 * leaving the step count, rank and signal strength behind.
 */
package com.brasavel.capsule.bean;

/**
 * The home screen's data for one device (home/get): steps, signal, battery and the last fix.
 */
public class Baby2MainData {

    private long holderId;
    private int stepValue;
    private int rank;
    private int signalStrength;
    /**
     * Battery level, which reaches the position row as its electric value.
     */
    private int electric;
    private double latitude;
    private double longitude;
    private String address;
    private String date;
    private int radius;
    private String locationMode;

    /** The fix in this reply as a position row for DBAdapter and the maps. */
    public HolderPositionDto convertToHolderPosition() {
        // Copies the holder id, coordinates, address, date, battery, radius and location mode; the
        // step count, rank and signal strength have no place in the position row. Each call
        // returns a new object, so changing it does not affect this reply.
        HolderPositionDto pos = new HolderPositionDto();
        pos.setHolderID(holderId);
        pos.setLatitude(latitude);
        pos.setLongitude(longitude);
        pos.setAddress(address);
        pos.setDate(date);
        pos.setElectric(electric);
        pos.setRadius(radius);
        pos.setLocationMode(locationMode);
        return pos;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public int getStepValue() {
        return stepValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public int getElectric() {
        return electric;
    }

    public void setElectric(int electric) {
        this.electric = electric;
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
