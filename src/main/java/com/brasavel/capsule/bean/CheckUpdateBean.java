package com.brasavel.capsule.bean;

/**
 * The reply to common/checkUpdate: status 0 means no update, else download is the APK URL.
 */
public class CheckUpdateBean {

    private int status;
    private String download;
    private String content;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
