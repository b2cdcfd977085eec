/*
 * Shows one holder's group chat as a pull-to-refresh list read from a local group chat database,
 * records push-to-talk voice clips and uploads them, and offers emoji and sticker pages in a pager
 * above the input bar. The list shows the newest LOAD_SIZE rows, and pulling, sending and
 * receiving messages change that window and re-query. onCreate reads the holder and user from the
 * arguments set by newInstance, and onCreateView builds the views and sets isPrepared. After that,
 * onUpdate and lazyLoad may rebuild the toolbar, pager and list. Recording runs from a touch on
 * the record button: this fragment, posted as a Runnable once a second, counts the seconds in
 * mVoiceLength and sends the clip on its own at 15.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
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
import java.util.Iterator;
import java.util.List;

public class GroupChatFragment extends LazyFragment implements
		MainTabActivity.UpdateAble, AmrRecorder.RecordListener, View.OnTouchListener, View.OnClickListener,
		Runnable, GroupChatListAdapter.UpdateListListener, PullToRefreshLayout.OnRefreshListener,
		GroupChatEmojiGridAdapter.EmojiAdapterOnItemClickListener,
		GroupChatStickerGridAdapter.StickerAdapterOnItemClickListener, AmrManager.SendGroupChatMessageListener {

	private static final String TAG = GroupChatFragment.class.getSimpleName();

	/**
	 * Row limit for every getCursor call: starts at 10, grows by PER_SIZE on each pull, grows by 1
	 * on a sent or received message, and shrinks by 1 (not below 0) on onUpdateList.
	 */
	public int LOAD_SIZE = 10;
	public int PER_SIZE = 10;

	private PullableListView msgList;
	private GroupChatListAdapter mAdapter;
	@ViewInject(R.id.AudioRecord_Cancel)
	private View mCancelImg;
	@ViewInject(R.id.AudioRecord_AudioLevel)
	private ImageView mLevelImg;
	@ViewInject(R.id.AudioRecord_Text)
	private TextView mRecordTv;
	@ViewInject(R.id.AudioRecord_Text_Bg)
	private View mTextBg;
	@ViewInject(R.id.frag_chat_layout_record)
	private View mRecordRootView;
	@ViewInject(R.id.ivVoice)
	private ImageView ivVoice;
	@ViewInject(R.id.ivRecord)
	private ImageView ivRecord;
	@ViewInject(R.id.etContent)
	private EditText etContent;
	@ViewInject(R.id.ivText)
	private ImageView ivText;
	@ViewInject(R.id.emojiFrame)
	private LinearLayout emojiFrame;
	@ViewInject(R.id.emojiViewPager)
	private ViewPager emojiViewPager;
	private List<View> mGridViewList;
	@ViewInject(R.id.ivEmoji)
	private ImageView ivEmoji;
	@ViewInject(R.id.ivCall)
	private ImageView ivCall;
	@ViewInject(R.id.point_container)
	private LinearLayout pointContainer;
	private PullToRefreshLayout pullToRefreshLayout;

	private int pageNumber;

	private InputMethodManager mInputMethodManager;

	private AmrRecorder mRecorder;
	/**
	 * Record UI state; while it is IDLE, ACTION_UP and ACTION_MOVE on the record button are
	 * ignored.
	 */
	private State mState;
	private String mCurrentFilePath;
	/**
	 * -1 means no recording is in progress; a press sets it to 0 and each run() tick adds one
	 * second, which is why onPause tests >= 0 to find an active recording.
	 */
	private int mVoiceLength = -1;

	private HolderBean currentHolder;
	private User currentUser;
	private String currentUserId;

	/**
	 * emojiFlag decides whether the emoji button shows and which record-button background is used;
	 * androidDeviceFlag selects the text-input toolbar and the three-dot pager indicator.
	 */
	private boolean emojiFlag = true, androidDeviceFlag = false;

	/**
	 * Set at the end of onCreateView; onUpdate and lazyLoad skip all view work until then.
	 */
	public boolean isPrepared;

	private Handler mHandler;

	private View mRootView;

	public boolean isPrepared() {
		return isPrepared;
	}

	@Override
	public void onUpdate(HolderBean holder) {

		// The flags are recomputed from the new holder before initViewPager and initToolBar,
		// because both read them.
		this.currentHolder = holder;
		LogUtils.e("***********群聊更新啦" + TAG + "->onUpdate*************1111");
		emojiFlag = currentHolder != null && !"6".equals(currentHolder.getDevicetype())
				&&!"23".equals(currentHolder.getDevicetype());
		androidDeviceFlag = currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype());
		LogUtils.e("***********群聊更新啦" + TAG + "->onUpdate*************"+" isPrepared == "+isPrepared);

		if (isPrepared) {
			LogUtils.e("***********群聊更新啦" + TAG + "->onUpdate*************2222");
			initViewPager();
			initToolBar();

			if (currentUser != null && currentHolder != null) {
				// Clears the "new" marker of tab index 2 for this holder, so opening the chat
				// acknowledges it.
				if (NotificationCenter.isTabNew(getActivity(),
						2,
						currentHolder.getHolderId())) {
					NotificationCenter.setTabNew(getActivity(),
							2, false,
							currentHolder.getHolderId());
				}
				if (mAdapter != null) {
					mAdapter.refreshUser(getActivity(),
							String.valueOf(currentUser.getId()),
							String.valueOf(currentHolder.getHolderId()),
							currentUser.getMobile(), currentHolder);
					// Re-queries with the current window, then scrolls to the last row after a 100
					// ms delay.
					mAdapter.refreshList(getCursor(LOAD_SIZE));
					postSetListViewLastSelection(100);
					mAdapter.release();
					mAdapter.notifyDataSetChanged();
					LogUtils.e("mAdapter.notifyDataSetChanged() ------> " + "群聊");
				}
			}
		}
	}

	@Override
	public int getTitleRes() {
		// Returns -1 whenever a holder is set and the voice_chat string only when there is none.
		return currentHolder != null ? -1 : R.string.voice_chat;
	}

	/**
	 * The two objects go in as serializable arguments under the same keys that onCreate reads
	 * back.
	 */
	public static GroupChatFragment newInstance(HolderBean holderBean,
			User user) {
		GroupChatFragment pageIndicatorFragment = new GroupChatFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("current_holder", holderBean);
		bundle.putSerializable("current_user", user);
		pageIndicatorFragment.setArguments(bundle);
		return pageIndicatorFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		LogUtils.e("***********群聊更新啦" + TAG + "->onCreate*************");
		Bundle bundle = getArguments();
		currentHolder = (HolderBean) bundle.getSerializable("current_holder");
		currentUser = (User) bundle.getSerializable("current_user");
		// A user argument is required: with a null user, this dereference throws.
		currentUserId = String.valueOf(currentUser.getId());

		emojiFlag = currentHolder != null && !"6".equals(currentHolder.getDevicetype())
				&&!"23".equals(currentHolder.getDevicetype());
		androidDeviceFlag = currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype());
		// Cached for toggleSoftInput, which does nothing and returns false if this is null.
		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.frag_chat, container, false);
		// Injection must run before anything below, since initViewPager, initToolBar and the touch
		// listener use the @ViewInject fields.
		ViewUtils.inject(this, mRootView);
		ivRecord.setOnTouchListener(this);
		initViewPager();
		initToolBar();
		initListView(mRootView);
		((MainTabActivity) getActivity()).updateToolbar();
		isPrepared = true;
		lazyLoad();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void lazyLoad() {
		// Leaves until the views exist and the fragment is visible, so loading happens once both
		// hold.
		if (!isPrepared || !isVisible) {
			return;
		}
		if (currentUser != null && currentHolder != null) {
			// mAdapter exists here because initListView creates it under the same user-and-holder
			// condition.
			mAdapter.refreshUser(getActivity(),
					String.valueOf(currentUser.getId()),
					String.valueOf(currentHolder.getHolderId()),
					currentUser.getMobile(), currentHolder);
			mAdapter.refreshList(getCursor(LOAD_SIZE));
			// The family group's new messages are fetched into the group's table.
			AmrManager.getManager(getActivity()).getGroupChatMsgList(
					String.valueOf(currentHolder.getHolderId()), currentHolder.getFamilyGroupId());
			if (NotificationCenter.isTabNew(getActivity(),
					2,
					currentHolder.getHolderId())) {
				NotificationCenter.setTabNew(getActivity(),
						2, false,
						currentHolder.getHolderId());
			}
		} else if (mAdapter != null) {
			mAdapter.refreshList(null);
		}
		// Scrolls to the newest message with no delay.
		postSetListViewLastSelection(0);
	}

	/**
	 * Builds the list only when both user and holder exist; otherwise msgList, mAdapter and
	 * pullToRefreshLayout stay null, and postSetListViewLastSelection returns early on the null
	 * list.
	 */
	private void initListView(View container) {
		if (currentUser != null && currentHolder != null) {
			msgList = (PullableListView) container.findViewById(R.id.msg_list);
			mAdapter = new GroupChatListAdapter(getActivity(),
					String.valueOf(currentUser.getId()), String.valueOf(currentHolder.getHolderId()), currentUser.getMobile(),
					getCursor(LOAD_SIZE),
					currentHolder);
			mAdapter.setUpdateListListener(this);
			mAdapter.registerListener();
			// Registers this fragment with AmrManager, so onSendGroupMessage,
			// onSendGroupMessageSuccess and onGetGroupMessage reach it.
			AmrManager.getManager(
					getActivity()).setSendGroupChatMessageListener(this);
			// Touch-up on the list hides the keyboard and the emoji frame.
			msgList.setOnTouchListener(new MyTouchListener());

			msgList.setAdapter(mAdapter);
			pullToRefreshLayout = (PullToRefreshLayout) container
					.findViewById(R.id.refresh_view);
			pullToRefreshLayout.setOnRefreshListener(this);
		}
	}

	/**
	 * The emoji frame starts hidden after every rebuild. The dot count comes from
	 * androidDeviceFlag (3 or 2), while the page count comes from mGridViewList's size, which
	 * getGridViewList fills separately.
	 */
	private void initViewPager() {
		emojiFrame.setVisibility(View.GONE);
		MyPagerAdapter adapter;
		if (androidDeviceFlag) {
			adapter = new MyPagerAdapter(3);
		} else {
			adapter = new MyPagerAdapter(2);
		}
		getGridViewList();
		emojiViewPager.setAdapter(adapter);
		emojiViewPager.setOnPageChangeListener(adapter);
	}

	private void getGridViewList() {

		// With no holder the previous page list is kept; if none was ever built, the list stays
		// null and the pager reports 0 pages.
		if (currentHolder == null) {
			return;
		}

		if (mGridViewList == null) {
			mGridViewList = new ArrayList<View>();
		}
		// The list is cleared and refilled in place, so the pager adapter set afterwards sees the
		// new pages.
		mGridViewList.clear();

		// For these device types the first page is a RecyclerView emoji grid, followed by two
		// sticker grids; every other type gets only the two sticker grids.
		if ("21".equals(currentHolder.getDevicetype()) || "20".equals(currentHolder.getDevicetype())
				|| "29".equals(currentHolder.getDevicetype())
				|| "32".equals(currentHolder.getDevicetype())
				|| "30".equals(currentHolder.getDevicetype())
				|| "10".equals(currentHolder.getDevicetype())
				|| "36".equals(currentHolder.getDevicetype())) {

			// Seven columns, with position 19 spanning two: positions 0–6 and 7–13 fill two rows,
			// and 14–18 plus 19 (two cells) fill the third, 5 + 2 = 7.
			GridLayoutManager mGridLayoutManager = new GridLayoutManager(getContext(), 7);
			mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if (position == 19) {
						return 2;
					}
					return 1;
				}
			});
			RecyclerView recyclerView = new RecyclerView(getContext());
			recyclerView.setLayoutManager(mGridLayoutManager);
			GroupChatEmojiGridAdapter adapter = new GroupChatEmojiGridAdapter(
					getActivity(), currentUser, currentHolder, etContent);
			recyclerView.setAdapter(adapter);
			// The emoji adapter also receives editor actions from the text box.
			etContent.setOnEditorActionListener(adapter);
			adapter.setOnItemClickListener(this);
			mGridViewList.add(recyclerView);

			GridView gridView1 = new MyGridView(getActivity());
			gridView1.setNumColumns(4);
			GroupChatStickerGridAdapter stickerGridAdapter = new GroupChatStickerGridAdapter(
					getContext(), currentUser, currentHolder, 0, 8);
			// A transparent selector removes the grid's press highlight.
			gridView1.setSelector(new ColorDrawable(0));
			gridView1.setAdapter(stickerGridAdapter);
			gridView1.setOnItemClickListener(stickerGridAdapter);
			stickerGridAdapter.setOnItemClickListener(this);
			mGridViewList.add(gridView1);

			GridView gridView3 = new MyGridView(getActivity());
			gridView3.setNumColumns(4);
			GroupChatStickerGridAdapter stickerGridAdapter2 = new GroupChatStickerGridAdapter(
					getContext(), currentUser, currentHolder, 1, 8);
			gridView3.setSelector(new ColorDrawable(0));
			gridView3.setAdapter(stickerGridAdapter2);
			gridView3.setOnItemClickListener(stickerGridAdapter2);
			stickerGridAdapter2.setOnItemClickListener(this);
			mGridViewList.add(gridView3);

		} else {

			GridView gridView1 = new MyGridView(getActivity());
			gridView1.setNumColumns(4);
			GroupChatStickerGridAdapter stickerGridAdapter = new GroupChatStickerGridAdapter(
					getContext(), currentUser, currentHolder, 0, 8);
			gridView1.setSelector(new ColorDrawable(0));
			gridView1.setAdapter(stickerGridAdapter);
			gridView1.setOnItemClickListener(stickerGridAdapter);
			stickerGridAdapter.setOnItemClickListener(this);
			mGridViewList.add(gridView1);

			GridView gridView3 = new MyGridView(getActivity());
			gridView3.setNumColumns(4);
			GroupChatStickerGridAdapter stickerGridAdapter2 = new GroupChatStickerGridAdapter(
					getContext(), currentUser, currentHolder, 1, 8);
			gridView3.setSelector(new ColorDrawable(0));
			gridView3.setAdapter(stickerGridAdapter2);
			gridView3.setOnItemClickListener(stickerGridAdapter2);
			stickerGridAdapter2.setOnItemClickListener(this);
			mGridViewList.add(gridView3);
		}

	}

	/**
	 * Both branches clear the text box and show the record button. Android devices get the text
	 * toggle and emoji button but no call button; other devices get the call button, and emojiFlag
	 * decides both the emoji button and the record-button background.
	 */
	private void initToolBar() {

		if (androidDeviceFlag) {
			ivCall.setVisibility(View.GONE);
			ivVoice.setVisibility(View.GONE);
			etContent.setVisibility(View.GONE);
			ivText.setVisibility(View.VISIBLE);
			ivRecord.setVisibility(View.VISIBLE);
			ivEmoji.setVisibility(View.VISIBLE);
			etContent.setText("");
			ivRecord.setBackgroundResource(R.color.login_btn_default);

		} else {

			ivCall.setVisibility(View.VISIBLE);
			ivVoice.setVisibility(View.GONE);
			etContent.setVisibility(View.GONE);
			ivText.setVisibility(View.GONE);
			ivRecord.setVisibility(View.VISIBLE);
			etContent.setText("");
			if (emojiFlag) {
				ivEmoji.setVisibility(View.VISIBLE);
				ivRecord.setBackgroundResource(R.color.login_btn_default);
			} else {
				ivEmoji.setVisibility(View.GONE);
				ivRecord.setBackgroundResource(R.drawable.btn_corner_record_def);
			}
		}
	}

	/**
	 * Reads the newest `limit` rows, ordered by _id descending, or returns null when the factory
	 * gives no database. Both currentUser and currentHolder are dereferenced, so callers need both
	 * set.
	 */
	private Cursor getCursor(int limit) {

		ChatDatabase db = ChatDbFactory
				.createGroupChatDbWrapper(getActivity(),
						String.valueOf(currentUser.getId()),
						String.valueOf(currentHolder.getHolderId()));
		if (db != null) {
			Cursor cursor = db.query(null, null, null, "_id DESC",
					String.valueOf(limit));
			return cursor;
		} else {
			return null;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

		// Each pull widens the window by PER_SIZE, e.g. 10 → 20 → 30, and re-queries synchronously
		// before ending the pull indicator.
		LOAD_SIZE += PER_SIZE;
		mAdapter.refreshList(getCursor(LOAD_SIZE));

		pullToRefreshLayout.refreshFinish(0);
	}

	@Override
	public void onUpdateList() {

		// Shrinks the window by one after the adapter reports a change; the guard keeps the query
		// limit from going below 0.
		if (LOAD_SIZE > 0) {
			LOAD_SIZE--;
		}
		if (mAdapter != null) {
			mAdapter.refreshList(getCursor(LOAD_SIZE));
		}
	}

	@Override
	public void onSendGroupMessage() {
		Log.e(TAG, "onSendGroupMessage ");
		if (mAdapter != null) {
			// Re-queries without widening the window, unlike the success and receive callbacks
			// below.
			mAdapter.refreshList(getCursor(LOAD_SIZE));
			postSetListViewLastSelection(0);
		}
	}

	@Override
	public void onSendGroupMessageSuccess() {
		Log.e(TAG, "onSendGroupMessageSuccess ");
		// The window grows by one so the new row fits without dropping the oldest shown, e.g. 10
		// rows shown plus one new message gives limit 11.
		LOAD_SIZE++;
		if (mAdapter != null) {
			mAdapter.refreshList(getCursor(LOAD_SIZE));
			postSetListViewLastSelection(0);
		}
	}

	@Override
	public void onGetGroupMessage() {
		Log.e(TAG, "onGetGroupMessage ");
		LOAD_SIZE++;
		if (mAdapter != null) {
			mAdapter.refreshList(getCursor(LOAD_SIZE));
			postSetListViewLastSelection(0);
		}
	}

	@Override
	protected void onInvisible() {
		LogUtils.e(TAG + "->onInvisible");
		// Stops voice playback before the base class handles the fragment becoming hidden.
		stopPlayer();
		super.onInvisible();
	}

	@Override
	public void onPause() {

		// Leaving the screen mid-press drops the recording, resets the button and hides the
		// recording overlay.
		if (mRecorder != null && mVoiceLength >= 0) {
			updateVoiceViews();
			deleteFile(mCurrentFilePath);
			mCurrentFilePath = null;
			mVoiceLength = -1;
		}
		// The button background and overlay are reset even when no recording was active.
		ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default
				: R.drawable.btn_corner_record_def);
		mState = State.IDLE;
		setRecordViewState(mState);
		super.onPause();
	}

	@Override
	public void onDestroyView() {

		stopPlayer();
		// The root view is detached from its parent, and the adapter and refresh listeners are
		// cleared only when a parent exists.
		ViewGroup parent = (ViewGroup) mRootView
				.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
			if (mAdapter != null) {
				mAdapter.setUpdateListListener(null);
				pullToRefreshLayout.setOnRefreshListener(null);
			}
		}
		// Recorder and adapter are released and nulled, so later callbacks hit their null checks
		// instead of released objects.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mAdapter != null) {
			mAdapter.release();
			mAdapter = null;
		}
		super.onDestroyView();
	}

	/**
	 * Creates the recorder once, lazily, writing into the path ChatDbFactory gives for this user
	 * and holder pair.
	 */
	private void initRecorder() {
		if (mRecorder == null && currentUser != null && currentHolder != null) {

			String absolutePath = ChatDbFactory
					.getGroupGenerateFilePath(currentUserId,
							String.valueOf(currentHolder.getHolderId()));
			mRecorder = new AmrRecorder(absolutePath, this);
		}
	}

	private void setRecordViewState(State state) {
		switch (state) {
			case IDLE:
				mRecordRootView.setVisibility(View.GONE);
				break;

			case LIMIT_ERROR:
				// A limit error also cancels the pending once-a-second tick, which is posted on
				// this view.
				mRecordRootView.removeCallbacks(this);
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
		}

		mState = state;
	}

	@Override
	public void onRecordStateChanged(int recordStatus, int errCode) {
		// errCode -1 maps to LIMIT_ERROR and 1 to RECORD; any other code resets to IDLE.
		if (errCode == -1) {
			setRecordViewState(State.LIMIT_ERROR);
		} else {
			if (errCode == 1) {
				setRecordViewState(State.RECORD);
			} else {
				setRecordViewState(State.IDLE);
			}
		}
	}

	@Override
	public void onRecordMicStatusUpdate(int db) {

		// Level updates are skipped while the fragment is not resumed.
		if (!isResumed()) {
			return;
		}

		// Integer division buckets the level in steps of 5, e.g. 12 → 2 → icon_vol_3, and 20 or
		// more → 4 or higher → icon_vol_5.
		int level = db / 5;

		switch (level) {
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
	public boolean onTouch(View view, MotionEvent event) {

		// Any touch on the button stops playback and lazily creates the recorder; with no recorder
		// the event is not consumed.
		stopPlayer();
		initRecorder();

		if (mRecorder == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mState = State.RECORD;

			// On press: reset and start the recorder, zero the second counter, schedule the first
			// tick one second later, and show the pressed background.
			mRecorder.reset();
			mRecorder.startRecord();

			mVoiceLength = 0;
			mRecordRootView.postDelayed(this, 1000);

			ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_enter
					: R.drawable.btn_corner_record_pre);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// IDLE here means the recording already ended elsewhere, for example the 15-second
			// auto-send in run() or onPause, so the release does nothing.
			if (mState == State.IDLE) {
				return false;
			}

			// Stops the recorder and captures its file path before the outcome is chosen.
			updateVoiceViews();

			// Outcomes are checked in order: failure (no path or a limit error), too short,
			// released outside the button, then send. E.g. a 0.6 s press ends before the first
			// tick, leaves mVoiceLength at 0, deletes the file and shows the too-short toast.
			if (mCurrentFilePath == null || mState == State.LIMIT_ERROR) {
				ToastUtil.show(getActivity(), getActivity().getResources()
						.getString(R.string.record_failed));
			} else if (mVoiceLength < 1) {
				deleteFile(mCurrentFilePath);
				ToastUtil.show(getActivity(), getActivity().getResources()
						.getString(R.string.record_time_short));
			} else {
				// Event coordinates are relative to the button, so a negative value or one beyond
				// its width or height means the finger was lifted outside it.
				if (event.getX() < 0 || event.getX() > view.getWidth()
						|| event.getY() < 0 || event.getY() > view.getHeight()) {
					deleteFile(mCurrentFilePath);
					ToastUtil.show(getActivity(), getActivity().getResources()
							.getString(R.string.record_cacle_send));
				} else {
					uploadAmr(mCurrentFilePath);
					postSetListViewLastSelection(0);
				}
			}

			// Resets the state for the next press.
			mCurrentFilePath = null;
			mVoiceLength = -1;
			mState = State.IDLE;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mState == State.IDLE) {
				return false;
			}

			// Dragging outside the button shows the cancel overlay, and dragging back in restores
			// the recording overlay.
			if (event.getX() < 0 || event.getX() > view.getWidth()
					|| event.getY() < 0 || event.getY() > view.getHeight()) {
				setRecordViewState(State.CANCEL);
			} else {
				setRecordViewState(State.RECORD);
			}
		}

		return true;
	}

	/**
	 * Restores the idle button background, stores the recorder's path in mCurrentFilePath, stops
	 * recording and cancels the pending tick; callers then upload or delete that file.
	 */
	private void updateVoiceViews() {

		ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default
				: R.drawable.btn_corner_record_def);
		mCurrentFilePath = mRecorder.getRecordPath();
		mRecorder.stopRecord();

		mRecordRootView.removeCallbacks(this);
	}

	private void stopPlayer() {
		if (mAdapter != null) {
			mAdapter.stopPlayVoice();
		}
	}

	/**
	 * Callers reset mVoiceLength only after this returns, since the message length is read from
	 * it. The upload name is the user's mobile, "_", a yyMMddHHmmss timestamp and ".amr"; the flag
	 * passed to AmrManager uses the same device-type list as getGridViewList.
	 */
	private void uploadAmr(String filePath) {
		if (filePath == null) {
			return;
		}
		if (currentUser != null && currentHolder != null) {

			long tempMillis = System.currentTimeMillis();
			String filename = currentUser.getMobile() + "_"
					+ CommonUtils.time2Date(tempMillis, "yyMMddHHmmss") + ".amr";

			ChatMsgBean msgBean = new ChatMsgBean();
			msgBean.setFrom(currentUserId);
			msgBean.setTo(String.valueOf(currentHolder.getHolderId()));
			msgBean.setPath(filePath);
			msgBean.setMsg(filename); // msg存储上传文件名
			msgBean.setMsgTime(tempMillis);
			msgBean.setLength(mVoiceLength);
			msgBean.setMsgType(1);

			boolean sisterFlag = "21".equals(currentHolder.getDevicetype())
					|| "20".equals(currentHolder.getDevicetype())
					|| "30".equals(currentHolder.getDevicetype())
					|| "29".equals(currentHolder.getDevicetype())
					|| "32".equals(currentHolder.getDevicetype())
					|| "10".equals(currentHolder.getDevicetype())
					|| "36".equals(currentHolder.getDevicetype());
			AmrManager.getManager(getActivity()).uploadGroupChatAmr(msgBean,
					sisterFlag, false, currentHolder.getFamilyGroupId());

		} else {
			LogUtils.e("user:" + currentUser + ",holder:" + currentHolder);
		}
	}

	/**
	 * Does nothing for a null or empty path or a missing file; the delete result is not checked.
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

		// Runs once a second while recording: a press at t=0 ticks at 1 s, 2 s and so on, and the
		// 15th tick sends the clip with length 15.
		mVoiceLength++;

		// 录音达到15秒时自动停止并发送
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
			// Resetting to IDLE makes the later ACTION_UP of the same press return early.
			mState = State.IDLE;
		} else {
			// With no recorder or after a limit error, the overlay and button are reset and
			// ticking stops; otherwise the next tick is scheduled.
			if (mRecorder == null || mState == State.LIMIT_ERROR) {
				mState = State.IDLE;
				setRecordViewState(mState);
				ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default
						: R.drawable.btn_corner_record_def);
				mRecordRootView.removeCallbacks(this);
			} else {
				mRecordRootView.postDelayed(this, 1000);
			}
		}
	}

	@OnClick({R.id.ivText, R.id.etContent, R.id.ivVoice, R.id.ivCall,
			R.id.ivEmoji})
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.ivVoice:
				// When a hide request is actually sent, the emoji frame is hidden in the callback
				// after the keyboard closes; otherwise it is hidden at once.
				if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						hideEmojiFrame();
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

			case R.id.ivText:
				// Switches to text mode; with no break, it continues into the etContent case and
				// runs the keyboard logic too.
				ivVoice.setVisibility(View.VISIBLE);
				ivText.setVisibility(View.GONE);
				ivRecord.setVisibility(View.GONE);
				etContent.setVisibility(View.VISIBLE);
				postSetListViewLastSelection(0);
			case R.id.etContent:
				judgeShowOrHiddenSoftInput(etContent.getText().toString());
				break;

			case R.id.ivEmoji:
				judgeShowOrHiddenEmojiPager(etContent.getText().toString());
				break;

			case R.id.ivCall:

				// Without a holder, the add prompt is shown instead of dialing.
				if (currentHolder == null) {
					App.showAddCapsule(getActivity());
					break;
				}
				String imei = currentHolder.getSim();
				if (TextUtils.isEmpty(imei)) {
					ToastUtil.show(App.appContext,
							getString(R.string.home_no_phone));
					break;
				}
				// ACTION_DIAL opens the dialer with the holder's getSim value filled in; it does
				// not place the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ imei)));

				break;
		}
	}

	@Override
	public void onEmojiItemClick() {
		// After an emoji pick, the frame and keyboard are closed and the list scrolls to the end.
		hideEmojiFrame();
		toggleSoftInput(false, null);
		postSetListViewLastSelection(0);
	}

	@Override
	public void onStickerItemClick() {
		// A sticker pick clears the text box.
		etContent.setText("");
		postSetListViewLastSelection(0);
	}

	/**
	 * The pages are the prebuilt views in mGridViewList, added to and removed from emojiViewPager;
	 * the dots in pointContainer mark the selected page.
	 */
	class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		private List<View> pointViews;

		public MyPagerAdapter(int pageSize) {
			createPointView(pageSize);
		}

		private void createPointView(int pageSize) {
			// All dots share this one LayoutParams object, so the left margin set while building
			// the first dot applies to every dot.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					Utility.dip2px(getContext(), 10), Utility.dip2px(
							getContext(), 10));
			pointViews = new ArrayList<View>(pageSize);
			pointContainer.removeAllViews();

			for (int i = 0; i < pageSize; i++) {
				View pointView = new View(getContext());

				if (i == 0) {
					pointView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.point_blue));
					lp.setMargins(Utility.dip2px(getContext(), 10), 0, 0, 0);
				} else {
					pointView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.point_gray));
				}

				pointView.setLayoutParams(lp);

				pointContainer.addView(pointView);
				pointViews.add(pointView);
			}
		}

		@Override
		public int getCount() {
			return mGridViewList == null ? 0 : mGridViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// getCount equals the list size, so the modulo leaves in-range positions unchanged.
			int positionValue = position % mGridViewList.size();
			View view = mGridViewList.get(positionValue);
			emojiViewPager.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			int positionValue = position % mGridViewList.size();
			View view = mGridViewList.get(positionValue);
			emojiViewPager.removeView(view);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Paints the dot at the selected index blue and all others gray.
			pageNumber = arg0 % mGridViewList.size();

			int pageCount = 0;
			Iterator<View> iterator = pointViews.iterator();
			while (iterator.hasNext()) {
				View view = iterator.next();
				view.setBackgroundDrawable(getResources().getDrawable(
						pageNumber == pageCount ? R.drawable.point_blue
								: R.drawable.point_gray));

				pageCount++;
			}
		}
	}

	enum State {
		IDLE, RECORD, CANCEL, LIMIT_ERROR;
	}

	private boolean isEmojiFrameVisible() {
		return emojiFrame.getVisibility() == View.VISIBLE;
	}

	private void showEmojiFrame() {
		emojiFrame.setVisibility(View.VISIBLE);
		if (androidDeviceFlag) {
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
	 * Acts only when the request changes the keyboard's state, and returns true only then. Callers
	 * therefore run their follow-up in the ResultReceiver when true and directly when false.
	 */
	private boolean toggleSoftInput(boolean isShow, ResultReceiver resultReceiver) {

		if (mInputMethodManager == null) {
			return false;
		}
		boolean isActive = ScreenUtils.softInputActive(getActivity());
		if (isActive) {
			if (!isShow) {
				mInputMethodManager.hideSoftInputFromWindow(
						etContent.getWindowToken(), 0, resultReceiver);
				return true;
			}
		} else {
			if (isShow) {
				mInputMethodManager.showSoftInput(etContent,
						InputMethodManager.SHOW_FORCED);
				return true;
			}
		}
		return false;
	}

	/**
	 * Posted to the list so the selection happens after layout; getCount() - 1 selects the last,
	 * newest row.
	 */
	private void postSetListViewLastSelection(int time) {
		if (msgList == null) {
			return;
		}
		msgList.postDelayed(new Runnable() {
			@Override
			public void run() {
				msgList.requestFocusFromTouch();
				msgList.setSelection(msgList.getCount() - 1);
			}
		}, time);
	}

	/**
	 * Shows the keyboard unless the trimmed text is an emoji according to EmojiFilter, in which
	 * case it hides it; the list scrolls either way.
	 */
	private void judgeShowOrHiddenSoftInput(String str) {
		String content = StringUtil.replaceBlank(str);
		boolean isEmoj = EmojiFilter.isWherecomEmoji(content);
		if (!toggleSoftInput(!isEmoj, new ResultReceiver(mHandler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				postSetListViewLastSelection(0);
			}
		})) {
			postSetListViewLastSelection(0);
		}
	}

	/**
	 * Three cases: empty text with the keyboard up hides the keyboard and then shows the frame;
	 * empty text or a hidden keyboard toggles the frame, clearing non-emoji text before showing
	 * it; non-empty text with the keyboard up only scrolls. E.g. "hi" with the keyboard down and
	 * the frame hidden: the text is cleared and the frame shown.
	 */
	private void judgeShowOrHiddenEmojiPager(String str) {
		str = StringUtil.replaceBlank(str);
		boolean isShow = ScreenUtils.softInputActive(getActivity());
		if (StringUtil.isEmpty(str) && isShow) {
			if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
				@Override
				protected void onReceiveResult(int resultCode,
						Bundle resultData) {
					if (!isEmojiFrameVisible())
						showEmojiFrame();
				}
			})) {
				if (!isEmojiFrameVisible()) {
					showEmojiFrame();
				}
			}
		} else if (StringUtil.isEmpty(str) || !isShow) {
			if (isEmojiFrameVisible()) {
				hideEmojiFrame();
			} else {
				boolean isEmoj = EmojiFilter.isWherecomEmoji(str);
				if (!isEmoj) {
					etContent.setText("");
				}
				showEmojiFrame();
			}
		}
		postSetListViewLastSelection(0);
	}

	class MyTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						hideEmojiFrame();
					}
				})) {
					hideEmojiFrame();
				}
			}

			// Returns false, so the list still receives the touch for scrolling and
			// pull-to-refresh.
			return false;
		}
	}
}
