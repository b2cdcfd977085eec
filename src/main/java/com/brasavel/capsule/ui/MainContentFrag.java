/*
 * Drives the home screen for the selected holder device: a large or small map, a strip of
 * recommended pictures, and four function tiles whose icons and actions depend on the device type
 * code. While the fragment is prepared and visible, lazyLoad starts self-rescheduling runnables on
 * one main-thread Handler. These poll the server for location and recommendations through a shared
 * callback. onApiResult writes replies into a per-holder HolderCache, the local database and the
 * child maps; replies for a holder that is no longer current go straight into that holder's Hawk
 * entry. Holder switches arrive through onUpdate, which saves the outgoing cache, loads the new
 * one and restarts polling. Pending remote-monitor and photo commands are kept as per-holder Hawk
 * flags that drive the tile spinners until a reply or timeout clears them.
 */
package com.brasavel.capsule.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.orhanobut.hawk.Hawk;
import com.squareup.picasso.Picasso;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderCache;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.RecommendInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.MapFragment;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.picture.BabyPictureActivity;
import com.brasavel.capsule.ui.setting.watch.ClockListActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen1Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMemberAndFamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.LocationModeActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSetTimeRangeActivity;
import com.brasavel.capsule.ui.video.AgoraVideoActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.RemindDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements UpdateAble so the tab host can hand it a new holder, and MapOnClickListener so a tap
 * on either child map opens the location screen.
 */
public class MainContentFrag extends LazyFragment implements View.OnClickListener, MainTabActivity.UpdateAble,
        MapInterface.MapOnClickListener {
    private static final String TAG = MainContentFrag.class.getSimpleName();
    private Context mContext;
    /**
     * Carries every delayed task and message in this fragment. onDestroyView empties its queue and
     * onDestroy drops it, which is why the API callback checks it for null before doing anything.
     */
    private Handler mHandler;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so broadcasts are handled only
     * while the view exists.
     */
    private TrackOpenAndCloseBroadcast mRefreshMapBrodcast;

    /**
     * One callback instance is passed to every SWHttpApi request here; its onFailure does nothing,
     * so only onApiResult reaches this fragment.
     */
    private BaseApi.SampleCallback mCallback;

    /**
     * Message codes read by the Handler.Callback in onCreate: MSG_INIT_VIEW rebuilds the pictures
     * and both command tiles, MSG_INIT_VIEW_PIC only the pictures, and the two visibility codes
     * forward the state to both maps.
     */
    private static final int MSG_INIT_VIEW = 0;
    private static final int MSG_INIT_VIEW_PIC = 1;
    private static final int MSG_INIT_VIEW_STEP = 2;
    private static final int MSG_ONVISIBLE = 3;
    private static final int MSG_ONINVISIBLE = 4;

    @ViewInject(R.id.mapFrame)
    private RelativeLayout mapFrame;

    @ViewInject(R.id.smallMapFrame)
    private RelativeLayout smallMapFrame;

    @ViewInject(R.id.picFrame)
    private View picFrame;

    @ViewInject(R.id.funFrame)
    private LinearLayout funFrame;

    @ViewInject(R.id.ivRow1Cloumn1)
    private ImageView ivRow1Cloumn1;
    @ViewInject(R.id.ivRow1Cloumn2)
    private ImageView ivRow1Cloumn2;
    @ViewInject(R.id.ivRow2Cloumn1)
    private ImageView ivRow2Cloumn1;
    @ViewInject(R.id.ivRow2Cloumn2)
    private ImageView ivRow2Cloumn2;

    @ViewInject(R.id.pbRow2Cloumn1)
    private ProgressBar pbRow2Cloumn1;
    @ViewInject(R.id.pbRow2Cloumn2)
    private ProgressBar pbRow2Cloumn2;

    @ViewInject(R.id.tvFileUpdateNum)
    private TextView tvFileUpdateNum;

    @ViewInject(R.id.main_page_picture_1)
    private ImageView picure1;
    @ViewInject(R.id.main_page_picture_2)
    private ImageView picure2;
    @ViewInject(R.id.main_page_picture_3)
    private ImageView picure3;
    @ViewInject(R.id.main_page_picture_4)
    private ImageView picure4;

    /**
     * Both maps are created for every holder. setViewVisibility only decides which of their frames
     * is shown, and onApiResult checks frame visibility to pick the one to update.
     */
    private LinearLayout mRootView;
    private MapFragment mapFrag;
    private MapFragment smallMapFrag;


    /**
     * Set by onUpdate when the device type changes or a first holder arrives; lazyLoad re-runs
     * setViewVisibility only while it is true.
     */
    private boolean adjustViewFlag = false;


    private HolderBean currentHolder;
    private User currentUser;

    private volatile int stepValue = 0;
    private volatile int stepRank = 0;
    private volatile long lastLocaTime = 0;
    private volatile long lastViewTime = 0;
    private volatile int fileUpdateNum = 0;
    private volatile List<String> fileList;
    /**
     * 2 minutes, or 120,000 ms: the minimum gap between location queries. Divided by 12, giving
     * 10,000 ms, it is also the gap for recommendation queries.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 1000 * 60 * 2;

    //跟踪模式下刷新位置的时间间隔
    private static long OPEN_TRACK_TRACKIN_GMODEL = 1000 * 5;

    /**
     * Step values, last location and view times, the update count and picture URLs for the current
     * holder. initHolderCache loads it from Hawk and saveHolderCache writes it back under the
     * holder id.
     */
    private HolderCache holderCache;


    /**
     * True from the end of onCreateView until onDestroyView. lazyLoad, the API callback and
     * HiddenProcessBarRunnable all check it before touching views.
     */
    public boolean isPrepared;

    /**
     * The holder and user travel as Serializable arguments under the same keys onCreate reads
     * back, so they are restored when the system re-creates the fragment.
     */
    public static MainContentFrag newInstance(HolderBean holderInfo, User user) {
        MainContentFrag fragment = new MainContentFrag();
        Bundle args = new Bundle();
        args.putSerializable("current_holder", holderInfo);
        args.putSerializable("current_user", user);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isPrepared(){
        return isPrepared;
    }

    @Override
    public void onUpdate(HolderBean holderInfo) {
        // Decides whether the tiles need rebuilding. Switching from a type "1" holder to a type
        // "32" holder sets the flag, two holders of the same type leave it false, and a first
        // holder after none sets it.
        adjustViewFlag = false;
        if (currentHolder != null && holderInfo != null) {
            if (currentHolder.getDevicetype() != holderInfo.getDevicetype()) {
                adjustViewFlag = true;
            }
        } else if (currentHolder == null && holderInfo != null) {
            adjustViewFlag = true;
        }

        // Stops the old holder's polling before the switch; lazyLoad below schedules it again for
        // the new holder if the fragment is visible.
        mHandler.removeCallbacks(refreshRecommend);
        mHandler.removeCallbacks(refreshLocRunnable);
        // Must run before currentHolder is reassigned, because saveHolderCache keys the entry by
        // the current holder's id. In the other order the old cache would be stored under the new
        // id.
        saveHolderCache();

        currentHolder = holderInfo;
        initHolderCache();

        if (mapFrame != null) {
            mapFrag.refreshHolderInfo(currentHolder);
        }
        if (smallMapFrame != null){
            smallMapFrag.refreshHolderInfo(currentHolder);
        }

        // Returns at once when the view is not prepared, not visible, or holderInfo was null, so a
        // null holder leaves polling stopped.
        lazyLoad();
    }

    @Override
    public int getTitleRes() {
        // Returns -1 whenever a holder is selected, and the Home title only when there is none.
        if (currentHolder != null) {
            return -1;
        }

        return R.string.Home;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // Created on the thread running onCreate, the main thread, so initView and the map calls
        // dispatched here run on the UI thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_INIT_VIEW) {
                    initView();
                    return true;
                }
                if (msg.what == MSG_INIT_VIEW_PIC) {
                    initPicLayout();
                    return true;
                }
                if (msg.what == MSG_INIT_VIEW_STEP) {
                    return false;
                }
                // Visibility goes to both maps whichever frame is currently shown.
                if (msg.what == MSG_ONVISIBLE) {
                    if (mapFrag != null) {
                        mapFrag.setViewVisibleHint(true);
                    }
                    if (smallMapFrag != null) {
                        smallMapFrag.setViewVisibleHint(true);
                    }
                    return true;
                }
                if (msg.what == MSG_ONINVISIBLE) {
                    if (mapFrag != null) {
                        mapFrag.setViewVisibleHint(false);
                    }
                    if (smallMapFrag != null) {
                        smallMapFrag.setViewVisibleHint(false);
                    }
                    return true;
                }
                return false;
            }
        });

        //注册广播
        mRefreshMapBrodcast = new TrackOpenAndCloseBroadcast();

        mCallback = new BaseApi.SampleCallback() {
            @Override
            public void onFailure(Exception e, ApiEnum method, Object reserve) {
            }

            @Override
            public void onApiResult(boolean success, String errMsg, ApiEnum method, ReturnBean<?> rb, Object reserve) {
                // onDestroyView clears isPrepared; replies that arrive after the view is gone are dropped here.
                if (mHandler == null || !isPrepared) {
                    return;
                }
                MainContentFrag.this.onApiResult(success, errMsg, method, rb, reserve);
            }
        };

        // Confirmation dialog for a successful remote-monitor command; onApiResult shows it and
        // dismisses it.
        remindDialog = new RemindDialog(getActivity());

        // Assumes arguments exist, so the fragment has to be built through newInstance.
        Bundle bundle = getArguments();
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        currentUser = (User) bundle.getSerializable("current_user");

        // Clears the pending-command flags and last-location keys of every stored holder. A
        // spinner left over from an earlier run therefore does not reappear, and tiles start
        // clickable.
        List<HolderBean> holders = DBAdapter.getHolders(mContext);
        if (holders != null && !holders.isEmpty()) {
            for (HolderBean holder : holders) {
                Hawk.delete("rmon_cmd_sended_" + holder.getHolderId());
                Hawk.delete("take_pic_cmd_sended_" + holder.getHolderId());
                Hawk.delete("last_location_time_" + holder.getHolderId());
            }
        }

        // Loads the cache for the holder from the arguments; with no holder it falls back to the
        // generic entry or a new empty cache.
        initHolderCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (LinearLayout) inflater.inflate(R.layout.act_main_content, container, false);
        // xUtils fills the @ViewInject fields and binds the @OnClick handler. This has to come
        // before any view field is used below.
        ViewUtils.inject(this, mRootView);

        IntentFilter filter = new IntentFilter();
        filter.addAction("track_refresh_map_close");
        filter.addAction("track_refresh_map_open");
        // Uses the activity context saved in onCreate, the same one onDestroyView uses to
        // unregister.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mRefreshMapBrodcast,filter);

        mapFrag = MapFragment.newInstance(currentHolder, currentUser, true);
        smallMapFrag = MapFragment.newInstance(currentHolder, currentUser, true);
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.add(R.id.smallMapFrame,smallMapFrag);
        t.add(R.id.mapFrame, mapFrag);
        t.commit();

        // Both maps report taps to onMapClick.
        mapFrag.setMapOnClickListener(this);
        smallMapFrag.setMapOnClickListener(this);
        setViewVisibility();

        // Set before lazyLoad, whose first guard would otherwise return without loading.
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    private RemindDialog remindDialog;

    /**
     * The generic "key_cache" read is always replaced when a holder exists, even by a null result,
     * so each holder's data stays under its own key. A missing entry becomes a new HolderCache, so
     * holderCache is never null after this method.
     */
    private void initHolderCache() {
        holderCache = (HolderCache) Hawk.get("key_cache", null);
        if (currentHolder != null) {
            holderCache = (HolderCache) Hawk.get("key_cache_" + currentHolder.getHolderId(), null);
        }
        if (holderCache == null) {
            holderCache = new HolderCache();
        }
    }

    /**
     * Without a holder nothing is written, so the generic "key_cache" entry is only read by this
     * class.
     */
    private void saveHolderCache() {
        if (currentHolder != null) {
            Hawk.put("key_cache_" + currentHolder.getHolderId(), holderCache);
        }
    }

    /**
     * Rebuilds the picture strip and restores both command tiles from their Hawk flags. lazyLoad
     * posts it 200 ms after loading starts.
     */
    private void initView() {
        initPicLayout();
        initRmonLayout();
        initTakePicLayout();
    }


    public void initPicLayout() {
        // The cached list needs at least four non-null entries, since LoadImage reads indexes 0 to
        // 3 and calls contains on each argument.
        if (null != holderCache.getRecommendPicList()) {
            LoadImage(holderCache.getRecommendPicList()[0], holderCache.getRecommendPicList()[1], holderCache.getRecommendPicList()[2], holderCache.getRecommendPicList()[3]);
        } else {
            picure1.setImageResource(R.drawable.pic_1);
            picure2.setImageResource(R.drawable.pic_2);
            picure3.setImageResource(R.drawable.pic_3);
            picure4.setImageResource(R.drawable.pic_4);
        }
        if (holderCache.getFileUpdateNum() > 0) {
            // The badge appears only for positive counts: 42 shows "42", 150 shows "99+", and 0 or
            // a negative count hides it.
            tvFileUpdateNum.setText(holderCache.getFileUpdateNum() > 100 ? "99+" : holderCache.getFileUpdateNum() + "");
            tvFileUpdateNum.setVisibility(View.VISIBLE);
        } else {
            tvFileUpdateNum.setVisibility(View.GONE);
        }
    }

    private void setViewVisibility() {
        // No holder, India K7 variants and the listed type codes get the small map and, except
        // type "37", the picture strip and tiles. Every other type gets the large map with the
        // tiles and no pictures.
        if (currentHolder == null || App.isIndiaBabyK7(currentHolder.getDevicetype())   ||
                "32".equals(currentHolder.getDevicetype()) ||
                "20".equals(currentHolder.getDevicetype()) ||
                "29".equals(currentHolder.getDevicetype()) ||
                "30".equals(currentHolder.getDevicetype()) ||
                "21".equals(currentHolder.getDevicetype()) ||
                "10".equals(currentHolder.getDevicetype()) ||
                "36".equals(currentHolder.getDevicetype()) ||
                "37".equals(currentHolder.getDevicetype())) {
            mapFrame.setVisibility(View.GONE);
            smallMapFrame.setVisibility(View.VISIBLE);
            // Type "37" shows only the small map, switched into its track view with the holder's
            // name and avatar.
            if (null != currentHolder && "37".equals(currentHolder.getDevicetype())) {
                picFrame.setVisibility(View.GONE);
                funFrame.setVisibility(View.GONE);
                smallMapFrag.setTrackViewVisible();
                smallMapFrag.setTrackName(currentHolder.getHolderName(),currentHolder.getFullAvatar());
            } else {
                smallMapFrag.setTrackViewGone();
                funFrame.setVisibility(View.VISIBLE);
                picFrame.setVisibility(View.VISIBLE);
            }
        } else {
            picFrame.setVisibility(View.GONE);
            mapFrame.setVisibility(View.VISIBLE);
            funFrame.setVisibility(View.VISIBLE);
            smallMapFrame.setVisibility(View.GONE);
            mapFrag.setTrackViewGone();
        }
        // The icons chosen in this block mirror the branches in onClick for the same tile, so a
        // change to one needs the same change in the other.
        if (currentHolder != null && !App.isBabyK7(currentHolder.getDevicetype())) {
            if ("1".equals(currentHolder.getDevicetype())) {
                ivRow1Cloumn1.setImageResource(R.drawable.icon_fun_block_family);
            } else if ("32".equals(currentHolder.getDevicetype())) {
                ivRow1Cloumn1.setImageResource(R.drawable.icon_set_k8c0);
            } else {
                ivRow1Cloumn1.setImageResource(R.drawable.icon_fun_block_call);
            }

            // Non-candy step-counting types show the step tile. Candy or type "2" show the SOS
            // contact icon unless the type is "1", K5 shows the clock, and all others show the
            // safe-area icon.
            if (App.hasStepCount(currentHolder.getDevicetype()) && !App.isCandy(currentHolder.getDevicetype())) {
                ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_step_counts);
            } else if (App.isCandy(currentHolder.getDevicetype()) || "2".equals(currentHolder.getDevicetype())) {
                if ("1".equals(currentHolder.getDevicetype())) {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_safe_area);
                } else {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_sos_contact);
                }
            } else {
                if (App.isBabyK5(currentHolder.getDevicetype())) {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_clock);
                } else {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_safe_area);
                }
            }

            if ("36".equals(currentHolder.getDevicetype())){
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_rmon);
            } else if ("1".equals(currentHolder.getDevicetype())){
                //查看频率
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_frequency);
            } else {
                //其他都是亲友号码
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_family);
            }

            // Checked in this order, so a type that is in several lists gets the first match. The
            // video-call types win over the admin check, and only admins of other types reach the
            // time-range icons.
            if (App.isGen1(currentHolder.getDevicetype()) || App.isCandy(currentHolder.getDevicetype()) || "8".equals(currentHolder.getDevicetype())) {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_his_position);
            } else if ("21".equals(currentHolder.getDevicetype()) || "20".equals(currentHolder.getDevicetype()) ||
                    "29".equals(currentHolder.getDevicetype()) || "32".equals(currentHolder.getDevicetype()) ||
                    "30".equals(currentHolder.getDevicetype()) || "36".equals(currentHolder.getDevicetype())){
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_video_call);
            } else if (currentHolder.isAdmin()) {
                if (App.isBabyK5(currentHolder.getDevicetype()) ||
                        App.isBabyK6(currentHolder.getDevicetype()) || "21".equals(currentHolder.getDevicetype())
                        || "20".equals(currentHolder.getDevicetype()) || "29".equals(currentHolder.getDevicetype())
                        || "30".equals(currentHolder.getDevicetype()) || "16".equals(currentHolder.getDevicetype())
                        || "10".equals(currentHolder.getDevicetype()) || "32".equals(currentHolder.getDevicetype()) ||
                        "36".equals(currentHolder.getDevicetype())) {
                    ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_class_banned);
                } else {
                    ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_specialtime);
                }
            } else {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_his_position);
            }

            // Inverted after each rebuild for a non-K7 holder, so a true value set by onUpdate is
            // consumed by this pass.
            adjustViewFlag = !adjustViewFlag;
        } else {
            // K7 devices and the no-holder case get a fixed call, steps and remote-monitor set.
            // The fourth tile is family for type "26" and remote picture otherwise.
            ivRow1Cloumn1.setImageResource(R.drawable.icon_fun_block_call);
            ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_step_counts);

            ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_rmon);
            if (null != currentHolder && "26".equals(currentHolder.getDevicetype())) {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_family);
            } else {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_rmon_pic);
            }
        }
    }

    private void initRmonLayout() {
        // A flag of 1 means a remote-monitor command is pending: the spinner shows and the tile
        // ignores clicks. A missing or 0 flag restores the idle, clickable tile.
        int state = 0;
        if (currentHolder != null) {
            state = (Integer) Hawk.get("rmon_cmd_sended_" + currentHolder.getHolderId(), 0);
        }
        ivRow2Cloumn1.setClickable(state == 0);
        pbRow2Cloumn1.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    private void initTakePicLayout() {
        int state = 0;
        if (currentHolder != null) {
            // Same flag rules as initRmonLayout, applied to the remote-photo tile and its spinner.
            state = Hawk.get("take_pic_cmd_sended_" + currentHolder.getHolderId(), 0);
        }
        ivRow2Cloumn2.setClickable(state == 0);
        pbRow2Cloumn2.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void lazyLoad() {
        // isVisible is maintained by LazyFragment; all three conditions must hold before any
        // polling is scheduled.
        if (!isPrepared || !isVisible || currentHolder == null) {
            return;
        }
        if (adjustViewFlag) {
            setViewVisibility();
        }
        // Recommendation polling starts only for these type codes; other types never request
        // recommendations from this fragment.
        if (App.isBabyK7(currentHolder.getDevicetype()) || "21".equals(currentHolder.getDevicetype())
                || "29".equals(currentHolder.getDevicetype())
                || "30".equals(currentHolder.getDevicetype())
                || "20".equals(currentHolder.getDevicetype())
                || "10".equals(currentHolder.getDevicetype())
                || "32".equals(currentHolder.getDevicetype())
                || "36".equals(currentHolder.getDevicetype())) {
            // The delays are staggered: views at 200 ms, recommendations at 300 ms and location at
            // 600 ms. After their first run both runnables reschedule themselves.
            mHandler.postDelayed(refreshRecommend, 300);
        }

        mHandler.postDelayed(refreshLocRunnable, 600);
        mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW, 200);
    }


    @Override
    protected void onInvisible() {
        super.onInvisible();
        // The maps learn at once that they are hidden, and both regular polling loops stop until
        // lazyLoad runs again.
        mHandler.sendEmptyMessage(MSG_ONINVISIBLE);
        mHandler.removeCallbacks(refreshRecommend);
        mHandler.removeCallbacks(refreshLocRunnable);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // The maps are told they are visible only after a 500 ms delay.
        mHandler.sendEmptyMessageDelayed(MSG_ONVISIBLE, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the current holder's cache so values stored by onApiResult outlive the
        // fragment; onUpdate saves the same way before switching holders.
        saveHolderCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first so late API replies and HiddenProcessBarRunnable stop touching views that
        // are being torn down. The next call then drops every queued task, including the tracking
        // loop.
        isPrepared = false;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRefreshMapBrodcast);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the null check in the API callback discards any reply that still arrives.
        mHandler = null;
        refreshLocRunnable = null;
        refreshRecommend = null;
    }

    @Override
    @OnClick({R.id.ivRow2Cloumn1, R.id.ivRow2Cloumn2,
            R.id.row1Cloumn1Layout, R.id.row1Cloumn2Layout,
            R.id.row2Cloumn1Layout, R.id.row2Cloumn2Layout,
            R.id.main_page_picture_1, R.id.main_page_picture_2,
            R.id.main_page_picture_3, R.id.main_page_picture_4})
    public void onClick(View v) {
        // Every tile first sends the user to add a device when no holder is selected.
        switch (v.getId()) {
            case R.id.main_page_picture_1:
            case R.id.main_page_picture_2:
            case R.id.main_page_picture_3:
            case R.id.main_page_picture_4:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                    return;
                }
                startActivity(new Intent(mContext, BabyPictureActivity.class));
                // Opening the pictures resets the update count and stamps the view time that
                // refreshRecommend uses as its baseline. The badge itself changes on the next
                // initPicLayout.
                holderCache.setFileUpdateNum(0);
                holderCache.setLastViewTime(System.currentTimeMillis());
                break;
            case R.id.row1Cloumn1Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(mContext);
                    return;
                }

                // Type "1" opens the follow-member screen without needing a SIM number.
                if ("1".equals(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, FollowMember4Gen1Activity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    break;
                }
                String holderSim = currentHolder.getSim();
                // Other types need a SIM number. Type "32" is checked only after this, so a type
                // "32" holder without a SIM gets the toast instead of its clock list.
                if (TextUtils.isEmpty(holderSim)) {
                    ToastUtil.show(App.appContext, getString(R.string.home_no_phone));
                    return;
                }

                if ("32".equals(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, ClockListActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    break;
                }

                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // places the call.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentHolder.getSim()));
                startActivity(dialIntent);
                break;
            case R.id.row1Cloumn2Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                    return;
                }
                // Same branch order as the icon choice for this tile in setViewVisibility.
                if (App.hasStepCount(this.currentHolder.getDevicetype()) && !App.isCandy(this.currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, SportActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    break;
                }
                if (App.isCandy(currentHolder.getDevicetype()) || "2".equals(currentHolder.getDevicetype())) {
                    if ("1".equals(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, SecurityZoneListActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    } else {
                        startActivity(new Intent(mContext, FamilyNumberActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    }
                    break;
                }
                if (App.isBabyK5(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, ClockListActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    break;
                }
                startActivity(new Intent(mContext, SecurityZoneListActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                break;
            case R.id.row2Cloumn1Layout:
            case R.id.ivRow2Cloumn1:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                    return;
                }
                if (App.isBabyK7(currentHolder.getDevicetype()) || "29".equals(currentHolder.getDevicetype())
                        || "30".equals(currentHolder.getDevicetype()) || "20".equals(currentHolder.getDevicetype())
                        || "10".equals(currentHolder.getDevicetype()) || "32".equals(currentHolder.getDevicetype())
                        || "36".equals(currentHolder.getDevicetype())) {
                    // Only K7 and type "36" send the remote-monitor command. The stored flag of 1
                    // makes initRmonLayout show the spinner and lock the tile on its next run,
                    // until a reply or failure clears it.
                    if (App.isBabyK7(currentHolder.getDevicetype()) || "36".equals(currentHolder.getDevicetype())){
                        SWHttpApi.sendCmdRmon(mCallback, currentHolder.getHolderId(), currentUser.getId(), currentUser.getTel(), currentHolder);
                        Hawk.put("rmon_cmd_sended_" + currentHolder.getHolderId(), 1);
                    }else {

                        Intent mIntent = new Intent();
                        mIntent.putExtra("current_holder", currentHolder);
                        mIntent.putExtra("current_user", currentUser);
                        mIntent.setClass(mContext, FollowMember4Gen2Activity.class);
                        startActivity(mIntent);
                    }
                } else if ("1".equals(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, LocationModeActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                } else {
                    if (App.isGen1(currentHolder.getDevicetype()) || App.isCandy(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, FollowMember4Gen1Activity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    } else if ("8".equals(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, FollowMemberAndFamilyNumberActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    } else {
                        startActivity(new Intent(mContext, FollowMember4Gen2Activity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    }
                }
                break;
            case R.id.row2Cloumn2Layout:
            case R.id.ivRow2Cloumn2:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                    return;
                }
                if (App.isBabyK7(currentHolder.getDevicetype())) {
                    // K7 types "18" and "24" take a remote photo. The tile is locked and the
                    // spinner shown at once, the flag is stored, and after 30,000 ms
                    // HiddenProcessBarRunnable clears the flag and restores the tile even if no
                    // reply came.
                    if ("18".equals(currentHolder.getDevicetype()) || "24".equals(currentHolder.getDevicetype())) {
                        ivRow2Cloumn2.setClickable(false);
                        pbRow2Cloumn2.setVisibility(View.VISIBLE);
                        SWHttpApi.sendCmdTakePic(mCallback, currentHolder.getHolderId(), currentUser.getId(), currentHolder);
                        Hawk.put("take_pic_cmd_sended_" + currentHolder.getHolderId(), 1);
                        mHandler.postDelayed(new HiddenProcessBarRunnable("take_pic_cmd_sended_" + currentHolder.getHolderId()), 30 * 1000);
                    } else if ("26".equals(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, FollowMember4Gen2Activity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    } else {
                        startActivity(new Intent(mContext, SecurityZoneListActivity.class).putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    }
                } else if ("21".equals(currentHolder.getDevicetype()) ||
                        "20".equals(currentHolder.getDevicetype()) || "29".equals(currentHolder.getDevicetype()) ||
                        "30".equals(currentHolder.getDevicetype()) || "10".equals(currentHolder.getDevicetype()) ||
                        "32".equals(currentHolder.getDevicetype()) ||
                        "36".equals(currentHolder.getDevicetype())){
                    // The video screen receives only the holder id, not the holder or user
                    // objects.
                    Intent mIntent = new Intent(mContext, AgoraVideoActivity.class);
                    mIntent.putExtra("holderId", currentHolder.getHolderId());
                    startActivity(mIntent);
                } else if (App.isGen1(currentHolder.getDevicetype()) || App.isCandy(currentHolder.getDevicetype())
                        || "8".equals(currentHolder.getDevicetype())
                ) {
                    startActivity(new Intent(mContext, HistoryLocActivity.class).putExtra("current_holder", currentHolder));
                } else if (currentHolder.isAdmin()) {
                    if (App.isBabyK5(currentHolder.getDevicetype()) ||
                            App.isBabyK6(currentHolder.getDevicetype()) || "21".equals(currentHolder.getDevicetype())
                            || "20".equals(currentHolder.getDevicetype()) || "29".equals(currentHolder.getDevicetype())
                            || "30".equals(currentHolder.getDevicetype()) || "16".equals(currentHolder.getDevicetype())
                            || "10".equals(currentHolder.getDevicetype()) || "32".equals(currentHolder.getDevicetype())
                            || "36".equals(currentHolder.getDevicetype())
                    ) {
                        Intent intent = new Intent(mContext, WatchSetTimeRangeActivity.class);
                        intent.putExtra("current_holder", currentHolder);
                        intent.putExtra("type", 0);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, WatchSetTimeRangeActivity.class);
                        intent.putExtra("current_holder", currentHolder);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(mContext, HistoryLocActivity.class);
                    intent.putExtra("current_holder", currentHolder);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMapClick() {
        if (currentHolder == null) {
            App.showAddCapsule(getActivity());
            return;
        }

        Intent i = new Intent(mContext, LocationActivity.class);
        // A type "37" holder's map tap opens nothing; other types get the location screen with
        // both holder and user.
        if (null != currentHolder && !"37".equals(currentHolder.getDevicetype())) {
            i.putExtra("current_user", currentUser);
            i.putExtra("current_holder", currentHolder);
            startActivity(i);
        }
    }

    /**
     * Repeats every 10,000 ms. Removing itself before posting keeps a single pending copy, even
     * when lazyLoad has queued it again in the meantime.
     */
    private Runnable refreshRecommend = new Runnable() {
        @Override
        public void run() {
            refreshRecommend();
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 1000 * 10);
        }
    };

    /**
     * The delay comes from the holder's frequency through getInterval and is re-read on every run,
     * so a changed frequency applies from the next cycle.
     */
    private Runnable refreshLocRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLocation();
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, getInterval(currentHolder.getFrequency()));
        }
    };

    /**************************跟踪模式下高频刷新位置**********/
    private Runnable openTrackTrackingModel = new Runnable() {
        @Override
        public void run() {
            refreshLocation();
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this,OPEN_TRACK_TRACKIN_GMODEL);
        }
    };

    private void refreshLocation() {
        if (currentHolder == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A query goes out only if 120,000 ms have passed since the last successful location
        // reply. With tracking ticks every 5 s, a reply at t=0 blocks further queries until t=120
        // s. A failed reply never updates the time, so every tick retries.
        if (now - holderCache.getLastLocationTime() >= REFRESH_INTERVAL_MILLIS) {
            queryLocationFromServer(currentHolder.getDevicetype(), currentHolder.getHolderId());
        }
    }

    /**
     * Public entry that bypasses the two-minute throttle. It ignores an empty device type or a
     * holder id of 0 or less.
     */
    public void getLocation(String deviceType, long holderId) {
        if (StringUtil.isEmpty(deviceType) || holderId <= 0) {
            return;
        }
        queryLocationFromServer(deviceType, holderId);
    }

    private void queryLocationFromServer(String deviceType, long holderId) {
        // Gen1 devices get today's track as a position list; every other type gets one combined
        // main-data record stamped with the current time.
        if (App.isGen1(deviceType)) {
            queryTodayPositionsByHolderFromServer(holderId);
        } else {
            SWHttpApi.getBaby2MainData(mCallback, currentUser.getId(), holderId, StringUtil.getFormatDate("yyyy-MM-dd HH:mm:ss"));
        }
    }

    private void queryTodayPositionsByHolderFromServer(long holderId) {
        // The range runs from local midnight today to the next midnight. At 15:20 it yields that
        // day at 00:00:00 and the following day at 00:00:00, and Calendar.add rolls over month and
        // year ends.
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String start = CommonUtils.time2Date(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
        cal.add(Calendar.DAY_OF_YEAR, 1);
        String end = CommonUtils.time2Date(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
        // The holder id is passed a second time as the reserve object so onApiResult can tell
        // which holder the list belongs to.
        SWHttpApi.getHolderPositionList(mCallback, currentUser.getMobile(), holderId, start, end, holderId);
    }

    private void refreshRecommend() {
        if (currentHolder == null) {
            return;
        }
        long now = System.currentTimeMillis();

        // Requests again once 120,000 / 12 = 10,000 ms have passed since the last view time; that
        // same time is also passed to the request.
        if (now - holderCache.getLastViewTime() >= REFRESH_INTERVAL_MILLIS / 12) {
            SWHttpApi.getRecommend(mCallback, currentUser.getId(), currentHolder.getHolderId(), holderCache.getLastViewTime());
        }
    }

    public void onApiResult(boolean success, String errMsg, ApiEnum method, ReturnBean<?> rb, Object reserve) {
        if (success) {
            // Success replies are routed by API method; only the four handled cases change state.
            switch (method) {
                case BABY2_GET_MAIN:
                    Log.e(TAG, (rb.getObject() == null) + "");
                    if (rb.getObject() == null) {
                        break;
                    }
                    Baby2MainData data = (Baby2MainData) rb.getObject();
                    // A reply for the current holder updates the live cache, the database and the
                    // maps. A reply for another holder, for example after a switch, only updates
                    // that holder's stored Hawk cache.
                    if (currentHolder != null && currentHolder.getHolderId() == data.getHolderId()) {
                        holderCache.setTodayStepValue(data.getStepValue());
                        holderCache.setStepRank(data.getRank());
                        holderCache.setLastLocationTime(System.currentTimeMillis());
                        HolderPositionDto pos = data.convertToHolderPosition();
                        DBAdapter.addHolderPosition(mContext, pos);

                        // The large map always gets the position with true. The small map gets
                        // true only for a non-zero fix strictly inside the coordinate ranges:
                        // latitude 22.5 with longitude 114.0 gives true, while a latitude of 0 or
                        // 90 gives false.
                        if (mapFrame.getVisibility() == View.VISIBLE) {
                            mapFrag.refreshPosition(pos, true);
                        }else if(smallMapFrame.getVisibility() == View.VISIBLE){
                            if (pos.getLatitude() > -90 && pos.getLatitude() < 90 &&
                                pos.getLongitude() > -180 && pos.getLongitude() < 180 &&
                                pos.getLatitude() != 0f && pos.getLongitude() != 0f){
                                //需要移动到当前位置
                                smallMapFrag.refreshPosition(pos, true);
                            }else {
                                smallMapFrag.refreshPosition(pos, false);
                            }
                            
                            // For type "37" the small map's track header also gets the signal
                            // strength and battery values from this reply.
                            if (null != currentHolder && "37".equals(currentHolder.getDevicetype())) {
                                smallMapFrag.setTrackTitleDetail(currentHolder.getFullAvatar(), currentHolder.getHolderName(),data.getSignalStrength(),data.getElectric());
                            }
                        }

                        if (currentHolder != null && !"37".equals(currentHolder.getDevicetype())) {
                            // Every type except "37" redraws the picture strip right away.
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW_PIC, 0);
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW_STEP, 200);
                        }
                    } else {
                        HolderCache cache = Hawk.get("key_cache_" + data.getHolderId(), null);
                        if (cache == null) {
                            cache = new HolderCache();
                        }
                        cache.setTodayStepValue(data.getStepValue());
                        cache.setStepRank(data.getRank());
                        cache.setLastLocationTime(System.currentTimeMillis());

                        Hawk.put("key_cache_" + data.getHolderId(), cache);
                    }
                    break;
                case GET_HOLDER_POSITION:
                    // The reserve object here is the Long holder id passed by
                    // queryTodayPositionsByHolderFromServer.
                    long holderId = (Long) reserve;
                    List<HolderPositionDto> list = (List<HolderPositionDto>) rb.getObject();
                    if (holderId > 0 && list != null && !list.isEmpty()) {
                        // The last element of the list is taken as the latest position to show.
                        HolderPositionDto pos = list.get(list.size() - 1);

                        // Each entry is tagged with the requested holder id before the whole list
                        // is stored.
                        for (HolderPositionDto p : list) {
                            p.setHolderID(holderId);
                        }
                        DBAdapter.addPositions(mContext, list);

                        if (currentHolder != null && holderId == currentHolder.getHolderId()) {
                            holderCache.setLastLocationTime(System.currentTimeMillis());

                            // Only the large map receives the position in this case; the small map
                            // is not updated from position lists.
                            if (mapFrag != null) {
                                if (mapFrame.getVisibility() == View.VISIBLE) {
                                    mapFrag.refreshPosition(pos, true);
                                }
                            }
                        } else {
                            HolderCache cache = Hawk.get("key_cache_" + holderId, null);
                            if (cache == null) {
                                cache = new HolderCache();
                            }
                            cache.setLastLocationTime(System.currentTimeMillis());

                            Hawk.put("key_cache_" + holderId, cache);
                        }
                    }
                    break;
                case CMD_RMON:
                    // Confirms the command with the user's own number; the dialog is dismissed
                    // 5,000 ms later.
                    remindDialog.show(String.format(getString(R.string.remote_call_tip), currentUser.getTel()));
                    HolderBean rh = (HolderBean) reserve;
                    if (rh != null) {
                        // Clears the remote-monitor flag through the same runnable the photo
                        // timeout uses, which also restores the tile when the view is visible.
                        mHandler.post(new HiddenProcessBarRunnable("rmon_cmd_sended_" + rh.getHolderId()));
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            remindDialog.dismiss();
                        }
                    }, 1000 * 5);
                    break;
                case GET_RECOMMEND:
                    RecommendInfo rinfo = (RecommendInfo) rb.getObject();
                    if (currentHolder != null && rinfo != null && currentHolder.getHolderId() == rinfo.getHolderId()) {
                        // The view time is seeded only on the first reply, so later replies keep
                        // counting from the user's last visit to the picture screen, which onClick
                        // stamps.
                        if (holderCache.getLastViewTime() == 0) {
                            holderCache.setLastViewTime(System.currentTimeMillis());

                        }
                        holderCache.setFileUpdateNum(rinfo.getFileUpdateNum());
                        holderCache.setRecommendPicList(rinfo.getFileList());

                        mHandler.sendEmptyMessage(MSG_INIT_VIEW_PIC);
                    } else {
                        if (rinfo != null && rinfo.getHolderId() > 0) {
                            HolderCache cache = Hawk.get("key_cache_" + rinfo.getHolderId());
                            if (cache == null) {
                                cache = new HolderCache();
                            }

                            // For a holder that is not current, the stored view time is reset to
                            // now on every reply.
                            cache.setLastViewTime(System.currentTimeMillis());
                            cache.setFileUpdateNum(rinfo.getFileUpdateNum());
                            cache.setRecommendPicList(rinfo.getFileList());

                            Hawk.put("key_cache_" + rinfo.getHolderId(), cache);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // On failure only the two command replies clear their flag and restore their tile;
            // every failure ends in one of the two toasts below.
            switch (method) {
                case CMD_RMON:
                    HolderBean h = (HolderBean) reserve;
                    if (h != null) {
                        Hawk.delete("rmon_cmd_sended_" + h.getHolderId());
                        initRmonLayout();
                    }
                    break;
                case CMD_TAKE_PIC:
                    HolderBean hb = (HolderBean) reserve;
                    if (hb != null) {
                        Hawk.delete("take_pic_cmd_sended_" + hb.getHolderId());
                        initTakePicLayout();
                    }
                    break;
                default:
                    break;
            }
            // The server's message is shown when present, otherwise a generic network error
            // string.
            if (rb != null && !StringUtil.isEmpty(rb.getMessage())) {
                ToastUtil.show(mContext, rb.getMessage());
            } else {
                ToastUtil.show(mContext, getResources().getString(R.string.unknown_network_error));
            }
        }
    }


    /**
     * The four arguments only choose one of five patterns, based on which contain a fixed URL
     * prefix. Leading slots without the prefix load their URL from the cached list, and later
     * slots are bound with only their numbered pic_ drawable as the error image. Any other mix,
     * such as the first containing the prefix but the second not, matches no branch and leaves all
     * four images unchanged.
     */
    private void LoadImage(String s1, String s2, String s3, String s4) {
        if (!s1.contains("http://pictures.example") && s2.contains("http://pictures.example") && s3.contains("http://pictures.example") && s4.contains("http://pictures.example")) {
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[0]).error(R.drawable.pic_1).into(picure1);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_2).into(picure2);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_3).into(picure3);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_4).into(picure4);
        } else if (!s1.contains("http://pictures.example") && !s2.contains("http://pictures.example") && s3.contains("http://pictures.example") && s4.contains("http://pictures.example")) {
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[0]).error(R.drawable.pic_1).into(picure1);
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[1]).error(R.drawable.pic_2).into(picure2);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_3).into(picure3);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_4).into(picure4);
        } else if (!s1.contains("http://pictures.example") && !s2.contains("http://pictures.example") && !s3.contains("http://pictures.example") && s4.contains("http://pictures.example")) {
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[0]).error(R.drawable.pic_1).into(picure1);
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[1]).error(R.drawable.pic_2).into(picure2);
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[2]).error(R.drawable.pic_3).into(picure3);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_4).into(picure4);
        } else if (!s1.contains("http://pictures.example") && !s2.contains("http://pictures.example") && !s3.contains("http://pictures.example") && !s4.contains("http://pictures.example")) {
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[0]).error(R.drawable.pic_1).into(picure1);
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[1]).error(R.drawable.pic_2).into(picure2);
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[2]).error(R.drawable.pic_3).into(picure3);
            Picasso.with(getActivity()).load(holderCache.getRecommendPicList()[3]).error(R.drawable.pic_4).into(picure4);
        } else if (s1.contains("http://pictures.example") && s2.contains("http://pictures.example") && s3.contains("http://pictures.example") && s4.contains("http://pictures.example")) {
            Picasso.with(getActivity()).load("").error(R.drawable.pic_1).into(picure1);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_2).into(picure2);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_3).into(picure3);
            Picasso.with(getActivity()).load("").error(R.drawable.pic_4).into(picure4);
        }
    }

    /**
     * Frequency 3 gives 60,000 ms, but with the two-minute throttle a query still goes out only
     * every 2 minutes. Frequency 0 or 5 gives 3,600,000 ms.
     */
    public long getInterval(int feq) {//查询位置的时间间隔  1= 30分，2=10分，3=1分，4=24分，其他=60分
        if (feq == 1) {
            return 1000 * 60 * 30;
        } else if (feq == 2) {
            return 1000 * 60 * 10;
        } else if (feq == 3) {
            return 1000 * 60 * 1;
        } else if (feq == 4) {
            return 1000 * 60 * 24;
        } else {
            return 1000 * 60 * 60;
        }
    }

    /**
     * One-shot task that ends a pending command by its Hawk key. It serves as the 30-second
     * timeout for photos and runs right after a remote-monitor success.
     */
    private class HiddenProcessBarRunnable implements Runnable {
        private String key;

        public HiddenProcessBarRunnable(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            // The flag is removed even when the view is gone, so the next initView shows the idle
            // tile.
            if (Hawk.get(key, 0) != 0) {
                Hawk.delete(key);
            }
            if (!isPrepared || !isVisible) {
                return;
            }
            // The key text selects which tile to redraw. Both init methods read the current
            // holder's flag, so for a key of another holder they simply redraw the current state.
            if (key.contains("rmon_cmd_sended")) {
                initRmonLayout();
            }
            if (key.contains("take_pic_cmd_sended")) {
                initTakePicLayout();
            }
        }
    }

    /**
     * Contract with two calls for receiving a new position, together with a boolean, and a new
     * holder.
     */
    public interface IRefresh {
        public void refreshPosition(HolderPositionDto pos, boolean first);

        public void refreshHolderInfo(HolderBean holder);
    }

    /**
     * 跟踪模式开启和关闭的广播接收者
     */
    public class TrackOpenAndCloseBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The open action starts the 5-second tracking loop after 600 ms. Any other action,
            // including close, restarts the regular location loop after 600 ms.
            if ("track_refresh_map_open".equals(intent.getAction())){
                mHandler.postDelayed(openTrackTrackingModel,600);
            }else {
                mHandler.postDelayed(refreshLocRunnable,600);
            }
        }
    }

}
