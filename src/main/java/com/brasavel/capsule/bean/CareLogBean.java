/*
 * Holds one care record, with its id, its text and its date as a string.
 */
package com.brasavel.capsule.bean;

/**
 * A care record (record/list.json).
 */
public class CareLogBean {

    private long recordId;
    private String content;
    private String date;

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
