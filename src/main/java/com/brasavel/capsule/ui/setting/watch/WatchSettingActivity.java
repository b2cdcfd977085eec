/*
 * Shows and edits the settings of one watch holder, which arrives in the starting Intent together
 * with the signed-in user. onCreate checks both extras and loads a cached time-zone list. It then
 * asks the server for a fresh time-zone list and, for Gen2 types only, for the device parameters.
 * Each onResume redraws the rows through initViewContent, which picks rows by the device type
 * string. Checkbox taps go through SuperTextViewCheckboxClickListener to SWHttpApi.setHolderParam,
 * and onApiResult either stores the new value in mHolderSetting or puts the box back when the
 * request fails. Time ranges and the time zone are edited on other screens, whose answers come
 * back in onActivityResult.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.textview.SuperTextView;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelChangedListener;
import com.brasavel.widget.wheel.WheelView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WatchSettingActivity extends BaseActivity {

    /**
     * Request code for SelectedTimeZone. onActivityResult applies a zone only when the result code
     * is also SelectedTimeZone.SET_TIME_RESULT_CODE.
     */
    public static final int SET_TIME_REQUEST = 100;
    /**
     * Request codes for WatchSetTimeRangeActivity, opened with type 0 (class time) or type 1
     * (special time). onActivityResult tells the two answers apart by these values.
     */
    public static final int REQUEST_CLASS = 1;
    public static final int REQUEST_SPECIAL = 2;
    /**
     * Holder from the Intent. initViewContent replaces it with the database copy each time, as
     * long as mHolderId is positive.
     */
    private HolderBean mHolderBean;
    private String mSetLoctionModel;
    @ViewInject(R.id.stvMotionReminder)
    private SuperTextView stvMotionReminder;
    @ViewInject(R.id.stvAutomaticAnswer)
    private SuperTextView stvAutomaticAnswer;
    @ViewInject(R.id.stvSceneMode)
    private SuperTextView stvSceneMode;
    @ViewInject(R.id.stvTimezone)
    private SuperTextView stvTimezone;
    @ViewInject(R.id.stvSpecialTime)
    private SuperTextView stvSpecialTime;

    @ViewInject(R.id.stvReportCallLocation)
    private SuperTextView stvReportCallLocation;
    @ViewInject(R.id.stvSavePower4Emergency)
    private SuperTextView stvSavePower4Emergency;
    @ViewInject(R.id.stvShutdownReportLocation)
    private SuperTextView stvShutdownReportLocation;
    @ViewInject(R.id.stvRefuseUnkown)
    private SuperTextView stvRefuseUnkown;
    @ViewInject(R.id.stvFallOffReminder)
    private SuperTextView stvFallOffReminder;
    /**
     * One listener shared by every checkbox row. setCheckState attaches it again after each change
     * made in code.
     */
    private SuperTextViewCheckboxClickListener onSuperTextViewClickListener;
    @ViewInject(R.id.gen2Layout)
    private View gen2Layout;
    @ViewInject(R.id.gen1Layout)
    private View gen1Layout;
    @ViewInject(R.id.stvLocationMode)
    private SuperTextView stvLocationMode;

    @ViewInject(R.id.k10_location_model)
    private SuperTextView mk10LocationModel;

    @ViewInject(R.id.stvDisableInClass)
    private SuperTextView stvDisableInClass;

    @ViewInject(R.id.watch_language_setting)
    private SuperTextView stvLanguageSetting;

    @ViewInject(R.id.no_shutdown)
    private SuperTextView noShutdown;
    private User currentUser;
    /**
     * Zone picked on SelectedTimeZone and sent to the server. SET_TIME_ZONE copies it into the
     * row, the holder and the parameters once the server accepts it.
     */
    private String mZone;
    private ChooseDialog mTimeZoneDialog;
    private K10ChoiceLocationDialog mK10ChoiceLocationDialog;
    /**
     * Device parameters from GET_DEVICE_PARAMS. It stays null for types that never ask for them,
     * and initViewContent then falls back to the HolderBean fields.
     */
    private HolderSetting mHolderSetting;
    /**
     * Time zones offered by the picker. It starts as the copy cached by Hawk and is replaced when
     * GET_TIMEZONE_LIST answers; it is null when neither exists.
     */
    private ArrayList<TimeZone> mTimeZoneList;
    /**
     * Zone currently shown, passed to the picker as the value to preselect.
     */
    private String mTimeZone;
    /**
     * Last on/off status returned by a time-range screen under EXTRA_BOOLEAN.
     */
    private boolean mState;
    private long mHolderId;
    /**
     * Extra key under which the time-range screens return their on/off status.
     */
    public static final String EXTRA_BOOLEAN ="bool";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_watch_setting, R.string.watch_setting, true);
        ViewUtils.inject(this);
        // A missing user sends the app back to the login screen instead of only closing this one.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }
        mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (mHolderBean == null) {
            finish();
            return;
        }
        this.mHolderId = mHolderBean.getHolderId();

        // Created once and reused. Its onResult sends the chosen value straight to the server.
        mTimeZoneDialog = new TimeZoneDialog(this);

        // Cached list from an earlier visit, so the time-zone row can open before the network
        // answers. It may be null.
        mTimeZoneList = readTimeZone();
        onSuperTextViewClickListener = new SuperTextViewCheckboxClickListener();
        // Only Gen2 devices fetch a parameter set. The answer fills mHolderSetting and redraws the
        // screen.
        if (App.isGen2(mHolderBean.getDevicetype())) {
            SWHttpApi.getHolderParams(this, currentUser.getId(), mHolderId);
        }
        // Requested on every visit. onApiResult stores and caches the result without a progress
        // overlay or a failure message.
        SWHttpApi.getTimeZoneList(this, currentUser.getId(), mHolderId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on each resume picks up anything written to the database while another screen
        // was in front.
        initViewContent();
    }

    /**
     * Rebuilds row visibility, margins and values, taking them from mHolderSetting when present
     * and otherwise from the holder row. The device-type branches are tried in order and only the
     * first match runs, so the literal codes "1", "3" and "9" are handled before the isGen1,
     * isBabyK8 and isGen2 groups.
     */
    private void initViewContent() {
        if (mHolderId > 0) {
            mHolderBean = DBAdapter.getHolderById(this, mHolderId);
        }
        if (mHolderBean != null) {
            // Server parameters take priority over the time zone stored on the holder.
            if (mHolderSetting != null) {
                mTimeZone = mHolderSetting.getTimeZone();
                stvTimezone.setRightString(splitTimeZone(mHolderSetting.getTimeZone()));
            } else {
                mTimeZone = mHolderBean.getTimeZone();
                stvTimezone.setRightString(splitTimeZone(mHolderBean.getTimeZone()));
            }
        // Android-based devices hide the time-zone row, although its text is still set above.
        stvTimezone.setVisibility(App.isAndroidDevice(mHolderBean.getDevicetype()) ?
                View.GONE : View.VISIBLE);
        if ("1".equals(mHolderBean.getDevicetype())) {
            stvAutomaticAnswer.setVisibility(View.GONE);
            gen2Layout.setVisibility(View.GONE);
            stvSceneMode.setVisibility(View.GONE);
            stvLocationMode.setRightString(getLocationModeStr(mHolderBean));
            stvLocationMode.setVisibility(View.GONE);
            stvMotionReminder.setBothLineMargin(0);
        } else if ("3".equals(mHolderBean.getDevicetype()) || "9".equals(mHolderBean.getDevicetype())) {
            gen2Layout.setVisibility(View.GONE);
            gen1Layout.setVisibility(View.GONE);
            stvLocationMode.setRightString(getLocationModeStr(mHolderBean));
            stvAutomaticAnswer.setBothLineMargin(0);
            if (mHolderSetting != null) {
                setCheckState(stvAutomaticAnswer, mHolderSetting.isAnswer());
            } else {
                setCheckState(stvAutomaticAnswer, mHolderBean.isAutoAnswer());
            }
        } else if (App.isGen1(mHolderBean.getDevicetype())) {
                stvAutomaticAnswer.setVisibility(View.GONE);
                gen2Layout.setVisibility(View.GONE);
                stvLocationMode.setRightString(getLocationModeStr(mHolderBean));
                stvLocationMode.setVisibility(View.GONE);
                // aduiotype is a 1-based index into the scene_mode array. A value that does not
                // parse becomes 1 and picks the first entry, and "3" shows the third.
                stvSceneMode.setRightString(getSceneItems()[StringUtil.toInt(mHolderBean.getAduiotype(), 1) - 1]);
                stvMotionReminder.setTopLineMargin(0);
                stvMotionReminder.setBothLineMargin(10);
        } else if (App.isBabyK8(mHolderBean.getDevicetype())) {
            stvSavePower4Emergency.setVisibility(View.GONE);
            stvShutdownReportLocation.setVisibility(View.GONE);
            stvReportCallLocation.setBothLineMargin(10);
            gen1Layout.setVisibility(View.GONE);
            stvReportCallLocation.setVisibility(View.GONE);
            stvAutomaticAnswer.setVisibility(View.GONE);
            stvReportCallLocation.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0 ,0);
            stvReportCallLocation.setTopLineMargin(0);
            stvSavePower4Emergency.setBottomLineMargin(10);
            stvShutdownReportLocation.setMargin(0, 0, 0, 0);
            stvShutdownReportLocation.setTopLineMargin(10);
            stvShutdownReportLocation.setBothLineMargin(0);
            stvLanguageSetting.setVisibility(View.GONE);
            stvRefuseUnkown.setVisibility(View.VISIBLE);
            stvFallOffReminder.setVisibility(View.GONE);
            stvSpecialTime.setVisibility(View.GONE);
            // For K8 only the refuse-unknown box is refreshed from the parameters. Without them it
            // keeps its previous state.
            if (mHolderSetting != null) {
                setCheckState(stvRefuseUnkown, mHolderSetting.isRefusePhone());
            }
        } else if (App.isGen2(mHolderBean.getDevicetype())) {
                gen1Layout.setVisibility(View.GONE);
                // flag records which optional rows are visible, so the switch below can style the
                // last one. It starts at 1 for device "16" and at 2 otherwise. It is shifted left
                // by 2 for a K7 other than "26", by 4 for a K5 and by 8 for special time, and
                // gains bit 3 for the language row. A non-"16" K7 other than "26" with nothing
                // else gives 2<<2 = 8, the 1<<3 case. Mixes such as 2|8 = 10 reach default.
                int flag = 1;
            if ("16".equals(mHolderBean.getDevicetype())) {
                stvShutdownReportLocation.setVisibility(View.GONE);
                stvRefuseUnkown.setVisibility(View.GONE);
            } else {
                stvShutdownReportLocation.setVisibility(View.VISIBLE);
                stvRefuseUnkown.setVisibility(View.VISIBLE);
                flag = 2;
            }
            if (App.isBabyK7(mHolderBean.getDevicetype())) {
                if (!"26".equals(mHolderBean.getDevicetype())) {
                    stvFallOffReminder.setVisibility(View.VISIBLE);
                    flag <<= 2;
                }
            } else {
                stvFallOffReminder.setVisibility(View.GONE);
            }
            if (App.isBabyK5(mHolderBean.getDevicetype()) ) {
                flag <<= 4;
                stvDisableInClass.setVisibility(View.VISIBLE);
            } else {
                stvDisableInClass.setVisibility(View.GONE);
            }
            // Special time is shown only when the type has concern time and is not a K7 or one of
            // the codes "11", "8" and "31".
            if (App.hasConcernTime(mHolderBean.getDevicetype())
                    && !App.isBabyK7(mHolderBean.getDevicetype())
                    && !"11".equals(mHolderBean.getDevicetype())
                    && !"8".equals(mHolderBean.getDevicetype())
                    && !"31".equals(mHolderBean.getDevicetype())) {
                flag <<= 8;
                stvSpecialTime.setVisibility(View.VISIBLE);
            } else {
                stvSpecialTime.setVisibility(View.GONE);
            }

            // The language row needs admin rights on the holder and a device with volume support.
            // Bit 3 is ORed in rather than shifted, so it adds to the bits set earlier.
            if (mHolderBean.isAdmin() && App.hasVolume(mHolderBean.getDevicetype())) {
                flag |= 1 << 3;
                stvLanguageSetting.setVisibility(View.VISIBLE);
            } else {
                stvLanguageSetting.setVisibility(View.GONE);
            }

            // adjust the margins of the last visible items
            switch (flag) {
                case 1 << 1: {   //仅包含关机位置上报和拒绝陌生来电
                    stvRefuseUnkown.setBottomLineMargin(0);
                    break;
                }
                case 1 << 2: {
                    stvFallOffReminder.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                    stvFallOffReminder.setBothLineMargin(0);
                    break;
                }
                case 1 << 3: {
                    stvFallOffReminder.setBottomLineMargin(10);
                    break;
                }
                case 1 << 4: {
                    stvDisableInClass.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                    stvDisableInClass.setBothLineMargin(0);
                    break;
                }
                case 1 << 5:
                case 1 << 6:
                case 1 << 7: {
                    stvDisableInClass.setBottomLineMargin(0);
                    break;
                }
                case 1 << 8: {
                    stvSpecialTime.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                    stvSpecialTime.setBothLineMargin(0);
                    break;
                }
                case 1 << 9:
                case 1 << 10:
                case 1 << 11:
                case 1 << 12:
                case 1 << 13:
                case 1 << 14:
                case 1 << 15: {
                    stvSpecialTime.setBottomLineMargin(0);
                    break;
                }
                default:
                    break;
            }
            // Without server parameters only the auto-answer box is filled, from the holder. The
            // other boxes and the two range texts keep whatever they showed before.
            if (mHolderSetting != null) {
                setCheckState(stvAutomaticAnswer, mHolderSetting.isAnswer());
                setCheckState(stvReportCallLocation, mHolderSetting.isCallLocation());
                setCheckState(stvSavePower4Emergency, mHolderSetting.isElectricProtect());
                setCheckState(stvShutdownReportLocation, mHolderSetting.isPowerOffLocation());
                setCheckState(stvRefuseUnkown, mHolderSetting.isRefusePhone());
                setCheckState(stvFallOffReminder, mHolderSetting.isDeviceOffAlarm());
                setCheckState(stvLanguageSetting, mHolderSetting.isLanguageFlag());
                setCheckState(noShutdown, mHolderSetting.isProhibitShutdown());
                stvDisableInClass.setRightString(mHolderSetting.isClassTimeProtect() ? getString(R.string.opened) : getString(R.string.cloased));
                stvSpecialTime.setRightString(mHolderSetting.isConcernTimeProtect() ? getString(R.string.opened) : getString(R.string.cloased));
            } else {
                setCheckState(stvAutomaticAnswer, mHolderBean.isAutoAnswer());
            }
        }
        }
    }

    /**
     * Sets a box without sending anything. The shared listener is detached while the checked state
     * changes, so the change is not handled as a user tap and issues no setHolderParam call; it is
     * then attached again. This is used both for first display and for undoing a failed request.
     */
    private void setCheckState(SuperTextView stv, boolean state) {
        stv.setRightCheckboxIsClickable(false);
        stv.setOnSuperTextViewClickListener(null);
        stv.setRightCheckboxIsClickable(true);
        stv.setCbChecked(state);
        stv.setOnSuperTextViewClickListener(onSuperTextViewClickListener);
    }

    /**
     * Maps the holder's frequency code to its label: 0 save, 1 normal, 2 high, 3 track, 4 jsave.
     * Any other value falls back to the normal label.
     */
    private String getLocationModeStr(HolderBean holderBean) {
        switch (holderBean.getFrequency()) {
            case 1:
                return getString(R.string.freq_model_normal);
            case 3:
                return getString(R.string.freq_model_track);
            case 4:
                return getString(R.string.freq_model_jsave);
            case 2:
                return getString(R.string.freq_model_high);
            case 0:
                return getString(R.string.freq_model_save);
        }
        return getString(R.string.freq_model_normal);
    }

    private String[] getSceneItems() {
        return getResources().getStringArray(R.array.scene_mode);
    }

    /**
     * Returns the text inside the parentheses, taking the value to end with ')', so "UTC(+1)"
     * gives "+1". Without '(' indexOf gives -1, and the whole string minus its last character
     * comes back. Null or empty gives "".
     */
    private String splitTimeZone(String str) {
        if (StringUtil.isEmpty(str)) return "";
        return str.substring(str.indexOf("(") + 1, str.length() - 1);
    }

    private void saveTimeZone(List<TimeZone> timeZone) {
        // Stored as JSON under "timeZoneList" so readTimeZone can restore it on the next visit.
        Hawk.put("timeZoneList", JsonUtil.toJson(timeZone));
    }

    private ArrayList<TimeZone> readTimeZone() {
        // Returns null when nothing has been saved yet. The time-zone tap treats null or empty as
        // no list.
        String timeZone = Hawk.get("timeZoneList", null);
        if (!TextUtils.isEmpty(timeZone)) {
            Type type = new TypeToken<List<TimeZone>>() {
            }.getType();
            return (ArrayList<TimeZone>) JsonUtil.toBean(timeZone, type);
        }
        return null;
    }

    /**
     * Picker dialog whose chosen value is sent to the server at once for this holder, with its
     * monitor id.
     */
    class TimeZoneDialog extends ChooseDialog {

        public TimeZoneDialog(Context context) {
            super(context, 3);
        }

        @Override
        protected void onResult(int type, String value, int max) {
            mTimeZone = value;
            SWHttpApi.setTimeZone(WatchSettingActivity.this, mHolderBean.getHolderId(),
                    mHolderBean.getMonitorId(), mTimeZone);
        }
    }


    /**
     * K10选择位置模式Dialog
     */
    class K10ChoiceLocationDialog extends Dialog implements View.OnClickListener {

        private String[] locationArray;

        /**
         * Builds a wheel that shows one item of strArray at a time. The title is replaced only
         * when strId is a positive resource id; otherwise the layout's own title stays.
         */
        public K10ChoiceLocationDialog(@NonNull Context context, int strId, String[] strArray) {
            super(context, R.style.dw_dialog);
            setContentView(R.layout.k10_choice_location_dialog);
            this.locationArray = strArray;
            WheelView mId = (WheelView) this.findViewById(R.id.choice_location_model_wheelview);
            if (strId > 0)
                ((TextView) this.findViewById(R.id.tv_title)).setText(strId);
            this.findViewById(R.id.btn_cancel).setOnClickListener(this);
            this.findViewById(R.id.btn_add).setOnClickListener(this);
            ScreenUtils.getfontsize(getContext(), 40);
            ScreenUtils.getfontsize(getContext(), 35);
            mId.setVisibleItems(1);
            mId.setAdapter(new ArrayWheelAdapter<>(strArray));
            mId.addChangingListener(new OnWheelChangedListener() {

                @Override
                public void onChanged(WheelView wheel, int oldVlaue, int newValue) {
                }
            });
        }

        @Override
        public void onClick(View view) {
            view.getId();
        }
    }

    /**
     * 上下课和特服模式开启关闭接口
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A screen left without saving answers no data, and nothing changed. The range screens
        // answer the status they saved under "bool".
        if (data == null) return;
        // Both range screens return on/off under the same key. The request code decides which row
        // and which HolderSetting field the value belongs to.
        mState = data.getBooleanExtra(EXTRA_BOOLEAN, false);
        if (requestCode == REQUEST_CLASS) {
            // Without server parameters only the row text changes. initViewContent leaves these
            // texts alone in that case, so the answer stays visible.
            if (mHolderSetting != null) {
                mHolderSetting.setClassTimeProtect(mState);
            }
            stvDisableInClass.setRightString(mState ? getString(R.string.opened) : getString(R.string.cloased));
        } else if (requestCode == REQUEST_SPECIAL) {
            if (mHolderSetting != null) {
                mHolderSetting.setConcernTimeProtect(mState);
            }
            stvSpecialTime.setRightString(mState ? getString(R.string.opened) : getString(R.string.cloased));
        } else if (resultCode == 501) {
            mk10LocationModel.setRightString(mSetLoctionModel);
        } else if (requestCode == SET_TIME_REQUEST && resultCode == SelectedTimeZone.SET_TIME_RESULT_CODE) {
            // Kept in mZone until the server confirms. SET_TIME_ZONE in onApiResult then applies
            // it.
            mZone = data.getStringExtra("current_timezone");
            LogUtils.e("mZone -----> " + mZone);
            SWHttpApi.setTimeZone(WatchSettingActivity.this, mHolderBean.getHolderId(),
                    mHolderBean.getMonitorId(), mZone);
        }
    }

    /**
     * Handles taps on the rows that open another screen. Checkbox changes go through
     * SuperTextViewCheckboxClickListener instead.
     */
    @OnClick({R.id.stvDisableInClass, R.id.stvLocationMode, R.id.stvSceneMode,
            R.id.stvSpecialTime, R.id.stvTimezone, R.id.stvMotionReminder, 2131231168})
    public void onClick(View mView) {
        switch (mView.getId()) {
            case R.id.stvDisableInClass: {
                // Type 0 selects the class-time range, and REQUEST_CLASS lets onActivityResult put
                // the returned status on this row.
                Intent mIntent = new Intent(this, WatchSetTimeRangeActivity.class);
                mIntent.putExtra("type", 0);
                mIntent.putExtra("current_holder", mHolderBean);
                startActivityForResult(mIntent, REQUEST_CLASS);
                break;
            }
            case R.id.stvSpecialTime: {
                Intent mIntent = new Intent(this, WatchSetTimeRangeActivity.class);
                // Type 1 selects the special-time range, matched by REQUEST_SPECIAL in
                // onActivityResult.
                mIntent.putExtra("type", 1);
                mIntent.putExtra("current_holder", mHolderBean);
                startActivityForResult(mIntent, REQUEST_SPECIAL);
                break;
            }
            case R.id.stvSceneMode:
                Intent intent = new Intent(mView.getContext(), SceneModeActivity.class);
                intent.putExtra("current_holder", mHolderBean);
                startActivity(intent);
                break;
            case R.id.stvLocationMode:
                Intent mIntent = new Intent(mView.getContext(), LocationModeActivity.class);
                mIntent.putExtra("current_holder", mHolderBean);
                mIntent.putExtra("current_user", currentUser);
                startActivity(mIntent);
                break;
            case R.id.stvMotionReminder:
                Intent sportRemind = new Intent(mView.getContext(), SportRemindActivity.class);
                sportRemind.putExtra("current_holder", mHolderBean);
                startActivity(sportRemind);
                break;
            case R.id.stvTimezone: {
                // The picker needs a list, so the tap is ignored until the cache or
                // GET_TIMEZONE_LIST supplies one.
                if (mTimeZoneList == null || mTimeZoneList.size() == 0) return;
                Intent i = new Intent();
                i.putParcelableArrayListExtra("timezone", mTimeZoneList);
                i.putExtra("current_timezone", mTimeZone);
                i.setClass(this, SelectedTimeZone.class);
                startActivityForResult(i, SET_TIME_REQUEST);
                break;
            }
        }
    }

    @Override
    public void onStart(ApiEnum api, Object args) {
        // Answers can arrive after the screen has started closing; the views are then left
        // untouched.
        if (isFinishing()) return;
        // Only these three calls show the progress overlay. The time-zone calls start without it.
        switch (api) {
            case SET_DEVICE_PARAM:
            case SET_AUDIO_TYPE:
            case GET_DEVICE_PARAMS:
                ProgressHUD.showProgress(this, R.string.sos_seting);
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String errMsg, ApiEnum api, ReturnBean<?> ret, Object args) {
        if (isFinishing()) return;
        if (!success) {
            if (api == ApiEnum.SET_DEVICE_PARAM) {
                // args is the Pair built by SuperTextViewCheckboxClickListener. Its first value is
                // the setting index 0–7 and its second the box state before the tap, so a failure
                // puts the box back. Checking stvRefuseUnkown sends (4, false), and on failure the
                // box is set unchecked again.
                Pair<Integer, Boolean> pair = (Pair<Integer, Boolean>) args;
                if (pair != null) {
                    switch (pair.first) {
                        case 0: {
                            setCheckState(stvAutomaticAnswer, pair.second);
                            break;
                        }
                        case 1: {
                            setCheckState(stvReportCallLocation, pair.second);
                            break;
                        }
                        case 2: {
                            setCheckState(stvSavePower4Emergency, pair.second);
                            break;
                        }
                        case 3: {
                            setCheckState(stvShutdownReportLocation, pair.second);
                            break;
                        }
                        case 4: {
                            setCheckState(stvRefuseUnkown, pair.second);
                            break;
                        }
                        case 5: {
                            setCheckState(stvFallOffReminder, pair.second);
                            break;
                        }
                        case 6:{
                            setCheckState(stvLanguageSetting, pair.second);
                            break;
                        }
                        case 7:
                            setCheckState(noShutdown, pair.second);
                            break;
                    }
                }
            }
            // The time-zone list is fetched quietly, so its failure shows no message.
            if (api != ApiEnum.GET_TIMEZONE_LIST)
                ProgressHUD.dismissProgress(this, false, R.string.message_operation_failed);
            return;
        }
        switch (api) {
            case SET_DEVICE_PARAM:
                ProgressHUD.dismissProgress(this);
                // On success the new value is !pair.second, the state the user chose. Only auto
                // answer is also written to the holder row when there are no server parameters;
                // the other settings live only in mHolderSetting.
                Pair<Integer, Boolean> pair = (Pair<Integer, Boolean>) args;
                if (pair != null) {
                    switch (pair.first) {
                        case 0: {
                            if (mHolderSetting != null) {
                                boolean b = !pair.second;
                                mHolderSetting.setAnswer(b);
                            } else {
                                // Stored as 1 or 0 and saved to the database, because
                                // initViewContent reloads the holder on the next resume.
                                mHolderBean.setAnswer(!pair.second ? 1 : 0);
                                DBAdapter.updateHolder(this, mHolderBean);
                            }
                            break;
                        }
                        case 1: {
                            if (mHolderSetting != null) {
                                boolean b = !pair.second;
                                mHolderSetting.setCallLocation(b);
                            }
                            break;
                        }
                        case 2: {
                            if (mHolderSetting != null) {
                                boolean b = !pair.second;
                                mHolderSetting.setElectricProtect(b);
                            }
                            break;
                        }
                        case 3: {
                            if (mHolderSetting != null) {
                                boolean b = !pair.second;
                                mHolderSetting.setPowerOffLocation(b);
                            }
                            break;
                        }
                        case 4: {
                            if (mHolderSetting != null) {
                                boolean b = !pair.second;
                                mHolderSetting.setRefusePhone(b);
                            }
                            break;
                        }
                        case 5: {
                            if (mHolderSetting != null) {
                                boolean b = !pair.second;
                                mHolderSetting.setDeviceOffAlarm(b);
                            }
                            break;
                        } case 6: {
                            if (mHolderSetting != null) {
                                boolean b = !pair.second;
                                mHolderSetting.setLanguageFlag(b);
                            }
                            break;
                        } case 7: {
                            if (mHolderSetting != null) {
                                mHolderSetting.setProhibitShutdown(!pair.second);
                            }
                            break;
                        }
                    }
                }
                break;
            case SET_AUDIO_TYPE: {
                ProgressHUD.dismissProgress(this);
                stvSceneMode.setRightString(mZone);
                DBAdapter.updateHolder(this, mHolderBean);
                break;
            }
            case GET_DEVICE_PARAMS: {
                // Server parameters replace the holder values on screen, so the view is rebuilt
                // now rather than on the next resume.
                mHolderSetting = (HolderSetting) ret.getObject();
                initViewContent();
                ProgressHUD.dismissProgress(this);
                break;
            }
            case SET_TIME_ZONE: {
                // Applies the zone that onActivityResult sent, now that the server has accepted
                // it.
                mTimeZone = mZone;
                stvTimezone.setRightString(splitTimeZone(mZone));
                // Persisted because initViewContent reloads the holder from the database on the
                // next resume, and kept in the device params, which it reads first.
                mHolderBean.setTimeZone(mZone);
                if (mHolderSetting != null) {
                    mHolderSetting.setTimeZone(mZone);
                }
                DBAdapter.updateHolder(this, mHolderBean);
                ProgressHUD.dismissProgress(this);
                break;
            }
            case GET_TIMEZONE_LIST: {
                // A null list keeps the previous one, so the cached copy stays usable.
                ArrayList<TimeZone> list = (ArrayList<TimeZone>) ret.getObject();
                if (list != null) {
                    mTimeZoneList = list;
                    saveTimeZone(list);
                }
                break;
            }
        }
    }

    /**
     * Turns a checkbox tap into a setHolderParam request. The index chosen here must match the
     * cases in onApiResult. A view missing from the switch, including stvAutomaticAnswer, falls to
     * 0, the auto-answer setting.
     */
    class SuperTextViewCheckboxClickListener extends SuperTextView.OnSuperTextViewClickListener {

        @Override
        public void onRightChoeckBoxClick(SuperTextView mView) {
            // Taken as the new state: it is sent as the value, and the Pair carries its opposite
            // so a failure can restore the previous one.
            final boolean cbisChecked = mView.getCbisChecked();
            int type = 0;
            switch (mView.getId()) {
                case R.id.stvReportCallLocation: {
                    type = 1;
                    break;
                }
                case R.id.stvSavePower4Emergency: {
                    type = 2;
                    break;
                }
                case R.id.stvShutdownReportLocation: {
                    type = 3;
                    break;
                }
                case R.id.stvRefuseUnkown: {
                    type = 4;
                    break;
                }
                case R.id.stvFallOffReminder: {
                    type = 5;
                    break;
                }
                case R.id.watch_language_setting:{
                    type =6 ;
                    break;
                }
                case R.id.no_shutdown:{
                    type =7 ;
                    break;
                }
                default: {
                    break;
                }
            }
            // Sends the index and the new value. The Pair comes back as args to onApiResult, which
            // uses it either to commit the value or to reset the box.
            SWHttpApi.setHolderParam(WatchSettingActivity.this, currentUser.getId(), mHolderId,
                    type, cbisChecked, new Pair<Integer, Boolean>(type, !cbisChecked));
        }
    }
}
