/*
 * Edits two switches of a holder, a movement reminder and a "static" mode with a start–end hour
 * range, and sends each change to the server. Clicking a checkbox sends setMoveRemind or
 * setStaticOpen. A wheel dialog with 24 on-the-hour entries picks the range and always sends
 * setStaticOpen with "1". onApiResult writes successful changes into mHolderBean and the local
 * database, and on failure undoes what the click or dialog changed. The staticFromDialog flag,
 * together with the three prev* snapshots, tells the failure path which of the two undo paths to
 * take.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.LocationFrequenyDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.WheelView;

public class SportRemindActivity extends BaseActivity {

    /**
     * Exactly 24 labels whose index equals the hour, from "00:00" to "23:00". No entry is "23:59",
     * so a stored end of "23:59" matches no wheel position.
     */
    private static final String[] COUNTRIES = new String[] {
                                                            "00:00", "01:00", "02:00", "03:00", "04:00", "05:00",
                                                            "06:00", "07:00", "08:00", "09:00", "10:00", "11:00",
                                                            "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
                                                            "18:00", "19:00", "20:00", "21:00", "22:00", "23:00" };

    @ViewInject(R.id.ck_sport)
    private CheckBox         sportCB;

    @ViewInject(R.id.ck_static)
    private CheckBox         staticCB;

    @ViewInject(R.id.static_time_layout)
    private View             staticTimeLayout;

    private HolderBean       mHolderBean;

    @ViewInject(R.id.tv_static_time)
    private TextView         staticTimeTV;

    /**
     * Built once in initDialog and reused each time the time row is clicked.
     */
    private LocationFrequenyDialog dialong;

    /**
     * Set true by the dialog's confirm button and false by a click on ck_static. onApiResult uses
     * it to choose between restoring the period and toggling the box back.
     */
    private boolean                staticFromDialog;

    /**
     * Hours and label captured just before the dialog overwrites them, so a failed request can put
     * them back.
     */
    private String                 prevStartHours;

    private String                 prevEndHours;

    private CharSequence           prevStaticText;

    @ViewInject(R.id.di_staic_time)
    private View                   staticTimeDI;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sport_remind, R.string.set_frag_motor_pattern, true);
        ViewUtils.inject(this);

        mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
        // Without a holder the method returns before the checkbox states and the dialog are set
        // up.
        if (mHolderBean == null) {
            return;
        }
        // Only a holder with isAdmin equal to 1 can change either switch. For others both boxes
        // only display the stored state.
        if (mHolderBean.getIsAdmin() != 1) {
            sportCB.setEnabled(false);
            staticCB.setEnabled(false);
        }
        // Flags are stored as the strings "true"/"false", as onApiResult writes them, and any
        // other value shows unchecked. The checked-change handler is bound by inject above, so
        // setting staticCB here also shows or hides the time row.
        sportCB.setChecked("true".equals(mHolderBean.getIsMoveRemind()));
        staticCB.setChecked("true".equals(mHolderBean.getStaticOpen()));

        initDialog();

        String startTime = mHolderBean.getStartHours();
        String endTime = mHolderBean.getEndHours();
        // A missing hour, or a start equal to the end, is shown as the whole day.
        if (startTime == null || endTime == null || startTime.equals(endTime)) {
            staticTimeTV.setText("00:00-23:59");
        } else {
            // "08:00" and "22:00" give 800 ≤ 2200, so the row shows "08:00-22:00". "22:00" and
            // "06:00" give 2200 > 600, so set_disturb_time1 is used instead.
            if (between(startTime, endTime)) {
                staticTimeTV.setText(startTime + "-" + endTime);
            } else {
                staticTimeTV.setText(String.format(getString(R.string.set_disturb_time1), startTime, endTime));
            }
        }
    }

    /**
     * Strips dashes, whitespace and colons and compares the rest as numbers, so both times must
     * reduce to digits. Equal times count as in order, for example "07:30" and "07:30" give 730 ≤
     * 730, which is true.
     */
    public boolean between(final String start_time, final String end_time) {
        //去掉"-"、空白和":"
        String replaceAll = start_time.replaceAll("[-\\s:]", "");
        String replaceAll2 = end_time.replaceAll("[-\\s:]", "");
        //判断结束点不小于起始点
        long start = Long.valueOf(replaceAll);
        long end = Long.valueOf(replaceAll2);
        if (end < start) {
            return false;
        }
        return true;
    }

    /**
     * Only ck_static is bound here. It shows or hides the time row and its divider together with
     * the box.
     */
    @OnCompoundButtonCheckedChange({ R.id.ck_static })
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.ck_static:
                staticTimeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                staticTimeDI.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The click arrives after the box has toggled, so isChecked already holds the new state that
     * is sent.
     */
    @OnClick({ R.id.ck_sport, R.id.ck_static, R.id.static_time_layout })
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.ck_sport:
                // The server gets "1"/"0", while the local copy is stored as "true"/"false" once
                // the request succeeds.
                String b = sportCB.isChecked() ? "1" : "0";
                ProgressHUD.showProgress(this, R.string.submit);
                SWHttpApi.setMoveRemind(this, mHolderBean.getHolderId(), b);
                break;
            case R.id.ck_static:
                staticFromDialog = false;
                ProgressHUD.showProgress(this, R.string.submit);
                staticTimeLayout.setVisibility(staticCB.isChecked() ? View.VISIBLE : View.GONE);
                // Missing hours (null, the literal "null" or empty) are replaced with the whole
                // day, 00:00–23:59, in mHolderBean before being sent.
                if (mHolderBean.getStartHours() == null || "null".equals(mHolderBean.getStartHours())
                    || "".equals(mHolderBean.getStartHours())) {
                    mHolderBean.setStartHours("00:00");
                }
                if (mHolderBean.getEndHours() == null || "null".equals(mHolderBean.getEndHours())
                    || "".equals(mHolderBean.getEndHours())) {
                    mHolderBean.setEndHours("23:59");
                }
                SWHttpApi.setStaticOpen(this, mHolderBean.getHolderId(), staticCB.isChecked() ? "1" : "0",
                                        mHolderBean.getStartHours(), mHolderBean.getEndHours());
                break;
            case R.id.static_time_layout:
                dialong.show();
                break;
            default:
                break;
        }
    }

    private void initDialog() {
        // Inflated without a parent, because the view becomes the dialog's content.
        View view = getLayoutInflater().inflate(R.layout.dialog_add_dtime, null);
        final TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        final WheelView start_time = (WheelView) view.findViewById(R.id.start_time);
        final WheelView end_time = (WheelView) view.findViewById(R.id.end_time);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btn_add = (Button) view.findViewById(R.id.btn_add);
        dialong = new LocationFrequenyDialog(this, R.style.dw_dialog, view);
        int w = ScreenUtils.getfontsize(this, 40);
        int h = ScreenUtils.getfontsize(this, 35);
        start_time.setTextSize(w, h);
        end_time.setTextSize(w, h);
        tv_title.setText(R.string.notification_static_time);
        start_time.setVisibleItems(5);
        start_time.setAdapter(new ArrayWheelAdapter<String>(COUNTRIES));
        end_time.setVisibleItems(5);
        end_time.setAdapter(new ArrayWheelAdapter<String>(COUNTRIES));

        String startDis = mHolderBean.getStartHours();
        String endDis = mHolderBean.getEndHours();
        // With hours missing, both wheels start at index 0. Otherwise each wheel moves to the
        // matching label, and a wheel with no match, such as one for "23:59", keeps its default
        // position.
        if (startDis == null || endDis == null || startDis.equals("") || endDis.equals("")) {
            start_time.setCurrentItem(0);
            end_time.setCurrentItem(0);
        } else {
            for (int i = 0; i < COUNTRIES.length; i++) {
                if (startDis.equals(COUNTRIES[i])) {
                    start_time.setCurrentItem(i);
                }
                if (endDis.equals(COUNTRIES[i])) {
                    end_time.setCurrentItem(i);
                }

            }
        }

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialong.dismiss();
            }
        });

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialong.dismiss();
                // The flag and snapshots must be set before mHolderBean is overwritten below, so a
                // failure in onApiResult restores the values from before this confirm.
                staticFromDialog = true;
                prevStartHours = mHolderBean.getStartHours();
                prevEndHours = mHolderBean.getEndHours();
                prevStaticText = staticTimeTV.getText();
                String s = null;
                // Equal picks, for example both at index 5, mean the whole day, 00:00–23:59.
                if (start_time.getCurrentItem() == end_time.getCurrentItem()) {
                    mHolderBean.setStartHours("00:00");
                    mHolderBean.setEndHours("23:59");
                    s = "00:00-23:59";
                } else {
                    // A start after the end, for example indexes 22 and 6, stores "22:00"/"06:00"
                    // and uses the same set_disturb_time1 template onCreate uses for a reversed
                    // range. Otherwise, for example 8 and 22, the notification_static_time1
                    // template is used.
                    if (start_time.getCurrentItem() > end_time.getCurrentItem()) {
                        mHolderBean.setStartHours(start_time.getAdapter().getItem(start_time.getCurrentItem()));
                        mHolderBean.setEndHours(end_time.getAdapter().getItem(end_time.getCurrentItem()));
                        s = String.format(getString(R.string.set_disturb_time1), mHolderBean.getStartHours(),
                                          mHolderBean.getEndHours());

                    } else {
                        mHolderBean.setStartHours(start_time.getAdapter().getItem(start_time.getCurrentItem()));
                        mHolderBean.setEndHours(end_time.getAdapter().getItem(end_time.getCurrentItem()));
                        s = String.format(getString(R.string.notification_static_time1), mHolderBean.getStartHours(),
                                          mHolderBean.getEndHours());
                    }

                }

                staticTimeTV.setText(s);
                // Sends "1" as the open flag whatever staticCB shows.
                SWHttpApi.setStaticOpen(SportRemindActivity.this, mHolderBean.getHolderId(), "1",
                                        mHolderBean.getStartHours(), mHolderBean.getEndHours());
            }
        });
    }

    @Override
    public void onStart(final ApiEnum apiEnum, final Object model) {
        ProgressHUD.showProgress(this, R.string.submit);
    }

    @Override
    public void onApiResult(final boolean success, final String message, final ApiEnum apiEnum, final ReturnBean<?> bean,
                            final Object model) {
        // On failure the matching box is toggled back to undo the user's click, or a period
        // confirmed in the dialog is restored. Toggling staticCB also runs onCheckedChanged, so
        // the time row follows it.
        if (!success) {
            // The failure text is the message passed in, not the bean's message.
            ProgressHUD.dismissProgress(this, false, message);
            switch (apiEnum) {
                case SET_MOVE_REMIND:
                    sportCB.toggle();
                    break;
                case SET_STATIC_OPEN:
                    if (staticFromDialog) {
                        mHolderBean.setStartHours(prevStartHours);
                        mHolderBean.setEndHours(prevEndHours);
                        staticTimeTV.setText(prevStaticText);
                    } else {
                        staticCB.toggle();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (apiEnum) {
            case SET_MOVE_REMIND:
                // Stores the box state as "true"/"false", the form onCreate reads back, and saves
                // the holder locally only after the server accepted it.
                mHolderBean.setIsMoveRemind(String.valueOf(sportCB.isChecked()));
                DBAdapter.updateHolder(this, mHolderBean);
                ProgressHUD.dismissProgress(this, true, R.string.sos_set_succeed);
                break;
            case SET_STATIC_OPEN:
                // The static flag is taken from staticCB for both the checkbox and the dialog
                // paths, and the hours already hold the values that were sent.
                mHolderBean.setStaticOpen(String.valueOf(staticCB.isChecked()));
                DBAdapter.updateHolder(this, mHolderBean);
                ProgressHUD.dismissProgress(this, true, R.string.sos_set_succeed);
                break;
            default:
                break;
        }
    }
}
