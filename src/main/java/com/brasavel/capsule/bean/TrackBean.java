/*
 * Holds one integer track time, read and written through a plain getter and setter.
 */
package com.brasavel.capsule.bean;

public class TrackBean {

    private int trackTime;

    public int getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(int trackTime) {
        this.trackTime = trackTime;
    }
}
