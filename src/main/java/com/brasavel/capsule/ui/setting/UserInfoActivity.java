/*
 * Shows and edits the signed-in user's profile. It first fills the screen from the user cached by
 * App, then asks the server for fresh data and redraws the fields when the GET_USERINFO result
 * arrives in onApiResult. The save button validates the nickname and phone, writes them into
 * currentUser and sends them along with any picture taken through handleTakePicture. The
 * UPDATE_USERINFO result stores the user back into App, then opens the main screen or goes back,
 * depending on the launching intent. Each request shows a ProgressHUD that onApiResult dismisses.
 */
package com.brasavel.capsule.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.PicassoUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;
import com.brasavel.widget.imageview.CircleImageView;

import org.json.JSONObject;

public class UserInfoActivity extends PictureActivity implements
		View.OnClickListener {
	/**
	 * Profile being shown; it is replaced by the server copy on GET_USERINFO and changed in place
	 * before a save.
	 */
	private User currentUser;
	@ViewInject(R.id.userAccount)
	private TextView userAccount;
	@ViewInject(R.id.userNickname)
	private CommonEditText userNickname;
	@ViewInject(R.id.userTel)
	private CommonEditText userTel;
	@ViewInject(R.id.userAvatar)
	private CircleImageView userAvatar;
	@ViewInject(R.id.btSave)
	private Button btSave;
	/**
	 * Value of the "isHave" extra; when it is "32", initData hides the phone field.
	 */
	private String mIsHave;
	/**
	 * Set from the "requested_by_app" extra; when true, a successful save opens the main screen
	 * instead of going back.
	 */
	private boolean needTelFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_userinfo, R.string.myInfo, true);
		mIsHave = getIntent().getStringExtra("isHave");
		ViewUtils.inject(this);
		initUserInfo();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed because initUserInfo reads its extras through getIntent; without it,
		// the old intent's "requested_by_app" value would still be used.
		setIntent(intent);
		mIsHave = intent.getStringExtra("isHave");
		initUserInfo();
	}

	/**
	 * Without a cached user, nothing is loaded and the app returns to login; otherwise the cached
	 * values show at once while the server request runs.
	 */
	private void initUserInfo() {
		currentUser = App.getUser(this);
		needTelFlag = getIntent().getBooleanExtra(
				"requested_by_app", false);
		if (currentUser != null) {
			initData();
			initView();
			ProgressHUD.showProgress(this, R.string.loading);
			SWHttpApi.getUserInfo(this, currentUser.getId());
		} else {
			App.exitToLogin(this);
		}
	}

	private void initView() {
		// Keeps the save button enabled only while the nickname is non-empty, so deleting its last
		// character disables saving.
		userNickname.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (userNickname.getText().length() > 0) {
					setSubmitEnable(true);
				} else {
					setSubmitEnable(false);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});
	}

	private void initData() {
		// Skips filling views once the activity is finishing or destroyed, since this also runs
		// from the server callback.
		if (!isFinishing() && !isDestroyed()) {
			PicassoUtils.LoadImage(this, currentUser.getAvatar(),
					userAvatar, R.drawable.app_avatar_def,
					R.drawable.app_avatar_def, R.drawable.app_avatar_def);
			// The stored mobile is shown with each "$" replaced by "@".
			String mobile = currentUser.getMobile().replace("$", "@");
			if ("32".equals(mIsHave)) {
				userTel.setVisibility(View.GONE);
			} else {
				userTel.setVisibility(View.VISIBLE);
			}
			userAccount.setText(mobile);
			userNickname.setText(currentUser.getNickName());
			userTel.setText(currentUser.getTel());
		}
	}

	/**
	 * Changes the enabled state and the background together, so the button only looks active when
	 * it can be pressed.
	 */
	private void setSubmitEnable(boolean enable) {
		if (enable) {
			btSave.setEnabled(true);
			btSave.setBackgroundResource(R.drawable.bg_corner_verification_click);
		} else {
			btSave.setEnabled(false);
			btSave.setBackgroundResource(R.drawable.bg_corner_verification);
		}
	}

	@Override
	@OnClick({ R.id.userAvatar, R.id.btSave })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userAvatar:
			showPopupMenu();
			break;
		case R.id.btSave:
			// Spaces are stripped before checking, so " 12 345 678 " becomes "12345678", which has
			// 8 characters and fails the length check below.
			String newNick = userNickname.getText().toString()
					.replace(" ", "");
			String newTel = userTel.getText().toString()
					.replace(" ", "");
			if (StringUtil.isEmpty(newNick)) {
				ToastUtil.show(this, R.string.add_capsule_nickname_hint);
				return;
			} else if (StringUtil.isEmpty(newTel)) {
				ToastUtil.show(this, R.string.register_cell_phone_empty);
				return;
			} else if (newTel.length() < 9) {
				ToastUtil.show(this, R.string.user_telephone_input);
				return;
			}
			// The in-memory user changes before the request is sent; it is only stored into App
			// once UPDATE_USERINFO succeeds.
			currentUser.setNickName(newNick);
			currentUser.setTel(newTel);

			// picPath stays null unless handleTakePicture has run.
			SWHttpApi.updateUserInfo(this, currentUser.getId(), newNick,
					newTel, picPath);
			ProgressHUD.showProgress(this, R.string.saving);
			break;
		}
	}

	@Override
	public void onApiResult(boolean ok, String info, ApiEnum api,
			ReturnBean<?> r, Object extra) {
		if (ok) {
			ProgressHUD.dismissProgress(this);
			switch (api) {
			case GET_USERINFO:
				// Builds a new User from the returned bean with an empty alias, caches it in App
				// and redraws the fields from it.
				Oauth2LoginBean bean = (Oauth2LoginBean) r.getObject();
				User u = new User();
				u.setId((int) bean.getMemberId());
				u.setAlias("");
				u.setNickName(bean.getNickName());
				u.setMobile(bean.getMobile());
				u.setAvatar(bean.getAvatar());
				u.setGender(bean.getGender());
				u.setTel(bean.getTel());
				App.setUser(this, u);
				currentUser = u;
				initData();
				break;
			case UPDATE_USERINFO:
				try {
					// fileUrl is copied into the avatar only when isUploadFile is 1; a parse
					// failure is printed, and the user is still stored and the screen left.
					JSONObject obj = JsonUtil.fromObject(r.getObject());
					if (obj.getInt("isUploadFile") == 1) {
						currentUser.setAvatar(obj
								.getString("fileUrl"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				App.setUser(this, currentUser);
				if(needTelFlag){
					App.startMain(this, true);
				} else {
					onBackPressed();
				}
				break;
			default:
				break;
			}
		} else {
			// A failure dismisses the progress with a message that depends on which request
			// failed.
			switch (api) {
			case GET_USERINFO:
				ProgressHUD.dismissProgress(this, false,
						R.string.progress_dialog_msg_failed_default);
				break;
			case UPDATE_USERINFO:
				ProgressHUD.dismissProgress(this, false, R.string.revise_failed);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Local path of the last picture passed to handleTakePicture; the next save sends it.
	 */
	private String picPath;

	@Override
	public void handleTakePicture(String imgPath) {
		picPath = imgPath;
		PicassoUtils.LoadImage(this, picPath, userAvatar, R.drawable.head_iamge_bg,
				R.drawable.head_iamge_bg, R.drawable.head_iamge_bg);
		setSubmitEnable(true);
		LogUtils.e("handleTakePicture");
	}
}
