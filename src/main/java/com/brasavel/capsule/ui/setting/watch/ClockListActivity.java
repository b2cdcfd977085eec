/*
 * Shows the watch's alarms in a two-line list filled by load(), and for the admin adds controls to
 * create, edit, switch and delete them. Each change goes to the server through SWHttpApi behind a
 * progress indicator, with this activity as the callback target. Editing works on a fresh
 * AlarmInfoBean. The time dialog comes first and its choice opens the repeat-day picker. Only that
 * picker's result fills the bean and sends the create or update call.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.wheel.K10TimeSwitchDialog;

/**
 * The watch's alarm clocks. The admin adds one from the title bar (its time, then its repeat
 * days), and with a tap edits one, turns it on or off, or deletes it.
 */
public class ClockListActivity extends WatchListActivity<AlarmInfoBean> implements View.OnClickListener {

    private K10TimeSwitchDialog mTimeDialog;

    public ClockListActivity() {
        super(ApiEnum.HOLDERALARM_GET);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder could not be read, so nothing else is set up.
        if (!readHolder(true)) {
            return;
        }
        // Only the admin gets the add button in the title bar; other accounts see a read-only
        // list.
        if (mHolder.isAdmin()) {
            setContentViewWithRightText(R.layout.act_clock_list, R.string.clock_setting, R.string.add, this, true);
        } else {
            setContentView(R.layout.act_clock_list, R.string.clock_setting, true);
        }
        mTimeDialog = new K10TimeSwitchDialog(this, R.string.setting_time, RepeatDays.HOURS, RepeatDays.MINUTES);
        setList(R.id.clock_list, R.id.clock_list_empty, new TwoLineAdapter<AlarmInfoBean>(this) {
            @Override
            CharSequence title(AlarmInfoBean alarm) {
                // The first line shows the time plus the on/off state; the second shows the name
                // plus the repeat days as text.
                return alarm.getAlarmTime() + "  " + getString(alarm.getStatus() ? R.string.opened : R.string.cloased);
            }

            @Override
            CharSequence detail(AlarmInfoBean alarm) {
                return alarm.getAlarmName() + "  " + RepeatDays.text(ClockListActivity.this, alarm.getRepeatExpression());
            }
        });
        // Item taps are wired for the admin only, so other accounts cannot open the action menu.
        if (mHolder.isAdmin()) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showActions(mAdapter.getItem(position));
                }
            });
        }
        ProgressHUD.showProgress(this, R.string.loading);
        load();
    }

    @Override
    void load() {
        SWHttpApi.holderAlarmGet(this, mMemberId, mHolder.getHolderId());
    }

    private void showActions(final AlarmInfoBean alarm) {
        // Item order matters: the handler below maps 0 to edit, 1 to the switch and any other
        // index to delete. The middle label follows the current state.
        String[] actions = {getString(R.string.edit), getString(alarm.getStatus() ? R.string.turn_off : R.string.turn_on),
                getString(R.string.sos_number_delete)};
        new AlertDialog.Builder(this).setTitle(alarm.getAlarmTime())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            edit(alarm);
                        } else if (which == 1) {
                            ProgressHUD.showProgress(ClockListActivity.this, R.string.submiting);
                            // Sends the opposite of the shown state, so an alarm that is on gets
                            // turned off.
                            SWHttpApi.holderAlarmUpdateStatus(ClockListActivity.this, mMemberId,
                                    mHolder.getHolderId(), alarm.getAlarmId(), !alarm.getStatus());
                        } else {
                            // Deletion needs a second confirmation before the request goes out.
                            new ConfirmDialog(ClockListActivity.this, R.string.confirm_Delete, R.string.ok) {
                                @Override
                                public void onConfirm() {
                                    ProgressHUD.showProgress(ClockListActivity.this, R.string.zzsc);
                                    SWHttpApi.holderAlarmDelete(ClockListActivity.this, mMemberId,
                                            mHolder.getHolderId(), alarm.getAlarmId());
                                }
                            }.show();
                        }
                    }
                }).show();
    }

    /** Asks for the time, then the days, on a copy of the alarm; a null alarm adds one, switched on. */
    private void edit(final AlarmInfoBean alarm) {
        // A copy, so cancelling either picker leaves the listed alarm unchanged.
        final AlarmInfoBean bean = new AlarmInfoBean();
        // New alarms start switched on; an edited one keeps its own state, set below.
        bean.setStatus(true);
        if (alarm != null) {
            bean.setAlarmId(alarm.getAlarmId());
            bean.setAlarmTime(alarm.getAlarmTime());
            bean.setRepeatExpression(alarm.getRepeatExpression());
            bean.setStatus(alarm.getStatus());
        }
        // The alarm's current time preselects the picker; for a new alarm it is whatever a fresh
        // bean holds.
        mTimeDialog.show(bean.getAlarmTime(), new K10TimeSwitchDialog.OnTimeRangeChooseListener() {
            @Override
            public void onTimeRangeChoose(int hourIndex, String hour, int minuteIndex, String minute) {
                // The picker's hour and minute strings are joined with a colon, exactly as the
                // picker gave them.
                final String time = hour + ":" + minute;
                RepeatDays.choose(ClockListActivity.this, bean.getRepeatExpression(), new RepeatDays.Listener() {
                    @Override
                    public void onChosen(String expression) {
                        bean.setAlarmTime(time);
                        bean.setAlarmTimeStr(time);
                        bean.setRepeatExpression(expression);
                        // The alarm's name is set to its time, replacing any earlier name.
                        bean.setAlarmName(time);
                        ProgressHUD.showProgress(ClockListActivity.this, R.string.saving);
                        // The null argument decides between create and update; for an update the
                        // copy carries the old alarm id.
                        if (alarm == null) {
                            SWHttpApi.createHolderAlarm(ClockListActivity.this, mMemberId, mHolder.getHolderId(), bean);
                        } else {
                            SWHttpApi.updateHolderAlarm(ClockListActivity.this, mMemberId, mHolder.getHolderId(), bean);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // This activity is registered as click listener only with the title bar's add button, so a
        // click always starts a new alarm.
        edit(null);
    }
}
