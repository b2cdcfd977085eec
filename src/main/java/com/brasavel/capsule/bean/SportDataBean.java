/*
 * Holds a device's step count, goal value, a prize text and a rank as plain fields with getters
 * and setters, and derives nothing from them.
 */
package com.brasavel.capsule.bean;

/**
 * A device's steps and goal (sport/info, getHisStep, getGoal).
 */
public class SportDataBean {

    /**
     * Int fields default to 0, so an unset step count or goal reads 0.
     */
    private int stepValue;
    private int planValue;
    private String prize;
    private int rank;

    public int getStepValue() {
        return stepValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    public int getPlanValue() {
        return planValue;
    }

    public void setPlanValue(int planValue) {
        this.planValue = planValue;
    }

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
