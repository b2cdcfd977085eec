/*
 * Edits two alarm settings held in AppSetDB: the ForeRing flag behind the voice switch, and a
 * do-not-disturb window with its on/off flag. onCreate reads the stored flags and the "start-end"
 * disturb string to set the check boxes, show or hide the time row, and fill both labels. onClick
 * writes each toggle straight back to AppSetDB. Tapping the time row opens a TimeRangeDialog over
 * 24 hourly slots, and onTimeRangeChoose stores the new "start-end" string and relabels it as
 * same-day or running into the next day.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.utils.PushMsgUtils;
import com.brasavel.widget.TimeRangeDialog;

public class AlarmRemindSetActivity extends BaseActivity implements  TimeRangeDialog.OnTimeRangeChooseListener {


    @ViewInject(R.id.rl_sos)
    private RelativeLayout rl_sos;
    @ViewInject(R.id.ck_voice_switch)
    private CheckBox ck_voice_switch;
    @ViewInject(R.id.rl_mdr)
    private RelativeLayout rl_mdr;
    @ViewInject(R.id.ck_open_switch)
    private CheckBox ck_open_switch;
    @ViewInject(R.id.tv_mdrtime)
    private TextView tv_mdrtime;
    @ViewInject(R.id.ll_dtime)
    private LinearLayout ll_dtime;
    @ViewInject(R.id.iv_line)
    private ImageView iv_line;
    @ViewInject(R.id.tv_dtime)
    private TextView tv_dtime;
    /**
     * Built once in onCreate with the hourly slot list and reused for every show.
     */
    private TimeRangeDialog mTimeRangeDialog;

    /**
     * Twenty-four hourly labels from "00:00" to "23:00" offered by the dialog. onTimeRangeChoose
     * compares the positions of the chosen labels in this list.
     */
    String[] countries = new String[]{
            "00:00", "01:00", "02:00", "03:00", "04:00", "05:00",
            "06:00", "07:00", "08:00", "09:00", "10:00", "11:00",
            "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
            "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_alarmremindset, R.string.set_sos_reminding, true);
        ViewUtils.inject(this);
        mTimeRangeDialog = new TimeRangeDialog(this, R.string.set_disturb_dtime, countries);

        // The time row and its divider line are visible only while disturb mode is on, and onClick
        // keeps them in step with the switch.
        if (AppSetDB.isAppDisturb(this)) {
            ck_open_switch.setChecked(true);
            ll_dtime.setVisibility(View.VISIBLE);
            iv_line.setVisibility(View.VISIBLE);
        } else {
            ck_open_switch.setChecked(false);
            ll_dtime.setVisibility(View.GONE);
            iv_line.setVisibility(View.GONE);
        }
        if (AppSetDB.isForeRing(this)) {
            ck_voice_switch.setChecked(true);
        } else {
            ck_voice_switch.setChecked(false);
        }
        // The stored value must have the form "start-end". Without a hyphen, reading index 1 of
        // the split throws ArrayIndexOutOfBoundsException.
        String disturbTime = AppSetDB.getDisturbTime(this);
        String start = disturbTime.split("-")[0];
        String end = disturbTime.split("-")[1];
        // A true result from compareTimeArray selects the set_disturb_time texts, and false
        // selects the _today variants.
        if (PushMsgUtils.compareTimeArray(PushMsgUtils.createTimeArray(start),
                PushMsgUtils.createTimeArray(end))) {
            // 未来2天
            String mdrTimeStr = String.format(getString(R.string.set_disturb_time), start, end);
            String dTimeStr = String.format(getString(R.string.set_disturb_time1), start, end);
            tv_mdrtime.setText(mdrTimeStr);
            tv_dtime.setText(dTimeStr);
        } else {
            // 当天
            String mdrTimeStr = String.format(getString(R.string.set_disturb_time_today), start, end);
            String dTimeStr = String.format(getString(R.string.set_disturb_time1_today), start, end);
            tv_mdrtime.setText(mdrTimeStr);
            tv_dtime.setText(dTimeStr);
        }
    }

    @OnClick({R.id.rl_sos, R.id.ck_voice_switch, R.id.rl_mdr, R.id.ck_open_switch, R.id.ll_dtime})
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the whole row flips the check box and then saves the new state. Tapping the
            // box itself only saves, because the widget has already toggled.
            case R.id.rl_sos:
                ck_voice_switch.setChecked(!ck_voice_switch.isChecked());
                AppSetDB.setForeRing(this, ck_voice_switch.isChecked());
                break;
            case R.id.ck_voice_switch:
                AppSetDB.setForeRing(this, ck_voice_switch.isChecked());
                break;
            // Same row-versus-box split as the voice switch. Both paths store the flag and show or
            // hide the time row and its line together.
            case R.id.rl_mdr:
                ck_open_switch.setChecked(!ck_open_switch.isChecked());
                if (ck_open_switch.isChecked()) {
                    AppSetDB.setAppDisturb(this, true);
                    iv_line.setVisibility(View.VISIBLE);
                    ll_dtime.setVisibility(View.VISIBLE);
                } else {
                    AppSetDB.setAppDisturb(this, false);
                    iv_line.setVisibility(View.GONE);
                    ll_dtime.setVisibility(View.GONE);
                }
                break;
            case R.id.ck_open_switch:
                if (ck_open_switch.isChecked()) {
                    AppSetDB.setAppDisturb(this, true);
                    iv_line.setVisibility(View.VISIBLE);
                    ll_dtime.setVisibility(View.VISIBLE);
                } else {
                    AppSetDB.setAppDisturb(this, false);
                    iv_line.setVisibility(View.GONE);
                    ll_dtime.setVisibility(View.GONE);
                }
                break;
            case R.id.ll_dtime:
                // The dialog opens on the stored range and reports the choice back through
                // onTimeRangeChoose on this activity.
                mTimeRangeDialog.show(AppSetDB.getDisturbTime(this), this);
                break;
        }
    }

    @Override
    public void onTimeRangeChoose(int startIndex, String startTime, int endIndex, String endTime) {
        // The range is saved before the labels change. Same-day wording needs startIndex strictly
        // below endIndex. For example, indices 8 and 18 ("08:00-18:00") give the same-day texts,
        // while 22 and 7 ("22:00-07:00") give the next-day texts. Equal indices also get the
        // next-day texts.
        AppSetDB.setDisturbTime(this, startTime + "-" + endTime);
        if (startIndex < endIndex) {
            // 当日
            String mdrTimeStr =
                    String.format(getString(R.string.set_disturb_time_today), startTime, endTime);
            String dTimeStr = String.format(
                    getString(R.string.set_disturb_time1_today), startTime, endTime);
            tv_mdrtime.setText(mdrTimeStr);
            tv_dtime.setText(dTimeStr);
        } else {
            // 2天
            String mdrTimeStr =
                    String.format(getString(R.string.set_disturb_time), startTime, endTime);
            String dTimeStr = String.format(
                    getString(R.string.set_disturb_time1), startTime, endTime);
            tv_mdrtime.setText(mdrTimeStr);
            tv_dtime.setText(dTimeStr);
        }

    }

}
