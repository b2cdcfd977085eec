/*
 * Groups one day's pictures of a device's album: the day, its counters and flags, and the
 * DayPictureBean entries of that day.
 */
package com.brasavel.capsule.bean;

import java.util.ArrayList;

/**
 * One day of a device's album (holderAlbum/set/list, holderAlbum/day/list).
 */
public class BabyPictureBean {

    private String day;
    private int dayNum;
    private int dayMoreFlag;
    private boolean upvote;
    private ArrayList<DayPictureBean> fileList;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getDayNum() {
        return dayNum;
    }

    public void setDayNum(int dayNum) {
        this.dayNum = dayNum;
    }

    public int getDayMoreFlag() {
        return dayMoreFlag;
    }

    public void setDayMoreFlag(int dayMoreFlag) {
        this.dayMoreFlag = dayMoreFlag;
    }

    public boolean isUpvote() {
        return upvote;
    }

    public void setUpvote(boolean upvote) {
        this.upvote = upvote;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this bean.
     */
    public ArrayList<DayPictureBean> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<DayPictureBean> fileList) {
        this.fileList = fileList;
    }
}
