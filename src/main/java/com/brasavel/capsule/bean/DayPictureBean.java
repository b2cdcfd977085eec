/*
 * Carries one album picture: its file id, full and thumbnail URLs, upload time and a selection
 * flag. It has only getters and setters, and it implements Serializable, so Java serialization
 * writes every field, selected included.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One picture of an album day; selected is local.
 */
public class DayPictureBean implements Serializable {

    private String fileId;
    private String url;
    private String thumbnailUrl;
    private long uploadTime;
    /**
     * Defaults to false, so every new picture starts unselected until setSelected is called.
     */
    private boolean selected;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
