/*
 * Lets the user add, view or edit a security zone for a holder and send it to the server; a zone
 * has a name, a centre, a radius and a weekly time window. onCreate reads the holder and the
 * optional zone from the intent. It then opens add mode or view mode and centres the map on the
 * holder's last stored position, or asks the map for a location. The centre comes from a map
 * address callback, from the address search screen, or from the device's last known location when
 * the search returns the "you_location" flag. The radius comes from the seek bar and the time
 * window from the time setting screen. saveSecurityZone sends a create or edit request, and
 * onApiResult closes the screen after success.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.GoogleMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.List;
import java.util.Locale;

public class SecurityZoneSetActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, MapInterface.AddressCallback, MapInterface.OnMapReadyListener  {

    /**
     * EXTRA_HOLDER and EXTRA_ZONE are read in onCreate. isChoseYouLaction is read from the address
     * search result.
     */
    public static final String EXTRA_HOLDER = "holder";
    public static final String EXTRA_ZONE = "zone";
    /**
     * These keys have the same strings that onClick and onActivityResult write and read as
     * literals.
     */
    public static final String HOLDER_LATITUDE = "latitude";
    public static final String HOLDER_LONGITUDE = "longitude";
    public static final String HOLDER_ADDRESS = "address";
    public static final String isChoseYouLaction = "you_location";

    private static final int DEFAULT_ZOOM = 15;
    private final LatLng mDefaultLocation = new LatLng(-33.8523341, 151.2106085);
    /**
     * Becomes true when any result in a permission reply is granted, and nothing here sets it back
     * to false.
     */
    private boolean mLocationPermissionGranted;

    /**
     * Request code that onRequestPermissionsResult matches before it acts on a reply.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    @ViewInject(R.id.sec_zone_tv_click_to_edit)
    private TextView mClickToEditTv;
    @ViewInject(R.id.sec_zone_tv_click_to_edittime)
    private TextView mClickToEditTime;

    @ViewInject(R.id.search_image)
    private ImageView serchImage;

    @ViewInject(R.id.sec_zone_tv_name)
    private TextView mHomeName;
    @ViewInject(R.id.sec_zone_tv_address)
    private TextView mHomeAddressTv;
    @ViewInject(R.id.sec_zone_tv_repeat_time)
    private TextView mRepeatTime;

    @ViewInject(R.id.sec_zone_tv_right)
    private TextView mRightTv;
    @ViewInject(R.id.sec_zone_icon_home)
    private ImageView mHomeImg;
    @ViewInject(R.id.sec_zone_layout_content)
    private RelativeLayout mContentLayout;
    @ViewInject(R.id.sec_zone_seekbar_radius)
    private SeekBar mSeekbar;

    /**
     * Built once in onCreate and shown again by each later rename.
     */
    private EditZoneDialog mDialog;
    /**
     * Radius sent to the server. The seek bar maps progress p to p + 200, and onCreate clamps a
     * loaded zone's radius to 200..2000.
     */
    private int mRadius = 500;

    /**
     * Filled by the fused location client in onMapReady; it is the centre used when the search
     * screen returned the "you_location" flag.
     */
    private Location mLastKnownLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";

    private CameraPosition mCameraPosition;

    private MapInterface mMapView;
    /**
     * Chosen centre as (latitude, longitude). Null means no centre is chosen, and then saving
     * without the device-location flag is refused.
     */
    private Pair<Double, Double> mLocation;
    private HolderBean mHolder;

    /**
     * isEdit changes only through setEditEnable and gates renaming, time editing and saving.
     * mIschoseYourLocation comes from the search result and picks which position saveSecurityZone
     * sends.
     */
    private boolean isEdit, mIschoseYourLocation;

    /**
     * Null means add mode. After a successful save it is replaced by a bean holding only the id
     * returned by the server.
     */
    private SecurityZoneBean mZone;

    /**
     * weekTime holds one '0' or '1' per day, and weektime2text matches each position to an entry
     * of R.array.week_days_short.
     */
    private String startHours/*start time*/, endHours/*end time*/, weekTime/*binary repeat time*/;
    private String start_endHours/*start time - end time*/;

    private String mLikelyPlaceNames[];
    private String mLikelyPlaceAddresses[];
    private String mLikelyPlaceAttributions[];
    private LatLng mLikelyPlaceLatLngs[];
    /**
     * Address of the device position, set on the UI thread by setShowAdress and shown when the
     * search returns the device-location flag.
     */
    private String yourCurrentPosition;


    /**
     * ZONE_ADDRESS_SEARCH_CODE is checked in onActivityResult. The time screen's reply is matched
     * there by result code instead.
     */
    private int ZONE_ADDRESS_SEARCH_CODE = 106;
    private int ZONE_SET_REQUEST_CODE = 105;

    /**
     * Holder position stored in the local database, passed to the address search as its starting
     * point.
     */
    HolderPositionDto latestPosition = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder extra must be present, because isAdmin is called on it at once.
        mHolder = (HolderBean) getIntent().getSerializableExtra(EXTRA_HOLDER);
        // 管理员才能编辑
        if (mHolder.isAdmin()) {
            // Admins get a right-hand title button wired to this activity's onClick; other users
            // get the plain layout.
            setContentViewWithRightText(R.layout.act_set_security_zone, R.string.add_security_setting, R.string.save,
                    this, true);
        } else {
            setContentView(R.layout.act_set_security_zone, R.string.add_security_setting, true);
        }

        // Injection must follow setContentView so the annotated views exist. initMapView needs
        // mContentLayout to be injected first.
        ViewUtils.inject(this);
        initMapView(savedInstanceState);

        if(mHolder!=null) latestPosition = DBAdapter.getLastPosition(this,mHolder.getHolderId());

        mDialog = new EditZoneDialog(this);
        mSeekbar.setOnSeekBarChangeListener(this);
        mZone = (SecurityZoneBean) getIntent().getSerializableExtra(EXTRA_ZONE);

        // Add mode: the form is editable and the name dialog opens at once, so the zone is named
        // first.
        if (mHolder.isAdmin() && mZone == null) {
            setTitle(R.string.add_security_setting);
            setEditEnable(true);

            mDialog.show( mHomeName.getText().toString());

            //Set the default time window (08:00-18:00, every day)
            start_endHours="08:00-18:00";
            startHours="08:00";
            endHours="18:00";
            weekTime= "1111111";
            mRepeatTime.setText(start_endHours + weektime2text(weekTime));

        } else if(mZone != null){
            setEditEnable(false);
            setTitle(R.string.security_setting);
            mHomeName.setText(mZone.getRailName());
            startHours=mZone.getStartHours();
            endHours=mZone.getEndHours();
            weekTime=mZone.getWeekTime();
            start_endHours=startHours+"-"+endHours;

            mRepeatTime.setText(start_endHours + weektime2text(weekTime));

            mHomeName.setText(mZone.getRailName());
            mHomeAddressTv.setText(mZone.getAddress());
            mHomeImg.setImageResource(mZone.isHome(this) ? R.drawable.icon_sec_zone_1 : R.drawable.icon_sec_zone_2);
            // Example: a stored radius of 2500 is clamped to 2000 and gives progress 1800; a
            // radius of 150 becomes 200 and gives progress 0.
            mRadius = (int) mZone.getRadius();
            mLocation = new Pair<>(mZone.getLatitude(), mZone.getLongitude());
            if (mRadius < 200) {
                mRadius = 200;
            } else if (mRadius > 2000) {
                mRadius = 2000;
            }
            // A changed progress calls onProgressChanged, which computes the same mRadius back
            // from progress + 200.
            mSeekbar.setProgress(mRadius - 200);
        }

        if (mHolder.getIsAdmin() != 1) {
            setTitleRightMode(0, 0, null);
        }
        // Label shows the radius followed by the unit string, for example 500 in add mode.
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius, getString(R.string.mile)));

        // With no stored position the map is asked to locate; otherwise it is centred on the
        // holder's last stored coordinates.
        HolderPositionDto lastPosition = DBAdapter.getLastPosition(this, mHolder.getHolderId());
        if (lastPosition == null) {
            mMapView.requestLocation();
        } else {
            mMapView.setDefaultCenter(lastPosition.getLatitude(), lastPosition.getLongitude());
        }


    }

    /**
     * Creates the Google map view, passes it the saved state, registers this activity for address
     * and ready callbacks, and adds it to the content layout. It must run after injection and
     * before any other use of mMapView.
     */
    private void initMapView(Bundle bundle) {
            mMapView = new GoogleMapView(this);
        mMapView.onMapCreate(bundle);
        mMapView.setAddressCallback(this);
        mMapView.setOnMapReadyListener(this);
        // Index 0 puts the map beneath the other children of the content layout.
        mContentLayout.addView((View) mMapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Redraws the zone at the current centre and radius after the map resumes. With no centre it
     * draws with zero coordinates and radius.
     */
    @Override
    protected void onResume() {
        mMapView.onMapResume();
        super.onResume();
        if (mLocation != null) {
            mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, false);
        } else {
            mMapView.showSecurityZone(mHolder, 0, 0, 0, false);
        }

    }

    /**
     * Draws the zone the same way as onResume, then reads the device's last location so that its
     * address can be resolved into yourCurrentPosition. It is also called again when a location
     * permission is granted.
     */
    @Override
    public void onMapReady() {
        if (mLocation != null) {
            mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, false);
        } else {
            mMapView.showSecurityZone(mHolder, 0, 0, 0, false);
        }

        // The client is created on each call, including the call made again after a permission
        // reply.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // The last location is read once fine or coarse location permission is held. Without either,
        // it is asked for, and onRequestPermissionsResult reads it when allowed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return;
        }
        mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                // A successful task can still give null when no location is cached.
                // mLastKnownLocation is then null, and saving with the device location is refused.
                if (task.isSuccessful()) {
                    // Remember the device location and resolve its address.
                    mLastKnownLocation = task.getResult();
                    if(mLastKnownLocation != null){
                        setShowAdress(mLastKnownLocation.getLatitude(),mLastKnownLocation.getLongitude());
                    }

                }
            }
        });
    }



    /**
     * Handles the reply to the location permission request made in onMapReady.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            return;
        }
        // Either fine or coarse location is enough. An empty result array leaves the flag as it
        // was.
        for (int result : grantResults) {
            mLocationPermissionGranted |= result == PackageManager.PERMISSION_GRANTED;
        }
        // Allowed, the last location is read as when the map became ready.
        if (mLocationPermissionGranted) {
            // Runs all of onMapReady again, so the zone is redrawn before the location is read.
            onMapReady();
        }
    }

    /**
     * The map view needs the pause, resume and destroy calls forwarded from this lifecycle.
     */
    @Override
    protected void onPause() {
        mMapView.onMapPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onMapDestroy();
        super.onDestroy();
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * While the user drags, only the label changes; the map is redrawn in onStopTrackingTouch.
     * Example: progress 300 gives a radius of 500.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mRadius = seekBar.getProgress() + 200;
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius, getString(R.string.mile)));
    }

    /**
     * Stores the final radius and redraws the zone, but only when a centre has been chosen.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mRadius = seekBar.getProgress() + 200;
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius, getString(R.string.mile)));
        if (mLocation != null) mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, true);
    }

    /**
     * Handles the views bound by the annotation and the title button that onCreate registers for
     * admins.
     */
    @Override
    @OnClick({R.id.act_abs_btn_right, R.id.sec_zone_layout_home,R.id.sec_zone_layout_time, R.id.search_image})
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the address search, seeded with the stored holder position when there is one.
            // The reply arrives in onActivityResult with ZONE_ADDRESS_SEARCH_CODE.
            case R.id.search_image:
                    Intent intent = new Intent(SecurityZoneSetActivity.this, AddressSearchActivity.class);
                    Bundle bundle = new Bundle();
                    if (latestPosition != null) {
                        bundle.putString("address", latestPosition.getAddress());
                        bundle.putDouble("latitude", latestPosition.getLatitude());
                        bundle.putDouble("longitude", latestPosition.getLongitude());
                    }
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ZONE_ADDRESS_SEARCH_CODE);

                break;
            // In view mode the first press turns on editing, and a press in edit mode saves.
            case R.id.act_abs_btn_right:

                if (isEdit) {
                    saveSecurityZone();
                } else {
                     setEditEnable(true);
                }

                break;
            case R.id.sec_zone_layout_home:
                if (isEdit) {
                    mDialog.show(  mHomeName.getText().toString());
                }
                break;
            //time setting
            case R.id.sec_zone_layout_time:
                // Passes the current window to the time setting screen. Its reply is read in
                // onActivityResult.
                if(isEdit){
                    Intent i=new Intent(SecurityZoneSetActivity.this,SecurityZoneTimeSettingActivity.class);
                    i.putExtra("startHours",startHours);
                    i.putExtra("endHours",endHours);
                    i.putExtra("weekTime",weekTime);
                    startActivityForResult(i, ZONE_SET_REQUEST_CODE);
                }
                break;

        }
    }
    /**
     * Dialog for naming the zone, by typing or by picking one of three preset names. The clear
     * icon shows only while text is present. A non-empty name is written, with its matching icon,
     * into the activity's name views; an empty one shows a hint and the dialog stays open.
     */
    private class EditZoneDialog extends Dialog implements android.view.View.OnClickListener,
            android.text.TextWatcher {

        private EditText mInput;
        private ImageView mClearIv;

        public EditZoneDialog(Context context) {
            super(context, R.style.SW_Dialog);
            setContentView(R.layout.dialog_edit_sec_zone);
            mInput = (EditText) findViewById(R.id.dialog_edit_zone_edt_name);
            mClearIv = (ImageView) findViewById(R.id.dialog_edit_zone_iv_clear);
            findViewById(R.id.dialog_edit_zone_btn_home1).setOnClickListener(this);
            findViewById(R.id.dialog_edit_zone_btn_home2).setOnClickListener(this);
            findViewById(R.id.dialog_edit_zone_btn_home3).setOnClickListener(this);
            findViewById(R.id.btn_alert_left).setOnClickListener(this);
            findViewById(R.id.btn_alert_right).setOnClickListener(this);
            mInput.addTextChangedListener(this);
            mClearIv.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_edit_zone_iv_clear:
                    mInput.setText("");
                    // After clearing, the cursor goes back to the start.
                    mInput.setSelection(0);
                    break;
                case R.id.dialog_edit_zone_btn_home1:
                    mInput.setText(getString(R.string.sec_home));
                    // Each preset puts the cursor after the inserted text so the user can keep
                    // typing.
                    mInput.setSelection(mInput.getText().length());
                    break;
                case R.id.dialog_edit_zone_btn_home2:
                    mInput.setText(getString(R.string.sec_school));
                    mInput.setSelection(mInput.getText().length());
                    break;
                case R.id.dialog_edit_zone_btn_home3:
                    mInput.setText(getString(R.string.sec_exclass));
                    mInput.setSelection(mInput.getText().length());
                    break;
                case R.id.btn_alert_left:
                    dismiss();
                    break;
                case R.id.btn_alert_right:
                    String name = mInput.getText().toString();
                    if (StringUtil.isEmpty(name)) {
                        ToastUtil.show(getContext(), R.string.securityzone_hint_name);
                    } else {
                        mHomeName.setText(name);
                        // The home icon is shown when SecurityZoneBean.isHome accepts the name;
                        // any other name gets the second icon.
                        mHomeImg.setImageResource(SecurityZoneBean.isHome(getContext(), name) ? R.drawable.icon_sec_zone_1
                                : R.drawable.icon_sec_zone_2);
                        dismiss();
                    }
                    break;
            }
        }

        /**
         * Sets the text before showing, so afterTextChanged has already set the clear icon for the
         * initial name.
         */
        public void show(String name) {
            mInput.setText(name);
            super.show();
            try {
                mInput.setSelection(mInput.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Also runs for the setText calls above, so the icon follows preset and cleared text as
         * well as typing.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && s.length() > 0) {
                mClearIv.setVisibility(View.VISIBLE);
            } else {
                mClearIv.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Sends a create request when mZone is null, or an edit request with the zone's barrier id.
     * The centre is the device location when mIschoseYourLocation is set, otherwise mLocation, and
     * a missing centre only shows a toast. Name and address are taken as shown in the views.
     */
    private void saveSecurityZone() {
        if(mIschoseYourLocation){
            if (mLastKnownLocation == null) {
                ToastUtil.show(this, R.string.secourity_please_set_location);
            } else {
                String name = mHomeName.getText().toString();
                String address = mHomeAddressTv.getText().toString();
                // The progress shown here is closed in onApiResult when the request finishes.
                ProgressHUD.showProgress(this, mZone == null ? R.string.secourity_add : R.string.secourity_edit);
                if (mZone == null) {
                    SWHttpApi.setSecurityZone(this, mHolder.getHolderId(), App.getUser(this).getId(), mLastKnownLocation.getLatitude(),
                            mLastKnownLocation.getLongitude(), address, mRadius, name,
                            weekTime, startHours, endHours);
                } else {
                    SWHttpApi.editorSecurityZone(this, mHolder.getHolderId(), App.getUser(this).getId(),  mLastKnownLocation.getLatitude(),
                            mLastKnownLocation.getLongitude(), address, mRadius, name,
                            weekTime, startHours, endHours, mZone.getBarrierId());
                }
            }
        }
        else{
            if (mLocation == null) {
                ToastUtil.show(this, R.string.secourity_please_set_location);
            } else {
                String name = mHomeName.getText().toString();
                String address = mHomeAddressTv.getText().toString();
                ProgressHUD.showProgress(this, mZone == null ? R.string.secourity_add : R.string.secourity_edit);
                if (mZone == null) {
                    SWHttpApi.setSecurityZone(this, mHolder.getHolderId(), App.getUser(this).getId(), mLocation.first,
                            mLocation.second, address, mRadius, name,
                            weekTime, startHours, endHours);
                } else {
                    SWHttpApi.editorSecurityZone(this, mHolder.getHolderId(), App.getUser(this).getId(), mLocation.first,
                            mLocation.second, address, mRadius, name,
                            weekTime, startHours, endHours, mZone.getBarrierId());
                }
            }
        }


    }

    /**
     * Map callback for a picked point. Geocoder lookups block, so the lookup runs on a worker
     * thread and the results are applied on the UI thread.
     */
    @Override
    public void onGetAddressStart(final double lat, final double lon) {
        ProgressHUD.showProgress(SecurityZoneSetActivity.this, R.string.message_jiexi_adress);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(SecurityZoneSetActivity.this);
                try {
                    List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        String text = "";
                        // Address lines are joined with newlines; lines "A" and "B" give "A\nB".
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            text += i == 0 ? address.getAddressLine(i) : "\n" + address.getAddressLine(i);
                        }
                        // The centre changes only when an address is found. An exception or an
                        // empty result leaves mLocation as it was.
                        mLocation = new Pair<>(lat, lon);
                        final String finalAddressText = text;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mHomeAddressTv.setText(finalAddressText);
                                mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, true);
                                ProgressHUD.dismissProgress(SecurityZoneSetActivity.this);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Only closes the progress dialog, with a message when the activity is finishing.
     */
    @Override
    public void onGetAddress(double lat, double lon, boolean success, String address) {
        if (!isFinishing()) {
            ProgressHUD.dismissProgress(this);
        } else {
            ProgressHUD.dismissProgress(this, false, R.string.adress_loading);
        }
    }

    /**
     * On success it shows the message and finishes the activity once that message is dismissed. On
     * failure the form stays open for another try.
     */
    @Override
    public void onApiResult(boolean success, String msg, ApiEnum api, ReturnBean<?> rb, Object tag) {
        if (success) {
            ProgressHUD.dismissProgress(this, true, mZone != null ? R.string.secourity_edit_succeed
                    : R.string.secourity_add_succeed, new ProgressHUD.OnProgressDismissListener() {

                @Override
                public void onProgressDismiss(ProgressHUD hud) {
                    finish();
                }
            });
            // This must come after the message above, which picks the add or edit text from the
            // old mZone. The result object is cast to the barrier id.
            mZone = new SecurityZoneBean();
            mZone.setBarrierId((String) rb.getObject());
            setTitle(R.string.security_setting);
            setEditEnable(false);
        } else {
            ProgressHUD.dismissProgress(this, true, mZone != null ? R.string.secourity_edit_failure
                    : R.string.secourity_add_failure);
        }
    }

    /**
     * The one place that switches the form between view and edit mode: the title text, the edit
     * hints, the seek bar and map clicks.
     */
    private void setEditEnable(boolean b) {
        isEdit = b;
        setRightBtnText(b ? R.string.save : R.string.edit);
        mClickToEditTv.setVisibility(b ? View.VISIBLE : View.GONE);
        mClickToEditTime.setVisibility(b ? View.VISIBLE : View.GONE);
        mSeekbar.setEnabled(b);
        mMapView.setMapClickAble(b);
    }

    /**
     * The switch is on resultCode: RESULT_OK carries the address search reply, and 106 carries the
     * time setting reply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                if(requestCode == ZONE_ADDRESS_SEARCH_CODE) {
                    // A RESULT_OK reply is expected to carry extras.
                    String addressText = data.getExtras().getString("address", null);
                    mIschoseYourLocation = data.getExtras().getBoolean(isChoseYouLaction,false);
                    if (!mIschoseYourLocation) {
                        // Missing coordinates default to -999, which fails the range check below;
                        // for example, latitude -999 is below -90, so mLocation becomes null.
                        Double latitude = data.getExtras().getDouble("latitude",-999.0);
                        Double longitude = data.getExtras().getDouble("longitude",-999.0);

                        // Reject a missing address or out-of-range coordinates
                        if(addressText == null || latitude < -90 || latitude > 90|| longitude < -180 || longitude > 180){
                            Toast.makeText(this,R.string.tip_repeat_loction,Toast.LENGTH_SHORT).show();
                            mLocation = null;
                        }else {
                            mLocation = new Pair<>(latitude, longitude);
                        }

                        ProgressHUD.dismissProgress(SecurityZoneSetActivity.this);
                        mHomeAddressTv.setText(addressText);
                        if (mLocation != null)
                            mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, true);
                        else
                            mMapView.showSecurityZone(mHolder, 0, 0, 0, false);
                    } else {
                        // Uses the device position only for display here and leaves mLocation
                        // unchanged. saveSecurityZone reads mLastKnownLocation directly.
                        if (mLastKnownLocation != null) {
                            double lat = mLastKnownLocation.getLatitude();
                            double lng = mLastKnownLocation.getLongitude();
                            // The address from setShowAdress appears only when geocoding has
                            // already finished.
                            if (yourCurrentPosition != null && !yourCurrentPosition.isEmpty())
                                mHomeAddressTv.setText(yourCurrentPosition);
                            mMapView.showSecurityZone(mHolder, lat, lng, mRadius, true);
                        } else
                            mMapView.showSecurityZone(mHolder, 0, 0, 0, false);
                    }
                }
                break;
            case RESULT_CANCELED:
                break;
            // result of the time setting screen
            case 106:
                startHours = data.getStringExtra("startHours");
                endHours = data.getStringExtra("endHours");
                weekTime = data.getStringExtra("weekTime");
                // Example: 08:00 and 18:00 give "08:00-18:00", followed by the day text.
                start_endHours=startHours+"-"+endHours;

                mRepeatTime.setText(start_endHours+ weektime2text(weekTime));
                break;

        }
    }

    /**
     * Builds the day suffix for the time label. An all-zero mask gives an empty string. Any other
     * mask gives " , " followed by the short name of each day whose character is '1', each with a
     * trailing space. For example, "1010000" gives the names at indexes 0 and 2. Each caller
     * passes weekTime, which is also the field whose characters are read, and the day array needs
     * one entry per character.
     */
    private String weektime2text(String weeklist) {
        String Fulltext="";
        String week="0000000";
        if(!weeklist.equals(week)) {
            String[] strweek = getResources().getStringArray(R.array.week_days_short);
            StringBuffer str=new StringBuffer(" , ");
            char c;
            int i;
            char[] bytes = weekTime.toCharArray();
            for (i = 0; i < bytes.length; i++) {
                c = bytes[i];
                if (c == '1') {
                    str.append(strweek[i] + " ");
                }
            }
            return	str.toString();
        }
        return Fulltext;
    }
    /**
     * Geocodes a device position on a worker thread and stores the joined address lines in
     * yourCurrentPosition on the UI thread. Positions outside the valid range, or with a zero
     * latitude or longitude, are skipped. A one-element array carries the text out of the runnable
     * because captured locals must be effectively final. When no address is found the field is set
     * to the empty string.
     */
    private void setShowAdress(double lat, double lng){
        String  mFinalAddressText[] = {""};
        if(lat > -90 && lat < 90 && lng > -180 && lng < 180&&lat!=0&&lng!=0)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Geocoder geocoder = new Geocoder(SecurityZoneSetActivity.this);
                        List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            String text = "";
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                text += i == 0 ? address.getAddressLine(i) : "\n"
                                        + address.getAddressLine(i);
                            }
                            mFinalAddressText[0] = text;
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                yourCurrentPosition = mFinalAddressText[0];
                            }
                        });
                    }catch(Exception e){}
                }
            }).start();

    }


}
