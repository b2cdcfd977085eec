/*
 * Logs a user in with the entered account and password through the OAuth2 token request. It then
 * stores the token and a User built from the answer and opens the main screen. Register and
 * Forgot-password are started for a result; what they return fills the fields and, when a password
 * comes back, logs in at once. A user already stored skips all of this.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * The start: phone or e-mail and password, then the main screen. A stored user goes straight on.
 */
public class LoginActivity extends BaseActivity {

    private static final int REQUEST_REGISTER = 1;
    /**
     * onActivityResult does not check the request codes, so both results are handled alike.
     */
    private static final int REQUEST_FORGOT = 2;

    @ViewInject(R.id.login_username)
    private EditText mUserEdt;

    @ViewInject(R.id.login_password)
    private EditText mPassEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before the layout is set, so a stored user never sees the login form.
        if (App.getUser(this) != null) {
            App.startMain(this, true);
            finish();
            return;
        }
        setContentView(R.layout.act_login, R.string.login, false);
        ViewUtils.inject(this);
    }

    @OnClick({R.id.login_button, R.id.login_register, R.id.login_forgot})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                login();
                break;
            case R.id.login_register:
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
                break;
            case R.id.login_forgot:
                startActivityForResult(new Intent(this, ForgotPasswordActivity.class), REQUEST_FORGOT);
                break;
        }
    }

    private void login() {
        // The account is trimmed but the password is sent as typed, spaces included.
        String user = mUserEdt.getText().toString().trim();
        String password = mPassEdt.getText().toString();
        // Either field empty stops here with a toast and no request.
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(password)) {
            ToastUtil.show(this, R.string.login_empty);
            return;
        }
        ProgressHUD.showProgress(this, R.string.loading);
        SWHttpApi.oauth2TokenLogin(this, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", user, password,
                App.getVersion(), App.getLang(), App.getTimezone());
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        // The progress is dismissed on success and failure alike; a failure shows the server's
        // message or the default login-failure text.
        ProgressHUD.dismissProgress(this);
        if (!success) {
            ToastUtil.show(this, StringUtil.isEmpty(message) ? getString(R.string.login_failed) : message);
            return;
        }
        Oauth2LoginBean bean = (Oauth2LoginBean) result.getObject();
        App.setAuthorization(bean.getAccessToken());
        User user = new User();
        user.setId(bean.getMemberId());
        user.setMobile(bean.getMobile());
        user.setTel(bean.getTel());
        user.setNickName(bean.getNickName());
        user.setAvatar(bean.getAvatar());
        user.setGender(bean.getGender());
        // The member id doubles as the alias, e.g. member 1024 gives alias "1024".
        user.setAlias(String.valueOf(bean.getMemberId()));
        App.setUser(this, user);
        // The main screen is opened and this one finished, so Back does not return to the login
        // form.
        App.startMain(this, true);
        finish();
    }

    /** Register and Forgot-password hand back the account (and the new password) to log in with. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            mUserEdt.setText(data.getStringExtra(Extras.EXTRA_USERNAME));
            String password = data.getStringExtra(Extras.EXTRA_PASSWORD);
            mPassEdt.setText(password);
            // Without a returned password, only the account is filled in and the user types the
            // password.
            if (password != null) {
                login();
            }
        }
    }
}
