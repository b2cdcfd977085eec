/*
 * Drives a password reset screen: the user enters an account name (e-mail or digits), requests a
 * verification code, types a new password twice and submits it. Tapping the code button first asks
 * the server whether the account exists; only a positive CHECK_HAS_ACCOUNT result leads to
 * getVerifyCode, whose success starts a 60-second countdown that locks the username field and the
 * code button. Submitting runs local checks in modifyPassword before calling
 * SWHttpApi.modifyPassword. All server replies arrive in onApiResult, which switches on the
 * ApiEnum value and dismisses the ProgressHUD each request opened.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.AccountBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends BaseActivity {
    /**
     * These fields are filled by ViewUtils.inject in onCreate, so they are null until that call
     * has run.
     */
    @ViewInject(R.id.et_phoneNum)
    private CommonEditText mUserNameEdt;
    @ViewInject(R.id.et_forgot_code)
    private CommonEditText mVerifyCodeEdt;
    @ViewInject(R.id.et_forgot_password)
    private CommonEditText mPasswordEdt;
    @ViewInject(R.id.et_forgot_password_again)
    private CommonEditText mPasswordAgainEdt;
    @ViewInject(R.id.ActForgot_ForgotBtn)
    private Button submit;

    /**
     * The countdown runs 60000 ms with 1000 ms ticks, so the code button shows about 59, 58 … down
     * to 0 before it can be used again.
     */
    private final int MILLIS_IN_FUTURE = 60 * 1000;
    private final int COUNT_DOWN_INTERVAL = 1000;
    /**
     * Non-null only while a countdown is running; each place that stops it cancels it and then
     * clears the reference.
     */
    private IdentifyingCodeCountDown identifyingCodeCountDown = null;

    /**
     * Overwritten with the trimmed username by getVerifyCode and modifyPassword; this value is
     * returned to the caller after a successful reset.
     */
    private String userName = null;
    private String mPassword = null;
    private String mPasswordAgain = null;
    private String mVerifyCode = null;

    /**
     * handleBackEvent finishes the activity only while this is true.
     */
    private Boolean isOnInputPage = true;

    /**
     * hasUserName is kept in step with the username text and drives the code button; the password
     * flags become true only at 6 or more characters, the same minimum modifyPassword enforces.
     */
    private boolean hasUserName = false;
    private boolean hasVerifyCode = false;
    private boolean hasPassword = false;
    private boolean hasPasswordAgain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_forgot_password, R.string.change_password_submit, false);
        // Must run before any use of the injected fields and also binds the @OnClick handler
        // below.
        ViewUtils.inject(this);

        // setVerifyBtnState here sees only the text the layout held before the username prefill
        // below; later edits update the button through the username watcher set up in initEvent.
        getBooleanData();
        setPasswordVisible();
        setVerifyBtnState(hasUserName);
        initEvent();

        // An invalid or absent "username" extra leaves the field empty; otherwise it is prefilled.
        userName = getIntent().getStringExtra("username");
        if (!StringUtil.isValid(userName)) {
            mUserNameEdt.setText("");
        } else {
            mUserNameEdt.setText(userName);
        }
    }

    /**
     * Recomputes each flag from whether its field currently holds any text, with no length
     * minimum.
     */
    private void getBooleanData() {
        hasUserName = mUserNameEdt.getText().length() > 0;
        hasVerifyCode = mVerifyCodeEdt.getText().length() > 0;
        hasPassword = mPasswordEdt.getText().length() > 0;
        hasPasswordAgain = mPasswordAgainEdt.getText().length() > 0;
    }

    /**
     * Only the submit button is bound, and it always runs the validation path with toasts on.
     */
    @OnClick({R.id.ActForgot_ForgotBtn
    })
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.ActForgot_ForgotBtn:
                modifyPassword(true);
                break;
            default:
                break;
        }
    }

    /**
     * Stops any running countdown before the default back handling, so its ticks stop updating the
     * code button after the user leaves.
     */
    public void onBackPressed() {
        handleBackEvent();
        super.onBackPressed();
    }

    /**
     * Only the enabled state depends on the argument; both branches set the same transparent
     * background.
     */
    private void setVerifyBtnState(Boolean bool) {
        if (bool) {
            mVerifyCodeEdt.getRightButton().setEnabled(bool);
            mVerifyCodeEdt.getRightButton().setBackgroundResource(R.drawable.transparent_color_backgroud);
        } else {
            mVerifyCodeEdt.getRightButton().setEnabled(false);
            mVerifyCodeEdt.getRightButton().setBackgroundResource(R.drawable.transparent_color_backgroud);
        }
    }

    private void initEvent() {
        mUserNameEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // Any non-empty username enables the code button; clearing the field disables it
                // again.
                if (mUserNameEdt.getText().length() > 0) {
                    hasUserName = true;
                    setVerifyBtnState(hasUserName);
                } else {
                    hasUserName = false;
                    setVerifyBtnState(hasUserName);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mVerifyCodeEdt
                .addTextChangedListener(new CommonEditText.CommonTextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s,
                            int start, int before, int count) {
                        // Tracks presence only; modifyPassword reads the field directly and does
                        // not consult this flag.
                        hasVerifyCode = (mVerifyCodeEdt.getText().length() > 0) ? true : false;
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                            int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
        mVerifyCodeEdt
                .setOnRightViewClickListener(new CommonEditText.OnCommonRightViewClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An empty username makes the tap a no-op with no message.
                        if (!TextUtils.isEmpty(mUserNameEdt.getText())) {
                            String userName = mUserNameEdt.getText().toString().trim();
                            // The local copy with '@' swapped for '$' is used only for the account
                            // lookup; getVerifyCode re-reads the field itself.
                            userName = userName.replace("@", "$");
                            ProgressHUD
                                    .showProgress(
                                            ForgotPasswordActivity.this,
                                            getResources()
                                                    .getString(
                                                            R.string.register_first_step_getting_identifying_code));
                            // The HUD shown above stays up until onApiResult handles
                            // CHECK_HAS_ACCOUNT or the failure branch dismisses it.
                            SWHttpApi.hasAccount(ForgotPasswordActivity.this, userName);
                        }
                    }
                });
        mPasswordEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // Example: "abc12" gives false, "abc123" gives true.
                hasPassword = mPasswordEdt.getText().length() >= 6 ?
                        true : false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPasswordAgainEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                hasPasswordAgain = mPasswordAgainEdt.getText().length() >= 6 ?
                        true : false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Cancels the timer first so that neither path leaves a countdown running.
     */
    private void handleBackEvent() {
        if (identifyingCodeCountDown != null) {
            identifyingCodeCountDown.cancel();
            identifyingCodeCountDown = null;
        }
        if (isOnInputPage) {
            finish();
        } else {
            isOnInputPage = true;
        }
    }

    /**
     * Ticks update the code button's label; onFinish unlocks the username field and re-enables the
     * code button, reversing what the GET_CHECK_CODE branch of onApiResult set up.
     */
    public class IdentifyingCodeCountDown extends CountDownTimer {

        public IdentifyingCodeCountDown(long millisInFuture,
                long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The label switches to the retry text so the button reads as ready to request a new
            // code.
            mVerifyCodeEdt.getRightButton().setText(
                    R.string.register_second_step_retry_2);
            mUserNameEdt.setEnabled(true);
            setVerifyBtnState(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String formatString = getResources().getString(
                    R.string.register_second_step_retry_1);
            // Integer division truncates, so 59500 ms remaining is shown as 59 through the format
            // string.
            String retryString = String.format(formatString,
                    millisUntilFinished / 1000);
            mVerifyCodeEdt.getRightButton().setText(retryString);
        }

    }

    /**
     * Every failure dismisses the HUD with an error: a bean whose code is "20002" maps to
     * R.string.no_has_member, any other bean shows its own message, and a null bean shows the
     * generic network error.
     */
    @Override
    public void onApiResult(boolean isSucess, String msg, ApiEnum api,
            ReturnBean<?> bean, Object object) {
        if (isSucess) {
            switch(api) {
                case MODIFY_PASSWORD:
                    ProgressHUD.dismissProgress(this, true,
                            R.string.forget_password_set_successfully,
                            new ProgressHUD.OnProgressDismissListener() {

                                @Override
                                public void onProgressDismiss(ProgressHUD hud) {
                                    // The launching intent is reused as the result, carrying the
                                    // trimmed username set by modifyPassword.
                                    Intent intent = getIntent();
                                    intent.putExtra("username", userName);
                                    setResult(RESULT_OK, intent);
                                    if (identifyingCodeCountDown != null) {
                                        identifyingCodeCountDown.cancel();
                                        identifyingCodeCountDown = null;
                                    }
                                    finish();
                                }
                            });
                    break;
                case GET_CHECK_CODE:
                case GET_GOOGLECHECK_CODE:
                    // The code button and username field stay locked until the countdown's
                    // onFinish, so the address cannot change while a code is outstanding.
                    setVerifyBtnState(false);
                    mUserNameEdt.setEnabled(false);
                    identifyingCodeCountDown = new IdentifyingCodeCountDown(
                            MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
                    identifyingCodeCountDown.start();
                    ProgressHUD.dismissProgress(this);
                    ToastUtil.showText(this, R.string.chang_password_code);
                    break;
                case CHECK_HAS_ACCOUNT:
                    ProgressHUD.dismissProgress(this);
                    // The result object is cast to AccountBean, and an account that does not exist
                    // only produces a toast.
                    AccountBean accountBean = (AccountBean)bean.getObject();
                    if (accountBean.isAccountExist) {
                        getVerifyCode(true);
                    } else {
                        ToastUtil.showText(this, R.string.no_account);
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (bean != null) {
                // Compared as a string, so the reply code must match exactly.
                if (bean.getCode().equals("20002")) {
                    ProgressHUD.dismissProgress(this, false,
                            R.string.no_has_member);
                } else {
                    ProgressHUD.dismissProgress(this, false, bean.getMessage());
                }
            } else {
                ProgressHUD.dismissProgress(this, false,
                        R.string.unknown_network_error);
            }
        }
    }

    private void getVerifyCode(boolean showToast) {
        // Both rejection cases below show the same regist_no_username message.
        userName = mUserNameEdt.getText().toString().trim();
        if (StringUtil.isEmpty(userName)) {
            if (showToast) {
                ToastUtil.show(this, R.string.regist_no_username);
            }
            return;
        } else if (!isCountAvaliable(userName)) {
            if (showToast) {
                ToastUtil.show(this,
                        R.string.regist_no_username);

            }
            return;
        }
        // E-mail addresses take the Google code endpoint with the text passed through
        // CommonUtils.respaceAtoJ; digit-only names go to getCheckCode unchanged.
        if (userName.contains("@")) {
            SWHttpApi.getGoogleCheckCode(this,
                    CommonUtils.respaceAtoJ(mUserNameEdt.getText().toString().trim()), 1);
        } else {
            SWHttpApi.getCheckCode(this, userName, 1);
        }
        // The HUD opened here is closed by the GET_CHECK_CODE/GET_GOOGLECHECK_CODE branch or by
        // the failure branch of onApiResult.
        ProgressHUD
                .showProgress(
                        this,
                        getResources()
                                .getString(
                                        R.string.register_first_step_getting_identifying_code));
    }

    private void modifyPassword(boolean showToast) {
        // Both passwords are trimmed. So "abc123 " typed in both fields compares "abc123"
        // with "abc123".
        mPassword = mPasswordEdt.getText().toString().trim();
        mPasswordAgain = mPasswordAgainEdt.getText().toString().trim();
        // The verification code is not trimmed, unlike the other fields.
        mVerifyCode = mVerifyCodeEdt.getText().toString();
        userName = mUserNameEdt.getText().toString().trim();
        // Checks run in this order: username present, username format, password present, length at
        // least 6, both passwords equal, second password present, code present; the first failure
        // shows its toast and stops.
        if (StringUtil.isEmpty(userName)) {
            if (showToast) {
                ToastUtil.show(this, R.string.regist_no_username);
            }
            return;
        } else if (!isCountAvaliable(userName)) {
            if (showToast) {
                ToastUtil.show(this,
                        R.string.regist_no_email);
            }
            return;
        }
        if (StringUtil.isEmpty(mPassword)) {
            if (showToast) {
                ToastUtil.show(this,
                        R.string.login_password_empty);
            }
            return;
        } else {
            // Length is measured after trimming, so "abc12 " counts as 5 characters and is
            // rejected.
            if (mPassword.length() < 6) {
                if (showToast) {
                    String str = getResources().getString(R.string.change_password_new_password_false);
                    ToastUtil.show(this, str);
                }
                return;
            } else if (!mPassword.equals(mPasswordAgain) && showToast) {
                String str = getResources().getString(R.string.regist_no_repeat_password);
                ToastUtil.show(this,
                        str);
                return;
            } else {
                // Reached when the passwords are equal; with showToast true an empty second field
                // already fails the equality check above.
                if (StringUtil.isEmpty(mPasswordAgain)) {
                    if (showToast) {
                        String str = getResources().getString(R.string.regist_no_password_again);
                        ToastUtil.show(this,
                                str);
                    }
                    return;
                } else if (StringUtil.isEmpty(mVerifyCode)) {
                    if (showToast) {
                        String str = getResources().getString(R.string.regist_no_ver_code);
                        ToastUtil.show(this,
                                str);
                    }
                    return;
                }
            }
        }
        // The username is sent through CommonUtils.respaceAtoJ and the trimmed password and code
        // are sent; the HUD shown next is closed in onApiResult.
        SWHttpApi.modifyPassword(this, CommonUtils.respaceAtoJ(userName), mPassword, mVerifyCode);
        String caption = getResources().getString(R.string.change_password_title);
        ProgressHUD.showProgress(this, caption);
    }

    // Accepts an e-mail address or a number made of digits only
    private boolean isCountAvaliable(String userName) {
        boolean isValid = false;
        if (!StringUtil.isValid(userName)) {
            return false;
        } else if (userName.contains("@")) {
            isValid = true;
        } else {
            // "\\D" matches any single non-digit, so no match means the string holds only digits:
            // "13800" passes, "138-00" fails.
            final String COUNT_REG = "\\D";
            Pattern p = Pattern.compile(COUNT_REG);
            Matcher m = p.matcher(userName);
            // Any string containing '@' has already passed above, and text rejected by
            // StringUtil.isValid returns false before either test runs.
            if (!m.find()) {
                isValid = true;
            }
        }
        return isValid;
    }

    private void setPasswordVisible() {
        // Toggling selection leaves the button unselected, which the click handler reads as the
        // masked state.
        mPasswordEdt.getRightButton().setSelected(true);
        mPasswordEdt.getRightButton().setSelected(false);
        mPasswordEdt.getRightButton().setBackgroundResource(
                R.drawable.password_unvisible);
        mPasswordEdt.getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPasswordEdt.getRightButton().isSelected()) {
                    mPasswordEdt.getRightButton().setSelected(false);
                    // Selected means shown: this branch masks the text again with a class-text
                    // password type and the hidden icon.
                    mPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEdt.getRightButton().setBackgroundResource(
                            R.drawable.password_unvisible);
                } else {
                    mPasswordEdt.getRightButton().setSelected(true);
                    mPasswordEdt.getRightButton().setBackgroundResource(
                            R.drawable.password_visible);
                    // The shown state sets only TYPE_TEXT_VARIATION_PASSWORD, without
                    // TYPE_CLASS_TEXT.
                    mPasswordEdt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the caret, so it is put back at the end of the
                // text after each toggle.
                mPasswordEdt.getEditText().setSelection(
                        mPasswordEdt.getText().length());
            }
        });

        // Same start state and toggle as the first password field, applied to the confirmation
        // field.
        mPasswordAgainEdt.getRightButton().setSelected(true);
        mPasswordAgainEdt.getRightButton().setSelected(false);
        mPasswordAgainEdt.getRightButton().setBackgroundResource(
                R.drawable.password_unvisible);
        mPasswordAgainEdt.getRightButton().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mPasswordAgainEdt.getRightButton().isSelected()) {
                            mPasswordAgainEdt.getRightButton().setSelected(
                                    false);
                            mPasswordAgainEdt.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            mPasswordAgainEdt.getRightButton().setBackgroundResource(
                                    R.drawable.password_unvisible);
                        } else {
                            mPasswordAgainEdt.getRightButton().setSelected(
                                    true);
                            mPasswordAgainEdt.getRightButton().setBackgroundResource(
                                    R.drawable.password_visible);
                            mPasswordAgainEdt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                        mPasswordAgainEdt.getEditText().setSelection(
                                mPasswordAgainEdt.getText().length());
                    }
                });
    }

}
