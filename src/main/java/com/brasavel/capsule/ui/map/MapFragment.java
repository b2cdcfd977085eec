/*
 * Shows one holder's last stored position on an embedded map view, either as a small thumbnail or
 * as a full map, along with battery, address and location-mode details, and drives requests for a
 * fresh fix. Arguments from newInstance are read in onCreate; onCreateView injects the views,
 * builds the GoogleMapView, loads the cached position from DBAdapter and marks the fragment
 * prepared, after which lazyLoad, onMapReady and the two refresh callbacks redraw through
 * viewPosistion. A refresh request records its start time in Hawk under "last_location_time_" plus
 * the holder id and shows a progress indicator, with a timeout Runnable posted on mRootView. That
 * indicator is cleared by a pushed position, by a holder change, by a failure or by the timeout.
 * Holders of device type "37" in thumbnail mode get an extra tracking panel whose open and close
 * requests, countdown timer and local broadcasts all run through onApiResult.
 */
package com.brasavel.capsule.ui.map;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.Marker;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TrackBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainContentFrag;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.imageview.CircleImageView;
import com.brasavel.widget.trackprogress.ProgressCricle;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MapFragment extends LazyFragment implements MainContentFrag.IRefresh, MapInterface.OnMapReadyListener, MapInterface.OnInfoWindowClickListener {
    private static final String TAG = "MapFragment";
    private final static SimpleDateFormat YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Argument key read in onCreate into thumbnailFlag, which picks between the compact layout and
     * the full map with every control.
     */
    public final static String EXTRAS_THUMBNAIL_FLAG = "is_thumbnail";

    @ViewInject(R.id.act_map_layout_content)
    private FrameLayout mapContentFrame;

    @ViewInject(R.id.act_map_btn_maptype)
    private ImageView ivMapLayers;
    //------热键-------------------
    @ViewInject(R.id.locationFrame)
    LinearLayout locatonFragment;


    @ViewInject(R.id.ivLocation) // 查看location，切换可导航模式
    private ImageView ivLocation;

    @ViewInject(R.id.pbLocation)
    private ProgressBar pbLocation;

    @ViewInject(R.id.ivCall)
    private ImageView ivCall;

    @ViewInject(R.id.ivRefLocation)
    private ImageView ivRefLocation;// 刷新位置

    @ViewInject(R.id.pbRefLocation)
    private ProgressBar pbRefLocation;

    @ViewInject(R.id.ll_battery)
    private LinearLayout batteryLinear;

    @ViewInject(R.id.iv_battery)
    private ImageView ivBattery;

    @ViewInject(R.id.tv_battery)
    private TextView tvBattery;

    @ViewInject(R.id.tv_location_mode)
    private TextView tvLocMode;

    @ViewInject(R.id.tv_address)
    private TextView tvCurrentAddress;

    @ViewInject(R.id.act_map_tv_lbs_explain)
    private TextView tvLBSExplain;

    private Context mContext;

    /**
     * Built in onCreate; both failures and results go to onApiResult, and a failure arrives there
     * as result false with a null bean, which leads to the generic network-error toast.
     */
    private BaseApi.SampleCallback mCallback;

    /**
     * Formatted fix time built in initData and shown with the location-mode label in tvLocMode.
     */
    private String mLoactionText;

    @ViewInject(R.id.map_bottom_blue_linear)
    LinearLayout mapBottomBlueLinear;

    private View mRootView;

    private User currentUser;

    private HolderBean currentHolder;

    /**
     * Position drawn by viewPosistion. It is loaded from DBAdapter when the view is created and
     * when the holder changes, and replaced by refreshPosition when a new fix is pushed in.
     */
    private HolderPositionDto lastPosition;

    /**
     * Becomes true only at the end of onCreateView, after injection and map creation; lazyLoad and
     * onMapReady return early until then, so they do not touch views that are still null.
     */
    public boolean isPrepared;

    /**
     * Created in every onCreateView and set to null in onDestroyView.
     */
    private MapInterface mMapView;

    /**
     * Stored by setMapOnClickListener but applied to the map only inside onCreateView, so a
     * listener set after the view exists takes effect only when the view is created again.
     */
    private MapInterface.MapOnClickListener listener;

    @ViewInject(R.id.track_head_icon) // 头像
            CircleImageView trackHeadIcon;
    @ViewInject(R.id.track_name) // 姓名
            TextView trackNameTV;
    @ViewInject(R.id.track_title_layout)
    View trackTitleInclude;
    @ViewInject(R.id.track_all_include)
    View trackBottomInclude;
    @ViewInject(R.id.track_tracking_loading_layout)
    LinearLayout trackTrackingLoadingLayout;

    @ViewInject(R.id.track_tracking_fail_layout)
    LinearLayout trackTrackingFailLayout;
    @ViewInject(R.id.track_tracking_fail_imageview)
    ImageView trackTrackingFailImageview;
    @ViewInject(R.id.track_tracking_loading_imageview)
    ImageView trackTrackingLoadingImageview;

    /**
     * Pulse animators on the tracking loading image, built by initK01sAnimator; they start when
     * tracking is toggled and are ended when the TRACK_TRACKING reply arrives.
     */
    private ObjectAnimator mScaleX, mScaleY, mAlpha;

    @ViewInject(R.id.track_history_layout)
    LinearLayout trackHistoryLaout;

    @ViewInject(R.id.track_show_countdown_text) // 倒计时
            TextView trackShowCountdownText;

    @ViewInject(R.id.track_show_countdown_progress) // 倒计时
            com.brasavel.widget.trackprogress.ProgressCricle trackShowCountdowProgress;

    @ViewInject(R.id.track_show_countdown_imageview) // 倒计时
            ImageView trackShowCountdowImageview;

    @ViewInject(R.id.track_show_countdown_Linearlayout) // 倒计时
            LinearLayout trackShowCountdownLinearLayout;

    @ViewInject(R.id.track_show_countdown_relativelayout) // 倒计时
            RelativeLayout trackShowCountdownRelativeLayout;

    @ViewInject(R.id.track_open_main_listview) // 成员列表OPEN
            LinearLayout trackOpenListview;

    @ViewInject(R.id.track_hand_refresh_imagview) // 手动刷新按钮
            ImageView trackHandRefreshImageview;

    @ViewInject(R.id.track_hand_refresh_progressbar) // 手动刷新进度
            ProgressBar trackHandRefreshingProgressBar;

    @ViewInject(R.id.track_hand_refresh_layout)
    LinearLayout trackHandRefreshLayout;

    /**
     * Tag of the most recent API reply, cast to long in onApiResult; for TRACK_TRACKING it is
     * compared with OPENMODEL to tell an open reply from a close reply.
     */
    private long mTrackOpenTrackingTag;
    @ViewInject(R.id.track_01s_name)
            TextView track01sName;

    @ViewInject(R.id.track_battery) // 电池信号
            ImageView trackBatteryImageView;

    @ViewInject(R.id.maskingLayer)
    View maskingLayer;

    /**
     * Sent as the request tag of trackTracking. OPENMODEL marks a request to open tracking and
     * CLOSEMODEL a request to close it.
     */
    private static long OPENMODEL = 100l;
    private static long CLOSEMODEL = 200l;

    @ViewInject(R.id.track_signal)
            ImageView trackSignalImageView;

    @ViewInject(R.id.track_can_use_time)
            TextView trackCanUseTimeTV;

    /**
     * Replaced in onApiResult by the server's remaining tracking time, which is then treated as
     * seconds.
     */
    private long trackTotalTime = 300000;// 默认开启时间5分钟
    private long trackIntervals = 1 * 1000;// 开始时间默认1秒
    /**
     * Used both as the TrackTimer length and as the ceiling for the progress angle. After a
     * TRACK_TRACKING open reply it holds trackTotalTime times 1000; for example, 300 becomes
     * 300000 ms.
     */
    private long maxValue = 5 * 1 * 60;// 默认300秒

    /**
     * Elapsed milliseconds counted by TrackTimer.onTick in steps of 1000, and reset to 0 in
     * onFinish.
     */
    private long tempCounts = 0;

    /**
     * Only one timer runs at a time: an open reply cancels the previous timer before it starts a
     * new one, and onDestroyView and onDestroy cancel it.
     */
    private TrackTimer mTrackTimer;

    /*
     * 是否为主界面的缩略地图模式
     */
    private boolean thumbnailFlag = false;
    /**
     * Time in ms (120000, that is 2 minutes) that a location request may stay pending before
     * locationTimeout restores the refresh button. A request made 30 s ago therefore has 90 s
     * left.
     */
    private int LOCATION_TIMEOUT_MILLIS = (int) (2 * 60 * 1000);

    /**
     * Puts the user, the holder and the thumbnail flag into the arguments under the keys that
     * onCreate reads back; both objects go through putSerializable.
     */
    public static MapFragment newInstance(HolderBean holder, User user, boolean isThumbnail) {
        MapFragment fragment = new MapFragment();

        Bundle args = new Bundle();
        args.putSerializable("current_user", user);
        args.putSerializable("current_holder", holder);
        args.putBoolean(EXTRAS_THUMBNAIL_FLAG, isThumbnail);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Accepts a pushed position only if it belongs to the current holder, or if either side is
     * null. It stops the progress indicator, where result picks the success or the plain refresh
     * icon for type "37", and then redraws; a null position ends in viewNoPostion.
     */
    @Override
    public void refreshPosition(HolderPositionDto lastPosition, boolean result) {
        if (currentHolder == null || lastPosition == null
                || currentHolder.getHolderId() == lastPosition.getHolderID()) {
            stopLocAnimation(result);
            this.lastPosition = lastPosition;
            lazyLoad();
        }
    }

    /**
     * The holder is replaced before stopLocAnimation runs, so the stored request time that gets
     * deleted is the new holder's. A null holder also clears the position, so the next redraw
     * shows the empty state.
     */
    @Override
    public void refreshHolderInfo(HolderBean holder) {
        this.currentHolder = holder;
        stopLocAnimation(true);
        if (this.currentHolder == null) {
            lastPosition = null;

        } else {
            lastPosition = DBAdapter.getLastPosition(mContext, currentHolder.getHolderId());
        }
        lazyLoad();
    }

    /**
     * Expects arguments set by newInstance, since the bundle is used without a null check. The
     * callback built here sends every API reply back into onApiResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mContext = getActivity();
        currentUser = (User) bundle.getSerializable("current_user");
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        thumbnailFlag = bundle.getBoolean(EXTRAS_THUMBNAIL_FLAG);

        mCallback = new BaseApi.SampleCallback() {

            @Override
            public void onFailure(Exception e, ApiEnum url, Object tag) {
                MapFragment.this.onApiResult(false, null, url, null, tag);
            }

            @Override
            public void onApiResult(boolean result, String message, ApiEnum url, ReturnBean<?> bean, Object tag) {
                MapFragment.this.onApiResult(result, message, url, bean, tag);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.frag_map, null);

        // Fills every @ViewInject field and binds the @OnClick handler; initK01sAnimator and every
        // later view access depend on this having run first.
        ViewUtils.inject(this, mRootView);
        initK01sAnimator();
        // While unselected, a tap on this layout sends an open-tracking request (1, OPENMODEL) in
        // onClick.
        trackTrackingFailLayout.setSelected(false);
        // A new map view is created each time the view is created and is told about
        // savedInstanceState so that it can restore its own state.
        mMapView = new GoogleMapView(mContext);
        mMapView.onMapCreate(savedInstanceState);
        mMapView.setOnMapReadyListener(this);
        if (listener != null) {
            mMapView.setMapClickAble(true);
            mMapView.setMapOnClickListener(listener);
        }
        // Index 0 makes the map the first child of the frame, so the overlay controls added by the
        // layout are drawn on top of it.
        mapContentFrame.addView((View) mMapView, 0);

        initView();

        // Loads the cached fix before lazyLoad so that the first draw already has data.
        if (currentHolder != null) {
            lastPosition = DBAdapter.getLastPosition(mContext, currentHolder.getHolderId());
        }

        isPrepared = true;

        lazyLoad();

        return mRootView;
    }

    /**
     * Picks one of three layouts: a thumbnail for type "37" shows the tracking panels and hides
     * the normal bottom bar; any other thumbnail shows the mask, the small icon and the battery;
     * the full map shows every control. Device type "1" hides the call button in either mode, and
     * a thumbnail also asks the map for the phone's own location.
     */
    private void initView() {
        tvLocMode.setVisibility(View.GONE);
        tvLBSExplain.setVisibility(View.GONE);
        if (thumbnailFlag) {
            LogUtils.e("requestLocation");
            mMapView.requestLocation();

            ivMapLayers.setVisibility(View.GONE);
            ivCall.setVisibility(View.GONE);
            ivRefLocation.setVisibility(View.GONE);

            if (currentHolder != null && "37".equals(currentHolder.getDevicetype())) {
                batteryLinear.setVisibility(View.GONE);
                locatonFragment.setVisibility(View.GONE);
                mapBottomBlueLinear.setVisibility(View.GONE);
                trackTitleInclude.setVisibility(View.VISIBLE);
                trackBottomInclude.setVisibility(View.VISIBLE);
                maskingLayer.setVisibility(View.GONE);
            } else {
                maskingLayer.setVisibility(View.VISIBLE);
                maskingLayer.setBackgroundResource(R.drawable.bg_main_map_block);
                batteryLinear.setVisibility(View.VISIBLE);
                ivLocation.setImageResource(R.drawable.icon_location_small);
                batteryLinear.setVisibility(View.VISIBLE);
                locatonFragment.setVisibility(View.VISIBLE);
                mapBottomBlueLinear.setVisibility(View.VISIBLE);
                trackTitleInclude.setVisibility(View.GONE);
                trackBottomInclude.setVisibility(View.GONE);
            }
        } else {
            maskingLayer.setVisibility(View.VISIBLE);
            trackTitleInclude.setVisibility(View.GONE);
            trackBottomInclude.setVisibility(View.GONE);
            ivMapLayers.setVisibility(View.VISIBLE);
            batteryLinear.setVisibility(View.VISIBLE);
            ivCall.setVisibility(View.VISIBLE);
            ivRefLocation.setVisibility(View.VISIBLE);
            ivLocation.setImageResource(R.drawable.icon_location);
            maskingLayer.setBackgroundResource(R.drawable.bg_location);
        }
        if (currentHolder != null && "1".equals(currentHolder.getDevicetype())) {
            ivCall.setVisibility(View.GONE);
        }
    }


    public void setMapOnClickListener(MapInterface.MapOnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onMapStart();
    }

    /**
     * When a request time is stored, the timeout is posted again for the rest of the 2 minutes.
     * For example, a request made 100 s ago is posted with 20 s left; one older than 2 minutes is
     * posted with 0 and runs at once. The spinner itself is restarted by needLocaAnim.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onMapResume();
        if (mRootView != null && currentHolder != null) {
            long time = Hawk.get("last_location_time_" + currentHolder.getHolderId(), 0L);
            if (time > 0) {
                mRootView.removeCallbacks(locationTimeout);
                mRootView.postDelayed(locationTimeout, Math.max(0, LOCATION_TIMEOUT_MILLIS - (System.currentTimeMillis() - time)));
            }
        }
    }

    @Override
    public void onPause() {
        LogUtils.e(TAG + "->onPause");
        super.onPause();
        mMapView.onMapPause();
        // The pending timeout is posted on mRootView and is dropped here. On return, onResume
        // reposts it for the remaining time from the stored request time.
        mRootView.removeCallbacks(locationTimeout);
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onMapStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onMapLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onMapSaveInstanceState(outState);
    }

    /**
     * isVisible comes from LazyFragment. The pending-request spinner is restored before the map is
     * redrawn.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        needLocaAnim();
        viewPosistion();
    }

    /**
     * Redraws once the map is ready, under the same guard as lazyLoad but without touching the
     * spinner.
     */
    @Override
    public void onMapReady() {
        if (isPrepared && isVisible) {
            viewPosistion();
        }
    }

    /**
     * Removes the pending timeout so that it cannot fire against destroyed views, detaches the
     * root so it can be inflated again, and destroys the map view before dropping it; the track
     * timer is cancelled as well.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRootView != null) {
            mRootView.removeCallbacks(locationTimeout);
            ViewGroup parentView = (ViewGroup) mRootView.getParent();
            if (parentView != null) {
                parentView.removeView(mRootView);
            }
        }

        ProgressHUD.dismissProgress(mContext);

        if (mMapView != null) {
            mMapView.onMapDestroy();
            mapContentFrame.removeView((View) mMapView);
            this.mMapView = null;
        }
        if (mTrackTimer != null) {
            mTrackTimer.cancel();
        }
    }

    /**
     * The battery level is the percentage divided by 20 and rounded up, capped at 5. For example,
     * 45 gives 2 plus 1, which is 3; 40 gives exactly 2; 120 gives 6, capped to 5. A value of 0 or
     * below shows level 0 with no text.
     */
    private void initData(HolderPositionDto lastPosition) {
        int level = 0;
        if (lastPosition.getElectric() <= 0) {
            ivBattery.setImageLevel(level);
            tvBattery.setText("");
        } else {
            if (lastPosition.getElectric() % 20 == 0) {
                level = lastPosition.getElectric() / 20;
            } else {
                level = lastPosition.getElectric() / 20 + 1;
            }
            if (level > 5) {
                level = 5;
            }

            ivBattery.setImageLevel(level);
            tvBattery.setText(lastPosition.getElectric() + "%");
        }

        // A stored address longer than one character is shown as it is; otherwise the address is
        // looked up from the coordinates in the background.
        if (lastPosition.getAddress() != null && lastPosition.getAddress().length() > 1) {
            tvCurrentAddress.setText(lastPosition.getAddress());
        } else {
            setShowAdress(tvCurrentAddress, lastPosition);
        }

        // Full map only. Mode "0" and mode "1" have their own labels, and "1" also shows the LBS
        // explanation; every other value gets the Wi-Fi label.
        if (!thumbnailFlag) {
            tvLocMode.setVisibility(View.VISIBLE);
            String locStr;
            String loc = lastPosition.getLocationMode();
            switch (loc) {
                case "0":
                    locStr = mContext.getString(R.string.location_jqdw);
                    tvLBSExplain.setVisibility(View.GONE);
                    break;
                case "1":
                    locStr = mContext.getString(R.string.location_mhdw);
                    tvLBSExplain.setVisibility(View.VISIBLE);
                    break;
                default:
                    locStr = mContext.getString(R.string.location_wifi);
                    tvLBSExplain.setVisibility(View.GONE);
                    break;
            }

            // The stored date string is turned into a long and formatted again to minute
            // precision.
            mLoactionText = CommonUtils.time2Date(CommonUtils.getDateLong(lastPosition.getDate()), "yyyy-MM-dd HH:mm");
            tvLocMode.setText(mLoactionText + " " + locStr);
        }

    }

    /**
     * The info window adapter and its click listener are reset on every draw and set again only
     * for a type "37" thumbnail. Coordinates on or outside ±90 and ±180, or exactly (0, 0), count
     * as no position; for example, latitude 90 is rejected, while (0, 10) is drawn. A thumbnail
     * draws the marker without the accuracy radius.
     */
    private void viewPosistion() {
        if (currentHolder == null) {
            viewNoPostion();
        } else {

            mMapView.autoShowInfoWindow(true);
            mMapView.setInfoWindowAdapter(null);
            mMapView.setOnInfoWindowClickListener(null);
            if (lastPosition != null) {
                if ((lastPosition.getLatitude() <= -90 || lastPosition.getLatitude() >= 90)
                        || (lastPosition.getLongitude() <= -180 || lastPosition.getLongitude() >= 180)
                        || (lastPosition.getLatitude() == 0 && lastPosition.getLongitude() == 0)) {
                    viewNoPostion();
                } else {
                    if (thumbnailFlag && currentHolder != null && "37".equals(currentHolder.getDevicetype())) {
                        mMapView.setInfoWindowAdapter(new MapPopviewAdapter(getContext(), lastPosition));
                        mMapView.setOnInfoWindowClickListener(this);
                    }
                    if (thumbnailFlag) {
                        mMapView.showPosistionWithoutRadius(currentHolder, lastPosition);
                    } else {
                        mMapView.showPosistion(currentHolder, lastPosition);
                    }
                    initData(lastPosition);
                }
            } else {
                viewNoPostion();
            }

        }
    }

    /**
     * Clears the map, asks it for the phone's own location, and puts placeholder texts in the
     * address and mode fields.
     */
    private void viewNoPostion() {

        mMapView.clear();
        mMapView.requestLocation();

        tvCurrentAddress.setText(R.string.map_no_adress);
        tvLocMode.setText(R.string.map_no_battery);
        tvLBSExplain.setVisibility(View.GONE);

    }

    /**
     * When no key is stored, the default is the current time, so diff is 0 and no spinner starts.
     * For example, a request stored 30 s ago gives diff 30000, and the spinner resumes with 90000
     * ms left.
     */
    private void needLocaAnim() {
        if (currentHolder == null) {
            return;
        }
        String timeKey = "last_location_time_" + currentHolder.getHolderId();
        long currentTime = System.currentTimeMillis();
        long time = Hawk.get(timeKey, currentTime);
        long diff = currentTime - time;
        if (diff > 0 && diff < LOCATION_TIMEOUT_MILLIS) {
            startLocaAnimation(diff);
        }
    }

    /**
     * diff is the time already spent since the request, so the timeout that gets posted is the
     * remaining share of the 2 minutes; onApiResult passes 0 for a new request. In a thumbnail the
     * progress bar takes the icon's current width and height before the icon is hidden.
     */
    private void startLocaAnimation(long diff) {
        if (currentHolder == null) {
            return;
        }
        long timeout = LOCATION_TIMEOUT_MILLIS - diff;
        LogUtils.e("定位超时时间:" + timeout / 1000 + "(秒)");
        if (thumbnailFlag) {
            ViewGroup.LayoutParams params = pbLocation.getLayoutParams();
            params.width = ivLocation.getWidth();
            params.height = ivLocation.getHeight();
            pbLocation.setLayoutParams(params);
            ivLocation.setVisibility(View.GONE);
            pbLocation.setVisibility(View.VISIBLE);
            if (currentHolder != null && "37".equals(currentHolder.getDevicetype())) {
                trackHandRefreshingProgressBar.setVisibility(View.VISIBLE);
                trackHandRefreshImageview.setVisibility(View.GONE);
            }
            mRootView.postDelayed(locationTimeout, timeout);
        } else {
            ivRefLocation.setVisibility(View.GONE);
            pbRefLocation.setVisibility(View.VISIBLE);
            mRootView.postDelayed(locationTimeout, timeout);
        }
    }

    /**
     * Cancels the pending timeout and deletes the stored request time, so neither needLocaAnim nor
     * onResume brings the spinner back. It then restores the buttons and, for a type "37"
     * thumbnail, makes both tracking controls clickable again.
     */
    private void stopLocAnimation(boolean loadCache) {
        if (mRootView != null) {
            mRootView.removeCallbacks(locationTimeout);
        }
        if (currentHolder != null) {
            String timeKey = "last_location_time_" + currentHolder.getHolderId();
            Hawk.delete(timeKey);
        }
        if (thumbnailFlag) {
            ivLocation.setVisibility(View.VISIBLE);
            pbLocation.setVisibility(View.GONE);
            if (currentHolder != null && "37".equals(currentHolder.getDevicetype())) {
                trackHandRefreshingProgressBar.setVisibility(View.GONE);
                trackHandRefreshImageview.setVisibility(View.VISIBLE);
                trackHandRefreshLayout.setClickable(true);
                trackTrackingFailLayout.setClickable(true);

                if (loadCache) {
                    trackHandRefreshImageview.setBackgroundResource(R.drawable.track_hand_refresh_success);
                } else {
                    trackHandRefreshImageview.setBackgroundResource(R.drawable.track_hand_refresh);
                }
            }
        } else {
            ivRefLocation.setVisibility(View.VISIBLE);
            pbRefLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Handles every view listed in the annotation; xUtils binds it during ViewUtils.inject.
     */
    @OnClick(value = {R.id.act_map_btn_maptype, R.id.ivLocation, R.id.ivCall, R.id.ivRefLocation, R.id.track_open_main_listview, R.id.track_history_layout, R.id.track_hand_refresh_layout, R.id.track_tracking_fail_layout, R.id.track_show_countdown_Linearlayout})
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            // Starts the pulse and asks the server to change tracking. An unselected layout sends
            // (1, OPENMODEL) and a selected one sends (0, CLOSEMODEL). Manual refresh stays locked
            // until a reply arrives, and currentUser and currentHolder must be non-null.
            case R.id.track_tracking_fail_layout:
                trackTrackingFailLayout.setVisibility(View.GONE);
                trackTrackingLoadingLayout.setVisibility(View.VISIBLE);
                trackHandRefreshLayout.setClickable(false);
                mScaleX.start();
                mScaleY.start();
                mAlpha.start();

                SWHttpApi.trackTracking(mCallback, currentUser.getId(), currentHolder.getHolderId(), !trackTrackingFailLayout.isSelected() ? 1 : 0, trackTrackingFailLayout.isSelected() ? CLOSEMODEL : OPENMODEL);
                break;
            // A tap on the countdown closes tracking before its time runs out.
            case R.id.track_show_countdown_Linearlayout:
                SWHttpApi.trackTracking(mCallback, currentUser.getId(), currentHolder.getHolderId(), 0, CLOSEMODEL);
                break;
            // Relies on the host activity being MainTabActivity.
            case R.id.track_open_main_listview:
                if (getActivity() != null) {
                    ((MainTabActivity) getActivity()).showListView();
                }
                break;
            case R.id.track_history_layout:
                i = new Intent();
                i.putExtra("current_holder", currentHolder);
                i.setClass(getActivity(), HistoryLocActivity.class);
                startActivity(i);
                break;
            // Locks both tracking controls while the request runs; they are unlocked again by
            // stopLocAnimation or by the failure branch.
            case R.id.track_hand_refresh_layout:
                LogUtils.e("手动刷新");
                trackHandRefreshImageview.setVisibility(View.GONE);
                trackHandRefreshingProgressBar.setVisibility(View.VISIBLE);
                trackHandRefreshLayout.setClickable(false);
                trackTrackingFailLayout.setClickable(false);
                refreshHolderLocation();
                break;
            // Switches between satellite and normal map and shows the icon that matches the new
            // type.
            case R.id.act_map_btn_maptype:
                if (mMapView.isSatelliteMap()) {
                    ivMapLayers.setImageResource(R.drawable.map_icon_layer_normal);
                    mMapView.setMapType(false);
                } else {
                    ivMapLayers.setImageResource(R.drawable.map_icon_layer_weixin);
                    mMapView.setMapType(true);
                }
                break;
            case R.id.ivRefLocation:
                if (currentHolder == null) {
                    App.showAddCapsule(mContext);
                    return;
                }
                refreshHolderLocation();
                break;
            // Opens the dialer with the holder's SIM number; it does not place the call itself.
            case R.id.ivCall:
                if (currentHolder == null) {
                    App.showAddCapsule(mContext);
                    return;
                }
                String simNum = currentHolder.getSim();
                if (TextUtils.isEmpty(simNum)) {
                    ToastUtil.show(App.appContext, MapFragment.this.getString(R.string.home_no_phone));
                } else {
                    i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + simNum));
                    // 启动
                    startActivity(i);
                }
                break;
            // In a thumbnail this icon refreshes the location; on the full map it opens navigation
            // to the last fix, if there is one.
            case R.id.ivLocation: // 导航
                if (currentHolder == null) {
                    App.showAddCapsule(mContext);
                    return;
                }
                if (thumbnailFlag) {
                    refreshHolderLocation();
                } else {
                    if (lastPosition != null) {
                        new NavigationDialog(getActivity(), lastPosition).show();
                    }
                }
                break;
        }
    }

    /**
     * Gen2 devices ask the server for their last fix. Other devices need a SIM number and first
     * fetch a code that onApiResult sends by SMS. currentHolder is used without a null check, so
     * callers must make sure it is set.
     */
    private void refreshHolderLocation() {
        if (App.isGen2(currentHolder.getDevicetype())) {
            if (currentUser != null) {
                SWHttpApi.getBaby2LastLoc(mCallback, currentUser.getId(), currentHolder.getHolderId());
            }
        } else {
            if (TextUtils.isEmpty(currentHolder.getSim())) {
                ToastUtil.show(mContext, MapFragment.this.getString(R.string.home_no_phone));
                return;
            }
            if (currentUser != null) {
                SWHttpApi.getLocationCode(mCallback, currentUser.getId());
            }
        }
    }

    /**
     * Any non-null tag is cast to long, so tags must be Long values. On success the progress HUD
     * is dismissed and the reply is handled per endpoint; on failure the UI is restored and the
     * error is shown.
     */
    public void onApiResult(boolean result, String message, ApiEnum url, ReturnBean<?> bean, Object tag) {
        if (tag != null) {
            mTrackOpenTrackingTag = (long) tag;
        }
        if (result) {
            ProgressHUD.dismissProgress(mContext);

            switch (url) {
                case GET_LOCATION_CODE:
                    String code = (String) bean.getObject();
                    if (currentUser == null || currentHolder == null) {
                        App.showAddCapsule(mContext);
                        return;
                    }

                    // The SMS body is the server's code followed by a fixed command and the user's
                    // mobile number, passed through CommonUtils.respaceJtoA.
                    code += ",u_sms_nowpos," + CommonUtils.respaceJtoA(App.getUser(mContext).getMobile());
                    ToastUtil.show(mContext, R.string.location_message_secend);
                    String timeKey = "last_location_time_" + currentHolder.getHolderId();
                    // Storing the request time lets needLocaAnim and onResume restore the spinner
                    // after a pause or after the view is recreated.
                    Hawk.put(timeKey, System.currentTimeMillis());
                    startLocaAnimation(0);
                    CommonUtils.sendSmsBySystemApp(mContext, currentHolder.getSim(), code,
                            currentHolder.getChannelSms(), "定位");

                    break;
                case BABY2_GET_LAST_LOC:
                    if (currentUser == null || currentHolder == null) {
                        App.showAddCapsule(mContext);
                        return;
                    }

                    ToastUtil.show(mContext, R.string.location_message_secend);
                    String timeKey1 = "last_location_time_" + currentHolder.getHolderId();
                    Hawk.put(timeKey1, System.currentTimeMillis());
                    startLocaAnimation(0);
                    break;
                // Ends the pulse and then acts on the request type recorded in
                // mTrackOpenTrackingTag.
                case TRACK_TRACKING:

                    mScaleX.end();
                    mScaleY.end();
                    mAlpha.end();

                    if (mTrackOpenTrackingTag == OPENMODEL) {
                        trackTrackingFailLayout.setSelected(false);
                        LogUtils.e("track开启追踪模式");

                        trackTrackingLoadingLayout.setVisibility(View.GONE);
                        trackShowCountdownLinearLayout.setVisibility(View.VISIBLE);
                        trackShowCountdownRelativeLayout.setVisibility(View.VISIBLE);

                        trackShowCountdowImageview.setVisibility(View.VISIBLE);
                        trackShowCountdowProgress.setVisibility(View.VISIBLE);

                        trackHandRefreshImageview.setBackgroundResource(R.drawable.track_hand_refresh_success);

                        TrackBean trackBean = (TrackBean) bean.getObject();

                        // The remaining time is treated as seconds; for example, 180 makes a
                        // 180000 ms timer that ticks each second.
                        trackTotalTime = trackBean.getTrackTime();// 追踪剩余的时间
                        maxValue = trackTotalTime * 1000;

                        if (mTrackTimer != null) {
                            mTrackTimer.cancel();
                        }
                        mTrackTimer = new TrackTimer(maxValue, 1000);
                        mTrackTimer.start();

                        // Other components are told through LocalBroadcastManager that tracking
                        // opened.
                        Intent open = new Intent();
                        open.setAction("track_refresh_map_open");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(open);

                    } else {
                        LogUtils.e("track关闭追踪模式");
                        trackTrackingFailLayout.setSelected(false);
                        if (mTrackTimer != null) {
                            // Calling onFinish directly resets tempCounts and the layouts and
                            // itself broadcasts the close action before the timer is cancelled.
                            mTrackTimer.onFinish();
                            mTrackTimer.cancel();
                        }

                        trackShowCountdownLinearLayout.setVisibility(View.GONE);
                        trackTrackingLoadingLayout.setVisibility(View.GONE);
                        trackTrackingFailLayout.setVisibility(View.VISIBLE);
                        trackHandRefreshImageview.setBackgroundResource(R.drawable.track_hand_refresh);

                        Intent close = new Intent();
                        close.setAction("track_refresh_map_close");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(close);
                    }
                    break;
            }

        } else {
            // For type "37", a failed last-location request stops the spinner with the plain icon,
            // since stopLocAnimation hides the progress bar again, and a failed tracking request
            // puts the fail layout back.
            switch (url) {

                case BABY2_GET_LAST_LOC:
                    if (currentHolder != null && "37".equals(currentHolder.getDevicetype())) {
                        trackHandRefreshingProgressBar.setVisibility(View.VISIBLE);
                        trackHandRefreshLayout.setClickable(true);
                        stopLocAnimation(false);
                    }
                    break;
                case TRACK_TRACKING:
                    if (currentHolder != null && "37".equals(currentHolder.getDevicetype())) {
                        mScaleX.end();
                        mScaleY.end();
                        mAlpha.end();
                        trackTrackingLoadingLayout.setVisibility(View.GONE);
                        trackTrackingFailLayout.setVisibility(View.VISIBLE);
                        trackTrackingFailLayout.setSelected(false);
                        trackHandRefreshLayout.setClickable(true);
                    }
                    break;
            }

            // A null bean means a network failure. Code "40102" shows the invalid-token message
            // and exits to login; any other reply shows the server's message when it has one.
            if (bean == null) {
                ToastUtil.show(mContext, getResources().getString(R.string.unknown_network_error));
            } else if ("40102".equals(bean.getCode())) {
                ToastUtil.show(mContext, getResources().getString(R.string.invalid_token));
                App.exitToLogin(getActivity());
            } else {
                if (bean.getMessage() != null) {
                    ToastUtil.show(mContext, bean.getMessage());
                }
            }
        }
    }

    /**
     * Returns with the previous text left in place unless both coordinates lie strictly inside
     * their ranges and neither is 0. The one-element array lets the inner Runnable hand the result
     * back.
     */
    private void setShowAdress(final TextView tvAddress, final HolderPositionDto data) {
        final String[] mFinalAddressText = {""};

        if (!(data.getLatitude() > -90 && data.getLatitude() < 90
                && data.getLongitude() > -180 && data.getLongitude() < 180
                && data.getLatitude() != 0 && data.getLongitude() != 0)) {
            return;
        }
        tvAddress.setText("");
        // getFromLocation blocks, so it runs on a new thread; the result is posted back to the UI
        // thread for the TextView.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder gc = new Geocoder(mContext);
                    List<Address> list = gc.getFromLocation(data.getLatitude(), data.getLongitude(), 1);
                    String snippet = "";
                    if (list != null && !list.isEmpty()) {
                        Address address = list.get(0);
                        // Joins every address line of the first result with newline separators.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            snippet += i == 0 ? address.getAddressLine(i) : ("\n" + address.getAddressLine(i));
                        }
                        mFinalAddressText[0] = snippet;
                    }

                    // If the fragment is detached, getActivity() returns null. That exception and
                    // any geocoder failure are swallowed, leaving the text cleared.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvAddress.setText(mFinalAddressText[0]);
                        }
                    });
                } catch (Exception e) {

                }
            }
        }).start();

    }

    /**
     * Runs when a request has been pending for the full timeout; it restores the buttons with the
     * plain icon and deletes the stored request time.
     */
    private Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            if (currentHolder != null) {
                stopLocAnimation(false);
            }
        }
    };

    /**
     * batteryLinear is null until the view is injected, so a call made before onCreateView does
     * nothing.
     */
    public void setTrackViewVisible() {
        if (batteryLinear != null) {
            batteryLinear.setVisibility(View.GONE);
            mapBottomBlueLinear.setVisibility(View.GONE);
            trackTitleInclude.setVisibility(View.VISIBLE);
            trackBottomInclude.setVisibility(View.VISIBLE);
            maskingLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the normal bottom bar and mask, and picks the location icon that matches the
     * current mode.
     */
    public void setTrackViewGone() {
        if (batteryLinear != null) {
            batteryLinear.setVisibility(View.VISIBLE);
            mapBottomBlueLinear.setVisibility(View.VISIBLE);
            trackTitleInclude.setVisibility(View.GONE);
            trackBottomInclude.setVisibility(View.GONE);
            maskingLayer.setVisibility(View.VISIBLE);

            if (thumbnailFlag) {
                ivLocation.setImageResource(R.drawable.icon_location_small);
            } else {
                ivLocation.setImageResource(R.drawable.icon_location);
            }
        }
    }

    /**
     * Registered only for a type "37" thumbnail in viewPosistion; it opens navigation to the last
     * fix.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        LogUtils.e("-----------------onInfoWindowClick------------");
        if (currentHolder == null) {
            App.showAddCapsule(mContext);
            return;
        }
        if (lastPosition != null) {
            new NavigationDialog(getActivity(), lastPosition).show();
        }
    }

    /**
     * Falls back to the name "Baby" when dev is null.
     */
    public void setTrackTitleDetail(String mDevName, String dev, int signal, int bat) {
        if (dev != null) {
            trackNameTV.setText(dev);
        } else {
            trackNameTV.setText("Baby");
        }

        // Signal 0 hides the battery icon and usage text, and any other value shows them. Values
        // up to 25, 50 and 75 pick rising icons, and anything higher uses the high icon.
        trackBatteryImageView.setVisibility(View.VISIBLE);
        trackCanUseTimeTV.setVisibility(View.VISIBLE);
        if (signal == 0) {
            trackSignalImageView.setImageResource(R.drawable.track_disconnect);
            track01sName.setText(getString(R.string.track_signal_disconnect));
            trackBatteryImageView.setVisibility(View.INVISIBLE);
            trackCanUseTimeTV.setVisibility(View.INVISIBLE);
        } else if (signal <= 25) {
            trackSignalImageView.setImageResource(R.drawable.track_signal_lower);
            track01sName.setText(getString(R.string.track_signal_poor));
        } else if (signal > 25 && signal <= 50) {
            trackSignalImageView.setImageResource(R.drawable.track_signal_low);
            track01sName.setText(getString(R.string.track_signal_general));
        } else if (signal > 50 && signal <= 75) {
            trackSignalImageView.setImageResource(R.drawable.track_signal_middle);
            track01sName.setText(getString(R.string.track_signal_good));
        } else {
            trackSignalImageView.setImageResource(R.drawable.track_signal_high);
            track01sName.setText(getString(R.string.track_signal_good));
        }

        // The battery icon and estimated-use text step at 0, 25, 50 and 75. A negative bat matches
        // no earlier branch and gets the full icon.
        if (bat == 0) {
            trackBatteryImageView.setImageResource(R.drawable.track_battery_0);
            trackCanUseTimeTV.setText(getString(R.string.track_battery_0_20));
        } else if (bat > 0 && bat <= 25) {
            trackBatteryImageView.setImageResource(R.drawable.track_battery_25);
            trackCanUseTimeTV.setText(getString(R.string.track_battery_20_40));
        } else if (bat > 25 && bat <= 50) {
            trackBatteryImageView.setImageResource(R.drawable.track_battery_50);
            trackCanUseTimeTV.setText(getString(R.string.track_battery_40_60));
        } else if (bat > 50 && bat <= 75) {
            trackBatteryImageView.setImageResource(R.drawable.track_battery_75);
            trackCanUseTimeTV.setText(getString(R.string.track_battery_60_80));
        } else {
            trackBatteryImageView.setImageResource(R.drawable.track_battery_100);
            trackCanUseTimeTV.setText(getString(R.string.track_battery_80_100));
        }
    }

    /**
     * Sets only the name text, and only once both views have been injected.
     */
    public void setTrackName(String name, String portrait) {
        if (trackNameTV != null && trackHeadIcon != null) {
            trackNameTV.setText(name);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTrackTimer != null) {
            mTrackTimer.cancel();
            mTrackTimer = null;
        }
    }

    /**
     * Countdown for tracking mode; it writes to the fragment's views and to tempCounts and
     * maxValue.
     */
    public class TrackTimer extends CountDownTimer {

        public TrackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed time is counted here rather than derived from millisUntilFinished, so the
            // progress angle is tempCounts against maxValue. Minutes are shown as whole minutes
            // plus one; for example, 125000 ms gives 2 + 1 = 3, and 60000 ms gives 2.
            tempCounts += 1000;
            trackShowCountdowProgress.setCurrentAngle(tempCounts, maxValue);
            trackShowCountdownText.setText(String.valueOf((int) millisUntilFinished / 1000 / 60 + 1));
        }

        @Override
        public void onFinish() {
            // Resets the count, shows the fail layout in place of the countdown, unlocks manual
            // refresh and broadcasts that tracking closed.
            tempCounts = 0;
            trackShowCountdownLinearLayout.setVisibility(View.GONE);
            trackTrackingFailLayout.setVisibility(View.VISIBLE);
            trackHandRefreshLayout.setClickable(true);
            LogUtils.e("-----------onFinish--------------");
            Intent close = new Intent();
            close.setAction("track_refresh_map_close");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(close);
        }
    }

    /**
     * Builds a 3 s pulse on the loading image, with scale going 1 to 0 to 2 to 1 and alpha going
     * 0.6 to 1. It must run after injection, because the target view is an injected field.
     */
    private void initK01sAnimator() {
        mScaleX = ObjectAnimator.ofFloat(trackTrackingLoadingImageview, "scaleX", 1f, 0f, 2f, 1f);
        mScaleY = ObjectAnimator.ofFloat(trackTrackingLoadingImageview, "scaleY", 1f, 0f, 2f, 1f);
        mScaleX.setDuration(3000);
        mScaleY.setDuration(3000);
        mAlpha = ObjectAnimator.ofFloat(trackTrackingLoadingImageview, "alpha", .6f, 1f);
        mAlpha.setDuration(3000);
    }
}
