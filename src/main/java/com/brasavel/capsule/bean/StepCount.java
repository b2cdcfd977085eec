/*
 * Pairs a step total with the from and to dates it covers; the dates are kept as strings and
 * nothing here parses or orders them.
 */
package com.brasavel.capsule.bean;

/**
 * The steps of a date range (sport/step/count).
 */
public class StepCount {

    private String fromDate;
    private String toDate;
    private int stepCount;

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }
}
