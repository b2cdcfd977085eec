/*
 * Runs the app's main screen: four tab fragments (home, messages, chat, settings) share one
 * content frame and are switched by a bottom radio group, and a right-side sliding menu lists the
 * user's watches (holders) under an add entry. onCreate loads the signed-in user and starts the
 * holder-list and update-check requests, whose replies arrive in onApiResult; initDeviceList then
 * rewrites the local holder table and picks the current holder. setCurrentHolder is where the
 * shared state changes: it stores the holder, swaps in a new chat fragment when needed, passes the
 * holder to every attached tab through UpdateAble, shows or hides tabs and refreshes the toolbar.
 * Broadcasts, a new launching intent and taps in the menu all lead back into it.
 */
package com.brasavel.capsule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseSlidingActivity;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.fcm.MyFirebaseMessagingService;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.chat.ChatFragment;
import com.brasavel.capsule.ui.chat.K10ChatFragment;
import com.brasavel.capsule.ui.chat.TempFragment;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.msg.MessageFrag;
import com.brasavel.capsule.ui.setting.SettingFrag;
import com.brasavel.capsule.ui.setting.SystemSettingsActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadManager;
import com.brasavel.utils.PicassoUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.slidingmenu.lib.SlidingMenu;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainTabActivity extends BaseSlidingActivity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener, SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener {

    public static final String            TAG            = MainTabActivity.class.getSimpleName();
    /**
     * Fragment tags in tab order (0 home, 1 messages, 2 chat, 3 settings). The index passed to
     * switchContent picks the tag, and setCurrentHolder looks up attached fragments by these tags,
     * so the order must match the indexes used in onCheckedChanged.
     */
    private static final String[]         tags           = new String[]{"home", "msg", "chat", "setting"};
    /**
     * setCurrentHolder can replace this with a new instance, so code that needs the chat tab
     * compares by identity with this field rather than by class.
     */
    private LazyFragment                     chatFragment;
    private FragmentManager               fm;
    private SlidingMenu                   mSlidingMenu;
    /**
     * The fragment shown before the latest tab change. gotoPrevFragment returns to it when the
     * current watch loses its chat or message tab.
     */
    private LazyFragment                  mPrevFrag;
    private LazyFragment                  mCurrentFrag;
    /**
     * The selected watch, or null when none is stored. It drives tab visibility, the toolbar, the
     * unread badges and the menu highlight.
     */
    private HolderBean                    mCurrentHolder;
    private User                          currentUser;
    private RightMenuAdapter              mRightMenuAdapter;
    @ViewInject(R.id.act_abs_btn_left)
    private ImageView                     mLeftBtn;
    @ViewInject(R.id.act_maintab_radiogroup)
    private RadioGroup                    mRadioGroup;
    @ViewInject(R.id.rbHome)
    private RadioButton                   rbHome;
    @ViewInject(R.id.rbChat)
    private RadioButton                   rbChat;
    @ViewInject(R.id.rbMsg)
    private RadioButton                   rbMsg;
    @ViewInject(R.id.rbSetting)
    private RadioButton                   rbSetting;
    @ViewInject(R.id.ivUnreadChatMsg)
    private ImageView                     ivUnreadChatMsg;
    @ViewInject(R.id.ivUnreadSysMsg)
    private ImageView                     ivUnreadSysMsg;
    private ListView                      mRightMenuLv;
    private SettingFrag settingFragment;
    private MessageFrag msgFragment;
    private MainContentFrag mainFragment;
    /**
     * Tracks swipe speed in dispatchTouchEvent. It is obtained on ACTION_DOWN and recycled and
     * nulled on ACTION_UP.
     */
    private VelocityTracker mTracker;

    private float startX = 0;
    private float endX = 0;
    /**
     * Absolute horizontal speed in pixels per second, taken from the last ACTION_MOVE.
     */
    private float xSpeed = 0;
    private float startY = 0;
    private float endY = 0;
    private float ySpeed = 0;

    /**
     * Messaging token read from Hawk. The Hawk entry is deleted only after the server accepts it,
     * so a failed post is tried again on the next onCreate.
     */
    private String refreshedToken;
    private String mAppVersion;

    /**
     * Exposes the selected watch to other classes; it may be null.
     */
    public HolderBean getmCurrentHolder() {
        return mCurrentHolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ViewUtils.inject, which looks up the annotated views in
        // it.
        setContentViewWithHead(R.layout.act_maintab, R.string.Home, R.drawable.map_head_boy, this);

        // A token is posted only when one is waiting in storage.
        refreshedToken = Hawk.get(MyFirebaseMessagingService.REFRESHED_TOKEN, null);
        if(refreshedToken != null) {
            postFCMToken();
        }

        // Fills the @ViewInject fields and binds @OnClick. It has to run before initView, which
        // uses mLeftBtn.
        ViewUtils.inject(this);

        mRightImgBtn.setVisibility(View.VISIBLE);
        mRightImgBtn.setImageResource(R.drawable.icon_toolbar_menu);

        currentUser = App.getUser(this);
        if (currentUser != null) {
            // Subscribes to a per-user topic named from the alias plus "_ANDROID". The two
            // requests below are asynchronous, and their results come back through onApiResult.
            FirebaseMessaging.getInstance().subscribeToTopic(currentUser.getAlias()+ "_ANDROID");
            SWHttpApi.getHolderList(this, currentUser.getId());
            SWHttpApi.checkUpdate(this, CommonUtils.getVersionCode(this));
        } else {
            finish();
        }

        // fm must be set before setCurrentHolder, which looks up tagged fragments. chatFragment is
        // still null at this point, so that first call never swaps the chat fragment.
        fm = getSupportFragmentManager();

        setCurrentHolder(DBAdapter.getCurrentHolder(this));
        // The receiver is registered here and unregistered in onDestroy.
        registerReceiver();
        initView();
        initEvent();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs again after onCreate, now that mCurrentFrag is the home fragment, so the title and
        // left button reflect the home tab.
        updateToolbar();
    }

    private void initView() {
        // All four tabs are created with the holder chosen in onCreate, but only home is attached
        // now. switchContent attaches the others the first time each is selected.
        mainFragment = MainContentFrag.newInstance(mCurrentHolder, currentUser);
        msgFragment = MessageFrag.newInstance(mCurrentHolder);
        chatFragment = newChatFragment();
        settingFragment = SettingFrag.newInstance(mCurrentHolder);
        mCurrentFrag = mainFragment;
        FragmentTransaction transaction = fm.beginTransaction();
        // After the activity is recreated, the fragment manager may still hold fragments under
        // these tags. They are removed so they don't stack with the new instances in the same
        // frame.
        for (String tag : tags) {
            Fragment restored = fm.findFragmentByTag(tag);
            if (restored != null) {
                transaction.remove(restored);
            }
        }
        transaction.add(R.id.contentFrame, mCurrentFrag, tags[0]).commit();
        mLeftBtn.setImageResource(R.drawable.icon_main_tab_left);
        initSlidingMenu();
    }

    /** The chat tab of the current watch: the K10 chat, the one-to-one and family group pages, or the one-to-one chat. */
    private LazyFragment newChatFragment() {
        // K10 devices take priority over a family group id. A null holder falls through to the
        // plain ChatFragment.
        if (mCurrentHolder != null && DeviceType.DEVICE_TYPE_K10.equals(mCurrentHolder.getDevicetype())) {
            return K10ChatFragment.newInstance(mCurrentHolder, currentUser);
        }
        if (mCurrentHolder != null && !TextUtils.isEmpty(mCurrentHolder.getFamilyGroupId())) {
            return TempFragment.newInstance(mCurrentHolder, currentUser);
        }
        return ChatFragment.newInstance(mCurrentHolder, currentUser);
    }

    private void initEvent() {
        // Tab changes from taps and from setChecked in gotoTargetFragment both arrive in
        // onCheckedChanged.
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
        handleStartIntent(intent);
    }

    private void handleStartIntent(Intent intent){
        // A holderId of 0, the default, keeps the holder already stored as current.
        long holderId = intent.getLongExtra("holderId", 0);
        int cmd = intent.getIntExtra("cmd", 0);
        boolean needUpdate = intent.getBooleanExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", false);

        if(needUpdate) {
            SWHttpApi.getHolderList(this, currentUser.getId());
        }
        // Passing false stops setCurrentHolder from jumping back to the previous tab, because the
        // tab is chosen just below.
        setCurrentHolder(holderId > 0 ? DBAdapter.getHolderById(this, holderId): DBAdapter.getCurrentHolder(this), false);

        // A count of 1 means the menu holds only the add row, so no holder list has been loaded
        // yet and it is fetched again.
        if(mRightMenuAdapter.getCount() == 1) {
            SWHttpApi.getHolderList(this, currentUser.getId());
        }

        // The target is chosen after setCurrentHolder, so chatFragment already refers to any
        // replacement. For example, cmd 2 opens chat, a cmd accepted by PushMessageData.isSaveMsg
        // opens messages, and 0 or any other value opens home.
        LazyFragment targetFrag = mainFragment;
        if(cmd > 0) {
            Log.e(TAG, "handleStartIntent ");
            if(2 == cmd) {
                targetFrag = chatFragment;
            } else if(PushMessageData.isSaveMsg(cmd)) {
                targetFrag = msgFragment;
            }
        }
        gotoTargetFragment(targetFrag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Badges are recomputed because pushes may have arrived while the activity was paused.
        resetUnreadMark();
        if(mCurrentFrag != null) {
            mCurrentFrag.setViewVisibleHint(true);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(newReceiver);
        super.onDestroy();
    }

    private void initSlidingMenu() {
        setBehindContentView(R.layout.frag_rightmenu);
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setSlidingEnabled(true);
        // The content can't be dragged open. The menu opens through the right toolbar button or
        // the swipe detected in dispatchTouchEvent.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // The menu is left about 100dp wide. For example, if 100dp converts to 300px on a
        // 1080px-wide screen, the offset is 780px and the menu is 300px wide.
        mSlidingMenu.setBehindOffset(ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPxInt(this, 100));
        mSlidingMenu.setFadeEnabled(false);
        mSlidingMenu.setBehindScrollScale(0.25f);
        mSlidingMenu.setFadeDegree(0.5f);
        mSlidingMenu.setMode(SlidingMenu.RIGHT);
        mSlidingMenu.setSecondaryMenu(R.layout.frag_rightmenu);
        // The cast requires the root of frag_rightmenu to be a ListView.
        mRightMenuLv = (ListView) mSlidingMenu.getSecondaryMenu();

        // A blank 50dp header pushes the rows down. It also shifts ListView positions by one,
        // which onItemClick undoes.
        View head = new View(this);
        head.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(this, 50)));

        mRightMenuLv.addHeaderView(head);
        mRightMenuAdapter = new RightMenuAdapter();
        mRightMenuLv.setAdapter(mRightMenuAdapter);
        mRightMenuLv.setOnItemClickListener(mRightMenuAdapter);

        mSlidingMenu.setBackgroundResource(R.color.india_actionbar_color);

        mSlidingMenu.setOnClosedListener(this);
        mSlidingMenu.setOnOpenedListener(this);

        mSlidingMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen, float offset) {
                // The menu grows from 0.75 when closed to 1.0 when fully open; at half open the
                // scale is 0.875.
                float scale = (float) (0.75 + 0.25 * percentOpen);
                canvas.scale(scale, scale, -canvas.getWidth() / 2, canvas.getHeight() / 2);
            }
        });

        mSlidingMenu.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen, float offset) {
                // The content shrinks from 1.0 to 0.85 as the menu opens. The pivot is the left or
                // right edge depending on which way the content has moved, so it shrinks toward
                // the side away from the menu.
                float scale = (float) (1 - 0.15 * percentOpen);

                if (offset < 0) {
                    canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
                } else {
                    canvas.scale(scale, scale, canvas.getWidth(), canvas.getHeight() / 2);
                }

            }
        });
    }

    public void switchContent(LazyFragment from, LazyFragment to, int index) {
        // Does nothing when either fragment is null or both are the same.
        if(from != null && to != null && from != to) {
            mCurrentFrag = to;
            FragmentTransaction transaction = fm.beginTransaction();
            // The old tab is hidden rather than removed, so its view and state are kept. The new
            // tab is added under tags[index] only the first time it is shown.
            if (!to.isAdded()) {
                transaction.hide(from).add(R.id.contentFrame, to, tags[index]).commit();
            } else {
                transaction.hide(from).show(to).commit();
            }
            // Tells each fragment whether it is now visible.
            from.setViewVisibleHint(false);
            to.setViewVisibleHint(true);
        }
    }

    /**
     * Feeds the device menu and handles its taps. Adapter position 0 is the add row, and positions
     * 1..n map to list index position - 1.
     */
    private class RightMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<HolderBean> mHolderList;

        public void updateList(List<HolderBean> holderList) {
            this.mHolderList = holderList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With no list the menu still has the add row. For example, 3 holders give a count of
            // 4.
            if (mHolderList != null) {
                return mHolderList.size() + 1;
            }
            return 1;
        }

        @Override
        public HolderBean getItem(int position) {
            // Position 0 is the add row, so it has no holder.
            if (position == 0) {
                return null;
            }
            return mHolderList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            // Rows are reused through the ViewHolder tag. Each branch below sets every view again,
            // so a recycled row keeps nothing from its earlier position.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.listitem_rightmenu,
                        null);
                holder.nameTv = (TextView) view.findViewById(R.id.frag_rightmenu_tv_name);
                holder.iconIv = (ImageView) view.findViewById(R.id.frag_rightmenu_img_head);
                holder.iconAdd = (ImageView) view.findViewById(R.id.frag_rightmenu_img_add);
                holder.ivIsread = (ImageView) view.findViewById(R.id.iv_isread);
                holder.rlImage = (RelativeLayout) view.findViewById(R.id.rl_image);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            if (position == 0) {
                holder.iconAdd.setVisibility(View.VISIBLE);
                holder.ivIsread.setVisibility(View.GONE);
                holder.iconIv.setVisibility(View.GONE);
                holder.nameTv.setText(R.string.add_capsule);
                holder.rlImage.setBackgroundColor(getResources().getColor(R.color.transparent));
            } else {
                holder.iconAdd.setVisibility(View.GONE);
                holder.iconIv.setVisibility(View.VISIBLE);
                HolderBean holderBean = getItem(position);
                holder.nameTv.setText(holderBean.getHolderName());
                String headImg = holderBean.getFullAvatar();
                int defImgRes;
                // Default avatar: baby K7 devices get avatar_2_def. Other devices get a neutral,
                // boy or girl avatar by sex. The same resource is used for all three image slots.
                if(App.isBabyK7(holderBean.getDevicetype())) {
                    defImgRes = R.drawable.avatar_2_def;
                } else {
                    if(holderBean.getSex() == null) {
                        defImgRes = R.drawable.avatar_1_def;
                    } else if (holderBean.isBoy()){
                        defImgRes = R.drawable.avatar_1_holder_boy;
                    } else {
                        defImgRes = R.drawable.avatar_1_holder_girl;
                    }
                }

                PicassoUtils.LoadImage(MainTabActivity.this, headImg,
                        holder.iconIv, defImgRes, defImgRes, defImgRes);

                // Only the selected watch, matched by holderId, gets the highlighted background.
                if (mCurrentHolder != null && holderBean.getHolderId() == mCurrentHolder.getHolderId()) {
                    holder.rlImage.setBackgroundResource(R.drawable.listitem_choice_bg);
                } else {
                    holder.rlImage.setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                // tab 1 = messages, tab 2 = chat
                boolean isUnSafe = DBAdapter.countAllPushData(MainTabActivity.this, holderBean.getHolderId()) > 0
                        || NotificationCenter.isTabNew(MainTabActivity.this,
                                1, holderBean.getHolderId())
                        || NotificationCenter.isTabNew(MainTabActivity.this,
                                2, holderBean.getHolderId());
                // The dot shows when this watch has stored push data or a new flag on the message
                // or chat tab.
                holder.ivIsread.setVisibility(isUnSafe ? View.VISIBLE : View.GONE);

            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i counts the ListView header, so i - 1 is the adapter position. Tapping the header
            // gives -1 and is ignored. For example, tapping the first watch gives i = 2, index 1,
            // which is the first holder in the list.
            int index = i - 1;
            if (index == 0) {
                startAddAct();
            } else if (index > 0) {
                // After switching, badges and row highlights are redrawn, the settings tab
                // refreshes its tracking label, and the menu closes.
                setCurrentHolder(getItem(index));
                resetUnreadMark();
                notifyDataSetChanged();
                if(settingFragment != null) {
                    settingFragment.setTrackSettingFragmentTextview();
                }
                showContent();
            }
        }

        class ViewHolder {
            TextView nameTv;
            ImageView iconIv;
            ImageView iconAdd;
            ImageView ivIsread;
            RelativeLayout rlImage;
        }
    }

    /**
     * There are three cases. A null list (the request failed) falls back to the stored current
     * holder. An empty list wipes the table and opens the add screen. A non-empty list replaces
     * the table and keeps the previous selection if that watch is still present.
     */
    private void initDeviceList(List<HolderBean> holders) {
        if (holders != null) {
            if (holders.size() == 0) {
                DBAdapter.deleteAllHolder(this);
                mRightMenuAdapter.updateList(null);
                startAddAct();
            } else {
                // The stored current holder has to be read before deleteAllHolder, which erases
                // it.
                HolderBean currentHolderfromDB = DBAdapter.getCurrentHolder(this);
                DBAdapter.deleteAllHolder(this);
                HolderBean newCurrentHolder = null;
                if(currentHolderfromDB != null) {
                    for (HolderBean holderBean : holders) {
                        if (holderBean.getHolderId() == currentHolderfromDB.getHolderId()) {
                            newCurrentHolder = holderBean;
                            newCurrentHolder.setSelect(1);
                            break;
                        }
                    }
                }
                // If the previous watch is gone, or none was stored, the first server holder
                // becomes current.
                if(newCurrentHolder == null) {
                    newCurrentHolder = holders.get(0);
                    newCurrentHolder.setSelect(1);
                }
                DBAdapter.saveHolders(this, holders);
                setCurrentHolder(newCurrentHolder);
                // The menu is rebuilt from the database after saving, not from the server list
                // directly.
                mRightMenuAdapter.updateList(DBAdapter.getHolders(this));
            }
        } else {
            HolderBean temp = DBAdapter.getCurrentHolder(this);
            if (temp == null) {
                startAddAct();
            } else {
                setCurrentHolder(temp);
                mRightMenuAdapter.updateList(DBAdapter.getHolders(this));
            }
        }
    }

    /**
     * updateMenu is optional and defaults to true. false keeps the shown tab even when the new
     * watch hides it.
     */
    private void setCurrentHolder(HolderBean holder, boolean... updateMenu) {
        LogUtils.e("当前设备信息【" + (mCurrentHolder != null ? mCurrentHolder.toJson() : "") +"】");
        LogUtils.e("传过来的设备信息【" + (holder != null ? holder.toJson() : "") +"】");
        // Holders are compared by their whole JSON, so the same watch with changed fields still
        // goes through. An identical holder returns here without touching the database or the UI.
        if (holder != null && mCurrentHolder != null && holder.toJson().equals(mCurrentHolder.toJson())) {
            return;
        }
        HolderBean previous = mCurrentHolder;
        mCurrentHolder = holder;
        // Another watch gets a chat tab of its own (the kind its chat has), in place of the one shown.
        LazyFragment chat = chatFragment == null || holder == null ? null : newChatFragment();
        if (chat != null && (chat.getClass() != chatFragment.getClass() || previous == null
                || previous.getHolderId() != holder.getHolderId())) {
            FragmentTransaction transaction = fm.beginTransaction();
            if (chatFragment.isAdded()) {
                transaction.remove(chatFragment);
            }
            // If the chat tab is on screen, the new fragment takes its place under tags[2].
            // Otherwise switchContent attaches it the next time chat is selected.
            if (mCurrentFrag == chatFragment) {
                transaction.add(R.id.contentFrame, chat, tags[2]);
                mCurrentFrag = chat;
                chat.setViewVisibleHint(true);
            }
            // The commit runs synchronously, so the tag lookup below already sees the new chat
            // fragment. It also runs when state has been saved, for example from a broadcast.
            transaction.commitNowAllowingStateLoss();
            chatFragment = chat;
        }

        boolean update = (updateMenu != null && updateMenu.length > 0) ? updateMenu[0] : true;

        DBAdapter.setCurrentHolder(this, mCurrentHolder);
        int count = tags.length;
        for(int i = 0; i < count; i++) {
            Fragment fragment = fm.findFragmentByTag(tags[i]);
            // Every tagged fragment is cast to UpdateAble, so each tab fragment must implement it.
            if(fragment != null) {
                ((UpdateAble)fragment).onUpdate(holder);
            }
        }

        // With no holder, chat is hidden and messages stay visible.
        boolean hasChat = false;
        boolean hasMsg = true;
        if(mCurrentHolder != null) {
            hasChat = App.hasChat(mCurrentHolder.getDevicetype());
            hasMsg = App.hasMsg(mCurrentHolder.getDevicetype());
        }

        if(hasChat) {
            findViewById(R.id.rbChat).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rbChat).setVisibility(View.GONE);
            findViewById(R.id.ivUnreadChatMsg).setVisibility(View.GONE);
        }

        if(hasMsg) {
            findViewById(R.id.rbMsg).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rbMsg).setVisibility(View.GONE);
            findViewById(R.id.ivUnreadSysMsg).setVisibility(View.GONE);
        }

        // If the tab now on screen has just been hidden, the screen returns to the previous tab.
        if(update && !hasChat && mCurrentFrag != null && mCurrentFrag == chatFragment) {
            gotoPrevFragment();
        } else if(update && !hasMsg && mCurrentFrag != null && mCurrentFrag instanceof MessageFrag) {
            gotoPrevFragment();
        }

        updateToolbar();
    }

    /**
     * Implemented by each tab. getTitleRes returns a string resource for the toolbar title; zero
     * or less makes updateToolbar use the holder name instead.
     */
    public interface UpdateAble {
        void onUpdate(HolderBean holderBean);
        int getTitleRes();
    }

    public void updateToolbar() {
        String image = "";
        int imageRes = R.drawable.avatar_1_def;
        // The title bar is hidden only on the home tab for device type "37".
        if(mCurrentHolder != null && "37".equals(mCurrentHolder.getDevicetype()) && mCurrentFrag instanceof MainContentFrag) {
            titleRelative.setVisibility(View.GONE);
        } else {
            titleRelative.setVisibility(View.VISIBLE);
        }
        mHeadImg.setVisibility(View.GONE);
        // The left button shows only on the settings tab, or before any tab is set.
        if (mCurrentFrag != null && !(mCurrentFrag instanceof SettingFrag)) {
            mLeftBtn.setVisibility(View.GONE);
        } else {
            mLeftBtn.setVisibility(View.VISIBLE);
        }
        if (mCurrentHolder != null) {
            image = mCurrentHolder.getFullAvatar();

            if(!App.isBabyK7(mCurrentHolder.getDevicetype())) {
                if(mCurrentHolder.getSex() == null) {
                    imageRes = R.drawable.avatar_1_def;
                } else if (mCurrentHolder.isBoy()){
                    imageRes = R.drawable.avatar_1_holder_boy;
                } else {
                    imageRes = R.drawable.avatar_1_holder_girl;
                }
            } else {
                imageRes = R.drawable.avatar_2_def;
            }
        } else {
            imageRes = R.drawable.avatar_2_def;
        }
        // The right toolbar button shows the selected watch's avatar. The default image follows
        // the same rules as the menu rows, and avatar_2_def is used when there is no holder.
        PicassoUtils.LoadImage(this, image, mRightImgBtn, imageRes, imageRes, imageRes);

        int t = -1;
        if(mCurrentFrag != null) {
            t = ((UpdateAble)mCurrentFrag).getTitleRes();
        }

        // A tab's own title wins. Otherwise the holder name is used, or the app name when there is
        // no holder.
        if(t > 0) {
            setTitle(t);
        } else {
            if(mCurrentHolder != null) {
                setTitle(mCurrentHolder.getHolderName());
            } else {
                setTitle(R.string.app_name);
            }
        }
    }

    private void startAddAct() {
        Intent intent = new Intent(MainTabActivity.this, AddCapsuleActivity.class);
        intent.putExtra(AddCapsuleActivity.EXTRA_CAN_GO_BACK, true);
        startActivity(intent);
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum api, ReturnBean<?> res, Object tag) {
        if (success) {
            switch (api) {
                case GET_HOLDER_LIST:
                    List<HolderBean> holders = (List<HolderBean>) res.getObject();

                    initDeviceList(holders);
                    break;
                case CHECK_UPDATE:
                    // Skips the check when there is no reply or App.isDownload is set. A status of
                    // 0 shows no dialog; any other status is passed to the download dialog.
                    if(res == null || App.isDownload) return;
                    CheckUpdateBean bean = (CheckUpdateBean) res.getObject();
                    if (bean != null && bean.getStatus() != 0){
                        DownloadManager downManager = new DownloadManager(this, bean.getDownload(), bean.getContent());
                        downManager.showCheckDialog(bean.getStatus(), this);
                    }
                    break;
                case POST_fCM_REGISTID:
                    // Removing the stored token stops onCreate from posting it again.
                    Hawk.delete(MyFirebaseMessagingService.REFRESHED_TOKEN);
                    break;
                default:
                    break;
            }
        } else {
            switch (api) {
                case GET_HOLDER_LIST:
                    // On failure the menu and current holder are rebuilt from the database before
                    // the error is reported.
                    initDeviceList(null);
                    if(res != null) {
                        // This server code shows the invalid-token message and returns to login.
                        // Other server errors show their message through ProgressHUD.
                        if ("40102".equals(res.getCode())) {
                            ToastUtil.show(this, getResources().getString(R.string.invalid_token));
                            App.exitToLogin(this);
                        } else {
                            ProgressHUD.dismissProgress(this, false, res.getMessage());
                        }
                    } else {
                        ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
                    }
                    break;
                case POST_fCM_REGISTID:
                    Log.i("FCM"," Error == " + msg);
                    break;
                default:
                    break;
            }
        }

    }

    private BroadcastReceiver newReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "action_tab_new" redraws the badges, and the device-list action refetches holders
            // from the server.
            if ("action_tab_new".equals(action)) {
                resetUnreadMark();
            } else if (("com.brasavel.capsule.REFRESH_DEVICE_LIST").equals(action)) {
                SWHttpApi.getHolderList(MainTabActivity.this, currentUser.getId());
            } else if (("refresh_holder").equals(action)) {
                // Reloads the menu, then fetches the current holder again by id so changed fields
                // pass the JSON check in setCurrentHolder. If that watch is no longer stored, the
                // stored current holder is used.
                List<HolderBean> newHolders = DBAdapter.getHolders(context);
                mRightMenuAdapter.updateList(newHolders);
                HolderBean holder = mCurrentHolder == null ? null : DBAdapter.getHolderById(context, mCurrentHolder.getHolderId());
                if (holder == null) {
                    holder = DBAdapter.getCurrentHolder(context);
                }
                setCurrentHolder(holder);
            } else if (("refresh_position").equals(action)) {
                // Asks the home tab to locate the watch carried in the intent.
                HolderBean holderBean = (HolderBean) intent.getSerializableExtra("current_holder");
                if(mainFragment != null && holderBean != null) {
                    mainFragment.getLocation(holderBean.getDevicetype(), holderBean.getHolderId());
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_position");
        filter.addAction("refresh_record");
        filter.addAction("refresh_holder");
        filter.addAction("com.brasavel.capsule.REFRESH_DEVICE_LIST");
        filter.addAction("action_tab_new");
        // Registered as not exported, so broadcasts from outside the app are not delivered.
        ContextCompat.registerReceiver(this, newReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void resetUnreadMark() {
        if (mCurrentHolder != null) {
            // Tab 2 is chat and tab 1 is messages. The message badge also shows when push data is
            // stored for the watch.
            boolean unreadChat = NotificationCenter.isTabNew(this,
                    2, mCurrentHolder.getHolderId());
            boolean unreadMsg = DBAdapter.countAllPushData(this, mCurrentHolder.getHolderId()) > 0
                    || NotificationCenter.isTabNew(this,
                    1, mCurrentHolder.getHolderId());
            ivUnreadChatMsg.setVisibility(unreadChat ? View.VISIBLE : View.GONE);
            ivUnreadSysMsg.setVisibility(unreadMsg ? View.VISIBLE : View.GONE);
        }
        boolean isUnSafe = false;
        List<HolderBean> holders = DBAdapter.getHolders(this);
        if (holders != null && !holders.isEmpty()) {
            for (HolderBean holderBean : holders) {
                // Watches other than the selected one are checked, and the loop stops at the first
                // unread one. With no selected holder the condition is never true, so the flag
                // stays hidden.
                if (mCurrentHolder != null && holderBean.getHolderId() != mCurrentHolder.getHolderId()
                        && (NotificationCenter.isTabNew(this,
                        2, holderBean.getHolderId())
                        || DBAdapter.countAllPushData(this, holderBean.getHolderId()) > 0
                        || NotificationCenter.isTabNew(this,
                        1, holderBean.getHolderId()))) {
                    isUnSafe = true;
                    break;
                }
            }
        }
        // The toolbar flag means another watch has unread items.
        mUnreadFlag.setVisibility(isUnSafe ? View.VISIBLE : View.GONE);

        boolean hasChat = false;
        boolean hasMsg = true;
        if(mCurrentHolder != null) {
            hasChat = App.hasChat(mCurrentHolder.getDevicetype());
            hasMsg = App.hasMsg(mCurrentHolder.getDevicetype());
        }

        if(hasChat) {
            findViewById(R.id.rbChat).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rbChat).setVisibility(View.GONE);
            findViewById(R.id.ivUnreadChatMsg).setVisibility(View.GONE);
        }

        if(hasMsg) {
            findViewById(R.id.rbMsg).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rbMsg).setVisibility(View.GONE);
            findViewById(R.id.ivUnreadSysMsg).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled only by exitBy2Click.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;
    }

    public boolean isChatFragmentVisibale() {
        return chatFragment != null && chatFragment.isPrepared() && chatFragment.isVisible();
    }

    /**
     * Static, so the two-press window is shared by every instance of the activity.
     */
    private static Boolean isExit = false;
    private void exitBy2Click() {
        // The first press shows a toast and opens a 2000 ms window, and a second press inside it
        // finishes the activity. The Timer thread closes the window when it expires.
        if (!isExit) {
            isExit = true; // 准备退出
            Toast.makeText(this, getResources().getString(R.string.exit_program), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000);
        } else {
            finish();
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // This fires for user taps and for setChecked from gotoTargetFragment. A button that is
        // already checked fires no change, so selecting the current tab again does nothing here.
        mPrevFrag = mCurrentFrag;
        switch (i) {
            case R.id.rbHome:
                // Arguments are set only before the fragment is prepared, so an existing fragment
                // keeps the arguments it already has.
                if (!mainFragment.isPrepared()) {
                    Bundle arg = new Bundle();
                    arg.putSerializable("current_holder", mCurrentHolder);
                    arg.putSerializable("current_user", currentUser);
                    mainFragment.setArguments(arg);
                }
                switchContent(mPrevFrag, mainFragment, 0);
                break;
            case R.id.rbMsg:
                // Sets a shared refresh flag before the message tab is shown.
                Extras.NEED_REFRESH = true;
                if (!msgFragment.isPrepared()) {
                    Bundle arg = new Bundle();
                    arg.putSerializable("current_holder", mCurrentHolder);
                    arg.putSerializable("current_user", currentUser);
                    msgFragment.setArguments(arg);
                }
                switchContent(mPrevFrag, msgFragment, 1);
                resetUnreadMark();
                break;
            case R.id.rbChat:
                if (!chatFragment.isPrepared()) {
                    Bundle arg = new Bundle();
                    arg.putSerializable("current_holder", mCurrentHolder);
                    arg.putSerializable("current_user", currentUser);
                    chatFragment.setArguments(arg);
                }
                switchContent(mPrevFrag, chatFragment, 2);
                // Opening chat clears the chat new-flag for the selected watch, then pushes that
                // holder to the chat fragment.
                if(mCurrentFrag != null && mCurrentHolder != null) {
                    NotificationCenter.setTabNew(this, 2,
                            false, mCurrentHolder.getHolderId());
                }
                ((UpdateAble) chatFragment).onUpdate(mCurrentHolder);
                break;
            case R.id.rbSetting:
                if (!settingFragment.isPrepared()) {
                    Bundle arg = new Bundle();
                    arg.putSerializable("current_holder", mCurrentHolder);
                    arg.putSerializable("current_user", currentUser);
                    settingFragment.setArguments(arg);
                }
                switchContent(mPrevFrag, settingFragment, 3);
                break;
        }
        // Every tab change refreshes the title, left button and avatar.
        updateToolbar();
    }

    public void gotoTargetFragment(LazyFragment target) {
        // The radio button is checked, and onCheckedChanged does the switch. A null target or the
        // home fragment selects home, and chat is matched by identity because chatFragment may
        // have been replaced.
        if(target == null || target instanceof MainContentFrag) {
            rbHome.setChecked(true);
        } else if(target instanceof MessageFrag) {
            rbMsg.setChecked(true);
        } else if(target == chatFragment) {
            rbChat.setChecked(true);
        } else if(target instanceof SettingFrag) {
            rbSetting.setChecked(true);
        }
    }

    public void gotoPrevFragment() {
        gotoTargetFragment(mPrevFrag);
    }

    @Override
    @OnClick( { R.id.act_abs_btn_left, R.id.act_abs_btn_right })
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_abs_btn_left:
                startActivity(new Intent(this, SystemSettingsActivity.class));
                break;
            case R.id.act_abs_btn_right:
                // The menu is redrawn before opening so the per-watch dots are current.
                Extras.NEED_REFRESH = true;
                if (mRightMenuAdapter != null) {
                    mRightMenuAdapter.notifyDataSetChanged();
                }
                showSecondaryMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onOpened() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every touch passes through here before the child views, so swipe detection works
                // on all tabs.
                if(mTracker == null) {
                    mTracker = VelocityTracker.obtain();
                } else {
                    mTracker.clear();
                }
                mTracker.addMovement(event);
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mTracker.addMovement(event);
                // Velocity per 1000 ms gives pixels per second, stored as an absolute value
                // truncated to a whole number.
                mTracker.computeCurrentVelocity(1000);
                xSpeed = (int) Math.abs(mTracker.getXVelocity());
                ySpeed = (int) Math.abs(mTracker.getYVelocity());
                break;
            case MotionEvent.ACTION_UP:
                if (mTracker != null) {
                    mTracker.recycle();
                    mTracker = null;
                }
                endX = event.getX();

                endY = event.getY();
                // a quick swipe to the left opens the device menu, except on the message and chat tabs
                if(startX - endX > 50 && Math.abs(startY - endY) < 150 && xSpeed > 100) {
                    if(mCurrentFrag == null || !(mCurrentFrag instanceof MessageFrag ||
                            mCurrentFrag == chatFragment)) {
                        // The menu opens through the right button's click path, but not for device
                        // type "37". Either way, the ACTION_UP is consumed and never reaches the
                        // child views.
                        if(mCurrentHolder != null && !"37".equals(mCurrentHolder.getDevicetype())) {
                            findViewById(R.id.act_abs_btn_right).performClick();
                        }
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Lets callers hide or show the bottom tab bar.
     */
    public void setTabVisibility(int visibility) {
        mRadioGroup.setVisibility(visibility);
    }

    private void postFCMToken() {

        try {
            // If the package lookup fails, mAppVersion stays null and is posted as it is.
            mAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // A token is posted only for a logged-in user with a non-zero id, together with the
        // package name, OS release and device brand and board.
        if(App.getUser(this) != null && App.getUser(this).getId() != 0) {
            SWHttpApi.postFCMRegistId(this, App.getUser(this).getId(), getPackageName(), refreshedToken, 0,
                    mAppVersion, 1, "Android_" + Build.VERSION.RELEASE,
                    "Brand_" + Build.BRAND + Build.BOARD);
        }
    }

    /**
     * Opens the device menu, as the right toolbar button does.
     */
    public void showListView() {
        showSecondaryMenu();
    }
}
