/*
 * Edits one of the watch's two time settings, chosen by the "type" extra. onCreate shows the
 * defaults through show(null) and then requests the stored setting. The GET answer is passed to
 * show(), which fills the fields. The row taps edit the ranges with the shared wheel dialog, the
 * repeat days with RepeatDays, and the frequency with a number dialog. save() reads the screen
 * back and sends it, and the SET answer finishes the screen with the result. mDays and mFrequency
 * keep the values being edited, because the screen shows only their display text.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.TextEditDialog;
import com.brasavel.widget.wheel.EditWheelDialog;

/**
 * "type" 0: class time, when the watch is disabled; 1: focus time, when it reports its place every
 * "frequency" minutes. Both hold a morning and an afternoon range ("HH:mm-HH:mm"), the repeat days
 * and an on/off status. Saving returns RESULT_OK with the status under "bool".
 */
public class WatchSetTimeRangeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The code tests only for TYPE_FOCUS, so any other "type" value behaves like TYPE_CLASS.
     */
    public static final int TYPE_CLASS = 0;
    public static final int TYPE_FOCUS = 1;

    /**
     * These views are null until ViewUtils.inject runs in onCreate.
     */
    @ViewInject(R.id.time_range_chk_status)
    private CheckBox mStatusChk;
    @ViewInject(R.id.time_range_tv_am)
    private TextView mAmTv;
    @ViewInject(R.id.time_range_tv_pm)
    private TextView mPmTv;
    @ViewInject(R.id.time_range_tv_days)
    private TextView mDaysTv;
    @ViewInject(R.id.time_range_layout_frequency)
    private View mFrequencyLayout;
    @ViewInject(R.id.time_range_tv_frequency)
    private TextView mFrequencyTv;

    private int mType;
    private long mMemberId;
    private long mHolderId;
    /**
     * The default repeat expression. It changes only when the server returns a non-null one or the
     * user picks new days.
     */
    private String mDays = "1111100";
    /**
     * Minutes between position reports. Only positive values ever replace it, so it stays above
     * zero.
     */
    private int mFrequency = 10;
    private EditWheelDialog mWheelDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra("type", TYPE_CLASS);
        setContentViewWithRightText(R.layout.act_watch_set_time_range,
                mType == TYPE_FOCUS ? R.string.focus_time : R.string.disbale_when_in_class, R.string.save, this, true);
        // The views are injected after the layout is set, so they exist, and before show() first
        // writes to them.
        ViewUtils.inject(this);
        HolderBean holder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        User user = App.getUser(this);
        // Without the watch or the user, the screen finishes before any request is sent.
        if (holder == null || user == null) {
            finish();
            return;
        }
        mMemberId = user.getId();
        mHolderId = holder.getHolderId();
        mFrequencyLayout.setVisibility(mType == TYPE_FOCUS ? View.VISIBLE : View.GONE);
        // One wheel dialog is shared by both ranges. chooseRange passes it the row's current ends
        // each time.
        mWheelDialog = new EditWheelDialog(this, R.string.setting_time, RepeatDays.HOURS, RepeatDays.MINUTES);
        // The defaults are shown at once, so the screen stays usable if the request fails.
        show(null);
        ProgressHUD.showProgress(this, R.string.getting_infomation);
        if (mType == TYPE_FOCUS) {
            SWHttpApi.getHodlerCareTimeRange(this, mMemberId, mHolderId);
        } else {
            SWHttpApi.getHodlerDisableInClass(this, mMemberId, mHolderId);
        }
    }

    private void show(TimeRangeSetting setting) {
        // A missing or empty range falls back to the default. For example, a null setting shows
        // "08:00-12:00" and "14:00-17:00".
        mAmTv.setText(setting == null || StringUtil.isEmpty(setting.getAmSec()) ? "08:00-12:00" : setting.getAmSec());
        mPmTv.setText(setting == null || StringUtil.isEmpty(setting.getPmSec()) ? "14:00-17:00" : setting.getPmSec());
        // A null expression or a frequency of zero or less keeps the value already held, not a
        // fresh default.
        if (setting != null && setting.getRepeatExpression() != null) {
            mDays = setting.getRepeatExpression();
        }
        if (setting != null && setting.getFrequency() > 0) {
            mFrequency = setting.getFrequency();
        }
        // The box is ticked only when a setting arrived and its status is true. show(null) leaves
        // it unticked.
        mStatusChk.setChecked(setting != null && setting.getStatus());
        mDaysTv.setText(RepeatDays.text(this, mDays));
        mFrequencyTv.setText(String.valueOf(mFrequency));
    }

    @OnClick({R.id.time_range_layout_am, R.id.time_range_layout_pm, R.id.time_range_layout_days,
            R.id.time_range_layout_frequency})
    @Override
    public void onClick(View v) {
        // The save button given to setContentViewWithRightText in onCreate also reaches this
        // method, as act_abs_btn_right.
        switch (v.getId()) {
            case R.id.time_range_layout_am:
                chooseRange(mAmTv);
                break;
            case R.id.time_range_layout_pm:
                chooseRange(mPmTv);
                break;
            case R.id.time_range_layout_days:
                RepeatDays.choose(this, mDays, new RepeatDays.Listener() {
                    @Override
                    public void onChosen(String expression) {
                        mDays = expression;
                        mDaysTv.setText(RepeatDays.text(WatchSetTimeRangeActivity.this, mDays));
                    }
                });
                break;
            case R.id.time_range_layout_frequency:
                TextEditDialog.builder(this).setTitle(getString(R.string.time_range_frequency))
                        .setDefaultText(String.valueOf(mFrequency)).setInputType(InputType.TYPE_CLASS_NUMBER)
                        .setMaxlength(3).setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Text that does not parse becomes 0 and is ignored. For example,
                                // "15" sets 15, while "" or "0" keeps the old value. The
                                // three-character limit caps the value at 999.
                                int minutes = StringUtil.toInt(((TextEditDialog) dialog).getCurrentText(), 0);
                                if (minutes > 0) {
                                    mFrequency = minutes;
                                    mFrequencyTv.setText(String.valueOf(minutes));
                                }
                                // The dialog closes either way, so invalid input just leaves the
                                // old frequency.
                                dialog.dismiss();
                            }
                        }).create().show();
                break;
            case R.id.act_abs_btn_right:
                save();
                break;
        }
    }

    private void chooseRange(final TextView rangeTv) {
        // "08:00-12:00" splits into "08:00" and "12:00". Text without a dash passes a null end to
        // the wheel.
        String[] ends = rangeTv.getText().toString().split("-");
        mWheelDialog.show(ends[0], ends.length > 1 ? ends[1] : null, new EditWheelDialog.OnTimeRangeChooseListener() {
            @Override
            public void onTimeRangeChoose(String startHours, String startMinutes, String endHours, String endMinutes) {
                // The range is kept only as the row's text, and save() reads it back in the same
                // "HH:mm-HH:mm" form.
                rangeTv.setText(startHours + ":" + startMinutes + "-" + endHours + ":" + endMinutes);
            }
        });
    }

    private void save() {
        String am = mAmTv.getText().toString();
        String pm = mPmTv.getText().toString();
        boolean status = mStatusChk.isChecked();
        ProgressHUD.showProgress(this, R.string.saving);
        if (mType == TYPE_FOCUS) {
            // Only the focus setting sends a frequency.
            SWHttpApi.setHolderCareTimeRange(this, mMemberId, mHolderId, am, pm, mDays, mFrequency, status);
        } else {
            SWHttpApi.setHolderDisbaleInClass(this, mMemberId, mHolderId, am, pm, mDays, status);
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (!success) {
            ProgressHUD.dismissProgress(this, false, message == null ? getString(R.string.request_failure) : message);
            return;
        }
        // Every successful answer closes the HUD before it is handled.
        ProgressHUD.dismissProgress(this);
        switch (api) {
            case GET_DISABLE_IN_CLASS:
            case GET_CARE_TIME_RANGE:
                // A null result object falls back to the defaults in show().
                show((TimeRangeSetting) result.getObject());
                break;
            case SET_DISABLE_IN_CLASS:
            case SET_CARE_TIME_RANGE:
                // The wrappers hand the sent status back as the tag.
                setResult(RESULT_OK, new Intent().putExtra("bool", (Boolean) tag));
                // The screen finishes only after a successful save, so a failed save keeps the
                // user's edits on screen.
                finish();
                break;
            default:
                break;
        }
    }
}
