/*
 * Dialog-style screen for an SOS push message passed as the messagedata extra: it shows the
 * sender's name, the time and the address, and reuses itself for a new message through
 * onNewIntent. When the message has no address but has coordinates, getAddress reverse-geocodes
 * them on a worker thread, stores the text with DBAdapter and shows it only if that message is
 * still on screen. The look button opens the map detail when both coordinates are nonzero, and in
 * either case marks the message read and closes.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.OreoFixUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.util.List;

public class SOSDialogActivity extends Activity {

	@ViewInject(R.id.tv_message)
	private TextView tv_message;
	@ViewInject(R.id.tv_time)
	private TextView tv_time;
	@ViewInject(R.id.tv_adress)
	private TextView tv_adress;

	private Bundle bundle;
	private String time;
	private long holderId;
	private String lat;
	private String lon;
	private PushMessageData data = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs only on API level 26 for a translucent or floating window, and before
		// super.onCreate.
		if (Build.VERSION.SDK_INT == 26 && OreoFixUtil.isTranslucentOrFloating(this)) {
      OreoFixUtil.fixOrientation(this);
    }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_baidu_sos_dialog);
		ViewUtils.inject(this);
		setFinishOnTouchOutside(false);
		
		setContent(getIntent());
		
	}
	
	private void setContent(Intent intent) {
		bundle = intent.getExtras();
		if(bundle != null){
			data = (PushMessageData)bundle.getSerializable("messagedata");
			String name = String.format(getString(R.string.act_sos_meeage),data.getName());
			time = data.getDatatime();
			holderId = data.getHolderId();
			lat = data.getLatitude();
			lon = data.getLongitude();
			String adress = data.getAddress();
			tv_message.setText(name);
			tv_time.setText(time);
			
			data.setDatatime(time);
			// Bundle.getLong gives 0 when no messageId extra is present.
			data.setMessageId(bundle.getLong("messageId"));
			// An address counts only when it is longer than one character; otherwise the field is
			// cleared until geocoding fills it.
			if(adress!=null&&adress.length()>1){
				tv_adress.setText(adress);
			}else{
				tv_adress.setText("");
				if(!TextUtils.isEmpty(lat)&&!TextUtils.isEmpty(lon)){//有经纬度
					getAddress(Double.parseDouble(lat), Double.parseDouble(lon));
				}
			}
		}
	}
	

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		setContent(i);
	}

	@OnClick({R.id.btn_look,R.id.btn_close})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_look:
			// Degrees are scaled to millionths and truncated: "116.397" gives 116397000, while an
			// empty string or anything under 0.000001 gives 0 and shows the toast instead.
			int longitude = (int) (StringUtil.isEmpty(lon)?0:Double.parseDouble(lon)*1E6);
			int latitude = (int) (StringUtil.isEmpty(lat)?0:Double.parseDouble(lat)*1E6);
			if(longitude==0||latitude==0){
				ToastUtil.show(this, getString(R.string.coordinate_info));
			}else{
				Intent intent = new Intent(this,PushMsgDetailMapActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			DBAdapter.updateIsReadBy(this,time,holderId);
			finish();
			break;
		case R.id.btn_close:
			finish();
			break;
		}
	}
	
private void getAddress(final double latitude, final double longtitude){
		
	// One-element array so the worker can write to it; it stays empty when no address is found,
	// and that empty text is still stored.
	final String[] mFinalAddressText = {""};
	// Snapshot of the message; the UI check compares it with data so that a result for an older
	// message doesn't overwrite a newer message's address.
	final PushMessageData msgData = data;
	if(latitude>-90&&latitude<90&&longtitude>-180&&longtitude<180){
	new Thread(new Runnable() {
			
			@Override
			public void run() {
				try { 
					Geocoder gc = new Geocoder(SOSDialogActivity.this);
					String textLine = "";
					// Blocking lookup of at most one result, which is why it runs on the worker
					// thread.
					List<Address> list = gc.getFromLocation(latitude,longtitude, 1); // 解析经纬度
					if (list != null && !list.isEmpty()) { 
						Address address = list.get(0); 
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							textLine += i == 0 ? address.getAddressLine(i)
									: ("\n" + address.getAddressLine(i)); 
						}
						mFinalAddressText[0] = textLine;
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							DBAdapter.updateMessageAdress(SOSDialogActivity.this,mFinalAddressText[0],msgData);
							if (msgData == data) {
								tv_adress.setText(mFinalAddressText[0]);
							}
						}
					});
				} catch (Exception e) {
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							tv_adress.setText(R.string.adress_loading);
						}
					});
				}
			}
		}).start();
	}
	}
}
