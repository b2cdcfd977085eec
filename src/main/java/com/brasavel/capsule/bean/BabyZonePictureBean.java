/*
 * Holds one picture of a shared space and whether the user administers that space; it is
 * Serializable so it can be passed between screens in an Intent.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One picture of a shared space (paipai/space/list).
 */
public class BabyZonePictureBean implements Serializable {

    private long paipaiId;
    private String fileId;
    private String url;
    private boolean spaceAdmin;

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

    public boolean isSpaceAdmin() {
        return spaceAdmin;
    }

    public void setSpaceAdmin(boolean spaceAdmin) {
        this.spaceAdmin = spaceAdmin;
    }
}
