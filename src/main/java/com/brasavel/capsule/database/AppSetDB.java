/*
 * Stores app-wide settings in Hawk key-value storage: a do-not-disturb flag, a disturb time range,
 * a forced ring flag, a remark and one more boolean. They can be written all at once from an
 * AppSetBean through saveAppSet, or one at a time through the setters, and both paths use the same
 * keys. Each getter supplies its own default when its key is absent. Hawk must have been
 * initialized before any of these calls.
 */
package com.brasavel.capsule.database;

import android.content.Context;

import com.orhanobut.hawk.Hawk;

public class AppSetDB {
    /**
     * These storage key names are shared by saveAppSet and by the single-value accessors, so a
     * setting written in bulk is read back by the individual getter and the reverse.
     */
    static final String ISDISTURB = "app_isdisturb";
    static final String DISTURB_TIME = "app_disturb_time";
    static final String FORCED_RING = "forced_ring";
    static final String REMARK = "remark";
    static final String HIS_LINE = "isLine";

    /**
     * A null bean clears all five keys, so the getters return their defaults. Otherwise all five
     * keys are written from the bean.
     */
    public static void saveAppSet(Context context, AppSetBean bean) {
        if (bean == null) {
            Hawk.delete(ISDISTURB);
            Hawk.delete(DISTURB_TIME);
            Hawk.delete(FORCED_RING);
            Hawk.delete(REMARK);
            Hawk.delete(HIS_LINE);
        } else {
            // The bean holds these flags as strings. Only an exact "1" is stored as true; "0",
            // null or any other text is stored as false.
            Hawk.put(ISDISTURB, "1".equals(bean.getApp_isdisturb()));
            Hawk.put(DISTURB_TIME, bean.getApp_disturb_time());
            Hawk.put(FORCED_RING, "1".equals(bean.getForced_ring()));
            Hawk.put(REMARK, bean.getRemark());
            Hawk.put(HIS_LINE, bean.isHisLine());
        }
    }

    public static boolean isAppDisturb(Context context) {
        return Hawk.get(ISDISTURB, false);
    }

    public static void setAppDisturb(Context context, boolean disturall) {
        Hawk.put(ISDISTURB, disturall);
    }

    public static String getDisturbTime(Context context) {
        // Returns 22:00-06:00 whenever the key is absent, which includes the state after
        // saveAppSet(null).
        return Hawk.get(DISTURB_TIME, "22:00-06:00");
    }

    public static void setDisturbTime(Context context, String time) {
        Hawk.put(DISTURB_TIME, time);
    }

    public static boolean isForeRing(Context context) {
        return Hawk.get(FORCED_RING, false);
    }

    public static void setForeRing(Context context, boolean isforceRing) {
        Hawk.put(FORCED_RING, isforceRing);
    }

    public static boolean isHisLine(Context context) {
        return Hawk.get(HIS_LINE, false);
    }

    public static void setHisLine(Context context, boolean isHisLine) {
        Hawk.put(HIS_LINE, isHisLine);
    }

    public static String getRemark(Context context) {
        // Returns an empty string when the key is absent, for example after setRemark(null) or
        // saveAppSet(null).
        return Hawk.get(REMARK, "");
    }

    public static void setRemark(Context context, String remark) {
        // A null remark deletes the entry instead of storing it, so getRemark then falls back to
        // its empty default.
        if (remark != null) {
            Hawk.put(REMARK, remark);
        } else {
            Hawk.delete(REMARK);
        }
    }

    /**
     * Raw settings record passed to saveAppSet. The two flag fields are strings that are compared
     * against "1", while isHisLine is already a boolean and is stored unchanged.
     */
    public static class AppSetBean {
        private String app_isdisturb;
        private String app_disturb_time;
        private String forced_ring;
        private String remark;
        private boolean isHisLine;

        public String getApp_isdisturb() {
            return app_isdisturb;
        }

        public void setApp_isdisturb(String app_isdisturb) {
            this.app_isdisturb = app_isdisturb;
        }

        public String getApp_disturb_time() {
            return app_disturb_time;
        }

        public void setApp_disturb_time(String app_disturb_time) {
            this.app_disturb_time = app_disturb_time;
        }

        public String getForced_ring() {
            return forced_ring;
        }

        public void setForced_ring(String forced_ring) {
            this.forced_ring = forced_ring;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public boolean isHisLine() {
            return isHisLine;
        }

        public void setIsHisLine(boolean hisLine) {
            isHisLine = hisLine;
        }
    }
}
