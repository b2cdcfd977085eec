/*
 * Holds one family-number entry: a numeric id, contact text and two integer fields, each read and
 * written through a matching getter and setter with no checks.
 */
package com.brasavel.capsule.bean;

/**
 * A family (SOS) number of a device (family_number/list.json).
 */
public class SOSNumberBean {

    /**
     * A primitive long, so an entry that was never given an id reads 0 rather than null.
     */
    private long familyNumberId;
    private String name;
    private String mobile;
    private int origin;
    /**
     * Only stored here; nothing in this class orders entries by it.
     */
    private int sort;
    private String relation;

    public long getFamilyNumberId() {
        return familyNumberId;
    }

    public void setFamilyNumberId(long familyNumberId) {
        this.familyNumberId = familyNumberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }
}
