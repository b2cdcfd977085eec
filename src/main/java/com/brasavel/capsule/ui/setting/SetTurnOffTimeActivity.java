/*
 * Edits a device's scheduled power-on and power-off times and the weekdays they repeat on.
 * onCreate needs both the logged-in user and a holder passed in the intent, and otherwise closes
 * the screen; initView then wires the seven weekday boxes, builds the time picker, shows default
 * times and requests the stored settings. Server replies come back through onApiResult, which
 * stores the returned bean and redraws the screen through setViewContent. The save button runs
 * saveTimeRange, which packs the weekdays into a '1'/'0' string and sends it with the two times;
 * the reply to that save closes the screen.
 */
package com.brasavel.capsule.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.OffOrNoTimeBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.wheel.K10TimeSwitchDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 0：班级页面跳转 1：特殊页面跳转
 * 
 */
public class SetTurnOffTimeActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

	/**
	 * Intent extra key for the caller's type, defaulting to TYPE_CLASS; TYPE_SPECIAL combined with
	 * an Android device type hides the twelve-hour layout and sends a single 24-hour time.
	 */
	public static final String EXTRA_TYPE = "type";
    public static final int TYPE_CLASS     = 0;
    public static final int TYPE_SPECIAL   = 1;

	@ViewInject(R.id.watch_set_rang_chk_disable)
	private CheckBox mDisableChk;
	@ViewInject(R.id.watch_set_rang_tv_disable)
	private TextView tvDisable;
	
	@ViewInject(R.id.watch_set_rang_tv_beforenoon)
	private TextView mBeforenoonTv;
	@ViewInject(R.id.watch_set_rang_tv_afternoon)
	private TextView mAfternoonTv;
	@ViewInject(R.id.watch_set_rang_tv_gap)
	private TextView mGapTv;
	@ViewInject(R.id.watch_set_rang_tv)
	private TextView m24hourTv;
	@ViewInject(R.id.watch_set_rang_layout_gap)
	private LinearLayout gapLayout;
	
	@ViewInject(R.id.watch_set_rang_chk1)
	private CheckBox mBox1;
	@ViewInject(R.id.watch_set_rang_chk2)
	private CheckBox mBox2;
	@ViewInject(R.id.watch_set_rang_chk3)
	private CheckBox mBox3;
	@ViewInject(R.id.watch_set_rang_chk4)
	private CheckBox mBox4;
	@ViewInject(R.id.watch_set_rang_chk5)
	private CheckBox mBox5;
	@ViewInject(R.id.watch_set_rang_chk6)
	private CheckBox mBox6;
	/**
	 * Bound to chk0, so this box is index 0 of mWeekChkList, while mBox1 to mBox6 are indices 1 to
	 * 6.
	 */
	@ViewInject(R.id.watch_set_rang_chk0)
	private CheckBox mBox7;
	
	private HolderBean currentHolder;
	private long mUserId;
	private long mHolderId;
	private TimeRangeSetting mTimeRangeSetting;
	private OffOrNoTimeBean offOrNoTimeBean;
	@ViewInject(R.id.watch_set_rang_layout_chk)
	private View mDisbaleChkLayout;
	@ViewInject(R.id.watch_set_rang_layout_settings)
	private View mSettingLayout;
	@ViewInject(R.id.watch_set_tv_info)
	private TextView tvInfo;
    @ViewInject(R.id.twelveHoursLayout)
    private LinearLayout twelveHoursLayout;
	/**
	 * Ordered by id suffix 0 to 6; index i matches character i of the repeat expression and entry
	 * i of the week_days array.
	 */
	private List<CheckBox> mWeekChkList;
	private List<RadioButton> mGapModeList;
	private boolean showHint = true;
	private K10TimeSwitchDialog mK10TimeSwitchDialog;
	private int checkNumber;
    private int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.set_turnoff_or_turnon,
				R.string.trunoff_or_trunon, R.string.save, this, true);
		ViewUtils.inject(this);
        // If this holder or the user is missing, the activity finishes before initView, so every
        // later method can rely on currentHolder being non-null.
        currentHolder =(HolderBean) getIntent().getSerializableExtra("current_holder");
        mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_CLASS);
		//设置holder ID
		User user = App.getUser(this);
		if (user != null && currentHolder != null) {
			mUserId = user.getId();
			mHolderId = currentHolder.getHolderId();
			initView();
		}else{
			finish();
		}
	}

	
	private void initView() {
		// Each background is cast to GradientDrawable, so the layout must give these boxes shape
		// drawables or the cast throws; they are painted white before any listener is attached.
		setUnCheckboxBackground(mBox1);
		setUnCheckboxBackground(mBox2);
		setUnCheckboxBackground(mBox3);
		setUnCheckboxBackground(mBox4);
		setUnCheckboxBackground(mBox5);
		setUnCheckboxBackground(mBox6);
		setUnCheckboxBackground(mBox7);
		mWeekChkList = new ArrayList<CheckBox>();
		// Looks up the boxes by name, "watch_set_rang_chk0" to "watch_set_rang_chk6"; if one id is
		// missing, getIdentifier yields 0 and chk is null, which makes the next line throw.
		for (int i = 0; i < 7; i++) {
            Log.e("CheckBox","i == "+i);
			CheckBox chk =(CheckBox) findViewById(getResources().
						 getIdentifier(String.format("watch_set_rang_chk%d", i),
						 "id", getPackageName()));
			chk.setOnCheckedChangeListener(this);
			mWeekChkList.add(chk);
		}

        // Zero-padded labels, for example 7 becomes "07", so a picked hour and minute join into
        // "HH:mm" text.
        String[] hours = new String[24];
        String[] minutes = new String[60];

        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                hours[i] = "0" + i;
            } else {
                hours[i] = "" + i;
            }
        }

        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                minutes[i] = "0" + i;
            } else {
                minutes[i] = "" + i;
            }
        }

        mK10TimeSwitchDialog = new K10TimeSwitchDialog(this, R.string.setting_time, hours, minutes);

		mTimeRangeSetting = new TimeRangeSetting();
		mTimeRangeSetting.setMemberId(mUserId);
		mTimeRangeSetting.setHolderId(mHolderId);
        offOrNoTimeBean = new OffOrNoTimeBean();
        if(App.isAndroidDevice(currentHolder.getDevicetype()) && mType == TYPE_SPECIAL) {
            twelveHoursLayout.setVisibility(View.GONE);
        }
        // These defaults stay on screen if the OFFNOTIME reply carries no object.
        offOrNoTimeBean.setPowerOnTime("08:00");
        offOrNoTimeBean.setPowerOffTime("22:00");
        setViewContent();
		
		// Attached only after the first setViewContent, so that initial setChecked call does not
		// change the settings layout's visibility; later redraws do trigger the listener.
		mDisableChk.setOnCheckedChangeListener(this);
		// Asynchronous request; its reply in onApiResult dismisses the progress shown next.
		SWHttpApi.getOffNoTime(this, mUserId, mHolderId);
		ProgressHUD.showProgress(this, R.string.getting_infomation);
	}

    private void setParams(CheckBox checkBox) {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        float width = point.x-6;
        float v = (float) (width / 7.0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkBox.getLayoutParams();
        params.width = params.height = (int) v;
        checkBox.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] weekDay = getResources().getStringArray(R.array.week_days);
        // Labels are set on every resume, and the week_days array needs at least seven entries or
        // this throws.
        for(int i=0; i<7; i++) {
            mWeekChkList.get(i).setText(weekDay[i]);
        }
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking the box shows the settings panel, and unchecking it hides it.
		if(buttonView == mDisableChk) {
			if(isChecked) {
				mSettingLayout.setVisibility(View.VISIBLE);
			}else {
				mSettingLayout.setVisibility(View.GONE);
			}
		} else {
            // Every other view that reaches this listener is a weekday box, so only its background
            // is repainted.
            CheckBox checkBox = (CheckBox) buttonView;
            if (isChecked) {
                setCheckboxBackground(checkBox);
            } else {
                setUnCheckboxBackground(checkBox);
            }
        }
	}

	/**
	 * The gap layout is registered here but has no case in the switch, so tapping it does nothing.
	 */
	@OnClick({ R.id.act_abs_btn_right, R.id.watch_set_rang_layout_before,
			R.id.watch_set_rang_layout_after, R.id.watch_set_rang_layout_gap })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			saveTimeRange();
			break;
		case R.id.watch_set_rang_layout_before:
			// The dialog opens at the time currently shown, and the chosen padded hour and minute
			// are joined back as "HH:mm".
			mK10TimeSwitchDialog.show(mBeforenoonTv.getText().toString(), new K10TimeSwitchDialog.OnTimeRangeChooseListener() {
                @Override
                public void onTimeRangeChoose(int hourIndex, String hour, int minuteIndex, String minute) {
                    mBeforenoonTv.setText(hour+":"+minute);
                }
            });
			break;
		case R.id.watch_set_rang_layout_after:
			mK10TimeSwitchDialog.show(mAfternoonTv.getText().toString(), new K10TimeSwitchDialog.OnTimeRangeChooseListener() {
                @Override
                public void onTimeRangeChoose(int hourIndex, String hour, int minuteIndex, String minute) {
                    mAfternoonTv.setText(hour+":"+minute);
                }
            });
			break;
		}
	}
	
	private void saveTimeRange() {
		StringBuilder sbWeekDay = new StringBuilder();
		// For example, with only the boxes at indices 1 and 3 checked this builds "0101000".
		for (int i=0; i<mWeekChkList.size(); i++) {
			sbWeekDay.append(mWeekChkList.get(i).isChecked() ? '1':'0');
		}
		boolean isForbid = mDisableChk.isChecked();
		
        String beforeTime;
        String afternoonTime;
        // Same condition used to hide the twelve-hour layout; in that mode the one 24-hour text is
        // sent as both the on and off time.
        if(App.isAndroidDevice(currentHolder.getDevicetype()) && mType==TYPE_SPECIAL) {
            beforeTime = m24hourTv.getText().toString();
            afternoonTime = beforeTime;
        } else {
            beforeTime = mBeforenoonTv.getText().toString();
            afternoonTime = mAfternoonTv.getText().toString();
        }

        LogUtils.e("上午时段：" + beforeTime + "\n下午时段：" + afternoonTime);

        // Its reply arrives as SETOFFNOTIME, which shows the server message and finishes the
        // screen.
        SWHttpApi.setOffNoTime(this, mUserId, mHolderId, beforeTime, afternoonTime, isForbid, sbWeekDay.toString());
        ProgressHUD.showProgress(this, R.string.secourity_edit);
	}
	
	@Override
	public void onApiResult(boolean success, String errorString, ApiEnum what,
			ReturnBean<?> object, Object data) {
		if (success) {
			switch (what) {
			case GET_DISABLE_IN_CLASS:
			case GET_CARE_TIME_RANGE:
				ProgressHUD.dismissProgress(this);
				if(object.getObject() == null)
					return;
				// These cases replace the whole mTimeRangeSetting, including its weekday
				// expression, before the view is redrawn.
				mTimeRangeSetting = (TimeRangeSetting)object.getObject();
				showHint = !mTimeRangeSetting.getStatus();
                setViewContent();
				break;
			case SET_DISABLE_IN_CLASS:
			case SET_CARE_TIME_RANGE:
				Intent intent = getIntent();
				// The boolean in data is handed back to the caller with RESULT_OK.
				intent.putExtra("bool", (boolean) data);
				setResult(RESULT_OK, intent);
				finish();
				break;
            case SETOFFNOTIME:
                ProgressHUD.dismissProgress(this);
                ToastUtil.show(this, errorString);
                finish();
                break;
            case OFFNOTIME:
                ProgressHUD.dismissProgress(this);
                // A reply without an object keeps the defaults and the current weekday state.
                if(object.getObject() == null)
                    return;
                offOrNoTimeBean = (OffOrNoTimeBean)object.getObject();
                // Only the repeat expression is copied into mTimeRangeSetting, so its other fields
                // stay as they were set in initView.
                mTimeRangeSetting.setRepeatExpression(offOrNoTimeBean.getRepeatExpression());
                showHint = !mTimeRangeSetting.getStatus();
                setViewContent();
                break;
			}
		}else{
			ProgressHUD.dismissProgress(this,false,errorString);
		}
	}
	
	private void setViewContent() {
        twelveHoursLayout.setVisibility(App.isAndroidDevice(currentHolder.getDevicetype()) && mType == TYPE_SPECIAL
                ? View.GONE : View.VISIBLE);
		mBeforenoonTv.setText(offOrNoTimeBean.getPowerOnTime());
		mAfternoonTv.setText(offOrNoTimeBean.getPowerOffTime());
		for (int i=0; i<mWeekChkList.size(); i++) {
			// Weekdays come from mTimeRangeSetting (the bean's repeat days once loaded), while
			// times and status come from offOrNoTimeBean.
			mWeekChkList.get(i).setChecked(isWeekDayChoosed(mTimeRangeSetting.getRepeatExpression(), i));
		}
		// Once the listener is attached, this also toggles the settings panel through
		// onCheckedChanged, just as the weekday setChecked calls above repaint those boxes.
		mDisableChk.setChecked(offOrNoTimeBean.getStatus());
	}

	/**
	 * Returns true only when the character at index is '1'; a null expression, a string too short
	 * or any other character gives false, so "1010" with index 5 is false.
	 */
	private boolean isWeekDayChoosed(String expression, int index) {
		if (expression != null && index < expression.length()
				&& expression.charAt(index) == '1') {
			return true;
		}
		return false;
	}

    /**
     * Description: 设置checkbox背景颜色等属性
     *
     */
    private void setCheckboxBackground(CheckBox checkBox) {
        // Checked boxes get fill and outline in the same colour, with the outline width from
        // px2dp(this, 0).
        GradientDrawable backgroud = (GradientDrawable) checkBox.getBackground();
        backgroud.setColor(Color.parseColor("#00a0e9"));
        backgroud.setStroke(ScreenUtils.px2dp(this, 0), Color.parseColor("#00a0e9"));
    }

    /**
     * Description: 设置checkbox背景颜色等属性
     *
     */

    private void setUnCheckboxBackground(CheckBox checkBox) {
        // Unchecked boxes are white with a coloured 2 dp outline.
        GradientDrawable backgroud = (GradientDrawable) checkBox.getBackground();
        backgroud.setColor(Color.parseColor("#FFFFFF"));
        backgroud.setStroke(ScreenUtils.dpToPxInt(this, 2), Color.parseColor("#00a0e9"));
    }
}
