/*
 * Carries the bind code and IMEI of a device as two plain strings, each null until its setter is
 * called.
 */
package com.brasavel.capsule.bean;

/**
 * The reply to holder/getQrCode.json.
 */
public class QRCodeInfo {

    private String bindCode;
    private String imei;

    public String getBindCode() {
        return bindCode;
    }

    public void setBindCode(String bindCode) {
        this.bindCode = bindCode;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
