/*
 * Chat screen for one user and one holder. It shows stored messages in a pull-to-refresh list,
 * records voice clips while a button is held, and offers emoji and sticker pages. The list shows
 * the newest LOAD_SIZE rows from a per-user, per-holder chat database. Pulling, sending and
 * receiving change that window, and each change reloads the adapter from a fresh cursor. Holding
 * the record button drives a small state machine with a one-second tick, and holder device type
 * codes decide which toolbar buttons and pager pages appear. The order matters: onCreate reads the
 * arguments, and onCreateView injects views, builds the pager, toolbar and list, then sets
 * isPrepared and calls lazyLoad.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.EmojiFilter;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.listview2.PullToRefreshLayout;
import com.brasavel.widget.listview2.PullableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the recorder, the message manager, the adapter, the refresh layout and the
 * emoji/sticker adapters, so those callbacks all come back here. The fragment also implements
 * Runnable as its own one-second recording tick.
 */
public class ChatFragment extends LazyFragment implements
		MainTabActivity.UpdateAble,
		AmrRecorder.RecordListener, View.OnTouchListener, View.OnClickListener, Runnable,
		ChatListAdapter.UpdateListListener, AmrManager.SendMessageListener, PullToRefreshLayout.OnRefreshListener,
		EmojiGridAdapter.EmojiAdapterOnItemClickListener, StickerGridAdapter.StickerAdapterOnItemClickListener {
	private static final String TAG = "ChatFragment";
	/**
	 * Size of the row window: the cursor is limited to this many newest rows. It starts at 10, and
	 * each pull adds PER_SIZE, giving 20, then 30.
	 */
	public int LOAD_SIZE = 10;
	public int PER_SIZE = 10;
	/**
	 * Index of the selected emoji pager page, taken modulo the page count in onPageSelected.
	 */
	private int pageNumber;
	/**
	 * 语音消息时长
	 */
	private int mVoiceLength = -1;

	/**
	 * Replaced by onUpdate when the active holder changes. Its device type drives emojiFlag,
	 * androidDeviceFlag, the pager pages and the upload flag.
	 */
	private HolderBean currentHolder;
	private User currentUser;
	private String currentUserId;

	@ViewInject(R.id.frag_chat_layout_record)
	private View mRecordRootView;
	@ViewInject(R.id.AudioRecord_AudioLevel)
	private ImageView mLevelImg;
	@ViewInject(R.id.AudioRecord_Cancel)
	private View mCancelImg;
	@ViewInject(R.id.AudioRecord_Text_Bg)
	private View mTextBg;
	@ViewInject(R.id.AudioRecord_Text)
	private TextView mRecordTv;

	@ViewInject(R.id.etContent)
	private EditText etContent;
	@ViewInject(R.id.emojiFrame)
	private LinearLayout emojiFrame;
	@ViewInject(R.id.emojiViewPager)
	private ViewPager emojiViewPager;
	@ViewInject(R.id.point_container)
	private LinearLayout pointContainer;
	@ViewInject(R.id.ivVoice)
    private ImageView ivVoice;
	@ViewInject(R.id.ivText)
	private ImageView ivText;
	@ViewInject(R.id.ivRecord)
	private ImageView ivRecord;
	@ViewInject(R.id.ivEmoji)
	private ImageView ivEmoji;
	@ViewInject(R.id.ivCall)
	private ImageView ivCall;

	/**
	 * Stays null when initListView returns early, so postSetListViewLastSelection checks it before
	 * posting.
	 */
	private PullableListView msgList;
	private ChatListAdapter mAdapter;
	private PullToRefreshLayout pullToRefreshLayout;

	private AmrRecorder mRecorder;
	private View mRootView;


	/**
	 * Set by updateVoiceViews when recording stops and cleared after upload or discard. A null
	 * value at release means no file is available.
	 */
	private String mCurrentFilePath;

	/**
	 * Pages for the emoji pager. The list is reused and cleared on each rebuild, so it holds
	 * either three or two views.
	 */
	private List<View> mGridViewList;

	private InputMethodManager mInputMethodManager;
	
	/**
	 * Created in onCreate so ResultReceiver callbacks from the input method are delivered on the
	 * main thread.
	 */
	private Handler mHandler;

	private boolean emojiFlag = true;//是否支持表情
	private boolean androidDeviceFlag = false;//是否为Android设备

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Set true only at the end of onCreateView, once every injected view exists. onUpdate and
     * lazyLoad do nothing with views until then.
     */
    public boolean isPrepared;

	@Override
	public void onUpdate(HolderBean holderBean) {
		// The emojiFlag test excludes the codes "6" and "23". Both flags are false when the holder
		// is null.
		this.currentHolder = holderBean;
		emojiFlag = holderBean != null && !"6".equals(currentHolder.getDevicetype()) && !"23".equals(currentHolder.getDevicetype());
		androidDeviceFlag = holderBean != null && App.isAndroidDevice(currentHolder.getDevicetype());
		LogUtils.e("***********语聊更新啦"+TAG+"->onUpdate*************2222  isPrepared == "+isPrepared);
        // Before onCreateView the injected views are null, so the new holder is only stored and is
        // applied later by onCreateView and lazyLoad.
        if(isPrepared){
            initViewPager();
            initToolBar();
            if (isVisible && currentUser != null && currentHolder != null) {
				// Clears the new-message marker for tab 2 of this holder when the chat is visible.
				if (NotificationCenter.isTabNew(getActivity(), 2, currentHolder.getHolderId())) {
					NotificationCenter.setTabNew(getActivity(), 2, false,
							currentHolder.getHolderId());
				}
				if (mAdapter != null) {
					mAdapter.refreshUser(getActivity(),
							String.valueOf(currentUser.getId()), String
									.valueOf(currentHolder.getHolderId()),
							currentUser.getMobile(), currentHolder);
					mAdapter.refreshList(getCursor(LOAD_SIZE));
					// The 100 ms delay lets the reloaded list lay out before it jumps to the last
					// row.
					postSetListViewLastSelection(100);
					mAdapter.release();
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public int getTitleRes() {
		// Returns -1 when a holder is set; otherwise it returns the voice chat title string.
		return (null != currentHolder) ? -1 : R.string.voice_chat;
	}

	/**
	 * The keys written here are the ones onCreate reads back. The user must not be null, because
	 * onCreate calls getId on it unconditionally.
	 */
	public static ChatFragment newInstance(HolderBean holderInfo, User user) {
		ChatFragment fragment = new ChatFragment();
		Bundle args = new Bundle();
		args.putSerializable("current_holder", holderInfo);
		args.putSerializable("current_user", user);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		Bundle bundle = getArguments();
		currentHolder = (HolderBean) bundle.getSerializable("current_holder");
		currentUser = (User) bundle.getSerializable("current_user");
		currentUserId = String.valueOf(currentUser.getId());
		emojiFlag = currentHolder != null && !"6".equals(currentHolder.getDevicetype()) && !"23".equals(currentHolder.getDevicetype());
		androidDeviceFlag = currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype());
		mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.frag_chat, container, false);
		// Injection must run before any @ViewInject field is used; every init call after this line
		// relies on those views.
		ViewUtils.inject(this, mRootView);
		ivRecord.setOnTouchListener(this);
		initViewPager();
		initToolBar();
		initListView(mRootView);
		((MainTabActivity) getActivity()).updateToolbar();
        isPrepared = true;
        // Covers the case where the fragment is already visible when its view is created.
        lazyLoad();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void lazyLoad() {
		// Runs only once views exist and the fragment is visible. Without a user and holder, the
		// list is emptied with a null cursor.
		if (!isPrepared || !isVisible) {
			return;
		}
        if(currentUser != null && currentHolder != null){
            mAdapter.refreshUser(getActivity(),
                    String.valueOf(currentUser.getId()), String
                            .valueOf(currentHolder.getHolderId()), currentUser.getMobile(),
                    currentHolder);
            mAdapter.refreshList(getCursor(LOAD_SIZE));
            if (NotificationCenter.isTabNew(getActivity(), 2, currentHolder.getHolderId())) {
                NotificationCenter.setTabNew(getActivity(), 2, false, currentHolder.getHolderId());
            }
        }else if (mAdapter != null){
            mAdapter.refreshList(null);
        }
        postSetListViewLastSelection(0);
	}

	private void initListView(View view) {
		// Without both a user and a holder, no adapter or list is set up. Later code guards
		// mAdapter and msgList against null.
		if (currentUser == null || currentHolder == null){
			return;
		}
		msgList = (PullableListView) view.findViewById(R.id.msg_list);
		mAdapter = new ChatListAdapter(this.getActivity(),
				String.valueOf(currentUser.getId()),
				String.valueOf(currentHolder.getHolderId()),
				currentUser.getMobile(), getCursor(LOAD_SIZE), currentHolder);
		mAdapter.setUpdateListListener(this);
		mAdapter.registerListener();
		// Routes send and receive events from the shared AmrManager to this fragment so the window
		// can grow by one.
		AmrManager.getManager(getActivity()).setSendMessageListener(this);
		// The touch listener returns false, so the list still scrolls while a release also closes
		// the keyboard and emoji frame.
		msgList.setOnTouchListener(new MyTouchListener());
		msgList.setAdapter(mAdapter);
		pullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.refresh_view);
		pullToRefreshLayout.setOnRefreshListener(this);
	}

	private void initViewPager(){
		emojiFrame.setVisibility(View.GONE);
		MyPagerAdapter adapter;
		// Android holders get three indicator dots and the others get two. The dot count comes
		// from this flag, while the page count comes from getGridViewList.
		if(androidDeviceFlag){
			adapter = new MyPagerAdapter(3);
		}else{
			adapter = new MyPagerAdapter(2);
		}
		getGridViewList();
		emojiViewPager.setAdapter(adapter);
		emojiViewPager.setOnPageChangeListener(adapter);
	}
	private void getGridViewList(){
		if(currentHolder == null){
			return;
		}
		if(mGridViewList == null){
			mGridViewList = new ArrayList<View>();
		}else{
			mGridViewList.clear();
		}
		// These device codes get a RecyclerView emoji page before the two sticker pages. All other
		// holders get only the two sticker pages.
		if("21".equals(currentHolder.getDevicetype()) || "20".equals(currentHolder.getDevicetype()) || "29".equals(currentHolder.getDevicetype())
				|| "32".equals(currentHolder.getDevicetype()) || "30".equals(currentHolder.getDevicetype()) || "10".equals(currentHolder.getDevicetype())
		         || "36".equals(currentHolder.getDevicetype())){
			//创建并设置GridLayoutManager
			GridLayoutManager manager = new GridLayoutManager(getContext(), 7);
			//设置spanSizeLookup实例,以控制特定索引的Item（由位置）占用的跨度
			manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// With 7 columns, positions 0–6 and 7–13 fill two rows, 14–18 take five cells
					// of the third row, and item 19 spans the last two cells, so that row ends at
					// 5 + 2 = 7.
					if(position == 19)
						return 2;
					return 1;
				}
			});
			//创建RecyclerView
			RecyclerView recyclerView = new RecyclerView(getContext());
			recyclerView.setLayoutManager(manager);
			//创建适配器
			EmojiGridAdapter adapter = new EmojiGridAdapter(getActivity(), currentUser, currentHolder, etContent);
			recyclerView.setAdapter(adapter);
			// The emoji adapter also receives editor actions from the text field.
			etContent.setOnEditorActionListener(adapter);
			adapter.setOnItemClickListener(this);
			mGridViewList.add(recyclerView);

			MyGridView emogiview = new MyGridView(getActivity());
			emogiview.setNumColumns(4);
			// Both sticker pages use the same arguments apart from the fourth: 0 for the first
			// page and 1 for the second.
			StickerGridAdapter stickerAdapter = new StickerGridAdapter(getContext(), currentUser, currentHolder, 0,8);
			emogiview.setSelector(new ColorDrawable(Color.TRANSPARENT));
			emogiview.setAdapter(stickerAdapter);
			emogiview.setOnItemClickListener(stickerAdapter);
			stickerAdapter.setOnItemClickListener(this);
			mGridViewList.add(emogiview);

			MyGridView emogiview1 = new MyGridView(getActivity());
			emogiview1.setNumColumns(4);
			StickerGridAdapter stickerAdapter1 = new StickerGridAdapter(getContext(), currentUser, currentHolder, 1, 8);
			emogiview1.setSelector(new ColorDrawable(Color.TRANSPARENT));
			emogiview1.setAdapter(stickerAdapter1);
			emogiview1.setOnItemClickListener(stickerAdapter1);
			stickerAdapter1.setOnItemClickListener(this);
			mGridViewList.add(emogiview1);
		}else{
			MyGridView emogiview = new MyGridView(getActivity());
			emogiview.setNumColumns(4);
			StickerGridAdapter stickerAdapter = new StickerGridAdapter(getContext(), currentUser, currentHolder, 0, 8);
			emogiview.setSelector(new ColorDrawable(Color.TRANSPARENT));
			emogiview.setAdapter(stickerAdapter);
			emogiview.setOnItemClickListener(stickerAdapter);
			stickerAdapter.setOnItemClickListener(this);
			mGridViewList.add(emogiview);

			MyGridView emogiview1 = new MyGridView(getActivity());
			emogiview1.setNumColumns(4);
			StickerGridAdapter stickerAdapter1 = new StickerGridAdapter(getContext(), currentUser, currentHolder, 1, 8);
			emogiview1.setSelector(new ColorDrawable(Color.TRANSPARENT));
			emogiview1.setAdapter(stickerAdapter1);
			emogiview1.setOnItemClickListener(stickerAdapter1);
			stickerAdapter1.setOnItemClickListener(this);
			mGridViewList.add(emogiview1);
		}
	}

	private void initToolBar() {
		// Both branches hide the text field and clear it, so the toolbar always starts in voice
		// mode. Android holders get the text toggle and no call button.
		if (androidDeviceFlag) {
			ivCall.setVisibility(View.GONE);
			ivVoice.setVisibility(View.GONE);
			etContent.setVisibility(View.GONE);
			ivText.setVisibility(View.VISIBLE);
			ivRecord.setVisibility(View.VISIBLE);
			ivEmoji.setVisibility(View.VISIBLE);
			etContent.setText("");
			ivRecord.setBackgroundResource(R.color.main_color);
		} else {
			ivCall.setVisibility(View.VISIBLE);
			ivVoice.setVisibility(View.GONE);
			etContent.setVisibility(View.GONE);
			ivText.setVisibility(View.GONE);
			ivRecord.setVisibility(View.VISIBLE);
			etContent.setText("");
			// When emoji are not supported, the record button uses the rounded drawable instead of
			// the plain colour, matching the background restored after recording.
			if (emojiFlag) {
				ivEmoji.setVisibility(View.VISIBLE);
				ivRecord.setBackgroundResource(R.color.main_color);
			} else {
				ivEmoji.setVisibility(View.GONE);
				ivRecord.setBackgroundResource(R.drawable.btn_corner_record_def);
			}
		}
	}

	private Cursor getCursor(int size) {
		// The database is chosen by user id and holder id, and both must be non-null here.
		ChatDatabase cdb = ChatDbFactory.createDbWrapper(getActivity(),
				String.valueOf(currentUser.getId()),
				String.valueOf(currentHolder.getHolderId()));
		// Sorts by _id descending and passes the limit as a string, so size 20 gives "20" and the
		// 20 newest rows. The result is null if the factory returns no database.
		return cdb != null ? cdb.query(null, null, null,
				"_id DESC", size + "")
				: null;
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Loads older history by widening the window. From 10 rows the first pull queries 20, then
		// 30.
		LOAD_SIZE = LOAD_SIZE + PER_SIZE;
		mAdapter.refreshList(getCursor(LOAD_SIZE));
		pullToRefreshLayout.refreshFinish(0);
	}

	@Override
	public void onUpdateList() {
		// Shrinks the window by one, never below zero, then requeries.
		if (LOAD_SIZE > 0) {
			LOAD_SIZE--;
		}
		if (mAdapter != null) {
			mAdapter.refreshList(getCursor(LOAD_SIZE));
		}
	}

	@Override
	public void onSendMessage() {
		if (mAdapter != null) {
			mAdapter.refreshList(getCursor(LOAD_SIZE));
			postSetListViewLastSelection(0);

		}
	}

	@Override
	public void onSendMessageSuccess() {
		// The window grows by one because the query takes the newest rows. Loading 10 and then
		// sending one asks for 11, so the new message appears and the oldest loaded row stays.
		LOAD_SIZE = LOAD_SIZE + 1;
		if (mAdapter != null) {
			mAdapter.refreshList(getCursor(LOAD_SIZE));
			postSetListViewLastSelection(0);
		}
	}

	@Override
	public void onGetMessage() {
		LOAD_SIZE = LOAD_SIZE + 1;
		if (mAdapter != null) {
			mAdapter.refreshList(getCursor(LOAD_SIZE));
			postSetListViewLastSelection(0);
		}
	}

	@Override
	protected void onInvisible() {
		LogUtils.e(TAG + "->onInvisible");
		stopPlayer();
		super.onInvisible();
	}

	@Override
	public void onPause() {
		// Recording state is reset on pause. mVoiceLength >= 0 means a recording is in progress,
		// so that partial file is stopped and deleted.
		ivRecord.setBackgroundResource(emojiFlag ? R.color.main_color : R.drawable.btn_corner_record_def);
		if (mRecorder != null && mVoiceLength >= 0) {
			String path = mRecorder.getRecordPath();
			mRecorder.stopRecord();
			deleteFile(path);
		}
		// Cancels any pending one-second tick posted on the record overlay view.
		mRecordRootView.removeCallbacks(this);
		mCurrentFilePath = null;
		mVoiceLength = -1;
		mState = State.IDLE;
		setRecordViewState(mState);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		stopPlayer();
		// Detaches the root view from its parent and drops the listeners pointing back here.
		ViewGroup viewGroup = (ViewGroup) mRootView.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(mRootView);
			if (mAdapter != null) {
				mAdapter.setUpdateListListener(null);
				pullToRefreshLayout.setOnRefreshListener(null);
			}
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mAdapter != null) {
			mAdapter.release();
			// Nulling the adapter makes the send, receive and update callbacks skip reloading
			// after the view is gone.
			mAdapter = null;
		}
		super.onDestroyView();
	}

	private void initRecorder() {
		// Created lazily on the first touch and only when a user and holder exist. Files go to a
		// path generated from the user id and holder id.
		if(mRecorder == null && currentUser != null && currentHolder != null){
			mRecorder = new AmrRecorder(ChatDbFactory.generateFilePath(currentUserId, String.valueOf(currentHolder.getHolderId())), this);
		}
	}

	private void setRecordViewState(State state) {
		switch (state) {
		case IDLE:
			mRecordRootView.setVisibility(View.GONE);
			break;
		case RECORD:
			mRecordRootView.setVisibility(View.VISIBLE);
			mLevelImg.setVisibility(View.VISIBLE);
			mCancelImg.setVisibility(View.INVISIBLE);
			mRecordTv.setText(R.string.press_talk_and_release_to_send);
			mRecordTv.setTextColor(getResources().getColor(R.color.black));
			mTextBg.setVisibility(View.GONE);
			break;
		case CANCEL:
			mRecordRootView.setVisibility(View.VISIBLE);
			mLevelImg.setVisibility(View.INVISIBLE);
			mCancelImg.setVisibility(View.VISIBLE);
			mRecordTv.setText(R.string.release_figure_to_canel_send);
			mRecordTv.setTextColor(getResources().getColor(R.color.white));
			mTextBg.setVisibility(View.VISIBLE);
			break;
		// A limit error also cancels the tick and hides the overlay.
		case LIMIT_ERROR:
			mRecordRootView.removeCallbacks(this);
			mRecordRootView.setVisibility(View.GONE);
			break;
		}
		// Every path through the switch records the new state, so mState matches what the overlay
		// shows.
		mState = state;
	}

	/**
	 * IDLE means no recording. RECORD means the finger is inside the button and CANCEL means it is
	 * outside. LIMIT_ERROR comes from the recorder.
	 */
	enum State {
		IDLE, RECORD, CANCEL, LIMIT_ERROR
	}

	private State mState;

	@Override
	public void onRecordStateChanged(int state, int recordLimitType) {
		// Only recordLimitType decides the view: -1 gives LIMIT_ERROR, 1 gives RECORD, and any
		// other value gives IDLE.
		if (recordLimitType == -1) {
			setRecordViewState(State.LIMIT_ERROR);
		} else if (recordLimitType == 1) {
			setRecordViewState(State.RECORD);
		} else {
			setRecordViewState(State.IDLE);
		}
	}

	@Override
	public void onRecordMicStatusUpdate(int volumeLevel) {
		// Level updates that arrive while the fragment is not resumed are dropped.
		if (!isResumed()) {
			return;
		}
		// Each icon covers five levels, so 12 / 5 = 2 selects icon_vol_3. Levels 20–24 and
		// anything that divides to more than 4 show icon_vol_5.
		switch (volumeLevel / 5) {
		case 0:
			mLevelImg.setImageResource(R.drawable.icon_vol_1);
			break;
		case 1:
			mLevelImg.setImageResource(R.drawable.icon_vol_2);
			break;
		case 2:
			mLevelImg.setImageResource(R.drawable.icon_vol_3);
			break;
		case 3:
			mLevelImg.setImageResource(R.drawable.icon_vol_4);
			break;
		case 4:
			mLevelImg.setImageResource(R.drawable.icon_vol_5);
			break;
		default:
			mLevelImg.setImageResource(R.drawable.icon_vol_5);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch stops voice playback and makes sure a recorder exists. With no recorder the
		// touch is not consumed.
		stopPlayer();
		initRecorder();
		if(mRecorder == null){
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mState = State.RECORD;
			mRecorder.reset();
			mRecorder.startRecord();
			// Starting at 0 marks recording as active. The first tick fires one second after the
			// press.
			mVoiceLength = 0;
			mRecordRootView.postDelayed(this, 1000);
			ivRecord.setBackgroundResource(emojiFlag ? R.color.main_color : R.drawable.btn_corner_record_def);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// IDLE at release means the tick already auto-sent the clip at 15 seconds, so there is
			// nothing left to send.
			if (mState == State.IDLE) {
				return false;
			}
			updateVoiceViews();
			if (mCurrentFilePath != null && mState != State.LIMIT_ERROR) {
				// Clips that end before the first tick are discarded. A release at 0.8 s leaves 0
				// and is rejected, while one at 2.5 s has ticked twice and is sent.
				if (mVoiceLength < 1) {
					deleteFile(mCurrentFilePath);
					ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.record_time_short));
				} else {
					// Releasing outside the button bounds cancels the clip, even if it is long
					// enough.
					if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
						deleteFile(mCurrentFilePath);
						ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.record_cacle_send));
					} else {
						uploadAmr(mCurrentFilePath);
                        postSetListViewLastSelection(0);
					}
				}
			} else {
				ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.record_failed));
			}
			// Resets to idle so the next press starts clean and a later tick or pause does not act
			// on this clip.
			mCurrentFilePath = null;
			mVoiceLength = -1;
			mState = State.IDLE;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mState == State.IDLE) {
				return false;
			}
			// Moving outside the button switches the overlay to the cancel hint, and moving back
			// restores it.
			if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
				setRecordViewState(State.CANCEL);

			} else {
				setRecordViewState(State.RECORD);

			}
		}
		return true;
	}

	/**
	 * Shared by release and the 15-second tick. It grabs the file path before stopping the
	 * recorder and cancels the pending tick.
	 */
	private void updateVoiceViews() {
        ivRecord.setBackgroundResource(emojiFlag ? R.color.main_color : R.drawable.btn_corner_record_def);
		mCurrentFilePath = mRecorder.getRecordPath();
		mRecorder.stopRecord();
		mRecordRootView.removeCallbacks(this);
	}

	/** 停止语音消息播放 **/
	private void stopPlayer() {
		if (mAdapter != null) {
			mAdapter.stopPlayVoice();
		}
	}

	/**
	 * On each finger lift over the message list, this hides the keyboard and then the emoji frame.
	 * If no hide was issued, it hides the frame at once.
	 */
	class MyTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// toggleSoftInput returns true only when a hide was actually requested. In
					// that case the receiver hides the frame after the keyboard closes.
					if(!ChatFragment.this.toggleSoftInput(false, new ResultReceiver(ChatFragment.this.mHandler) {
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							ChatFragment.this.hideEmojiFrame();
						}
					})) {
						hideEmojiFrame();
					}
					break;
			}
			return false;
		}
	}

	/**
	 * Builds an outgoing voice message from this user to the holder and hands it to AmrManager for
	 * upload.
	 */
	private void uploadAmr(String path) {
		if (path == null) {
			return;
		}
		if (currentUser == null || currentHolder == null){
			LogUtils.e("user:"+currentUser+",holder:"+currentHolder);
			return;
		}
		long time = System.currentTimeMillis();
		// The display name is the user's mobile, an underscore, a 12-digit timestamp in
		// yyMMddHHmmss form, and ".amr".
		String name = currentUser.getMobile() + "_" + CommonUtils.time2Date(time, "yyMMddHHmmss") + ".amr";
		ChatMsgBean msg = new ChatMsgBean();
		msg.setFrom(currentUserId);
		msg.setTo(String.valueOf(currentHolder.getHolderId()));
		msg.setPath(path);
		msg.setMsg(name);
		msg.setMsgTime(time);
		// The length is read from the recorded file itself, not from the tick count.
		msg.setLength(Utility.getFileDuration(path));
		msg.setMsgType(1);
		// Uses the same device code list that gets the RecyclerView emoji page.
		boolean cannotDisappear = "21".equals(currentHolder.getDevicetype()) || "20".equals(currentHolder.getDevicetype()) ||
				"30".equals(currentHolder.getDevicetype()) || "29".equals(currentHolder.getDevicetype()) || "32".equals(currentHolder.getDevicetype())
				|| "10".equals(currentHolder.getDevicetype()) || "36".equals(currentHolder.getDevicetype());
		AmrManager.getManager(getActivity()).uploadAmr(msg, cannotDisappear, false);
	}

	/**
	 * Does nothing for a null or empty path or a file that does not exist.
	 */
	public static void deleteFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public void run() {
		mVoiceLength++;
		if (mVoiceLength >= 15) {
			if (mRecorder == null) {
				return;
			}
			updateVoiceViews();
			if (mCurrentFilePath == null) {
				return;
			}
			uploadAmr(mCurrentFilePath);
			mCurrentFilePath = null;
			mVoiceLength = -1;
			mState = State.IDLE;
		} else {
			// Stops ticking and resets the overlay and button if the recorder is gone or reported
			// a limit error; otherwise it schedules the next second.
			if (mRecorder == null || mState == State.LIMIT_ERROR) {
				mState = State.IDLE;
				setRecordViewState(mState);
				ivRecord.setBackgroundResource(emojiFlag ? R.color.main_color : R.drawable.btn_corner_record_def);
				mRecordRootView.removeCallbacks(this);
			} else {
				mRecordRootView.postDelayed(this, 1000);
			}
		}
	}

	@Override
	@OnClick({ R.id.ivEmoji, R.id.ivCall, R.id.ivVoice, R.id.ivText, R.id.etContent})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivVoice:
				// Switching to voice mode first closes the keyboard, then the emoji frame, either
				// after the hide completes or at once.
				if(!toggleSoftInput(false, new ResultReceiver(mHandler) {
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						ChatFragment.this.hideEmojiFrame();
					}
				})) {
					hideEmojiFrame();
				}
				ivVoice.setVisibility(View.GONE);
				ivText.setVisibility(View.VISIBLE);
				etContent.setVisibility(View.GONE);
				etContent.requestFocus();
				etContent.setFocusable(true);
				etContent.setFocusableInTouchMode(true);
				ivRecord.setVisibility(View.VISIBLE);
				postSetListViewLastSelection(0);
				break;
            case R.id.etContent:
				judgeShowOrHiddenSoftInput(etContent.getText().toString());
				break;
			case R.id.ivEmoji:
				judgeShowOrHiddenEmojiPager(etContent.getText().toString());
				break;
			case R.id.ivText:
				ivVoice.setVisibility(View.VISIBLE);
				ivText.setVisibility(View.GONE);
				ivRecord.setVisibility(View.GONE);
				etContent.setVisibility(View.VISIBLE);
                postSetListViewLastSelection(0);
				judgeShowOrHiddenSoftInput(etContent.getText().toString());
				break;
			// Without a holder, this opens the add flow. Otherwise ACTION_DIAL only opens the
			// dialer with the holder's number and does not place the call.
			case R.id.ivCall:
				if(currentHolder == null){
					App.showAddCapsule(getActivity());
					break;
				}
				String sim = currentHolder.getSim();
				if (TextUtils.isEmpty(sim)) {
					ToastUtil.show(App.appContext, getString(R.string.home_no_phone));
				} else {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sim)));
				}
				break;
		}
	}

	@Override
	public void onEmojiItemClick() {
		hideEmojiFrame();
		toggleSoftInput(false, null);
        postSetListViewLastSelection(0);
	}

	@Override
	public void onStickerItemClick() {
		etContent.setText("");
        postSetListViewLastSelection(0);
	}

	class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private List<View> pointViews;
		/**
		 * Builds one indicator dot per expected page; the first dot starts highlighted.
		 */
		public MyPagerAdapter(int pageCount){
			/**设置指引圆点*/
			createPointView(pageCount);
		}
		private void createPointView(int pageCount){
			/**设置指引圆点*/
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dip2px(ChatFragment.this.getContext(), 10), Utility.dip2px(ChatFragment.this.getContext(), 10));
			pointViews  = new ArrayList<View>(pageCount);
			// Clears dots from any earlier adapter, because initViewPager runs again on every
			// holder update.
			pointContainer.removeAllViews();
			for (int i = 0; i < pageCount; i++) {
				View point = new View(ChatFragment.this.getContext());
				if (i == 0) {
					point.setBackgroundDrawable(ChatFragment.this.getResources().getDrawable(R.drawable.point_blue));
					// All dots share this one params object, so the left margin set here applies
					// to every dot.
					params.setMargins(Utility.dip2px(ChatFragment.this.getContext(), 10), 0, 0, 0);

				} else {
					point.setBackgroundDrawable(ChatFragment.this.getResources().getDrawable(R.drawable.point_gray));
				}
				point.setLayoutParams(params);
				pointContainer.addView(point);
				pointViews.add(point);
			}

		}
		@Override
		public int getCount() {
			return mGridViewList == null ? 0 :mGridViewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// getCount equals the list size, so the modulo leaves valid positions unchanged.
			int location = position % mGridViewList.size();
			View view = mGridViewList.get(location);
			emojiViewPager.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			int location = position % mGridViewList.size();
			View view = mGridViewList.get(location);
			emojiViewPager.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void onPageScrolled(int i, float v, int i1) {

		}

		@Override
		public void onPageSelected(int i) {
			pageNumber = i % mGridViewList.size();
			int count = 0;
			for(View point : pointViews){
				// The post-increment compares each dot's index before moving on, so only the dot
				// at pageNumber turns blue.
				point.setBackgroundDrawable(ChatFragment.this.getResources().getDrawable(pageNumber == count++ ? R.drawable.point_blue : R.drawable.point_gray));
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	}

	private boolean isEmojiFrameVisible() {
		return emojiFrame.getVisibility() == View.VISIBLE;
	}
	private void showEmojiFrame() {
		emojiFrame.setVisibility(View.VISIBLE);
		// On Android holders, opening the emoji frame also switches the toolbar to text mode with
		// the field focused.
		if(androidDeviceFlag){
			ivVoice.setVisibility(View.VISIBLE);
			ivText.setVisibility(View.GONE);
			ivRecord.setVisibility(View.GONE);
			etContent.setVisibility(View.VISIBLE);
			etContent.requestFocus();
			etContent.setFocusable(true);
			etContent.setFocusableInTouchMode(true);
        }
        postSetListViewLastSelection(100);
	}
	private void hideEmojiFrame() {
		emojiFrame.setVisibility(View.GONE);
	}
	/**
	 * Returns true only when it issued a hide while the keyboard was up, or a show while it was
	 * down. Callers use false to run their follow-up directly instead of waiting for the receiver.
	 */
	private boolean toggleSoftInput(boolean show, ResultReceiver receiver) {
		if(this.mInputMethodManager == null) {
			return false;
		} else if(ScreenUtils.softInputActive(this.getActivity())) {
			if(!show) {
				this.mInputMethodManager.hideSoftInputFromWindow(this.etContent.getWindowToken(), 0, receiver);
				return true;
			}
		} else {
			if(show) {
				this.mInputMethodManager.showSoftInput(this.etContent, 2);
				return true;
			}
			return false;
		}
		return false;
	}
	private void postSetListViewLastSelection(int delay) {
		if (msgList == null) {
			return;
		}
		// Posting runs the scroll after the list has handled the adapter change, so getCount() - 1
		// is the newest row.
		msgList.postDelayed(new Runnable() {
			public void run() {
				ChatFragment.this.msgList.requestFocusFromTouch();
				ChatFragment.this.msgList.setSelection(ChatFragment.this.msgList.getCount() - 1);
			}
		}, delay);
	}
	private void judgeShowOrHiddenSoftInput(String text) {
		String montageStr = StringUtil.replaceBlank(text);
		// Shows the keyboard unless EmojiFilter.isWherecomEmoji is true for the blank-stripped
		// text, in which case it asks to hide it.
		if(!ChatFragment.this.toggleSoftInput(!EmojiFilter.isWherecomEmoji(montageStr), new ResultReceiver(ChatFragment.this.mHandler) {
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				ChatFragment.this.postSetListViewLastSelection(0);
			}
		})) {
			postSetListViewLastSelection(0);
		}
	}
	private void judgeShowOrHiddenEmojiPager(String text) {
		String withoutBlankStr = StringUtil.replaceBlank(text);
		boolean hasSoftInput = ScreenUtils.softInputActive(this.getActivity());
		// typed text with the keyboard open leaves the emoji pager as it is
		if(StringUtil.isEmpty(withoutBlankStr) || !hasSoftInput) {
			// Empty text with the keyboard open: close the keyboard, then open the emoji frame
			// once the hide completes or right away.
			if(StringUtil.isEmpty(withoutBlankStr) && hasSoftInput) {
				if(!ChatFragment.this.toggleSoftInput(false, new ResultReceiver(ChatFragment.this.mHandler) {
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if(!ChatFragment.this.isEmojiFrameVisible()) {
							ChatFragment.this.showEmojiFrame();
						}
					}
				})) {
					if(!this.isEmojiFrameVisible()) {
						this.showEmojiFrame();
					}
				}
			} else if(isEmojiFrameVisible()) {
				hideEmojiFrame();
			} else {
				// Text that isWherecomEmoji rejects is cleared before the frame opens.
				if(!EmojiFilter.isWherecomEmoji(withoutBlankStr)){
					this.etContent.setText("");
				}
				showEmojiFrame();
			}
		}
        postSetListViewLastSelection(0);
	}
}
