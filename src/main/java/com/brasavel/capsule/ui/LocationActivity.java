/*
 * Shows one holder on a map fragment and keeps it current from local broadcasts. The holder and
 * user come from the intent extras current_holder and current_user, and initView creates or reuses
 * the MapFragment inside a RelativeLayout built in code with id map_content. Location-change and
 * holder-info-change broadcasts only post a message to mHander, which then reads the latest
 * position or holder from DBAdapter and pushes it into the fragment. onPostResume and onPause pass
 * visibility to the fragment, and onDestroy unregisters the receivers and drops pending messages.
 */
package com.brasavel.capsule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lidroid.xutils.ViewUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.MapFragment;

/**
 * LocationActivity activity,show current holder's position on map,
 * refresh current fragment when location change.
 *
 */
public class LocationActivity extends BaseActivity {
    /**
     * LOG TAG
     */
    private static final String TAG = "LocationActivity";
    
    private User currentUser;

    private HolderBean currentHolder;

    public static final int MSG_REFRESH_LOC = 0;

    public static final int MSG_REFRESH_PAGER = 1;
    
    private MapFragment mapFrag;

    /**
     * Created on the main thread, so both refreshes run there; the receivers below ignore the
     * broadcast's contents and only post MSG_REFRESH_LOC or MSG_REFRESH_PAGER.
     */
    public Handler mHander = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == MSG_REFRESH_LOC) {
		refreshPosition();
	    } else if (msg.what == MSG_REFRESH_PAGER) {
		refreshHolderInfo();
	    }
	}
    };
    
    private BroadcastReceiver mLocReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    mHander.sendEmptyMessage(MSG_REFRESH_LOC);
	}
    };

    private BroadcastReceiver mHolderReciver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    mHander.sendEmptyMessage(MSG_REFRESH_PAGER);
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	RelativeLayout contentView = new RelativeLayout(this);
	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	// The fragment is added under this id and found again by it, so it must stay map_content.
	contentView.setId(R.id.map_content);
	contentView.setLayoutParams(rlp);
	contentView.setBackgroundColor(getResources().getColor(R.color.black));
	setContentView(contentView, R.string.location, true);
	ViewUtils.inject(this); 
	initView();
	registerDataChangeReceiver();
    }
    
    private void registerDataChangeReceiver() {
	// Unregistering first keeps a repeat call from registering the same receiver twice, which
	// would deliver each broadcast twice.
	unregisterLocalReceiver();
	LocalBroadcastManager.getInstance(this).registerReceiver(mLocReceiver, new IntentFilter("com.brasavel.capsule.intent.action.ACTION_LOCATION_CHANGE"));
	LocalBroadcastManager.getInstance(this).registerReceiver(mHolderReciver, new IntentFilter("com.brasavel.capsule.intent.action.ACTION_HOLDER_INFO_CHANGE"));
    }
    
    private void unregisterLocalReceiver() {
	LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocReceiver);
	LocalBroadcastManager.getInstance(this).unregisterReceiver(mHolderReciver);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	setIntent(intent);
	// Reads the new intent's holder; because mapFrag already exists, the fragment is refreshed
	// rather than replaced, and the new user extra is not passed to it.
	initView();
    }

    private void initView() {
	currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
	currentUser = (User) getIntent().getSerializableExtra("current_user");
	if (mapFrag == null) {
	    // One restored with the activity was made for this intent's holder and has no views yet.
	    mapFrag = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_content);
	    if (mapFrag == null) {
		mapFrag = MapFragment.newInstance(currentHolder, currentUser, false);
		getSupportFragmentManager().beginTransaction().add(R.id.map_content, mapFrag).commit();
	    }
	} else {
	    mapFrag.refreshHolderInfo(currentHolder);
	}
    }

    /**
     * get or refresh current holder position, 
     * show current fragment map. 
     */
    private void refreshPosition() {
	HolderPositionDto info = null; 
	if (currentHolder != null) {
	    info = DBAdapter.getLastPosition(this, currentHolder.getHolderId());
	}
	// Nothing to show without a holder from the intent, a fragment, or a stored position.
	if (mapFrag == null || info == null) {
	    return;
	}
	// Bounds are strict and 0.0 on either axis counts as no fix: (39.9, 116.4) gives true, while
	// (0.0, 116.4) or (90, 10) gives false; the position is passed either way with that flag.
	if(info.getLatitude()>-90&&info.getLatitude()<90&&info.getLongitude()>-180&&info.getLongitude()<180
		&&info.getLatitude() != 0.0&&info.getLongitude() != 0.0){
	    mapFrag.refreshPosition(info, true);
	}else{
	    mapFrag.refreshPosition(info, false);
	}
    }

    /**
     * when holder info change, refresh fragment.
     */
    private void refreshHolderInfo() {
	// A null intent holder skips this; otherwise the holder is replaced with DBAdapter's current
	// holder, not looked up by the previous id.
	if (currentHolder == null || mapFrag == null) {
	    return;
	}
	currentHolder = DBAdapter.getCurrentHolder(this);
	mapFrag.refreshHolderInfo(currentHolder);
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    protected void onPostResume() {
	super.onPostResume();
	// initView in onCreate always assigns mapFrag before this runs.
	mapFrag.setViewVisibleHint(true);
    }
    
    @Override
    protected void onPause() {
	super.onPause();
	mapFrag.setViewVisibleHint(false);
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
	finish();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	unregisterLocalReceiver();
	// A null token removes every pending message, so no refresh runs after the activity is gone.
	mHander.removeCallbacksAndMessages(null);
    }


}
