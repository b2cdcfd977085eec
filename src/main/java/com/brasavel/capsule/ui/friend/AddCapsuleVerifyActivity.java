/*
 * The second step of binding a device. onCreate reads the device phone, IMEI, device type and SMS
 * channel from the intent. It sends a prepared SMS through the system app when one is given, and
 * picks an image by device type. On commit, boundDevice checks the code, the phone and the login,
 * then calls the bind API with a new random code. On success, the holder id is parsed from the
 * response, a confirmation SMS with the code and the user's mobile is sent, and
 * FirstTimeBindBabyInfoActivity opens with the id and type. Failures show a message chosen from
 * the server code.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.ProgressHUD;

public class AddCapsuleVerifyActivity extends BaseActivity {

    /**
     * Extra keys for the holder id and device type passed to FirstTimeBindBabyInfoActivity.
     */
    public static final String EXTRA_HOLDER_ID = "holderId";
    public static final String EXTRA_DEVICE_TYPE = "deviceType";
    /**
     * The number dialled when the customer service text is tapped.
     */
    public static final String CUSTOMER_PHONE_NUMBER = "4001234567";

    @ViewInject(R.id.ActVerify_CustomerPhone)
    private TextView cusPhoneTV;
    private String capsulePhone;
    private String imei;
    private String randomCode;
    private boolean LOCAl_CONTENDOBSERVER;
    /**
     * The holder id from the bind response. It is 0 when the response cannot be parsed as a long.
     */
    private long mGetResultLong;
    /**
     * Overwritten in onCreate. getInt gives 0 when the extra is missing, which falls into the
     * non-2 branch.
     */
    private int deviceType = 1;
    private String channelSms = "0";

    @ViewInject(R.id.et_verify_code)
    private EditText etVerifyCode;

    @ViewInject(R.id.iv_image_type)
    private ImageView iv_image_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_add_capsule_verify, R.string.verifing, true);
        ViewUtils.inject(this);
        cusPhoneTV.setText(Html.fromHtml(getString(R.string.customer_service_phone)));
        // getExtras must be non-null. The keys read are phone, imei, deviceType, channelSms and
        // context.
        capsulePhone = getIntent().getExtras().getString("phone");
        imei = getIntent().getExtras().getString("imei");
        deviceType = getIntent().getExtras().getInt("deviceType");
        channelSms = getIntent().getExtras().getString("channelSms");

        String sendsms = getIntent().getExtras().getString("context");
        // The prepared SMS is sent only when the context extra is non-null and non-empty.
        if (sendsms != null && !"".equals(sendsms)) {
            CommonUtils.sendSmsBySystemApp(this, capsulePhone, sendsms, channelSms, "验证码");
        }
        // Type 2 shows one icon, and every other value, 0 included, shows the other.
        if (deviceType == 2) {
            iv_image_type.setImageResource(R.drawable.confirm_code_icon);
        } else {
            iv_image_type.setImageResource(R.drawable.confirm_code_jn_icon);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick({R.id.ActVerify_CommitBtn
            , R.id.ActVerify_CustomerPhone
    })
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ActVerify_CommitBtn:
                boundDevice();
                break;
            case R.id.ActVerify_CustomerPhone:
                Utility.makeCall(this, CUSTOMER_PHONE_NUMBER);
                break;
            default:
                break;
        }

    }

    // Sends the verification code together with the user's mobile number to the device
    private void sendMsg() {
        // Example: a typed " 1234 " is trimmed to give "1234,u_sms_verifi," followed by the
        // mobile. Called only after a successful bind, which boundDevice starts only with a
        // logged-in user.
        String text = etVerifyCode.getText().toString().trim() + ",u_sms_verifi," + App.getUser(this).getMobile();
        CommonUtils.sendSmsBySystemApp(this, capsulePhone, text, channelSms, "绑定");
    }

    private void boundDevice() {

        if (StringUtil.isEmpty(etVerifyCode.getText().toString())) {
            ToastUtil.show(this, getResources().getString(R.string.forgot_password_second_step_title));
            return;
        }
        if (StringUtil.isEmpty(capsulePhone)) {
            ToastUtil.show(this, getResources().getString(R.string.add_new_device_no_phone_number));
            return;
        }
        // A new random code is made on every attempt and sent with the bind request.
        randomCode = CommonUtils.getRandomCode();
        long userId;
        User user = App.getUser(AddCapsuleVerifyActivity.this);
        // A user id of 0 counts as not logged in, and the user is sent back to login.
        if (user == null || user.getId() == 0) {
            App.exitToLogin(this);
            return;
        }
        userId = user.getId();
        // A null IMEI ends the attempt without any message or request.
        if (imei == null) {
            return;
        }
        SWHttpApi.boundDevice(this, userId + "", imei, etVerifyCode.getText().toString(), randomCode, capsulePhone);
        // The progress shown here is dismissed first thing in onApiResult.
        ProgressHUD.showProgress(this, R.string.verifing);
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> bean, Object result) {
        ProgressHUD.dismissProgress(this);
        if (success) {
            switch (apiInt) {
                case BOUND_DEVICE:
                    LogUtils.e("apiInt == " + apiInt);
                    // The holder id is parsed before sendMsg and the next screen, which both run
                    // only for BOUND_DEVICE.
                    mGetResultLong = StringUtil.toLong(bean.getObject(), 0L);
                    sendMsg();
                    LOCAl_CONTENDOBSERVER = true;
                    // The admin goes on to the child's first profile, as AddNext does after bindBabyW2.
                    startActivity(new Intent(this, FirstTimeBindBabyInfoActivity.class)
                            .putExtra(EXTRA_HOLDER_ID, mGetResultLong).putExtra(EXTRA_DEVICE_TYPE, deviceType));
                    finish();

                    break;

                default:
                    break;
            }
        } else {
            if (bean != null) {
                // Codes 40001 and 40005 show the same tip, and any other code shows the server's
                // message. With no bean at all, the generic bind failure text is shown.
                if ("40001".equals(bean.getCode())) {
                    ProgressHUD.dismissProgress(this, false, R.string.mobile_customised_version_tips);
                } else if ("40005".equals(bean.getCode())) {
                    ProgressHUD.dismissProgress(this, false, R.string.mobile_customised_version_tips);
                } else {
                    ProgressHUD.dismissProgress(this, false, bean.getMessage());
                }
            } else {
                ProgressHUD.dismissProgress(this, false, R.string.bound_failure);
            }

        }
    }

}
