/*
 * Scans codes through a camera preview, turns each scanned value into a device code and hands the
 * first valid one to AddNextActivity as EXTRA_IMEI, closing the scanner. The preview follows the
 * activity's pause, resume and destroy calls. Two buttons open the no-code help screen or manual
 * entry.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CameraPreview;
import com.brasavel.widget.ProgressHUD;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * 扫码界面
 */
public class CodeScanActivity extends BaseActivity implements CameraPreview.ScanCodeCallback, View.OnClickListener {
	private CameraPreview mPreview;

	static {
		// Loads the native iconv library when the class loads, before any preview exists.
		System.loadLibrary("iconv");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Portrait is requested before super.onCreate builds the views.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_code_scan, R.string.add_scan_ewm, R.string.manual_add, this, true);
		ViewUtils.inject(this);
		mPreview = new CameraPreview(this, this);
		FrameLayout pp = (FrameLayout) findViewById(R.id.cameraPreview);
		pp.addView(mPreview);
	}

	@Override
	protected void onPause() {
		mPreview.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPreview.resume();
	}

	@Override
	protected void onDestroy() {
		mPreview.release();
		super.onDestroy();
	}

	@Override
	public boolean onScanSymbols(SymbolSet symSet) {
		// The first symbol that passes the check wins; false is returned when none matched.
		for (Symbol symbol : symSet) {
			String result = symbol.getData();
			result = getCode(result);
			if (StringUtil.isIMEIOrBindCode(result)) {
				Intent intent = new Intent(this, AddNextActivity.class);
				intent.putExtra(AddNextActivity.EXTRA_IMEI, result);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return false;
	}

	public String getCode(String url) {
		String result = url.toLowerCase();
		if (result.contains("code=")) {
			result = result.substring(result.indexOf("code=") + 5, result.length());
		}
		return result;
	}

	@Override
	public void onCameraError() {
		// A camera failure shows an error and closes the scanner once the message is dismissed.
		ProgressHUD.dismissProgress(this, false, R.string.start_canera_error,
				new ProgressHUD.OnProgressDismissListener() {
			@Override
			public void onProgressDismiss(ProgressHUD progressHUD) {
				finish();
			}
		});
	}

	@OnClick({ R.id.ActScan_FindBtn, R.id.act_abs_btn_right })
	// 找不到ewm
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ActScan_FindBtn: // 找不到二维码
				Intent intent2 = new Intent(this, AddNoFindEwmActivity.class);
				startActivity(intent2);
				break;
			case R.id.act_abs_btn_right: // 手工添加
				// Opens entry with no extra, so the user types the code; the scanner stays open
				// underneath.
				Intent intent = new Intent(this, AddNextActivity.class);
				startActivity(intent);
				break;
		}

	}
}
