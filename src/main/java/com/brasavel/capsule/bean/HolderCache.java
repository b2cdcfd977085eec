/*
 * Groups the home screen values saved for one device: recommended picture URLs, a count of new
 * files, two timestamps and today's step value and rank. It implements Serializable so it can be
 * stored as one object, and it has only getters and setters, with no checks.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * Per-device home screen cache kept in Hawk under key_cache_<holderId>.
 */
public class HolderCache implements Serializable {

    /**
     * Stored by reference, so changing the array that the getter returns changes the one held
     * here.
     */
    private String[] recommendPicList;
    /**
     * An int count that is 0 until set; nothing here keeps it from going negative.
     */
    private int fileUpdateNum;
    private long lastViewTime;
    private long lastLocationTime;
    private int todayStepValue;
    private int stepRank;

    public String[] getRecommendPicList() {
        return recommendPicList;
    }

    public void setRecommendPicList(String[] recommendPicList) {
        this.recommendPicList = recommendPicList;
    }

    public int getFileUpdateNum() {
        return fileUpdateNum;
    }

    public void setFileUpdateNum(int fileUpdateNum) {
        this.fileUpdateNum = fileUpdateNum;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }

    public void setLastLocationTime(long lastLocationTime) {
        this.lastLocationTime = lastLocationTime;
    }

    public int getTodayStepValue() {
        return todayStepValue;
    }

    public void setTodayStepValue(int todayStepValue) {
        this.todayStepValue = todayStepValue;
    }

    public int getStepRank() {
        return stepRank;
    }

    public void setStepRank(int stepRank) {
        this.stepRank = stepRank;
    }
}
