/*
 * Shows one pushed location on a map. The PushMessageData in the "messagedata" extra supplies a
 * holder id, which is looked up in the database, plus the address and coordinates that build a
 * HolderPositionDto. The title and text views are filled by message type. The map view is created
 * first, receives the activity's lifecycle calls, and draws the position from both onMapReady and
 * onResume once holder and position exist. An empty address starts an asynchronous lookup whose
 * result is written only into that position object.
 */
package com.brasavel.capsule.ui.map;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.StringUtil;

/**
 * Push下来的定位详情显示
 */
public class PushMsgDetailMapActivity extends BaseActivity implements MapInterface.OnMapReadyListener, MapInterface.AddressCallback {
	@ViewInject(R.id.tv_remind_Info)
	private TextView tvRemid;

	@ViewInject(R.id.tv_timer_info)
	private TextView tvTime;

	@ViewInject(R.id.ll_mapview)
	private RelativeLayout mapContent;

	private HolderPositionDto positionDto;
	private MapInterface mMapView;
	private HolderBean holderBean;
	private PushMessageData messageData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_push_msg_detail_map, R.string.position_info, true);
		ViewUtils.inject(this);

		// Order matters: initData may call mMapView.getAddressAsync, so the map must already
		// exist.
		initMap(savedInstanceState);
		initData();
		Extras.NEED_REFRESH = false;
	}

	private void initData() {
		messageData = (PushMessageData)getIntent().getSerializableExtra("messagedata");
		// Finishing here leaves holderBean and positionDto null, so onResume and onMapReady draw
		// nothing.
		if (messageData == null) {
			finish();
			return;
		}
		// If this lookup returns null, the position is never drawn, though the text views are
		// still filled.
		holderBean = DBAdapter.getHolderById(this, messageData.getHolderId());
		positionDto = new HolderPositionDto();
		positionDto.setAddress(messageData.getAddress());
		positionDto.setLatitude(StringUtil.toDouble(messageData.getLatitude(), 0.0d));
		positionDto.setLongitude(StringUtil.toDouble(messageData.getLongitude(), 0.0d));

		if (StringUtil.isEmpty(positionDto.getAddress())) {
			mMapView.getAddressAsync(positionDto.getLatitude(), positionDto.getLongitude(), this);
		} 

		// Types 12 and 15 share a branch; any type not listed keeps the title set in onCreate and
		// leaves both text views unchanged.
		switch (messageData.getType()) {
			// 定位更新
			case 12 :
			case 15 :
				setTitle(getResources().getString(R.string.location_update));
				tvTime.setText(messageData.getDate());
				tvRemid.setText(messageData.getAddress());
				break;
			// SOS
			case 14 :
				setTitle(getResources().getString(R.string.sos_help));
				tvTime.setText(messageData.getDate());
				// Html.fromHtml returns styled text, but concatenating it with a String keeps only
				// its plain characters.
				String sosRemid = Html.fromHtml(getString(R.string.sos_remide)) + "\n" + messageData.getAddress();
				tvRemid.setText(sosRemid);
				break;
			// 电量低
			case 17 :
				setTitle(getResources().getString(R.string.message_type_elect));
				tvTime.setText(messageData.getDate());
				tvRemid.setText(messageData.getAddress());
				break;
			// 设置震动方式
			case 24 :
				setTitle(getResources().getString(R.string.set_frag_motor_pattern));
				tvTime.setText(messageData.getDate());
				// Types 24 and 20 show the message text with a suffix instead of the address.
				tvRemid.setText(messageData.getMsg() + getResources().getString(R.string.location_suffix));
				break;
			// 设置静音/普通模式
			case 20 :
				setTitle(getResources().getString(R.string.notification_static_switch));
				tvTime.setText(messageData.getDate());
				tvRemid.setText(messageData.getMsg() + getResources().getString(R.string.location_suffix));
				break;
				
			//打电话
			case 25:
				setTitle(getResources().getString(R.string.call_location_title));
				tvTime.setText(messageData.getDate());
				tvRemid.setText(messageData.getAddress());
				break;
				
				//开关机
			case 26:
				setTitle(getResources().getString(R.string.power_off_location_title));
				tvTime.setText(messageData.getDate());
				tvRemid.setText(messageData.getAddress());
				break;

			default :
				break;
		}

	}

	private void initMap(Bundle bundle) {
		mMapView = new GoogleMapView(this);
		mMapView.onMapCreate(bundle);
		mMapView.setOnMapReadyListener(this);
		// The implementation must itself be a View; index 0 puts the map behind the other children
		// of mapContent.
		mapContent.addView((View) mMapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mMapView.onMapSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		mMapView.onMapPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onMapResume();
		super.onResume();
		// The map may not be ready on the first resume, so onMapReady draws it too; this call
		// redraws whenever the activity comes back to the foreground.
		if (positionDto != null && holderBean != null) {
			mMapView.showPosistion(holderBean, positionDto);
		}

	}

	@Override
	protected void onDestroy() {
		mMapView.onMapDestroy();
		super.onDestroy();
	}

	@Override
	public void onGetAddressStart(double latitude, double longitude) {

	}

	@Override
	public void onGetAddress(double latitude, double longitude, boolean isShow, String address) {

		// Only positionDto changes here; tvRemid keeps the text set in initData.
		if (!isFinishing() && positionDto != null) {
			positionDto.setAddress(address);
		}

	}

	@Override
	public void onMapReady() {
		if (isFinishing()) {
			return;
		}

		if (positionDto != null && holderBean != null) {
			mMapView.showPosistion(holderBean, positionDto);
		}
	}
}
