/*
 * Holds one device's timetable as a holderId plus five separate string lists, w1 to w5, with only
 * getters and setters. The setters store the list passed in, so changing a returned list changes
 * the list held here, and any list is null until set.
 */
package com.brasavel.capsule.bean;

import java.util.List;

/**
 * A device's class schedule (holderClassSchedule/list): the classes of each weekday.
 */
public class Curriculum {

    private long holderId;
    /**
     * w1 to w5 are independent lists; nothing here checks that they are non-null or of equal
     * length.
     */
    private List<String> w1;
    private List<String> w2;
    private List<String> w3;
    private List<String> w4;
    private List<String> w5;

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public List<String> getW1() {
        return w1;
    }

    public void setW1(List<String> w1) {
        this.w1 = w1;
    }

    public List<String> getW2() {
        return w2;
    }

    public void setW2(List<String> w2) {
        this.w2 = w2;
    }

    public List<String> getW3() {
        return w3;
    }

    public void setW3(List<String> w3) {
        this.w3 = w3;
    }

    public List<String> getW4() {
        return w4;
    }

    public void setW4(List<String> w4) {
        this.w4 = w4;
    }

    public List<String> getW5() {
        return w5;
    }

    public void setW5(List<String> w5) {
        this.w5 = w5;
    }
}
