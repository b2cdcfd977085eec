/*
 * Plain holder of one top picture's numeric id, file id, URL and title.
 */
package com.brasavel.capsule.bean;

/**
 * A top shared picture (paipai/top).
 */
public class PaiPaiShowTopBean {

    /**
     * A long here but a String in PaipaiPictureBean, so ids from the two beans must be converted
     * before they are compared.
     */
    private long paipaiId;
    private String fileId;
    private String url;
    private String title;

    public long getPaipaiId() {
        return paipaiId;
    }

    public void setPaipaiId(long paipaiId) {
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
}
