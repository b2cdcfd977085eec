/*
 * Groups a holder id, an update count and a list of file strings; the getters hand back the stored
 * values, so fileList is the same array, not a copy.
 */
package com.brasavel.capsule.bean;

/**
 * The pictures recommended on the home screen (holderAlbum/recommend).
 */
public class RecommendInfo {

    private long holderId;
    private int fileUpdateNum;
    private String[] fileList;

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public int getFileUpdateNum() {
        return fileUpdateNum;
    }

    public void setFileUpdateNum(int fileUpdateNum) {
        this.fileUpdateNum = fileUpdateNum;
    }

    public String[] getFileList() {
        return fileList;
    }

    public void setFileList(String[] fileList) {
        this.fileList = fileList;
    }
}
