/*
 * Shows a QR code and the identifiers for one device, and lets the user drop it: an admin unbinds
 * it, anyone else stops following it. onCreate reads the user and holder from the intent extras,
 * then asks the server for QR info. The result arrives in onApiResult, and setQRImage draws it.
 * The cancel button opens a confirmation dialog that sends either an unbind or a cancel-follow
 * request. On success, onApiResult deletes the holder's local data and chat messages, then returns
 * to MainTabActivity. The QR and logo bitmaps stay in fields and are recycled in onDestroy.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.QRCodeInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.QRCodeUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.MessageDialog;
import com.brasavel.widget.ProgressHUD;

/**
 * @description 设备的二维码Activity
 */
public class HolderQRActivity extends BaseActivity implements BaseApi.Callback {
	@ViewInject(R.id.icapsoo_image)
	private ImageView ivQRCode;
	@ViewInject(R.id.bind_code_layout)
	private LinearLayout bindCodeLayout;
	private User currentUser;
	private HolderBean currentHolder;

	@ViewInject(R.id.holder_imei_code)
	private TextView tvIMEICode;
	@ViewInject(R.id.holder_bind_code)
	private TextView tvBindCode;
	@ViewInject(R.id.cancel_button)
	private Button btnCancel;

	private Bitmap mLogBitmap;
	private Bitmap mQRBitmap;
	private MessageDialog dialog;

	/**
	 * Lets the anonymous dialog listeners pass this activity as the Context and API callback.
	 */
	private HolderQRActivity act;


	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.act_qrcode, R.string.device_info, true);
		ViewUtils.inject(this);
		act = this;

		// 验证是否有用户信息，没有则重新登录
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		// Returning right after leaving for login matters because the rest of onCreate relies on
		// currentUser.
		if (currentUser == null) {
			App.exitToLogin(this);
			return;
		}

		// 验证是否有胶囊信息，无胶囊则关闭页面
		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		if (currentHolder == null) {
			finish();
			return;
		}

		// The QR image and the cancel button are sized from the screen width before any content is
		// loaded.
		int width = getScreenWidth();
		setViewDimension(width);

		if (currentHolder.isAdmin()) {
			btnCancel.setText(getResources().getString(R.string.unbound));
		}

		// The bind code row stays hidden until the server's QR info holds a non-empty bind code.
		bindCodeLayout.setVisibility(View.GONE);
		tvIMEICode.setText(currentHolder.getImei());

		// The request is asynchronous: its GET_QR_CODE_2 result reaches onApiResult, which also
		// dismisses this progress HUD.
		SWHttpApi.getDeviceQRCodeInfo(this, currentHolder.getHolderId());
		ProgressHUD.showProgress(act, R.string.getting_infomation);
	}

	/**
	 * 设置二维码图片
	 */
	private void setQRImage(QRCodeInfo qrCodeInfo) {

		if (mLogBitmap == null) {
			mLogBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.logo);
		}
		// Keeps the old bitmap so it can be recycled only after the ImageView has switched to the
		// new one. Recycling it earlier would leave the view drawing a recycled bitmap.
		Bitmap bitmap = mQRBitmap;
		// Encodes the bind code when present, otherwise the IMEI, as a 220dp square with the logo
		// embedded.
		if (StringUtil.isEmpty(qrCodeInfo.getBindCode()))
			// 获取二维码图片
			mQRBitmap = QRCodeUtils.createImage(qrCodeInfo.getImei(),
					CommonUtils.dip2px(this, 220), CommonUtils.dip2px(
							this, 220), mLogBitmap);
		else
			// 获取二维码图片
			mQRBitmap = QRCodeUtils.createImage(qrCodeInfo.getBindCode(),
					CommonUtils.dip2px(this, 220), CommonUtils.dip2px(
							this, 220), mLogBitmap);
		// 设置二维码图片
		ivQRCode.setImageBitmap(mQRBitmap);
		if (bitmap != null) {
			bitmap.recycle();
		}
		setLayoutState(qrCodeInfo);
	}

	/**
	 * 隐藏或显示相应的信息
	 */
	private void setLayoutState(QRCodeInfo qrCodeInfo) {
		// Does nothing if no holder was set.
		if (currentHolder == null) {
			return;
		}
		tvIMEICode.setText(qrCodeInfo.getImei());
		if (StringUtil.isEmpty(qrCodeInfo.getBindCode())) {
			bindCodeLayout.setVisibility(View.GONE);
		} else {
			bindCodeLayout.setVisibility(View.VISIBLE);
			tvBindCode.setText(qrCodeInfo.getBindCode());
		}
	}

	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int width = wm.getDefaultDisplay().getWidth();
		return width;
	}

	private void setViewDimension(int screenWidth) {
		ViewGroup.LayoutParams params = ivQRCode.getLayoutParams();
		// The size is 80% of the width, e.g. 1080 px gives 864 px. That value is used for both
		// sides of the QR view and for the button's width.
		int size = (int) (screenWidth * 0.8);
		params.width = size;
		params.height = size;
		ivQRCode.setLayoutParams(params);
		ViewGroup.LayoutParams params3 = btnCancel.getLayoutParams();
		params3.width = size;
		btnCancel.setLayoutParams(params3);
	}

	@OnClick({ R.id.cancel_button })
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cancel_button:
			showDialog();
			break;
		}
	}

	private void showDialog() {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_cancel_attention, null);
		Button btn_sbgg = (Button) layout.findViewById(R.id.btn_sbgg);
		Button btn_add = (Button) layout.findViewById(R.id.btn_add);
		TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
		TextView tv_message = (TextView) layout.findViewById(R.id.tv_message);
		// The dialog's title and message follow the same admin check that set the button label in
		// onCreate.
		if (currentHolder.isAdmin()) {
			tv_title.setText(R.string.unbound);
			tv_message.setText(R.string.unbund_after);
		} else {
			tv_title.setText(R.string.cancel_focused);
			tv_message.setText(R.string.unattention_after);
		}

		dialog = new MessageDialog(this, R.style.dw_dialog, layout);
		dialog.show();
		// 确定
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentHolder.isAdmin()) {

					// Unbinding uses the holder stored as current in the database, not
					// currentHolder from the intent. It needs a non-zero id and a non-empty IMEI;
					// otherwise the user is asked to log in again.
					HolderBean holderBean = DBAdapter.getCurrentHolder(act);
					if (holderBean != null && holderBean.getHolderId() != 0
							&& holderBean.getImei() != null
							&& !holderBean.getImei().equals("")) {

						ProgressHUD.showProgress(act, R.string.unbound);
						SWHttpApi.unBoundDevice(act,
								holderBean.getHolderId(), holderBean.getImei());
					} else {
						Toast.makeText(act, R.string.set_again_login, Toast.LENGTH_SHORT).show();
					}

				} else {
					// Cancelling a follow sends the logged-in user's id as a string along with
					// this holder's id.
					final String mAppSn = "" + App.getUser(act).getId();
					if (DBAdapter.getCurrentHolder(act) != null) {
						ProgressHUD.showProgress(act, R.string.canceling);
						SWHttpApi.cancelFollow(act, mAppSn,
								String.valueOf(currentHolder.getHolderId()));
					} else {
						ToastUtil.show(
								act,
								R.string.set_again_login);
					}
				}
				// The dialog closes right after the choice, whether or not a request was sent.
				dialog.dismiss();
			}
		});
		// 取消
		btn_sbgg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onApiResult(boolean result, String msg, ApiEnum type,
			ReturnBean<?> rBean, Object params) {
		// The progress HUD is dismissed before dispatching on the result type, so every success
		// path clears it.
		if (result) {
			ProgressHUD.dismissProgress(this);
			switch (type) {
			case CANCEL_FOLLOW:
				// 取消关注成功，删除本地胶囊及其数据
				DBAdapter.delHolder(this,
						currentHolder);
				AmrManager.getManager(this).clearMessage(
						String.valueOf(currentUser.getId()),
						String.valueOf(currentHolder.getHolderId()));
				AmrManager.getManager(this).clearGrouoChatMessage(
						String.valueOf(currentUser.getId()),
						String.valueOf(currentHolder.getHolderId()));
				DBAdapter.deletePushDataByHolderId(this,
						currentHolder.getHolderId());
				// Once the last holder is removed, all local data is cleared.
				if (DBAdapter.getHolders(this).size() == 0) {
					DBAdapter.delAllData(this);
				}
				Toast.makeText(this,
						getResources().getString(R.string.cancel_succeed), 0)
						.show();

				// CLEAR_TOP returns to an existing MainTabActivity and closes the activities above
				// it. The extra asks it to refresh the device list.
				Intent he = new Intent(this, MainTabActivity.class);
				he.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				he.putExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", true);
				startActivity(he);
				finish();
				break;
			case UNBOUND_DEVICE:
				AmrManager.getManager(this).clearMessage(
						String.valueOf(currentUser.getId()),
						String.valueOf(currentHolder.getHolderId()));
				AmrManager.getManager(this).clearGrouoChatMessage(
						String.valueOf(currentUser.getId()),
						String.valueOf(currentHolder.getHolderId()));
				// An unbind clears all push messages, not just this holder's, and deletes the
				// database's current holder.
				DBAdapter.clearPushMessage(this);
				DBAdapter.delHolder(this,
						DBAdapter.getCurrentHolder(this));
				if (DBAdapter.getHolders(this).size() == 0) {
					DBAdapter.delAllData(this);
				}

				Intent intent = new Intent(this, MainTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", true);
				startActivity(intent);
				finish();
				break;
			case GET_QR_CODE_2:
				// Skips drawing if the activity is already closing, since the response can arrive
				// after finish.
				if (!isFinishing())
					setQRImage((QRCodeInfo) rBean.getObject());
				break;
			}
		} else {
			// On failure, shows the server's message when a response body exists, otherwise a
			// generic request-failure text.
			if (rBean != null)
				ProgressHUD.dismissProgress(this, false, rBean.getMessage());
			else
				ProgressHUD.dismissProgress(this, false, R.string.request_failure);
		}
	}

	@Override
	protected void onDestroy() {
		// Both bitmaps are recycled and nulled here because only this activity holds them.
		if (mLogBitmap != null) {
			mLogBitmap.recycle();
			mLogBitmap = null;
		}
		if (mQRBitmap != null) {
			mQRBitmap.recycle();
			mQRBitmap = null;
		}

		super.onDestroy();
	}
}
