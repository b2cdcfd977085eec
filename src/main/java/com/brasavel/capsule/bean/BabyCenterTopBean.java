/*
 * Holds the id, file id and URL of the picture pinned at the top of a shared space. These are the
 * same first three fields as BabyZonePictureBean, without its admin flag.
 */
package com.brasavel.capsule.bean;

/**
 * The picture pinned at the top of a shared space (paipai/space/top).
 */
public class BabyCenterTopBean {

    private long paipaiId;
    private String fileId;
    private String url;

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
}
