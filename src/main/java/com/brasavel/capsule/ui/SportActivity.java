/*
 * Loads one day's step data for the watch passed in as "current_holder" and shows steps, goal,
 * rank and a progress bar. mDaysBack counts days before today; each arrow changes it and calls
 * load(), which picks the request, and onApiResult hands the answer to show(). Saving a new goal
 * goes through the same callback and ends with a reload of the shown day, so the screen shows the
 * server's goal.
 */
package com.brasavel.capsule.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SportDataBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.TextEditDialog;

/**
 * The child's steps on a day, against the daily goal, and the rank. It opens on today; the arrows
 * step through earlier days. The admin sets the goal with a tap on it.
 */
public class SportActivity extends BaseActivity {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    @ViewInject(R.id.sport_tv_date)
    private TextView mDateTv;
    @ViewInject(R.id.sport_tv_steps)
    private TextView mStepsTv;
    @ViewInject(R.id.sport_tv_goal)
    private TextView mGoalTv;
    @ViewInject(R.id.sport_tv_rank)
    private TextView mRankTv;
    @ViewInject(R.id.sport_progress)
    private ProgressBar mProgress;
    @ViewInject(R.id.sport_btn_next)
    private View mNextBtn;

    private HolderBean mHolder;
    private long mMemberId;
    /**
     * Days before today of the shown day; 0 is today, and the code only lowers it while it is
     * above 0, so it never goes negative.
     */
    private int mDaysBack;
    /**
     * Goal of the last loaded day; editGoal offers it as the default text, which is 0 before any
     * load.
     */
    private int mGoal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        User user = App.getUser(this);
        // Without a watch or a logged-in user there is nothing to query, so the screen closes
        // before its layout is set.
        if (mHolder == null || user == null) {
            finish();
            return;
        }
        mMemberId = user.getId();
        setContentView(R.layout.act_sport, R.string.sport_title, true);
        ViewUtils.inject(this);
        load();
    }

    private void load() {
        // mDaysBack * DAY_MILLIS is long arithmetic; e.g. mDaysBack 2 subtracts 172,800,000 ms
        // from now, giving the date two days ago.
        String date = CommonUtils.time2Date(System.currentTimeMillis() - mDaysBack * DAY_MILLIS, "yyyy-MM-dd");
        mDateTv.setText(date);
        mNextBtn.setEnabled(mDaysBack > 0);
        ProgressHUD.showProgress(this, R.string.loading);
        // Today uses its own request by holder only; earlier days go through the history request,
        // which also takes the member id.
        if (mDaysBack == 0) {
            SWHttpApi.getSportData(this, mHolder.getHolderId(), date);
        } else {
            SWHttpApi.getHisSportData(this, mMemberId, mHolder.getHolderId(), date);
        }
    }

    @OnClick({R.id.sport_btn_prev, R.id.sport_btn_next, R.id.sport_layout_goal})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sport_btn_prev:
                mDaysBack++;
                load();
                break;
            case R.id.sport_btn_next:
                // This guard matches the disabled button and keeps mDaysBack at 0 or above.
                if (mDaysBack > 0) {
                    mDaysBack--;
                    load();
                }
                break;
            case R.id.sport_layout_goal:
                if (mHolder.isAdmin()) {
                    editGoal();
                }
                break;
        }
    }

    private void editGoal() {
        TextEditDialog.builder(this).setTitle(getString(R.string.sport_goal)).setDefaultText(String.valueOf(mGoal))
                .setInputType(InputType.TYPE_CLASS_NUMBER).setMaxlength(6).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text that isn't a number becomes 0; the dialog is dismissed here and the
                        // goal sent only for a positive value.
                        int goal = StringUtil.toInt(((TextEditDialog) dialog).getCurrentText(), 0);
                        if (goal > 0) {
                            dialog.dismiss();
                            ProgressHUD.showProgress(SportActivity.this, R.string.saving);
                            SWHttpApi.updateSportGoal(SportActivity.this, mHolder.getHolderId(), goal);
                        }
                    }
                }).create().show();
    }

    private void show(SportDataBean data) {
        mGoal = data.getPlanValue();
        mStepsTv.setText(String.valueOf(data.getStepValue()));
        mGoalTv.setText(String.valueOf(mGoal));
        // A rank of 0 or less shows "-".
        mRankTv.setText(data.getRank() > 0 ? String.valueOf(data.getRank()) : "-");
        // Max is at least 1, so a goal of 0 still gives a valid bar, and progress is capped at the
        // max; e.g. goal 0 with 500 steps gives max 1 and progress 1, a full bar.
        mProgress.setMax(Math.max(mGoal, 1));
        mProgress.setProgress(Math.min(data.getStepValue(), Math.max(mGoal, 1)));
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (!success) {
            ProgressHUD.dismissProgress(this, false, message == null ? getString(R.string.request_failure) : message);
            return;
        }
        ProgressHUD.dismissProgress(this);
        if (api == ApiEnum.UPDATE_SPORT_GOAL) {
            // After a saved goal, reloading the shown day fetches the new plan value instead of
            // setting it locally.
            load();
        } else if (result.getObject() != null) {
            show((SportDataBean) result.getObject());
        }
    }
}
