/*
 * Collects a feedback text and a category from a radio group and sends them, with device details,
 * through SWHttpApi.sFeedBack. A TextWatcher keeps the submit button enabled only while the text
 * box holds at least one character. On submit, text made only of whitespace is still rejected. The
 * reply arrives in onApiResult: on success it shows a confirmation string and closes the screen,
 * and on failure it shows the server message or a generic network error.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ToastUtil;

public class FeedBackActivity extends BaseActivity {

    @ViewInject(R.id.btn_submit)
    private Button btnSubmit;

    @ViewInject(R.id.et_content)
    private EditText et_content;

    @ViewInject(R.id.radiogroup)
    private RadioGroup mRadioGroup;

    @ViewInject(R.id.feed_text)
    private TextView feedText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback, R.string.set_advice, true);
        ViewUtils.inject(this);

        // Sets the starting button state before the watcher is attached, because the watcher fires
        // only on later edits.
        if (et_content.getText().length() > 0) {
            setSubmitAvaliable(true);
        } else {
            setSubmitAvaliable(false);
        }

        et_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length here counts spaces, so text made only of blanks enables the button.
                // The trim check in onClick catches that case.
                if (s.length() > 0) {
                    setSubmitAvaliable(true);
                } else {
                    setSubmitAvaliable(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @OnClick(R.id.btn_submit)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                // Text that is empty after trimming is rejected here. The text is
                // sent trimmed.
                if (et_content.getText().toString().trim().equals("")) {
                    ToastUtil.show(this, getString(R.string.set_feedback_remind));
                    return;
                }
                // When App.getUser returns null, nothing is sent and no toast appears.
                User user = App.getUser(this);
                if (user != null) {
                    HolderBean holder = DBAdapter.getCurrentHolder(this);
                    // With no current holder the IMEI stays empty and the request is still sent.
                    String imei = "";
                    if (holder != null) {
                        imei = holder.getImei();
                    }

                    String feedbackType = getFeedbackType();
                    // Appending "" turns each Build field into a string, and a null field becomes
                    // the text "null".
                    SWHttpApi.sFeedBack(this, user.getMobile(), imei, feedbackType, et_content.getText().toString().trim(),
                            "Android", Build.VERSION.RELEASE + "", Build.MODEL + "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes the background drawable together with the enabled flag, so the button's look matches
     * whether it accepts taps.
     */
    private void setSubmitAvaliable(boolean enabled) {
        if (enabled) {
            btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login));
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_verification));
            btnSubmit.setEnabled(false);
        }
    }

    private String getFeedbackType() {
        // These are the category codes sent with the request. With no button checked the id is -1,
        // so the default "6" is used, the same code as rb_app.
        String type = "6";
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rb_bind:
                type = "1";
                break;
            case R.id.rb_location:
                type = "2";
                break;
            case R.id.rb_wacth:
                type = "5";
                break;
            case R.id.rb_app:
                type = "6";
                break;
            case R.id.rb_message:
                type = "3";
                break;
            case R.id.rb_other:
                type = "4";
                break;

        }
        return type;
    }

    /**
     * A failure with a ReturnBean shows its message. A null result falls back to the
     * unknown_network_error string.
     */
    @Override
    public void onApiResult(boolean success, String msg, ApiEnum api, ReturnBean<?> result, Object data) {
        if (success) {
            ToastUtil.show(this, getString(R.string.set_advice_info_hint));
            finish();
        } else {
            if (result != null) {
                ToastUtil.show(this, result.getMessage());
            } else {
                ToastUtil.show(this, R.string.unknown_network_error);
            }
        }
    }
}
