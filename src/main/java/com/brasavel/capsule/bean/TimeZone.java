/*
 * Carries one time zone entry (an id, a display name, a GMT text and a boolean status) and lets it
 * move between Android components as a Parcelable. Android builds new objects through CREATOR,
 * which calls the Parcel constructor to read back the four values that writeToParcel writes.
 */
package com.brasavel.capsule.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeZone implements Parcelable{

    private String timeZoneId;
    private String name;
    private String gmt;
    private boolean status;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Reads timeZoneId, name, gmt and status in the order writeToParcel writes them. Both sides must
     * change together, or the fields come back swapped.
     */
    protected TimeZone(Parcel in) {
        timeZoneId = in.readString();
        name = in.readString();
        gmt = in.readString();
        status = in.readByte() != 0;
    }

    /**
     * Android finds this static field by name when it unparcels TimeZone objects. createFromParcel
     * passes the Parcel to the protected constructor, and newArray only allocates an array whose
     * slots are all null.
     */
    public static final Creator<TimeZone> CREATOR = new Creator<TimeZone>() {
        @Override
        public TimeZone createFromParcel(Parcel in) {
            return new TimeZone(in);
        }

        @Override
        public TimeZone[] newArray(int size) {
            return new TimeZone[size];
        }
    };

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGmt() {
        return gmt;
    }

    public void setGmt(String gmt) {
        this.gmt = gmt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timeZoneId);
        dest.writeString(name);
        dest.writeString(gmt);
        // The boolean goes into the Parcel as one byte, 1 or 0, and the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte) (status ? 1 : 0));
    }
}
