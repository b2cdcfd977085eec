/*
 * Collects a device code, either typed or passed in from the scanner, and drives a chain of server
 * calls whose results all return through onApiResult. A 16-character code goes to bindBabyW2,
 * whose result opens FirstTimeBindBabyInfoActivity for an admin or returns to the main screen
 * otherwise. Any other code goes to hasAdmin: code "1" sends a follow request, and code "0"
 * switches the screen to SIM-number entry. In that state Next requests a registration code, then a
 * URL bean, then builds the SMS text and opens AddCapsuleVerifyActivity. The fields imei, mState,
 * randomCode and deviceType carry state between these asynchronous steps.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.CandyBindBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.UrlBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.List;

/**
 * 填写设备IMEI页面
 */
public class AddNextActivity extends BaseActivity {
	private boolean LOCAl_CONTENDOBSERVER;
	/**
	 * Registration code from the GET_REGIST_CODE result; it is the first field of the SMS text, so
	 * it must be set before the GET_URL result calls sendSMS.
	 */
	private String randomCode;
	/**
	 * Either STATE_IMEI or STATE_PHONE; it decides what the Next button and the back key do.
	 */
	private int mState;
	private UrlBean mBean;
	public static final int STATE_IMEI = 0;
	public static final int STATE_PHONE = 1;
	public static final String EXTRA_IMEI = "imei", EXTRA_PHONE = "phone", EXTRA_CHANNEL_SMS = "channelSms";
	public static final String EXTRA_SMS_CONTEXT = "context";
	public static final String EXTRA_DEVICE_TYPE = "deviceType";
	/**
	 * Filled from the bind result or by sendSMS, then passed on to the next screen.
	 */
	private int deviceType;
	@ViewInject(R.id.AddNext_Input)
	private EditText mEditText;
	@ViewInject(R.id.AddNext_Hint)
	private TextView hintTV;
	private InputMethodManager mInputManager;
	/**
	 * Code currently being processed; set from the intent extra in onCreate and by isAdmin, then
	 * reused by getRegistCode, getUrl and the SMS text.
	 */
	private String imei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_next, R.string.add_monitor, true);
		ViewUtils.inject(this);
		// Must run before the extra is copied into the field, because setViewState clears the
		// text.
		setViewState(STATE_IMEI);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInputManager.showSoftInput(mEditText, 0);
			}
		}, 300L);
		// Only a start from the scanner carries this extra, and the lookup then begins at once; a
		// manual start waits for Next.
		imei = getIntent().getStringExtra(EXTRA_IMEI);
		if (TextUtils.isEmpty(imei)) {
			return;
		}
		mEditText.setText(imei);
		// Length picks the route: a 16-character code is bound directly, and any other length (for
		// example a 15-digit IMEI) goes through the admin lookup.
		if (imei.length() == 16) {
			SWHttpApi.bindBabyW2(this, App.getUser(this).getId(), imei);
		} else {
			if (!TextUtils.isEmpty(imei)) {
				isAdmin(imei);
			}
		}
	}

	/**
	 * Switches the hint, the label and the length limit (16 for the code, 20 for the SIM number),
	 * then empties the field; called at start, on a HAS_ADMIN "0" result and on back.
	 */
	private void setViewState(int state) {
		mState = state;
		if (mState == STATE_IMEI) {
			mEditText.setHint(R.string.no_input);
			hintTV.setText(R.string.imei_location);
			setMaxTextLength(16);
		} else {
			mEditText.setHint(R.string.input_device_sim_number);
			hintTV.setText(R.string.device_sim_to_internet);
			setMaxTextLength(20);
		}
		mEditText.setText("");
	}

	private void setMaxTextLength(int len) {
		// Replaces any existing filters, so longer typed or pasted text is cut at len characters.
		InputFilter[] filters = { new InputFilter.LengthFilter(len) };
		mEditText.setFilters(filters);
	}

	@OnClick(R.id.AddNext_NextBtn)
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.AddNext_NextBtn:
				// In IMEI state the field is validated and dispatched; in phone state it holds the
				// SIM number and Next starts the registration-code chain.
				if (mState == STATE_IMEI) {
					String input = mEditText.getText().toString();
					// 如果输入有误，什么都不操作
					if (!StringUtil.isIMEIOrBindCode(input)) {
						ToastUtil.show(this, R.string.no_input);
						return;
					}
					// 已经申请过该IMEI
					if (isContainImei(input)) {
						ToastUtil.show(this, R.string.has_apply);
						return;
					}
					if (input.length() == 16) {
						SWHttpApi.bindBabyW2(this, App.getUser(this).getId(), mEditText.getText().toString());
					} else {
						isAdmin(input);
					}
				} else {
					getCode();
				}

				break;
		}
	}

	/**
	 * Linear scan of locally stored holders, skipping null IMEIs, with an exact case-sensitive
	 * match.
	 */
	private boolean isContainImei(String input) {
		List<HolderBean> holderList = DBAdapter.getHolders(this);
		for (int i = 0; i < holderList.size(); i++) {
			if (null != holderList.get(i).getImei() && holderList.get(i).getImei().equals(input)) {
				return true;
			}
		}
		return false;
	}

	private void isAdmin(final String imeiThat) {
		ProgressHUD.showProgress(this, R.string.getting_infomation);
		SWHttpApi.hasAdmin(this, imeiThat);
		// Stored so the HAS_ADMIN handler knows which code to follow.
		imei = imeiThat;
	}

	private void applyFollow(String imei) {
		ProgressHUD.showProgress(this, R.string.submit);
		SWHttpApi.applyFollow(this, "" + App.getUser(this).getId(), imei.trim());
	}

	/**
	 * 获取URL
	 */
	private void getUrl() {
		// The field holds the SIM number here; only its presence is checked, and the request sends
		// the stored imei.
		if (!StringUtil.isEmpty(mEditText.getText().toString())) {
			ProgressHUD.showProgress(this, R.string.submit);
			SWHttpApi.getUrl(this, imei);
		} else {
			ToastUtil.show(this, getResources().getString(R.string.add_new_device_no_phone_number));
		}
	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		if (!StringUtil.isEmpty(mEditText.getText().toString())) {
			ProgressHUD.showProgress(this, R.string.get_random_code);
			if (null != imei)
				SWHttpApi.getRegistCode(this, imei);
		} else {
			ToastUtil.show(this, getResources().getString(R.string.add_new_device_no_phone_number));
		}
	}

	/**
	 * 生成发给设备的短信内容
	 * 
	 * @param bean
	 *            :服务器返回的URL信息
	 * @return 短信内容，号码为空时返回空串
	 */
	public String sendSMS(UrlBean bean) {
		// A null bean gives an empty string and leaves deviceType unchanged.
		if (null == bean) {
			return "";
		}
		String phone = mEditText.getText().toString();
		String channelSms = bean.getChannel_sms();
		String contentString = "";
		// With an empty number the result stays "". Otherwise, with randomCode 5821, channel 2 and
		// no type, the text is "5821,u_sms_ip,<imei>,<ip>,<port>,2,apn,1".
		if (!StringUtil.isEmpty(phone)) {
			if (bean.getDevicetype() != null && !bean.getDevicetype().equals("")) {
				contentString = randomCode + ",u_sms_ip," + imei.trim() + "," + bean.getIp() + "," + bean.getPort()
						+ "," + bean.getChannel() + "," + "apn" + "," + bean.getDevicetype();
			} else {
				contentString = randomCode + ",u_sms_ip," + imei.trim() + "," + bean.getIp() + "," + bean.getPort()
						+ "," + bean.getChannel() + "," + "apn" + "," + 1;
				deviceType = 1;
			}
			// An empty type sets deviceType to 1, matching the message. A non-numeric type leaves
			// deviceType at its previous value.
			try {
				deviceType = Integer.parseInt(bean.getDevicetype());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return contentString;
	}

	@Override
	public void onBackPressed() {
		// In phone state, back returns to code entry and clears the field instead of leaving.
		if (mState == STATE_IMEI) {
			super.onBackPressed();
		} else {
			setViewState(STATE_IMEI);
		}
	}

	@Override
	public void onStart(ApiEnum api, Object no_use) {
		ProgressHUD.showProgress(this, R.string.submit);
	}

	@Override
	public void onApiResult(boolean succeed, String message, ApiEnum api, ReturnBean<?> returnBean,
			Object threadIdentity) {
		// Stays null without a bean, so every equals check below falls to its else branch.
		String code = null;
		if (null != returnBean) {
			code = returnBean.getCode();
		}
		switch (api) {
			case APPLY_FOLLOW:
				// Code "1" shows success, then opens the main screen once the dialog closes; 30002
				// shows the server's message and 40002 a fixed text.
				if ("1".equals(code)) {
					ProgressHUD.dismissProgress(this, true, R.string.apply_succeed,
							new ProgressHUD.OnProgressDismissListener() {
						@Override
						public void onProgressDismiss(ProgressHUD progressHUD) {
							App.startMain(AddNextActivity.this, true);
							finish();
						}
					});
				} else {
					ProgressHUD.dismissProgress(this);
					if ("30002".equals(code)) {
						ToastUtil.show(this, returnBean.getMessage());
					} else if ("40002".equals(code)) {
						ToastUtil.show(this, "您的设备属于定制版，请使用移动号码申请关注");
					} else {
						ToastUtil.show(this, getResources().getString(R.string.apply_failure));
					}
				}
				break;
			case HAS_ADMIN:
				// Code "1" leads to a follow request for the stored imei; code "0" moves to
				// SIM-number entry.
				if (returnBean != null && "1".equals(code)) {
					applyFollow(imei);
				} else if (returnBean != null && "0".equals(code)) {
					setViewState(STATE_PHONE);
					ProgressHUD.dismissProgress(this);
				} else {
					ProgressHUD.dismissProgress(this, false, message);
				}
				break;
			case GET_REGIST_CODE:
				if (succeed) {
					// The code is saved before getUrl so the later SMS text can include it.
					randomCode = returnBean.getObject().toString();
					getUrl();
				} else {
					ToastUtil.show(this, getResources().getString(R.string.get_failure));
				}
				ProgressHUD.dismissProgress(this);
				break;
			case GET_URL:
				ProgressHUD.dismissProgress(this);
				if (succeed) {
					mBean = (UrlBean) returnBean.getObject();
					LOCAl_CONTENDOBSERVER = true;
					// sendSMS runs before the extras are filled because it also sets deviceType.
					String sms = sendSMS(mBean);
					Intent intent = new Intent();
					intent.putExtra(EXTRA_IMEI, imei);
					intent.putExtra(EXTRA_PHONE, mEditText.getText().toString());
					intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
					intent.putExtra(EXTRA_CHANNEL_SMS, mBean.getChannel_sms());
					intent.putExtra(EXTRA_SMS_CONTEXT, sms);
					intent.setClass(this, AddCapsuleVerifyActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			case BIND_BABYWEI2:
				if (succeed) {
					CandyBindBean bean = (CandyBindBean) returnBean.getObject();
					deviceType = bean.getDeviceType();
					// An admin result refreshes the device list by broadcast and opens the
					// first-time info screen with the holder id; otherwise a success message leads
					// back to main.
					if (bean.isAdmin()) {
						sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST"));
						ProgressHUD.dismissProgress(this);
						// 绑定成功
						Intent intent = new Intent();
						intent.putExtra("holderId", bean.getId());
						intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
						intent.setClass(this, FirstTimeBindBabyInfoActivity.class);
						startActivity(intent);
						finish();
					} else {
						ProgressHUD.dismissProgress(this, true, R.string.message_operation_success,
								new ProgressHUD.OnProgressDismissListener() {
									@Override
									public void onProgressDismiss(ProgressHUD progressHUD) {
										App.startMain(AddNextActivity.this, true);
										finish();
									}
								});
					}
				} else {
					// Without a bean the server message is replaced by a generic network error.
					if (returnBean != null) {
						ProgressHUD.dismissProgress(this, false, message);
					} else {
						ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
					}
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Hides the keyboard while the field's window token is still available.
		mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onDestroy();
	}
}
