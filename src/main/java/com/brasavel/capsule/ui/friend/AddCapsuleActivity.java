/*
 * Prompts the user to add a device by scanning a QR code. The add button opens the scanner with a
 * ZxingConfig. When started with canGoBack false, the screen polls the holder list every ten
 * seconds while resumed. As soon as App.processHolderList leaves at least one holder, it opens the
 * main screen and finishes. isRusume gates both the polling loop and the result handling. Back
 * from this mode goes to the login screen instead.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.zxing.CaptureActivity;
import com.brasavel.zxing.ZxingConfig;

import java.util.List;

public class AddCapsuleActivity extends BaseActivity implements Runnable {

    /**
     * The activity reads this as true when the extra is absent, so polling starts only when a
     * caller passes false.
     */
    public static String EXTRA_CAN_GO_BACK = "canGoBack";

    /**
     * 是否返回界面
     */
    private boolean canGoBack;

    @ViewInject(R.id.ActCapsule_AddBtn)
    private View mAddBtn;

    private User mUser;
    private boolean isRusume;
    private int REQUEST_CODE_SCAN = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        canGoBack = getIntent().getBooleanExtra(EXTRA_CAN_GO_BACK, true);
        setContentView(R.layout.act_add_capsule, R.string.add_monitor, canGoBack);
        ViewUtils.inject(this);

        mUser = App.getUser(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must be set before run, which stops at once while it is false.
        isRusume = true;
        if (!canGoBack) {
            run();
        }
    }

    @OnClick({R.id.ActCapsule_AddBtn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ActCapsule_AddBtn:
                Intent intent = new Intent(AddCapsuleActivity.this, CaptureActivity.class);
                /*ZxingConfig是配置类
                 * 是否播放提示音  震动
                 * 设置扫描框颜色等
                 */
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音
                config.setShake(true);//是否震动
                config.setDecodeBarCode(false);//是否扫描条形码
                config.setReactColor(R.color.white);//设置扫描框四个角的颜色
                config.setFrameLineColor(R.color.white);//设置扫描框边框颜色
                config.setFullScreenScan(false);//是否全屏扫描  设为false则只会在扫描框中扫描
                intent.putExtra(CaptureActivity.EXTRA_CONFIG, config);
                // Started without a request code, so no scan result comes back to this activity.
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (canGoBack) {
            super.onBackPressed();
        } else {
            App.exitToLogin(this);
        }
    }

    // Polls the holder list every 10 seconds while the screen is resumed
    @Override
    public void run() {
        // Each run posts itself again through the button's handler, so only one call is ever
        // pending. onPause clears isRusume and removes that callback, which ends the chain; the
        // next onResume starts a new one.
        if (mUser != null && isRusume) {
            SWHttpApi.getHolderList(this, mUser.getId());
            mAddBtn.postDelayed(this, 10000);
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> bean, Object tag) {
        // apiEnum is not checked, so any successful result that arrives while resumed is read as a
        // list of HolderBean.
        if (success && isRusume) {
            List<HolderBean> beans = (List<HolderBean>) bean.getObject();
            beans = App.processHolderList(this, beans);
            // The screen is left only once processing leaves a non-empty list. Null or empty keeps
            // the polling going.
            if (beans != null && beans.size() > 0) {
                App.startMain(this, true);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending run keeps it from firing after the activity is destroyed.
        mAddBtn.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        isRusume = false;
        mAddBtn.removeCallbacks(this);
        super.onPause();
    }

}
