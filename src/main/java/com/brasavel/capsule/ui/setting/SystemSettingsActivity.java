/*
 * Shows the signed-in user's avatar, nickname and mobile number along with the update state and
 * rows for the sub-screens, and guards logout with a confirmation dialog. The shared
 * App.isHasVersion string drives both the update row and the update tap. "0" means no new version,
 * "2" means the server still has to be asked, and any other value is used as the download URL.
 * checkUpdate shows a toast, asks the server through SWHttpApi, or starts DownloadService once
 * under the App.isDownload flag. onApiResult handles the server answer.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadManager;
import com.brasavel.utils.DownloadService;
import com.brasavel.utils.PicassoUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.textview.SuperTextView;

/**
 * 系统设置
 */
public class SystemSettingsActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.civAvatar)
    ImageView userAvatar;


    @ViewInject(R.id.stvCheckUpdate)
    SuperTextView stvCheckUpdate;
    @ViewInject(R.id.stvFeedback)
    SuperTextView stvFeedback;
    @ViewInject(R.id.stvAbout)
    SuperTextView stvAbout;
    @ViewInject(R.id.stvAccount)
    SuperTextView stvAccount;
    @ViewInject(R.id.stvMsgRemind)
    SuperTextView stvMsgRemind;
    @ViewInject(R.id.btExit)
    Button btExit;
    @ViewInject(R.id.tvNickname)
    TextView tvNickname;
    private Dialog mExitDialong;
    /**
     * Holds the isHavePhoneNumber extra, which SettingFrag fills with the holder's device type or
     * null. It is read only when a user is logged in, and it is passed on to UserInfoActivity as
     * isHave.
     */
    private String mIsHavePhoneMuber;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.act_system_settings, R.string.system_settings, true);
        ViewUtils.inject(this);
        User user = App.getUser(this);
        if (user != null) {
            PicassoUtils.LoadImage(this, user.getAvatar(), userAvatar,
                    R.drawable.app_avatar_def, R.drawable.app_avatar_def, R.drawable.app_avatar_def);
            stvAccount.setRightString(CommonUtils.respaceJtoA(user.getMobile()));
            tvNickname.setText(user.getNickName());
            mIsHavePhoneMuber = getIntent().getStringExtra("isHavePhoneNumber");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes to the stored user show when the screen returns, and a
        // missing user sends the app back to login.
        setVersionView();
    }

    private void setVersionView() {
        User user = App.getUser(this);

        if (user != null) {
            tvNickname.setText(user.getNickName());
            PicassoUtils.LoadImage(this, user.getAvatar(), userAvatar,
                    R.drawable.app_avatar_def, R.drawable.app_avatar_def, R.drawable.app_avatar_def);
        } else {
            App.exitToLogin(this);
        }

        if (App.isHasVersion.equals("2")) {
            stvCheckUpdate.setRightString("");
        } else if (App.isHasVersion.equals("0")) {
            stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
        } else {
            stvCheckUpdate.setRightString(getString(R.string.set_hasnewversion));
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so its window is not left attached after the activity is
        // destroyed.
        if (mExitDialong != null) {
            mExitDialong.dismiss();
        }
        super.onDestroy();
    }

    private void showPopupMenu() {
        intDialog();
        mExitDialong.show();
    }

    /**
     * The dialog is created once on first use and reused for later logout taps, and confirming it
     * calls App.exitToLogin.
     */
    private void intDialog() {
        if (mExitDialong == null) {
            mExitDialong = new ConfirmDialog(this,
                    R.string.loginout_message, R.string.exit) {
                @Override
                public void onConfirm() {
                    App.exitToLogin(SystemSettingsActivity.this);
                }
            };
        }
    }

    @Override
    @OnClick({R.id.userInfoLayout, R.id.stvCheckUpdate, R.id.stvFeedback, R.id.stvMsgRemind,
            R.id.stvAbout, R.id.btExit})
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.userInfoLayout:
                intent = new Intent(this, UserInfoActivity.class);
                intent.putExtra("isHave", mIsHavePhoneMuber);
                startActivity(intent);
                break;
            case R.id.stvCheckUpdate:
                checkUpdate();
                break;
            case R.id.stvMsgRemind:
                intent = new Intent(this, AlarmRemindSetActivity.class);
                startActivity(intent);
                break;
            case R.id.stvFeedback:
                startActivity(new Intent(this, FeedBackActivity.class));
                break;
            case R.id.stvAbout:
                startActivity(new Intent(this, AboutCapsuleActivity.class));
                break;
            case R.id.btExit:
                showPopupMenu();
                break;
            default:
                break;
        }
    }

    private void checkUpdate() {
        // The server is asked, with the current version code, only in state "2"; states "0" and a
        // download URL are handled locally.
        if (App.isHasVersion.equals("0")) {
            // 没有版本更新
            ToastUtil.show(this, R.string.checking_no_newversion);
        } else if (App.isHasVersion.equals("2")) {
            // 检查版本更新
            SWHttpApi.checkUpdate(this, CommonUtils.getVersionCode(this));
        } else {
            // 有版本更新
            if (App.isDownload) {
                ToastUtil.show(this, R.string.set_downloading);
            } else {
                // The flag is set before the service starts, so a second tap during the download
                // only shows the downloading toast. This method never clears it.
                App.isDownload = true;
                Intent intent = new Intent(this, DownloadService.class);
                // In this branch, App.isHasVersion holds the download URL itself.
                intent.putExtra("downloadUrl", App.isHasVersion);
                startService(intent);
            }
        }
    }

    @Override
    public void onApiResult(boolean ok, String hint, ApiEnum tag, ReturnBean<?> rb,
                            Object extra) {
        // A successful answer leaves App.isHasVersion unchanged. Status 0 updates only the toast
        // and the row, and any other status goes to DownloadManager with the download link and
        // content text for its dialog.
        if (ok && rb != null) {
            final CheckUpdateBean checkUpdateBean = (CheckUpdateBean) rb.getObject();
            if (checkUpdateBean.getStatus() == 0) {
                ToastUtil.show(this, R.string.checking_no_newversion);
                stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
            } else {
                DownloadManager downloadManager = new DownloadManager(this,
                        checkUpdateBean.getDownload(), checkUpdateBean.getContent());
                downloadManager.showCheckDialog(checkUpdateBean.getStatus(), this);
                stvCheckUpdate.setRightString(getString(R.string.set_hasnewversion));
            }
        } else {
            ToastUtil.show(this, R.string.checking_no_newversion);
            // A failure or an empty answer sets the state to "0", so the next tap on the update
            // row shows a toast instead of asking the server again.
            App.isHasVersion = "0";
            stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
        }
    }
}
