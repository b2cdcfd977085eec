/*
 * Dialog-style SOS alert that shows only the holder's name, found in DBAdapter by the holderId
 * extra. The look button opens MainTabActivity with that holderId and cmd 2, then closes.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.OreoFixUtil;

public class SOSDialogNoAddressActivity extends Activity {

	@ViewInject(R.id.tv_message)
	private TextView tv_message;

	private long holderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT == 26 && OreoFixUtil.isTranslucentOrFloating(this)) {
      OreoFixUtil.fixOrientation(this);
    }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_android_device_sos_dialog);
		ViewUtils.inject(this);
		// Outside taps don't close it; only the two buttons do.
		setFinishOnTouchOutside(false);
		
		// A missing extra gives 0; if no holder matches, the message text keeps its layout
		// default.
		holderId = getIntent().getLongExtra("holderId", 0L);
		HolderBean holderBean = DBAdapter.getHolderById(this, holderId);
		if (holderBean != null) {
			String name = String.format(getString(R.string.sosDialogMessage),holderBean.getHolderName());
			tv_message.setText(name);
		}
	}

	@OnClick({R.id.btn_look,R.id.btn_close})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_look:
			Intent intent = new Intent(this,MainTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			// SINGLE_TOP lets an instance already on top receive this intent in onNewIntent
			// instead of a new one being created.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("holderId", holderId);
			intent.putExtra("cmd", 2);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_close:
			finish();
			break;
		}
	}
}
