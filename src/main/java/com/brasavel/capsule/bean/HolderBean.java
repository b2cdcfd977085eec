/*
 * Holds a device's identity, owner details and settings as flat fields, mostly strings, with a few
 * flags derived from int or string codes. toJson writes the whole object with Gson.
 * showHeadOnImageView loads the picture at fullAvatar with Picasso and reports start, success or
 * failure through an ImageUtils callback. Apart from its fields the bean keeps no state, and the
 * setters check nothing.
 */
package com.brasavel.capsule.bean;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brasavel.utils.ImageUtils;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.squareup.picasso.Picasso;

import com.google.gson.Gson;
import java.io.Serializable;

/**
 * A device (watch) the user follows, as holder/list.json gives it; also the row DBAdapter keeps.
 */
public class HolderBean implements Serializable {

    private long holderId;
    private String holderName;
    private String devicetype;
    private String imei;
    private String sim;
    private String fullAvatar;
    private long monitorId;
    private String familyGroupId;
    private String channelSms;
    /**
     * Read by isAdmin(); any value other than 1, including 0 when unset, counts as not admin.
     */
    private int isAdmin;
    private int frequency;
    /**
     * isBoy compares this case-sensitively with "male", so "Male" or null gives false.
     */
    private String sex;
    private String aduiotype;
    private String height;
    private String weight;
    private String grade;
    private String birthday;
    private String relation;
    private String isMoveRemind;
    private String staticOpen;
    private String startHours;
    private String endHours;
    private String timeZone;
    /**
     * Any value other than 1, such as 0 or 2, reads as off in isAutoAnswer.
     */
    private int answer;
    private int select;

    /** 1 when the user is this device's admin. */
    public boolean isAdmin() {
        return isAdmin == 1;
    }

    /**
     * A null sex returns false without throwing, because equals is called on the literal.
     */
    public boolean isBoy() {
        return "male".equals(sex);
    }

    /** Auto answer is kept as an int, 1 for on. */
    public boolean isAutoAnswer() {
        return answer == 1;
    }

    /**
     * Builds a new Gson on every call and writes every non-transient field, so a field added to
     * this class also appears in the JSON; Gson by default leaves out fields that are null.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public String getFullAvatar() {
        return fullAvatar;
    }

    public void setFullAvatar(String fullAvatar) {
        this.fullAvatar = fullAvatar;
    }

    public long getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(long monitorId) {
        this.monitorId = monitorId;
    }

    public String getFamilyGroupId() {
        return familyGroupId;
    }

    public void setFamilyGroupId(String familyGroupId) {
        this.familyGroupId = familyGroupId;
    }

    public String getChannelSms() {
        return channelSms;
    }

    public void setChannelSms(String channelSms) {
        this.channelSms = channelSms;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAduiotype() {
        return aduiotype;
    }

    public void setAduiotype(String aduiotype) {
        this.aduiotype = aduiotype;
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

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getIsMoveRemind() {
        return isMoveRemind;
    }

    public void setIsMoveRemind(String isMoveRemind) {
        this.isMoveRemind = isMoveRemind;
    }

    public String getStaticOpen() {
        return staticOpen;
    }

    public void setStaticOpen(String staticOpen) {
        this.staticOpen = staticOpen;
    }

    public String getStartHours() {
        return startHours;
    }

    public void setStartHours(String startHours) {
        this.startHours = startHours;
    }

    public String getEndHours() {
        return endHours;
    }

    public void setEndHours(String endHours) {
        this.endHours = endHours;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    /** Loads the watch's picture over the default one that the caller has set, and tells the callback (a failure when there is none). */
    public void showHeadOnImageView(Context context, final ImageView imageView,
                                    final ImageUtils.ImageLoadCallback<ImageView> callback) {
        // An empty URL is handled like null, so no load is started for it.
        if (fullAvatar == null || fullAvatar.length() == 0) {
            // No picture: the default stands, as when a load fails.
            callback.onLoadFailed(imageView, fullAvatar, imageView.getDrawable());
            return;
        }
        // Start is reported only after the empty check, so a missing picture gives the callback a
        // failure without a start.
        callback.onLoadingStarted(fullAvatar, imageView);
        // Picasso loads asynchronously; the callbacks below run later, after this method has
        // returned.
        Picasso.with(context).load(fullAvatar).into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // The cast expects Picasso to have put a BitmapDrawable on the view; null goes in
                // as the fourth argument and the source is always reported as BitmapLoadFrom.URI.
                callback.onLoadCompleted(imageView, fullAvatar,
                        ((BitmapDrawable) imageView.getDrawable()).getBitmap(), null, BitmapLoadFrom.URI);
            }

            @Override
            public void onError() {
                // No placeholder or error image is given to Picasso, so the drawable passed here
                // is whatever the caller set on the view beforehand.
                callback.onLoadFailed(imageView, fullAvatar, imageView.getDrawable());
            }
        });
    }
}
