/*
 * Holds a device's profile and maps it onto the HolderBean that is kept in the cache. copyTo
 * copies each field only when it holds a value, so a partial profile updates just the fields it
 * carries. showHeadOnImageView first shows a default picture chosen by gender and then loads
 * fullAvatar over it with Picasso.
 */
package com.brasavel.capsule.bean;

import android.content.Context;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.squareup.picasso.Picasso;

import java.io.Serializable;

/**
 * A device's profile as holder/detail.json gives it; also the body of holder/improve and v2/update.
 */
public class HolderDetailBean implements Serializable {

    private long holderId;
    private long monitorId;
    private String name;
    private String gender;
    private String birthday;
    private String sim;
    private String height;
    private String weight;
    private String grade;
    private String relation;
    /**
     * Starts at -1, which copyTo treats as unset; 0 is a real value and is copied. When Gson
     * builds this class it runs the no-arg constructor, so a reply without frequency keeps -1.
     */
    private int frequency = -1;
    private String avatar;
    private String fullAvatar;
    private String deviceType;
    private String channelSms;
    /**
     * copyTo does not touch the holder's isAdmin field.
     */
    private boolean admin;

    /**
     * Puts this profile into the cached holder. Unset values (null, 0 ids, a negative frequency)
     * keep the holder's own. avatar is a local file to upload: only fullAvatar is copied.
     */
    public void copyTo(HolderBean holder) {
        // Each line copies one field under its own guard, so their order does not matter.
        if (holderId != 0) holder.setHolderId(holderId);
        if (monitorId != 0) holder.setMonitorId(monitorId);
        // Names differ between the two beans: name goes to holderName, gender to sex and
        // deviceType to devicetype.
        if (name != null) holder.setHolderName(name);
        if (gender != null) holder.setSex(gender);
        if (birthday != null) holder.setBirthday(birthday);
        if (sim != null) holder.setSim(sim);
        if (height != null) holder.setHeight(height);
        if (weight != null) holder.setWeight(weight);
        if (grade != null) holder.setGrade(grade);
        if (relation != null) holder.setRelation(relation);
        // Example: a holder with frequency 5 keeps 5 when this frequency is -1, and gets 0 when
        // this frequency is 0.
        if (frequency >= 0) holder.setFrequency(frequency);
        // Unlike the other strings, an empty fullAvatar is also skipped, so the holder keeps the
        // picture URL it already has.
        if (fullAvatar != null && fullAvatar.length() > 0) holder.setFullAvatar(fullAvatar);
        if (deviceType != null) holder.setDevicetype(deviceType);
        if (channelSms != null) holder.setChannelSms(channelSms);
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public long getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(long monitorId) {
        this.monitorId = monitorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFullAvatar() {
        return fullAvatar;
    }

    public void setFullAvatar(String fullAvatar) {
        this.fullAvatar = fullAvatar;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getChannelSms() {
        return channelSms;
    }

    public void setChannelSms(String channelSms) {
        this.channelSms = channelSms;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /** The watch's picture, with a default by gender until (or unless) it loads. */
    public void showHeadOnImageView(Context context, ImageView imageView) {
        // Null gender gives the neutral default, exactly "male" gives the boy picture, and any
        // other string, empty included, gives the girl picture.
        int def = gender == null ? R.drawable.avatar_1_def
                : "male".equals(gender) ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl;
        // Set at once, so an earlier image does not stay on the view while Picasso loads, and the
        // default stays when there is no URL.
        imageView.setImageResource(def);
        if (fullAvatar != null && fullAvatar.length() > 0) {
            // The same default is used as placeholder and as error image, so a failed load ends on
            // the picture set just above.
            Picasso.with(context).load(fullAvatar).placeholder(def).error(def).into(imageView);
        }
    }
}
