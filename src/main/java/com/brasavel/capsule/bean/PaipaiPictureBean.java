/*
 * Holds one shared picture's ids, URL, title and description, with only getters and setters. It
 * implements Serializable, so Java serialization writes every field.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One shared picture (paipai/list).
 */
public class PaipaiPictureBean implements Serializable {

    /**
     * Text here, unlike the long paipaiId of PaiPaiShowTopBean; compare the two as strings or
     * parse this one first.
     */
    private String paipaiId;
    private String fileId;
    private String url;
    private String title;
    private String desc;

    public String getPaipaiId() {
        return paipaiId;
    }

    public void setPaipaiId(String paipaiId) {
        this.paipaiId = paipaiId;
    }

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
