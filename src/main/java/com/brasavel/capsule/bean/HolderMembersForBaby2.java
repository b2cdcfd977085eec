/*
 * Holds one family number of a device: its id, name, mobile, email, three int codes and two
 * picture fields. It has only getters and setters, with no checks. It implements Serializable, so
 * Java serialization writes every field, photoPath included.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * A family member of a device (familyNumber/v2/list); photoPath is a local picture to upload.
 */
public class HolderMembersForBaby2 implements Serializable {

    private long familyNumberId;
    private String name;
    private String mobile;
    private String email;
    /**
     * photoFlag, type and origin are plain ints with no range checks; their codes are not defined
     * in this class.
     */
    private int photoFlag;
    private int type;
    private int origin;
    /**
     * photoUrl and photoPath are independent; nothing here keeps them in step or chooses one over
     * the other.
     */
    private String photoUrl;
    private String photoPath;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(int photoFlag) {
        this.photoFlag = photoFlag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }
}
