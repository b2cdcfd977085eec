/*
 * Shows and changes one boolean device parameter of a holder, read from
 * HolderSetting.isProhibitShutdown. onCreate needs a "current_user" extra, or it sends the user to
 * login, and a "current_holder" extra, or it closes. It then asks for the holder's parameters. The
 * GET_DEVICE_PARAMS reply sets the checkbox, and each change of the checkbox sends parameter 7
 * with the new value. Both requests report back through onApiResult.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;

/**
 * 设置禁止关机
 */
public class ShutdownActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @ViewInject(R.id.shutdown_chk_onoff)
    private CheckBox          checkBox;

    private HolderBean        currentHolder;

    private User              currentUser;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        // Returns before setContentView, so no views are injected and no request is sent.
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }
        setContentView(R.layout.act_shutdown, R.string.shutdown_menue, true);
        ViewUtils.inject(this);
        // The listener is attached before the fetch, so the setChecked call in onApiResult also
        // reaches onCheckedChanged whenever it changes the box's state.
        checkBox.setOnCheckedChangeListener(this);
        SWHttpApi.getHolderParams(this, currentUser.getId(), currentHolder.getHolderId());
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // 7: 禁止关机参数
        SWHttpApi.setHolderParam(this, currentUser.getId(), currentHolder.getHolderId(), 7,
                                 isChecked, null);
    }

    @Override
    public void onApiResult(final boolean success, final String message, final ApiEnum apiEnum, final ReturnBean<?> bean,
                            final Object model) {
        // Every successful reply dismisses the progress indicator, but only GET_DEVICE_PARAMS
        // updates the view. A successful parameter write just closes the indicator.
        if (success) {
            ProgressHUD.dismissProgress(this);
            switch (apiEnum) {
                case GET_DEVICE_PARAMS:
                    // For GET_DEVICE_PARAMS the payload is expected to be a HolderSetting.
                    HolderSetting setting = (HolderSetting) bean.getObject();
                    checkBox.setChecked(setting.isProhibitShutdown());
                    break;
                default:
                    break;
            }
        } else {
            // Shows the message from the reply bean when one came back, otherwise a generic
            // network-error string.
            if (bean != null) {
                ProgressHUD.dismissProgress(this, false, bean.getMessage());
            } else {
                ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
            }
        }
    }
}
