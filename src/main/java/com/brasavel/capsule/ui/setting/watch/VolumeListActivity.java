/*
 * Builds on WatchListActivity for readHolder, the list, mHolder and mMemberId; the list is first
 * loaded in onCreate, and load is overridden to send the volume request. Adding and editing share
 * one chain of dialogs. edit copies the period and asks for the range, then the level, and then
 * chooseDays asks for the days and sends a create or an update. Turning a period on or off and
 * deleting one are single requests. Every request shows a progress indicator, and no reply is
 * handled in this class.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.wheel.EditWheelDialog;

/**
 * The watch's volume periods: a volume level for a time range on chosen days. Opened by the admin
 * only; adds from the title bar (range, level, days), and with a tap edits a period, turns it on
 * or off, or deletes it.
 */
public class VolumeListActivity extends WatchListActivity<VolumeInfoBean> implements View.OnClickListener {

    /**
     * Levels 0 to 10, so the tapped row index is the level itself.
     */
    private static final String[] LEVELS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

    /**
     * One range dialog is built once and reused for every add and edit.
     */
    private EditWheelDialog mRangeDialog;

    public VolumeListActivity() {
        super(ApiEnum.GET_VOLUME_LIST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stop when readHolder reports false, because everything below uses mHolder.
        if (!readHolder(true)) {
            return;
        }
        setContentViewWithRightText(R.layout.act_volume_list, R.string.volume, R.string.add, this, true);
        mRangeDialog = new EditWheelDialog(this, R.string.setting_time, RepeatDays.HOURS, RepeatDays.MINUTES);
        setList(R.id.volume_list, R.id.volume_list_empty, new TwoLineAdapter<VolumeInfoBean>(this) {
            @Override
            CharSequence title(VolumeInfoBean volume) {
                // The title shows the time range and whether the period is on.
                return volume.getStartTime() + "-" + volume.getEndTime() + "  "
                        + getString(volume.isStatus() ? R.string.opened : R.string.cloased);
            }

            @Override
            CharSequence detail(VolumeInfoBean volume) {
                return getString(R.string.volume) + " " + volume.getVolumeValue() + "  "
                        + RepeatDays.text(VolumeListActivity.this, volume.getRepeatExpression());
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(mAdapter.getItem(position));
            }
        });
        ProgressHUD.showProgress(this, R.string.loading);
        load();
    }

    @Override
    void load() {
        SWHttpApi.holderVolumeGet(this, mHolder.getHolderId());
    }

    private void showActions(final VolumeInfoBean volume) {
        // The second action follows the current state: an active period offers turn_off, and the
        // request sends the opposite of isStatus.
        String[] actions = {getString(R.string.edit), getString(volume.isStatus() ? R.string.turn_off : R.string.turn_on),
                getString(R.string.sos_number_delete)};
        new AlertDialog.Builder(this).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Menu rows: 0 edits, 1 toggles the state, and 2 deletes after confirmation.
                if (which == 0) {
                    edit(volume);
                } else if (which == 1) {
                    ProgressHUD.showProgress(VolumeListActivity.this, R.string.submiting);
                    SWHttpApi.holderVolumeUpdateStatus(VolumeListActivity.this, mMemberId, mHolder.getHolderId(),
                            volume.getVolumeId(), !volume.isStatus());
                } else {
                    new ConfirmDialog(VolumeListActivity.this, R.string.confirm_Delete, R.string.ok) {
                        @Override
                        public void onConfirm() {
                            ProgressHUD.showProgress(VolumeListActivity.this, R.string.zzsc);
                            SWHttpApi.holderVolumeDelete(VolumeListActivity.this, mMemberId, mHolder.getHolderId(),
                                    volume.getVolumeId());
                        }
                    }.show();
                }
            }
        }).show();
    }

    /** Asks for the range, the level and the days, on a copy; a null period adds one, switched on. */
    private void edit(final VolumeInfoBean volume) {
        // Changes go into a fresh bean, so the listed period is left as it was when the user
        // leaves a dialog midway.
        final VolumeInfoBean bean = new VolumeInfoBean();
        // A new period starts switched on; an existing one takes its own state below.
        bean.setStatus(true);
        if (volume != null) {
            bean.setVolumeId(volume.getVolumeId());
            bean.setVolumeValue(volume.getVolumeValue());
            bean.setStartTime(volume.getStartTime());
            bean.setEndTime(volume.getEndTime());
            bean.setRepeatExpression(volume.getRepeatExpression());
            bean.setStatus(volume.isStatus());
        }
        mRangeDialog.show(bean.getStartTime(), bean.getEndTime(), new EditWheelDialog.OnTimeRangeChooseListener() {
            @Override
            public void onTimeRangeChoose(String startHours, String startMinutes, String endHours, String endMinutes) {
                bean.setStartTime(startHours + ":" + startMinutes);
                bean.setEndTime(endHours + ":" + endMinutes);
                new AlertDialog.Builder(VolumeListActivity.this).setTitle(R.string.volume)
                        .setSingleChoiceItems(LEVELS, Math.min(bean.getVolumeValue(), LEVELS.length - 1),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A tap both picks the level and moves on, since this
                                        // dialog has no OK button.
                                        dialog.dismiss();
                                        bean.setVolumeValue(which);
                                        // volume == null marks an add, so chooseDays sends a
                                        // create rather than an update.
                                        chooseDays(bean, volume == null);
                                    }
                                }).show();
            }
        });
    }

    private void chooseDays(final VolumeInfoBean bean, final boolean isNew) {
        // For a new period the expression is not set yet, and RepeatDays.isSet is false for a null
        // expression, so no day starts ticked.
        RepeatDays.choose(this, bean.getRepeatExpression(), new RepeatDays.Listener() {
            @Override
            public void onChosen(String expression) {
                bean.setRepeatExpression(expression);
                ProgressHUD.showProgress(VolumeListActivity.this, R.string.saving);
                // Cancelling the day dialog sends nothing, so the range and level just chosen are
                // dropped.
                if (isNew) {
                    SWHttpApi.createHolderVolume(VolumeListActivity.this, mMemberId, mHolder.getHolderId(), bean);
                } else {
                    SWHttpApi.updateHolderVolume(VolumeListActivity.this, mMemberId, mHolder.getHolderId(), bean);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The title-bar Add button starts the same chain with no period, which makes it an add.
        edit(null);
    }
}
