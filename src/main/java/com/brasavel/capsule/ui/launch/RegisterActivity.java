/*
 * A registration screen that collects a nickname, username, phone number, password twice and a
 * verification code, then submits them to the server. Text watchers keep validity flags up to date
 * as the user types. Asking for a code sends a request and, once it succeeds, starts a 60-second
 * countdown that locks the username field and the code button. Register runs its checks in a fixed
 * order and sends the request only if every check passes. Server replies come back through
 * onApiResult, which dismisses the progress dialog and, after a successful registration, returns
 * the credentials to the caller and finishes.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;

/**
 * Each field annotated with ViewInject stays null until ViewUtils.inject runs in onCreate.
 */
public class RegisterActivity extends BaseActivity {
	@ViewInject(R.id.et_register_nickname)
	private CommonEditText mNicknameEdt;
	@ViewInject(R.id.et_register_username)
	private CommonEditText mUserEdt;
	@ViewInject(R.id.et_register_phoneNum)
	private CommonEditText mPhoneNumberEdt;
	@ViewInject(R.id.et_register_password)
	private CommonEditText mPassEdt;
	@ViewInject(R.id.et_register_password_confirm)
	private CommonEditText mPassEdtConfirm;
	@ViewInject(R.id.et_register_verify_code)
	private CommonEditText mVerifyCodeEdt;
	@ViewInject(R.id.cb_is_read)
	private CheckBox cb_choose;
	@ViewInject(R.id.ActRegister_RegisterBtn)
	private Button submit;

	/**
	 * 60 * 1000 = 60000 ms in total with a tick every 1000 ms, so the retry label counts down
	 * about 60 seconds.
	 */
	private final int MILLIS_IN_FUTURE = 60 * 1000;
	private final int COUNT_DOWN_INTERVAL = 1000;

	/**
	 * Each successful code request puts a new timer here, and onDestroy cancels only whichever
	 * timer this field holds at that point.
	 */
	private RegisterActivity.IdentifyingCodeCountDown identifyingCodeCountDown = null;

	private String mNickname = null;
	private String mUserName = null;
	private String mPassword = null;
	private String mPasswordConfirm = null;
	private String mVerifyCode = null;
	private String mPhoneNumber = null;
	/**
	 * Username and code count as present with any text, while the two password fields need at
	 * least 6 characters.
	 */
	private boolean hasUser = false;
	private boolean hasPassWord = false;
	private boolean hasPassWordConfirm = false;
	private boolean hasVerification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register, R.string.login_register, false);
		// Injection must come before the next calls, because each of them dereferences the
		// injected view fields.
		ViewUtils.inject(this);
		initEvent();
		initTextWatcher();
		// Sets the flags from any text the fields already hold, because the watchers fire only on
		// later changes.
		switchToCorrespondState();
		// The timer is built here but not started, so until a code request succeeds, onDestroy is
		// the only thing that uses it.
		identifyingCodeCountDown = new RegisterActivity.IdentifyingCodeCountDown(
				MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);

		// When the locale's country is not CN, the parent row of the agreement link is stacked
		// vertically.
		if (!getResources().getConfiguration().locale.getCountry().equals("CN")) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.tv_user_agreement).getParent();
			layout.setOrientation(LinearLayout.VERTICAL);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onTick and onFinish from touching this screen's views once it is
		// destroyed.
		if (identifyingCodeCountDown != null) {
			identifyingCodeCountDown.cancel();
		}
		super.onDestroy();
	}

	private void switchToCorrespondState() {
		if (mUserEdt.getText().length() > 0){
			hasUser = true;
		}
		if (mPassEdt.getText().length() > 0){
			hasPassWord = true;
		}
		if (mPassEdtConfirm.getText().length() > 0){
			hasPassWordConfirm = true;
		}
		if (mVerifyCodeEdt.getText().length() > 0){
			hasVerification = true;
		}
		setPasswordVisible();
		setVerificationBtnEnable(hasUser);
	}

	/**
	 * The selected state of each password field's right button records whether that field's text
	 * is shown, and each click flips it.
	 */
	private void setPasswordVisible() {
		mPassEdt.getRightButton().setSelected(true);
		mPassEdt.getRightButton().setSelected(false);
		mPassEdt.getRightButton().setBackgroundResource(R.drawable.password_unvisible);
		mPassEdt.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPassEdt.getRightButton().isSelected()) {
					mPassEdt.getRightButton().setSelected(false);
					mPassEdt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					mPassEdt.getRightButton().setBackgroundResource(R.drawable.password_unvisible);
				} else {
					mPassEdt.getRightButton().setSelected(true);
					mPassEdt.getRightButton().setBackgroundResource(R.drawable.password_visible);
					// Without the text class the password variation no longer masks the input
					mPassEdt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// Changing the input type moves the cursor, so it is put back at the end; with 8
				// characters the selection becomes 8.
				mPassEdt.getEditText().setSelection(mPassEdt.getText().length());
			}
		});

		mPassEdtConfirm.getRightButton().setSelected(true);
		mPassEdtConfirm.getRightButton().setSelected(false);
		mPassEdtConfirm.getRightButton().setBackgroundResource(R.drawable.password_unvisible);
		mPassEdtConfirm.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPassEdtConfirm.getRightButton().isSelected()) {
					mPassEdtConfirm.getRightButton().setSelected(false);
					mPassEdtConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					mPassEdtConfirm.getRightButton().setBackgroundResource(R.drawable.password_unvisible);
				} else {
					mPassEdtConfirm.getRightButton().setSelected(true);
					mPassEdtConfirm.getRightButton().setBackgroundResource(R.drawable.password_visible);
					mPassEdtConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				mPassEdtConfirm.getEditText().setSelection(mPassEdtConfirm.getText().length());
			}
		});
	}

	/**
	 * Tapping the right view of the code field requests a code, with toasts enabled for failed
	 * checks.
	 */
	private void initEvent() {
		mVerifyCodeEdt
				.setOnRightViewClickListener(new CommonEditText.OnCommonRightViewClickListener() {
					@Override
					public void onClick(View view) {
						getVerifyCode(true);
					}
				});
	}


	/**
	 * xUtils binds these two view ids to this method during inject.
	 */
	@OnClick({ R.id.ActRegister_RegisterBtn, R.id.tv_user_agreement})
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ActRegister_RegisterBtn:
			register(true);
			break;
			case R.id.tv_user_agreement:
				intent.setClass(this, WebViewActivity.class);
				// The URL and title reach WebViewActivity as the "url" and "title" extras.
				intent.putExtra("url","https://www.vendor.example/terms.html");
				intent.putExtra("title",
						getString(R.string.privacy_permission_desc));
				startActivity(intent);
				break;
		}
	}

	/**
	 * Called from setup, from the username watcher and from the timer's onFinish, so the code
	 * button is enabled only while the username is non-empty.
	 */
	private void setVerificationBtnEnable(Boolean enable){
		if (enable){
			mVerifyCodeEdt.getRightButton().setEnabled(true);
			mVerifyCodeEdt
					.getRightButton()
					.setBackgroundResource(R.drawable.transparent_color_backgroud);
		}else {
			mVerifyCodeEdt.getRightButton().setEnabled(false);
			mVerifyCodeEdt
					.getRightButton()
					.setBackgroundResource(R.drawable.transparent_color_backgroud);
		}
	}

	/**
	 * Submit is enabled only when all four flags are true.
	 */
	private void setSubmitEnable(){
		if (hasUser && hasPassWord && hasPassWordConfirm && hasVerification){
			submit.setEnabled(true);
			submit.setBackgroundResource(R.drawable.india_button_background);
		}else {
			submit.setEnabled(false);
			submit.setBackgroundResource(R.drawable.india_button_background);
		}
	}

	private void initTextWatcher() {
		mUserEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						// Each edit rechecks the username, so clearing the field turns the code
						// button off again.
						if (mUserEdt.getText().length() > 0){
							hasUser = true;
							setVerificationBtnEnable(hasUser);
						}else{
							hasUser = false;
							setVerificationBtnEnable(hasUser);
						}
					}

					@Override
					public void afterTextChanged(Editable editable) {

					}
				});
		mPassEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						// Uses the same 6-character minimum as register; 5 characters gives false
						// and 6 gives true.
						if (mPassEdt.getText().length() >= 6){
							hasPassWord = true;
						}else{
							hasPassWord = false;
						}
					}

					@Override
					public void afterTextChanged(Editable editable) {

					}
				});
		mPassEdtConfirm.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						if (mPassEdtConfirm.getText().length() >= 6){
							hasPassWordConfirm = true;
						}else{
							hasPassWordConfirm = false;
						}
					}

					@Override
					public void afterTextChanged(Editable editable) {

					}
				});
		mVerifyCodeEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						// Any text at all counts as a code here, because its length is checked
						// only when the code is submitted.
						if (mVerifyCodeEdt.getText().length() > 0){
							hasVerification = true;
						}else{
							hasVerification = false;
						}
					}

					@Override
					public void afterTextChanged(Editable editable) {

					}
				});
	}

	@Override
	public void onApiResult(boolean success, String cmdString, ApiEnum key,
			ReturnBean<?> result, Object userData) {
		// Every successful reply dismisses the progress dialog before the switch picks what to do
		// for the request key.
		if (success) {
			ProgressHUD.dismissProgress(this);
			switch (key) {
			case REGISTER:
				// Puts the launching intent back as the result, carrying the username as typed and
				// the untrimmed password to the caller.
				Intent intent = getIntent();
				intent.putExtra("username", mUserEdt.getText().toString());
				intent.putExtra("password", mPassEdt.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
				break;
			case GET_CHECK_CODE:
				// Disables the code button, starts a fresh 60-second countdown and locks the
				// username field until onFinish unlocks it.
				mVerifyCodeEdt.getRightButton().setEnabled(false);
				identifyingCodeCountDown = new RegisterActivity.IdentifyingCodeCountDown(
						MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
				identifyingCodeCountDown.start();
				mUserEdt.setEnabled(false);
				mVerifyCodeEdt
						.getRightButton()
						.setBackgroundResource(
								R.drawable.bg_corner_verification);
				break;
			case GET_GOOGLECHECK_CODE:
				mVerifyCodeEdt.getRightButton().setEnabled(false);
				identifyingCodeCountDown = new RegisterActivity.IdentifyingCodeCountDown(
						MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
				identifyingCodeCountDown.start();
				// Of the two code paths, only this one shows a toast when the code is sent.
				ToastUtil.showText(this, R.string.regist_code);
				mVerifyCodeEdt
						.getRightButton()
						.setBackgroundResource(
								R.drawable.bg_corner_verification);
				mUserEdt.setEnabled(false);
				break;
			default:
				break;
			}
		} else if (result != null) {
			// A failed reply with this one code shows the register_has string, and any other code
			// shows the server's own message.
			if ("20001".equals(result.getCode())) {
				ProgressHUD.dismissProgress(this, false,
						R.string.register_has);
			} else {
				ProgressHUD.dismissProgress(this, false,
						result.getMessage());
			}
		} else {
			// With no result body at all, a generic network error is shown.
			ProgressHUD.dismissProgress(this, false,
					R.string.unknown_network_error);
		}
	}

	/**
	 * The type flag decides whether failed checks show a toast. The checks run as username, phone,
	 * phone length, password match, code, password empty, then password length, and the first
	 * failure returns. For example, an 8-digit phone stops at the length check even if the
	 * passwords differ. That length check shows its toast whatever type is.
	 */
	private void register(boolean type) {
		mNickname = mNicknameEdt.getText().toString().trim();
		mUserName = mUserEdt.getText().toString().trim();
		mPhoneNumber = mPhoneNumberEdt.getText().toString().trim();
		// Nickname, username and phone are trimmed, but the password, code and confirmation are
		// taken exactly as typed.
		mPassword = mPassEdt.getText().toString();
		mVerifyCode = mVerifyCodeEdt.getText().toString();
		mPasswordConfirm = mPassEdtConfirm.getText().toString();
		if (StringUtil.isEmpty(mUserName)) {
			if (type)
				ToastUtil.show(this, R.string.login_username_empty);
			return;
		}
		if (StringUtil.isEmpty(mUserName)) {
			if (type)
				ToastUtil.show(this, R.string.check_username);
			return;
		}
		if (StringUtil.isEmpty(mPhoneNumber)) {
			if (type)
				ToastUtil.show(this, R.string.regist_no_telphoto_number);
			return;
		}
		if (mPhoneNumber.length() < 9) {
			ToastUtil.show(this, R.string.user_telephone_input);
			return;
		}
		if (!mPassword.equals(mPasswordConfirm)) {
			if (type)
				ToastUtil.show(this, getResources().getString(R.string.regist_no_repeat_password));
			return;
		}
		if (StringUtil.isEmpty(mVerifyCode)) {
			if (type)
				ToastUtil.show(
						this,
						getResources().getString(
								R.string.register_second_step_title));
			return;
		}
		if (StringUtil.isEmpty(mPassword)) {
			if (type)
				ToastUtil.show(this, R.string.login_password_empty);
			return;
		}
		if (mPassword.length() < 6) {
			if (type)
				ToastUtil.show(this, getResources().getString(R.string.change_password_new_password_false));
			return;
		}
		// The progress dialog shown next stays up until onApiResult dismisses it.
		SWHttpApi.register(this, CommonUtils.respaceAtoJ(mUserName),
				mNickname, mPhoneNumber, mPassword, mVerifyCode);
		ProgressHUD.showProgress(this, getString(R.string.loading));
	}

	/**
	 * Requests a code for the current username, applying the same empty-name checks as register.
	 */
	private void getVerifyCode(boolean type) {
		mUserName = mUserEdt.getText().toString().trim();
		if (StringUtil.isEmpty(mUserName)) {
			if (type)
				ToastUtil.show(this, R.string.login_username_empty);
			return;
		}
		if (StringUtil.isEmpty(mUserName)) {
			if (type)
				ToastUtil.show(this, R.string.check_username);
			return;
		}
		if (!mUserName.contains("@")) {
			SWHttpApi.getCheckCode(this,
					CommonUtils.respaceAtoJ(mUserName), 0);
		} else {
			SWHttpApi.getGoogleCheckCode(this,
					CommonUtils.respaceAtoJ(mUserName), 0);
		}
		ProgressHUD.showProgress(this,
				R.string.register_first_step_getting_identifying_code);
	}

	/**
	 * Declared as an inner (non-static) class, so its callbacks can reach this activity's views
	 * and resources.
	 */
	public class IdentifyingCodeCountDown extends CountDownTimer {

		public IdentifyingCodeCountDown(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the countdown ends, it sets the retry label, unlocks the username field and
			// resets the code button from the current username.
			mVerifyCodeEdt.getRightButton().setText(
					R.string.register_second_step_retry_2);
			mVerifyCodeEdt.getRightButton().setEnabled(true);
			mUserEdt.setEnabled(true);
			setVerificationBtnEnable(mUserEdt.getText().length() > 0);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The seconds value comes from integer division, so 59400 ms shows as 59; the format
			// string needs one placeholder that accepts a Long.
			String string = String
					.format(getResources()
							.getString(
									R.string.register_second_step_retry_1),
							Long.valueOf(millisUntilFinished / 1000));
			mVerifyCodeEdt.getRightButton().setText(string);
		}

	}

}
