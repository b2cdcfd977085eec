/*
 * Shows the five location-frequency modes (0–4) of a holder and lets an admin pick and save one.
 * onCreate first highlights the frequency cached in the holder, then fetches the holder's details.
 * The server's value replaces the cached one and enables row taps. Saving goes through onApiResult
 * in steps: for mode 3 on a device type other than "9", a location code is fetched first. Next
 * setFrequency is sent; on its success the details are updated, and an SMS is sent when needed.
 * Finally the holder is stored locally and the screen finishes, returning result 501 when an isK10
 * extra was given.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;

/**
 * 定位模式Activity
 */
public class LocationModeActivity extends BaseActivity implements BaseApi.Callback,
		View.OnClickListener {

	/**
	 * Location code from the GET_LOCATION_CODE response, used in the tracking SMS body.
	 */
	private String code;
	/**
	 * tvList and ivList are parallel: index i in each is the text and check mark for frequency i.
	 */
	private ArrayList<TextView> tvList;
	private ArrayList<ImageView> ivList;
	@ViewInject(R.id.tv_power_save)
	private TextView tvPowerSave;
	@ViewInject(R.id.tv_frequency_normal)
	private TextView tvFrequencyNomal;
	@ViewInject(R.id.tv_frequency_quick)
	private TextView tvFrequencyQuick;
	@ViewInject(R.id.tv_track)
	private TextView tvTrack;
	@ViewInject(R.id.tv_high_power_save)
	private TextView tvHighPowerSave;
	@ViewInject(R.id.iv_frequency_nomal)
	private ImageView ivFrequencyNomal;
	@ViewInject(R.id.iv_frequency_quick)
	private ImageView ivFrequencyQuick;
	@ViewInject(R.id.iv_high_power_save)
	private ImageView ivHighPowerSave;
	@ViewInject(R.id.iv_track)
	private ImageView ivTrank;
	@ViewInject(R.id.iv_power_save)
	private ImageView ivPowerSave;
	private HolderBean currentHolder;
	private long monitorId;
	private long holderId;
	private HolderDetailBean mHolderDetailBean;
	private User currentUser;
	/**
	 * Non-null only when the caller passed an isK10 extra. It decides whether a result is returned
	 * on finish.
	 */
	private String mIsK10;
	/**
	 * Text of the last row the user tapped, returned as the isK10 extra. It stays empty if the
	 * user saves without tapping a row.
	 */
	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		if (currentUser == null) {
			App.exitToLogin(this);
			return;
		}
		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		mIsK10 = getIntent().getStringExtra("isK10");
		if (currentHolder == null) {
			startActivity(new Intent(this, AddCapsuleActivity.class));
			finish();
			return;
		}
		// Only an admin gets the Save button in the title bar, with this activity as its click
		// listener.
		if (currentHolder.isAdmin()) {
			setContentViewWithRightText(R.layout.act_loc_mode,
					R.string.set_frag_positioning_mode, R.string.save, this,
					true);
		} else {
			setContentView(R.layout.act_loc_mode,
					R.string.set_frag_positioning_mode, true);
		}
		// Injection must run before initData, because the lists hold the injected views.
		ViewUtils.inject(this);
		initData();
		// 设置当前选择的是哪一项
		setViewState(currentHolder.getFrequency());
		// 获取定位模式信息
		getHolderDetail();
	}


	/**
	 * 初始化数据
	 */
	private void initData() {
		monitorId = currentHolder.getMonitorId();
		holderId = currentHolder.getHolderId();
		tvList = new ArrayList<TextView>();
		tvList.add(tvPowerSave);
		tvList.add(tvFrequencyNomal);
		tvList.add(tvFrequencyQuick);
		tvList.add(tvTrack);
		tvList.add(tvHighPowerSave);
		ivList = new ArrayList<ImageView>();
		ivList.add(ivPowerSave);
		ivList.add(ivFrequencyNomal);
		ivList.add(ivFrequencyQuick);
		ivList.add(ivTrank);
		ivList.add(ivHighPowerSave);
	}

	/**
	 * 获取定位模式信息
	 */
	private void getHolderDetail() {
		// If either id is zero, nothing is fetched and mHolderDetailBean stays null, so every tap
		// is ignored.
		if (holderId != 0 && monitorId != 0) {
			SWHttpApi.getHolderDetail(this, monitorId, holderId);
			ProgressHUD.showProgress(this, R.string.get_capsule);
		}
	}

	/**
	 * 设置界面对应的操作
	 * 
	 * @param view
	 *            对应的控件
	 */
	private void setViewSelect(View view) {
		// The tapped view is found by equality in tvList. The matching text is colored and its
		// check mark shown, and all other rows are reset.
		for (int i = 0; i < tvList.size(); i++) {
			if (view.equals(tvList.get(i))) {
				tvList.get(i).setTextColor(
						getResources().getColor(R.color.main_color));
				ivList.get(i).setVisibility(View.VISIBLE);
			} else {
				tvList.get(i).setTextColor(
						getResources().getColor(R.color.main_text_color));
				ivList.get(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 根据index设置对应界面所提供的操作以及显示状态
	 * 
	 * @param frequency
	 *            频率
	 */
	private void setViewState(int frequency) {
		// A frequency outside 0–4 leaves all rows as the layout defines them.
		switch (frequency) {
		case 0:
			setViewSelect(tvPowerSave);
			break;
		case 1:
			setViewSelect(tvFrequencyNomal);
			break;
		case 2:
			setViewSelect(tvFrequencyQuick);
			break;
		case 3:
			setViewSelect(tvTrack);
			break;
		case 4:
			setViewSelect(tvHighPowerSave);
			break;
		}
	}

	@Override
	@OnClick({ R.id.ll_power_save, R.id.ll_frequency_normal,
			R.id.ll_frequency_quick, R.id.ll_track, R.id.ll_high_power_save })
	public void onClick(View v) {
		// Taps do nothing until the details have loaded, and always for non-admins.
		if (mHolderDetailBean == null || currentHolder == null
				|| !currentHolder.isAdmin()) {
			return;
		}
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			// Tracking (3) on a device type other than "9" needs a location code first;
			// setFrequency is then sent from the GET_LOCATION_CODE result.
			if ((mHolderDetailBean.getFrequency() == 3)
					&& !"9".equals(currentHolder.getDevicetype())) {
				SWHttpApi.getLocationCode(this, currentUser.getId());
			} else {
				SWHttpApi.setFrequency(this, String.valueOf(holderId),
						String.valueOf(monitorId),
						mHolderDetailBean.getFrequency());
			}
			ProgressHUD.showProgress(this, R.string.submiting);
			break;
		case R.id.ll_power_save:
			mHolderDetailBean.setFrequency(0);
			setViewSelect(tvPowerSave);
			flag = tvPowerSave.getText().toString();
			break;
		case R.id.ll_frequency_normal:
			mHolderDetailBean.setFrequency(1);
			setViewSelect(tvFrequencyNomal);
			flag = tvFrequencyNomal.getText().toString();
			break;
		case R.id.ll_frequency_quick:
			mHolderDetailBean.setFrequency(2);
			setViewSelect(tvFrequencyQuick);
			flag = tvFrequencyQuick.getText().toString();
			break;
		case R.id.ll_track:
			mHolderDetailBean.setFrequency(3);
			setViewSelect(tvTrack);
			flag = tvTrack.getText().toString();
			break;
		case R.id.ll_high_power_save:
			mHolderDetailBean.setFrequency(4);
			setViewSelect(tvHighPowerSave);
			flag = tvHighPowerSave.getText().toString();
			break;
		}
	}

	public interface LocationModel {
		void getLcationModel(String model);
	}

	private LocationModel mLocationModel;

	public void setLocationModel(LocationModel locationModel) {
		this.mLocationModel = locationModel;
	}

	@Override
	public void onApiResult(boolean result, String msg, ApiEnum type,
			ReturnBean<?> rBean, Object params) {
		if (result) {
			switch (type) {
			case GET_HOLDER_DETAIL:
				// The server's frequency overrides the cached one and is saved to the database
				// before the rows are re-highlighted.
				mHolderDetailBean = (HolderDetailBean) rBean.getObject();
				currentHolder.setFrequency(mHolderDetailBean.getFrequency());
				DBAdapter.updateHolder(this, currentHolder);
				setViewState(mHolderDetailBean.getFrequency());
				ProgressHUD.dismissProgress(this);
				break;
			case LOCATION_FREQ:
				Log.e("定位", "定位频率 ");
				// Pushes the full edited details; its UPDATE_HOLDER_INFO result completes the
				// save.
				SWHttpApi.updateHolderDetail(this, mHolderDetailBean);
				if ((mHolderDetailBean.getFrequency() == 3)
						&& !"9".equals(currentHolder.getDevicetype())) {
					// Texts "<code>,u_sms_tracking,<user mobile>" to the holder's SIM through the
					// system SMS app.
					CommonUtils.sendSmsBySystemApp(this,
							mHolderDetailBean.getSim(), code + ','
									+ "u_sms_tracking" + ','
									+ currentUser.getMobile(),
							mHolderDetailBean.getChannelSms(), "定位频率");
				}
				break;
			case UPDATE_HOLDER_INFO:
				currentHolder.setFrequency(mHolderDetailBean.getFrequency());
				DBAdapter.updateHolder(this, currentHolder);
				ProgressHUD.dismissProgress(this);
				Log.e("回传", "flag == " + flag);
				Log.e("回传", "mIsK10 == " + mIsK10);
				
				// Result code 501 carries the chosen row's text back to a caller that passed
				// isK10.
				if (mIsK10 != null) {
					Intent intent = new Intent();
					intent.putExtra("isK10", flag);
					setResult(501, intent);
					finish();
				} else {
					finish();
				}
				break;
			case GET_LOCATION_CODE:
				SWHttpApi.setFrequency(this, String.valueOf(holderId),
						String.valueOf(monitorId),
						mHolderDetailBean.getFrequency());
				// Saves the returned code in code, which the LOCATION_FREQ step uses for the SMS.
				code = rBean.getObject().toString();
				break;
			}
		} else {
			switch (type) {
			case GET_HOLDER_DETAIL:
				ProgressHUD.dismissProgress(this, false, R.string.progress_dialog_msg_failed_default);
				break;
			case LOCATION_FREQ:
				ProgressHUD.dismissProgress(this, false, R.string.submit_failure);
				break;
			case UPDATE_HOLDER_INFO:
				ProgressHUD.dismissProgress(this, false, R.string.submit_failure);
				break;
			}
			// This generic dismiss runs after any type-specific one, so it applies to every
			// failure type, including GET_LOCATION_CODE.
			ProgressHUD.dismissProgress(this, false, R.string.progress_dialog_msg_failed_default);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
