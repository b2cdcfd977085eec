/*
 * Runs the chat screen between the signed-in user and one holder: a message list read from a chat
 * database for that pair, a hold-to-talk record button, a text box, and a pager of emoji and
 * sticker grids. Arguments supply the holder and user. onCreateView injects the views, builds the
 * pager, toolbar and list, sets isPrepared and calls lazyLoad; onUpdate repeats the same rebuild
 * when the holder changes. The list shows only the newest LOAD_SIZE rows, and the pull-to-refresh,
 * send, receive and delete callbacks change that window before they query again. Recording is a
 * small state machine driven by onTouch on the record button, a one-second tick in run and
 * callbacks from the recorder, and it ends by handing the file to AmrManager for upload or by
 * deleting it.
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
import android.provider.BaseColumns;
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

public class K10ChatFragment extends LazyFragment implements MainTabActivity.UpdateAble, View.OnClickListener, 
        ChatListAdapter.UpdateListListener, AmrManager.SendMessageListener, View.OnTouchListener, Runnable,
        PullToRefreshLayout.OnRefreshListener, AmrRecorder.RecordListener, EmojiGridAdapter.EmojiAdapterOnItemClickListener, 
        StickerGridAdapter.StickerAdapterOnItemClickListener{
    /**
     * Tag used only to label the onInvisible log line.
     */
    private static final String TAG = K10ChatFragment.class.getSimpleName();
    private PullableListView            msgList;
    private ChatListAdapter            mAdapter;

    private AmrRecorder                mRecorder;
    /**
     * Path of the last finished recording, copied from the recorder in updateVoiceViews and reset
     * to null once the file has been uploaded or deleted.
     */
    private String        mCurrentFilePath;

    @ViewInject(R.id.ivText)
    private ImageView            ivText;
	@ViewInject(R.id.etContent)
    private EditText        etContent;
    @ViewInject(R.id.ivEmoji)
    private ImageView        ivEmoji;
	@ViewInject(R.id.ivRecord)
    private ImageView        ivRecord;
    @ViewInject(R.id.ivVoice)
    private ImageView        ivVoice;
    @ViewInject(R.id.ivCall)
    private ImageView        ivCall;
	@ViewInject(R.id.frag_chat_layout_record)
    private View            mRecordRootView;
	@ViewInject(R.id.AudioRecord_AudioLevel)
    private ImageView        mLevelImg;
	@ViewInject(R.id.AudioRecord_Cancel)
    private View            mCancelImg;
	@ViewInject(R.id.AudioRecord_Text)
    private TextView        mRecordTv;
	@ViewInject(R.id.AudioRecord_Text_Bg)
    private View            mTextBg;
	
	@ViewInject(R.id.emojiFrame)
	private LinearLayout emojiFrame;
    @ViewInject(R.id.emojiViewPager)
    private ViewPager emojiViewPager;
    @ViewInject(R.id.point_container)
    private LinearLayout pointContainer;
    /**
     * Index of the selected emoji or sticker page, written by onPageSelected.
     */
    private int pageNumber;
    private User currentUser;
    private String currentUserId;
    private HolderBean currentHolder;
    
    /**
     * Recorded length in one-second ticks. It is -1 while no recording is active, is set to 0 on
     * touch down and is incremented by run; uploadAmr passes it on as the message length.
     */
    private int mVoiceLength = -1;
    
    private Handler mHandler;
    private InputMethodManager mInputMethodManager;
    /**
     * Decides whether the emoji button and the flat record background are shown. It is false when
     * there is no holder or the holder's device type is "6" or "23".
     */
    private boolean emojiFlag = true;
    /**
     * Selects the toolbar layout with a text toggle and no call button, and a three-dot page
     * indicator instead of two.
     */
    private boolean androidDeviceFlag = false;
    private View mRootView;
    private PullToRefreshLayout pullToRefreshLayout;
    private List<View> mGridViewList;
    /**
     * Number of newest rows the list queries. Paging, sending, receiving and deleting move it, so
     * the same older rows stay on screen while rows are added or removed.
     */
    public int LOAD_SIZE = 10;
    /**
     * Step added to LOAD_SIZE on each pull-to-refresh; 10 then 20 then 30 rows are loaded.
     */
    public int PER_SIZE = 10;
    
    // 是否初始化完毕
    public boolean isPrepared;
	/**
	 * Lets callers know whether onCreateView has finished creating and injecting the views.
	 */
	public boolean isPrepared() {
		return isPrepared;
	}

    @Override
    public void onUpdate(final HolderBean currentHolder) {
    	// Called when the selected holder changes. Both flags are recomputed first because
    	// initViewPager and initToolBar read them. The views are rebuilt only after onCreateView
    	// has run, since before that the injected views do not exist yet.
    	LogUtils.e(""+currentHolder);
		this.currentHolder = currentHolder;
		emojiFlag = (currentHolder != null && (!"6".equals(this.currentHolder.getDevicetype())) && !"23"
				.equals(currentHolder.getDevicetype()));// 判断是否可回复表情和贴图
		androidDeviceFlag = (currentHolder != null && (App.isAndroidDevice(currentHolder.getDevicetype())));//判断是否是Android设备
		LogUtils.e(""+isPrepared);
		if (isPrepared) {
			initViewPager();
			initToolBar();
			if (currentUser != null && this.currentHolder != null) {
				// Clears the new-item marker on tab 2 for this holder, because the conversation is
				// about to be shown.
				if (NotificationCenter.isTabNew(getActivity(),
						2,
						this.currentHolder.getHolderId())) {
					NotificationCenter.setTabNew(getActivity(),
							2, false,
							this.currentHolder.getHolderId());
				}
				if (mAdapter != null) {
					mAdapter.refreshUser(
							getActivity(),
							String.valueOf(currentUser.getId()),
							String.valueOf(this.currentHolder.getHolderId()),
							currentUser.getMobile(), this.currentHolder);
					// Gives the adapter the newest LOAD_SIZE rows of the new pair. The 100 ms
					// delay on the scroll lets the list lay out the new rows before it jumps to
					// the last one.
					mAdapter.refreshList(getCursor(LOAD_SIZE));
					postSetListViewLastSelection(100);
					mAdapter.release();
					mAdapter.notifyDataSetChanged();
					LogUtils.e("mAdapter.notifyDataSetChanged() ------> 语聊");
				}
			}
		}
	}
    
    @Override
    public int getTitleRes() {
        // With a holder, the title is the holder's name.
        return (null != currentHolder) ? -1 : R.string.voice_chat;
    }

    /**
     * Stores the holder and user as serializable arguments so that onCreate can read them back
     * when the fragment is recreated.
     */
    public static K10ChatFragment newInstance(HolderBean currentHolder, User user){
    	K10ChatFragment fragment = new K10ChatFragment();
    	Bundle args = new Bundle();
    	args.putSerializable("current_holder", currentHolder);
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
        // Dereferences currentUser, so the "current_user" argument must be present and non-null.
        currentUserId = String.valueOf(currentUser.getId());
		emojiFlag = (currentHolder != null
				&& (!"6".equals(currentHolder.getDevicetype())) && !"23"
					.equals(currentHolder.getDevicetype()));
		androidDeviceFlag = (currentHolder != null && App
				.isAndroidDevice(currentHolder.getDevicetype()));
        // May stay null; toggleSoftInput checks for that and then returns false.
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_chat, container, false);
        // Fills every @ViewInject field from mRootView and binds the @OnClick handler, so it has
        // to run before any method that touches those views.
        ViewUtils.inject(this, mRootView);
        // The fragment's own onTouch drives recording for every press, move and release on this
        // button.
        ivRecord.setOnTouchListener(this);
        initViewPager();
        initToolBar();
        initListView(mRootView);
        ((MainTabActivity)getActivity()).updateToolbar();
        // Set only once all views exist, so onUpdate and lazyLoad can rebuild safely after this
        // point.
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    @Override
	public void onResume() {
		super.onResume();
	}
    
    /**
     * 重新刷新语聊
     */
	protected void lazyLoad() {
        // Does nothing until the views exist and the fragment is visible; isVisible is maintained
        // by LazyFragment.
        if (!isPrepared || !isVisible) {  
            return;  
        }  
		if (currentUser != null && currentHolder != null) {
			mAdapter.refreshUser(getActivity(), String.valueOf(currentUser.getId()),
					String.valueOf(currentHolder.getHolderId()),
					currentUser.getMobile(),
					currentHolder);
			mAdapter.refreshList(getCursor(LOAD_SIZE));
			if(NotificationCenter.isTabNew(getActivity(), 2, currentHolder.getHolderId())){
				NotificationCenter.setTabNew(getActivity(), 2, false, currentHolder.getHolderId());
			}
		} else if (mAdapter != null) {
			// Without a user or holder, the adapter is given a null cursor.
			mAdapter.refreshList(null);
		}
		// Scrolls to the newest row after the list refresh.
		postSetListViewLastSelection(0);
	}

	private void initListView(View v) {
	    // Without both ids there is no database to read, so msgList and mAdapter stay null; later
	    // callers check mAdapter for null.
	    if (currentUser == null || currentHolder == null) {
	        return;
	    }
	    msgList = (PullableListView) v.findViewById(R.id.msg_list);
	    mAdapter = new ChatListAdapter(getActivity(), String.valueOf(currentUser.getId()),
	            String.valueOf(currentHolder.getHolderId()), currentUser.getMobile(), getCursor(LOAD_SIZE), currentHolder);
	    mAdapter.setUpdateListListener(this);
	    // Registers the adapter's listeners; onDestroyView later calls release on the same
	    // adapter.
	    mAdapter.registerListener();
	    // Makes this fragment the single send listener of the shared AmrManager, so onSendMessage
	    // and onSendMessageSuccess arrive here.
	    AmrManager.getManager(getActivity()).setSendMessageListener(this);
	    // Touching the list closes the keyboard and the emoji frame.
	    msgList.setOnTouchListener(new MyTouchListener());
	    msgList.setAdapter(mAdapter);
	    pullToRefreshLayout = ((PullToRefreshLayout)v.findViewById(R.id.refresh_view));
	    pullToRefreshLayout.setOnRefreshListener(this);
	}
	
	/**
	 * 初始化ViewPager
	 */
	private void initViewPager(){
		// Each rebuild starts with the emoji frame hidden.
		emojiFrame.setVisibility(View.GONE);
		MyPagerAdapter pagerAdapter = null;
		// The dot count depends only on androidDeviceFlag, while the number of pages comes from
		// the device-type list in getGridViewList.
		if(androidDeviceFlag) {
			pagerAdapter = new MyPagerAdapter(3);
		} else {
			pagerAdapter = new MyPagerAdapter(2);
		}
		// Rebuilds mGridViewList before the adapter is set, because getCount reads that list.
		getGridViewList();
		emojiViewPager.setAdapter(pagerAdapter);
		emojiViewPager.setOnPageChangeListener(pagerAdapter);
	}
	
    /**
     * Serves the prebuilt grid views in mGridViewList as pager pages and keeps the row of dots
     * under the pager in step with the selected page.
     */
    class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private List<View> pointViews;

        public MyPagerAdapter(int pageCount) {
            createPointView(pageCount);
        }

        // 生成底部的点
        private void createPointView(int pageCount) {
            // One LayoutParams instance is shared by every dot. The left margin set for the first
            // dot therefore applies to all of them, giving 10 dp dots spaced 10 dp apart.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dip2px(getContext(), 10),
                    Utility.dip2px(getContext(), 10));
            pointViews = new ArrayList<View>(pageCount);
            // Removes the dots of an earlier adapter so that a rebuild does not stack a second
            // row.
            pointContainer.removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                View pointView = new View(getContext());
                if (i == 0) {
                    pointView.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_blue));
                    params.setMargins(Utility.dip2px(getContext(), 10), 0, 0, 0);
                } else {
                    pointView.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_gray));
                }
                pointView.setLayoutParams(params);
                pointContainer.addView(pointView);
                pointViews.add(pointView);
            }
        }

        @Override
        public int getCount() {
            // Zero pages until getGridViewList has filled the list, which happens only when there
            // is a holder.
            return mGridViewList == null ? 0 : mGridViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Positions run from 0 to getCount minus 1, so the modulo leaves them unchanged. Views
            // are removed from the pager itself, which is the same container that is passed in.
            position = position % mGridViewList.size();
            View view = mGridViewList.get(position);
            emojiViewPager.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the stored view itself as the page key, which isViewFromObject then compares
            // by identity.
            position %= mGridViewList.size();
            View view = mGridViewList.get(position);
            emojiViewPager.addView(view);
            return view;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Turns the selected dot blue and all others gray by walking pointViews with a running
            // index.
            pageNumber = position % mGridViewList.size();
            int i = 0;
            for (View view : pointViews) {
                view.setBackgroundDrawable(pageNumber == i ? getResources().getDrawable(R.drawable.point_blue)
                        : getResources().getDrawable(R.drawable.point_gray));
                i++;
            }
        }
    }
	
	/**
	 * Rebuilds the pages for the current holder. The list is cleared first so repeated calls from
	 * onUpdate do not append duplicates. Without a holder the list is left as it was.
	 */
	private void getGridViewList(){
		if(currentHolder == null){
			return;
		}
		if (mGridViewList == null) {
			mGridViewList = new ArrayList<View>();
		}
		mGridViewList.clear();
		// For the listed device types the pager has three pages, emoji and then two sticker grids;
		// every other device gets only the two sticker grids.
		if ("21".equals(currentHolder.getDevicetype())
				|| "20".equals(currentHolder.getDevicetype())
				|| "29".equals(currentHolder.getDevicetype())
				|| "32".equals(currentHolder.getDevicetype())
				|| "30".equals(currentHolder.getDevicetype())
				|| "10".equals(currentHolder.getDevicetype())
				|| "36".equals(currentHolder.getDevicetype())) {
			// 表情
			EmojiGridAdapter adapter = null;
			// 每行7个span
			GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 7);
			// With 7 columns, items 0 to 6 fill row one and 7 to 13 row two. Items 14 to 18 take
			// columns 0 to 4 of row three and item 19 spans columns 5 and 6, so 20 items fill
			// exactly three rows.
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) { // 返回单元格的span大小
					if (position == 19) // 第20个emoji占用两个span
						return 2;
					else
						return 1;
				}
			});
			RecyclerView recyclerView = new RecyclerView(getContext());
			recyclerView.setLayoutManager(layoutManager);
			// 创建表情的适配器

			adapter = new EmojiGridAdapter(getActivity(),
					currentUser, currentHolder, etContent);
			recyclerView.setAdapter(adapter);
			// The emoji adapter also receives the text box's editor actions, such as the
			// keyboard's send key.
			etContent.setOnEditorActionListener(adapter);
			// The fragment is told of emoji taps through onEmojiItemClick.
			adapter.setOnItemClickListener(this);
			mGridViewList.add(recyclerView);
			
			// 贴图
			MyGridView gridView = new MyGridView(getActivity());
			gridView.setNumColumns(4);
			// The two sticker pages differ only in the fourth argument, 0 then 1. The inline note
			// gives 8 stickers per page, shown in a 4-column grid, so two rows.
			StickerGridAdapter stickerAdapter = new StickerGridAdapter(getContext(),
					currentUser, currentHolder, 0, 8);//每页8个
			// The transparent selector hides the default highlight when a cell is pressed.
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setAdapter(stickerAdapter);
			gridView.setOnItemClickListener(stickerAdapter);
			// The fragment is told of sticker taps through onStickerItemClick; the grid's own item
			// clicks go to the sticker adapter.
			stickerAdapter.setOnItemClickListener(this);
			mGridViewList.add(gridView);

			gridView = new MyGridView(getActivity());
			gridView.setNumColumns(4);
			stickerAdapter = new StickerGridAdapter(getContext(),
					currentUser, currentHolder, 1, 8);//每页8个
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setAdapter(stickerAdapter);
			gridView.setOnItemClickListener(stickerAdapter);
			stickerAdapter.setOnItemClickListener(this);
			mGridViewList.add(gridView);
		} else {
			// 贴图
			MyGridView gridView = new MyGridView(getActivity());
			gridView.setNumColumns(4);
			// Same two sticker pages as in the emoji branch, without the emoji page in front of
			// them.
			StickerGridAdapter stickerAdapter = new StickerGridAdapter(getContext(),
					currentUser, currentHolder, 0, 8);// 每页8个
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setAdapter(stickerAdapter);
			gridView.setOnItemClickListener(stickerAdapter);
			stickerAdapter.setOnItemClickListener(this);
			mGridViewList.add(gridView);
			
			gridView = new MyGridView(getActivity());
			gridView.setNumColumns(4);
			stickerAdapter = new StickerGridAdapter(getContext(),
					currentUser, currentHolder, 1, 8);// 每页8个
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setAdapter(stickerAdapter);
			gridView.setOnItemClickListener(stickerAdapter);
			stickerAdapter.setOnItemClickListener(this);
			mGridViewList.add(gridView);
		}
	}
	
	private void initToolBar(){
		// Android holders start in voice mode with a text toggle and an emoji button and no call
		// button. Other holders get the call button, and the emoji button only when emojiFlag is
		// set. In both layouts the text box starts hidden and empty.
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
				// Without the emoji button, the record button takes a rounded drawable; onTouch,
				// onPause and run switch between the same pairs of backgrounds.
				ivRecord.setBackgroundResource(R.drawable.btn_corner_record_def);
			}
		}
	}

    /**
     * Queries the newest size rows by descending _ID. ChatDbFactory may return no database, and
     * then the result is null, which refreshList receives as is. Both ids are dereferenced, so
     * user and holder must be set.
     */
    private Cursor getCursor(int size) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(getActivity(),
                String.valueOf(currentUser.getId()),
                String.valueOf(currentHolder.getHolderId()));
        if (chatDb != null) {
            String order = BaseColumns._ID + " DESC";
            String limit = String.valueOf(size);
            Cursor cursor = chatDb.query(null, null, null, order, limit);
            return cursor;
        }
        return null;
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Widens the window by one page and queries again. The argument 0 to refreshFinish closes
        // the pull header.
        LOAD_SIZE += PER_SIZE;
        mAdapter.refreshList(getCursor(LOAD_SIZE));
        pullToRefreshLayout.refreshFinish(0);
    }
    
    /**
     * 删除一条消息更新列表
     */
    @Override
    public void onUpdateList() {
        // A deleted row shrinks the window by one so the oldest visible row stays the same. The
        // check keeps LOAD_SIZE from going below zero.
        if(LOAD_SIZE > 0){
            LOAD_SIZE--;
        }
        if (mAdapter != null) {
            mAdapter.refreshList(getCursor(LOAD_SIZE));
        }
    }
    
    /**
     * 发送消息
     */
    @Override
    public void onSendMessage() {
        // Fired when a message is handed off for sending. The window is not grown here, only in
        // onSendMessageSuccess.
        if (mAdapter != null) {
            mAdapter.refreshList(getCursor(LOAD_SIZE));
            postSetListViewLastSelection(0);
        }
    }

    @Override
    public void onSendMessageSuccess() {
            // A sent message adds a row, so the window grows by one to keep the older rows on
            // screen.
            LOAD_SIZE++;
        if (mAdapter != null) {
            mAdapter.refreshList(getCursor(LOAD_SIZE));
            postSetListViewLastSelection(0);
        }
    }
    
    /**
     * 接收到消息
     */
    @Override
    public void onGetMessage() {
            // An incoming message adds a row; the window grows by one for the same reason as in
            // onSendMessageSuccess.
            LOAD_SIZE++;
        if (mAdapter != null) {
            mAdapter.refreshList(getCursor(LOAD_SIZE));
            postSetListViewLastSelection(0);
        }
    }
    
    @Override
	protected void onInvisible() {
		LogUtils.e(TAG + "->onInvisible");
		// Playback stops whenever the tab stops being visible.
		stopPlayer();
		super.onInvisible();
	}

	@Override
    public void onPause() {
        // Leaving the screen in the middle of a press stops the recorder and deletes the partial
        // file instead of sending it. The record view is then reset to idle even if no recording
        // was active.
        if (mRecorder != null && (mState == State.RECORD || mState == State.CANCEL)) {
            updateVoiceViews();
            deleteFile(mCurrentFilePath);
            mCurrentFilePath = null;
            mVoiceLength = -1;
        }
        ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default
                : R.drawable.btn_corner_record_def);
        mState = State.IDLE;
        setRecordViewState(mState);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
    	stopPlayer();
    	// The root is detached from its parent and the two listeners are cleared only when a
    	// parent is still attached.
    	ViewGroup parent = (ViewGroup) mRootView.getParent();
    	if (parent != null) {
    		parent.removeView(mRootView);
    		if (mAdapter != null) {
    			mAdapter.setUpdateListListener(null);
    		}
    		if (pullToRefreshLayout != null) {
    			pullToRefreshLayout.setOnRefreshListener(null);
    		}
		}
        // Releases the recorder and adapter and nulls them, so initRecorder and initListView
        // create new ones when the view is created again.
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

    private void initRecorder() {
        // Creates the recorder lazily on the first touch, once both ids are known; later touches
        // reuse it.
        if (mRecorder == null && currentUser != null && currentHolder != null) {
            String filePath = ChatDbFactory.generateFilePath(currentUserId,
                    String.valueOf(currentHolder.getHolderId()));
            mRecorder = new AmrRecorder(filePath, this);
        }
    }

    /**
     * States of the hold-to-talk gesture. RECORD and CANCEL show the recording overlay, while IDLE
     * and LIMIT_ERROR hide it.
     */
    enum State {
        IDLE, RECORD, CANCEL,LIMIT_ERROR
    }
    
    /**
     * Null until the first touch or onPause. onTouch compares it against IDLE and LIMIT_ERROR.
     */
    private State mState;
    
    private void setRecordViewState(State state){
        switch (state) {
            case IDLE:
                mRecordRootView.setVisibility(View.GONE);
                break;
            case LIMIT_ERROR:
                // A limit error also cancels the pending one-second tick so that run does not keep
                // counting.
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
    public void onRecordStateChanged(int oldState, int newState) {
        if (newState == -1) {
            setRecordViewState(State.LIMIT_ERROR);
        } else if (newState == 1) {
            setRecordViewState(State.RECORD);
        } else {
            setRecordViewState(State.IDLE);
        }
        
    }

    @Override
    public void onRecordMicStatusUpdate(int volume) {
        // Ignores level updates while the fragment is not resumed.
        if (!isResumed()) {
            return;
        }

        // Buckets the level in steps of 5: a volume of 0 to 4 shows icon 1 and 12 shows icon 3,
        // while 20 or more falls to the default and shows icon 5.
        int res = volume / 5;
        switch (res) {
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
            default:
                mLevelImg.setImageResource(R.drawable.icon_vol_5);
        }
        
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the record button stops playback first. If no recorder can be made, the
        // touch is not consumed.
        stopPlayer();
        initRecorder();
        if (mRecorder == null) {
            return false;
        }
        
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mState = State.RECORD;
            mRecorder.reset();
            mRecorder.startRecord();
            // Length counting starts at 0 and run adds one each second, so a press held for 3.5 s
            // ends with a length of 3.
            mVoiceLength = 0;
            mRecordRootView.postDelayed(this, 1000);
            ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_enter
                    : R.drawable.btn_corner_record_pre);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Ignores a release when no press is active, for example after run has already sent
            // the message at the time limit.
            if (mState == State.IDLE) {
                return false;
            }
            updateVoiceViews();
            // A missing file or a limit error ends with the failure toast and no upload.
            if (mCurrentFilePath != null && (mState != State.LIMIT_ERROR)) {
                // A release within the first second leaves the length at 0, so the file is deleted
                // and the too-short toast is shown.
                if (mVoiceLength < 1) {
                    deleteFile(mCurrentFilePath);
                    // 时长太短提示语音文件没发送
                    ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.record_time_short));

                } else if (event.getX() < 0 || event.getX() > v.getWidth()
                        || event.getY() < 0
                        || event.getY() > v.getHeight()) {
                    deleteFile(mCurrentFilePath);
                    ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.record_cacle_send));
                } else {
                    uploadAmr(mCurrentFilePath);
                    postSetListViewLastSelection(0);
                }
            } else {
                ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.record_failed));
            }
            
            // Every outcome of the release resets the path, length and state, so the next press
            // starts clean.
            mCurrentFilePath = null;
            mVoiceLength = -1;
            mState = State.IDLE;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mState == State.IDLE) {
                return false;
            }
            // Moving outside the button's bounds switches the overlay to the cancel prompt, and
            // moving back restores it.
            if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0
                    || event.getY() > v.getHeight()) {
                setRecordViewState(State.CANCEL);
            } else {
                setRecordViewState(State.RECORD);
            }
        }
        
        return true;
    }
    
    private void updateVoiceViews(){
        ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default
                : R.drawable.btn_corner_record_def);
        // The path must be read before stopRecord is called. Removing the tick callbacks stops run
        // from counting further.
        mCurrentFilePath = mRecorder.getRecordPath();
        mRecorder.stopRecord();
        mRecordRootView.removeCallbacks(this);
    }
    
    private void stopPlayer() {
        if (mAdapter != null) {
            mAdapter.stopPlayVoice();
        }
    }
    
    private void uploadAmr(String path) {
        // Sends nothing without a file or without both ids.
        if (path == null) {
            return;
        }

        if (currentUser == null || currentHolder == null) {
            LogUtils.e("user:" + currentUser + ",holder:" + currentHolder);
            return;
        }

        long currentTime = System.currentTimeMillis();
        // The message name is the user's mobile number, an underscore, the send time as
        // yyMMddHHmmss and ".amr".
        String msg = currentUser.getMobile() + "_"
                + CommonUtils.time2Date(currentTime, "yyMMddHHmmss") + ".amr";

        ChatMsgBean bean = new ChatMsgBean();
        bean.setFrom(currentUserId);
        bean.setTo(String.valueOf(currentHolder.getHolderId()));
        bean.setPath(path);
        bean.setMsg(msg);
        bean.setMsgTime(currentTime);
        bean.setLength(mVoiceLength);
        // Message type 1 is used for every voice message created here.
        bean.setMsgType(1);
        // The same list of device types that gets the emoji page decides the boolean passed to
        // AmrManager.
        boolean shortTypeMsg = "21".equals(currentHolder.getDevicetype())
                || "20".equals(currentHolder.getDevicetype())
                || "30".equals(currentHolder.getDevicetype())
                || "29".equals(currentHolder.getDevicetype())
                || "32".equals(currentHolder.getDevicetype())
                || "10".equals(currentHolder.getDevicetype())
                || "36".equals(currentHolder.getDevicetype());

        AmrManager.getManager(getActivity()).uploadAmr(bean, shortTypeMsg, false);
    }
    
    /**
     * Ignores a null or empty path and a file that does not exist; the result of delete is not
     * checked.
     */
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        }
    }
    
    @Override
    public void run() {
        mVoiceLength++;
        // 录音最长15秒，到时自动发送
        if (mVoiceLength >= 15) {
            if (mRecorder == null) {
                return;
            }
            updateVoiceViews();
            if (mCurrentFilePath != null) {
                uploadAmr(mCurrentFilePath);
                mCurrentFilePath = null;
                mVoiceLength = -1;
                mState = State.IDLE;
            }
        } else if (mRecorder != null && mState != State.LIMIT_ERROR) {
            mRecordRootView.postDelayed(this, 1000);
        } else {
            // In any other case the recording is abandoned: the overlay is hidden, the button is
            // reset and pending ticks are cancelled.
            mState = State.IDLE;
            setRecordViewState(mState);
            ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default
                    : R.drawable.btn_corner_record_def);
            mRecordRootView.removeCallbacks(this);
        }
    }

    @OnClick({R.id.ivVoice, R.id.ivText, R.id.ivEmoji, R.id.ivCall, R.id.etContent})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // There is no break, so after switching to text mode control falls into the etContent
            // case and opens or hides the keyboard.
            case R.id.ivText:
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
            case R.id.ivVoice:
                // Hides the keyboard and then the emoji frame once the keyboard reports back. When
                // no hide was issued, the frame is hidden at once.
                if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        hideEmojiFrame();
                    }
                })) {
                    hideEmojiFrame();
                }
                ivVoice.setVisibility(View.GONE);
                ivText.setVisibility(View.VISIBLE);
                etContent.setVisibility(View.GONE);
                // Focus is requested while the box is already hidden and is made focusable again
                // after that.
                etContent.requestFocus(); // 获得该View焦点
                etContent.setFocusable(true);
                etContent.setFocusableInTouchMode(true);
                ivRecord.setVisibility(View.VISIBLE);
                postSetListViewLastSelection(0);
                break;

            case R.id.ivCall:
                // Without a holder, the add-holder flow opens instead of the dialer.
                if(currentHolder == null){
                    App.showAddCapsule(getActivity());
                    return;
                }
                String sim = currentHolder.getSim();
                if(!TextUtils.isEmpty(sim)){
                    // ACTION_DIAL only opens the dialer with the holder's SIM number filled in;
                    // the user still has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sim));
                    startActivity(intent);
                } else{
                    ToastUtil.show(App.appContext, getString(R.string.home_no_phone));
                }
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
        // Clears the text box after a sticker is picked.
        etContent.setText("");
        postSetListViewLastSelection(0);
    }

    /**
     * Closes the keyboard and the emoji frame when a touch on the message list ends. It returns
     * false so that the list still scrolls and handles clicks.
     */
    class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        hideEmojiFrame();
                    }
                })) {
                    hideEmojiFrame();
                }
            }
            return false;
        }
    }
    
    private boolean isEmojiFrameVisible(){
        return emojiFrame.getVisibility() == View.VISIBLE;
    }
    
    private void showEmojiFrame() {
    	emojiFrame.setVisibility(View.VISIBLE);
		// On Android holders, opening the emoji frame also switches the toolbar into text mode so
		// the picked emoji have a field to go into.
		if (androidDeviceFlag) {
			ivVoice.setVisibility(View.VISIBLE);
			ivText.setVisibility(View.GONE);
			ivRecord.setVisibility(View.GONE);
			etContent.setVisibility(View.VISIBLE);
			etContent.requestFocus(); // 获得该View焦点
			etContent.setFocusable(true);
			etContent.setFocusableInTouchMode(true);
		}
		// The 100 ms delay gives the frame time to lay out before the list scrolls to the last
		// row.
		postSetListViewLastSelection(100);
    }
    
    private void hideEmojiFrame() {
        emojiFrame.setVisibility(View.GONE);
    }
    
    /**
     * Returns true only when it actually asked the input method to change: a hide while the
     * keyboard is up, or a show while it is down. Callers treat false as a sign to run their
     * follow-up at once. The receiver is passed only with the hide request.
     */
    private boolean toggleSoftInput(boolean show, ResultReceiver resultReceiver){
        if(mInputMethodManager == null){
            return false;
        }
        if (ScreenUtils.softInputActive(getActivity())) {
            if (!show) {
                mInputMethodManager.hideSoftInputFromWindow(etContent.getWindowToken(),
                        0, resultReceiver);
                return true;
            }
        } else {
            if (show) {
                mInputMethodManager.showSoftInput(etContent, InputMethodManager.SHOW_FORCED);
                return true;
            }
        }
        return false;
    }
    
    private void postSetListViewLastSelection(int delayedTime){
        // Does nothing when initListView returned early and no list exists.
        if (msgList == null) {
            return;
        }
        msgList.postDelayed(new Runnable() {
            @Override
            public void run() {
                msgList.requestFocusFromTouch();
                // Selects the last row, which holds the newest message because the window covers
                // the newest rows.
                msgList.setSelection(msgList.getCount() - 1);
            }
        }, delayedTime);
    }
    
    /**
     * 一般点击键盘的时候监听处理的函数
     * @param content
     */
    private void judgeShowOrHiddenSoftInput(String content){
        // The keyboard is asked to show unless the blank-stripped text passes
        // EmojiFilter.isWherecomEmoji, in which case it is asked to hide.
        boolean show = !EmojiFilter.isWherecomEmoji(StringUtil.replaceBlank(content));
        if(!toggleSoftInput(show, new ResultReceiver(mHandler){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                postSetListViewLastSelection(0);
            }
        })){
            postSetListViewLastSelection(0);
        }
    }
    
    /**
     * 一般点击表情键的时候
     * @param content
     */
    private void judgeShowOrHiddenEmojiPager(String content){
        // Which branch runs depends on whether the blank-stripped text is empty and whether the
        // keyboard is up.
        String txt = StringUtil.replaceBlank(content);
        boolean softInputActive = ScreenUtils.softInputActive(getActivity());
        if (!StringUtil.isEmpty(txt) && softInputActive) {//能确定是从键盘点表情过来，不做任何处理
        } else if (StringUtil.isEmpty(txt) && softInputActive) {//能确定不是从键盘点表情过来
            // With an empty box and the keyboard up, the keyboard is hidden first and the emoji
            // frame opens once it has gone. If no hide was issued, the frame opens at once.
            if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
                @Override
                protected void onReceiveResult(int resultCode,
                        Bundle resultData) {
                    if (!isEmojiFrameVisible()) {
                        showEmojiFrame();
                    }
                }
            }) && !isEmojiFrameVisible()) {
                showEmojiFrame();
            }
            
        } else {
            // With the keyboard down, the button toggles the frame. Before opening it, the text is
            // cleared unless it passes the emoji filter.
            if (isEmojiFrameVisible()) {
                hideEmojiFrame();
            } else {
                if(!EmojiFilter.isWherecomEmoji(txt)){
                    etContent.setText("");
                }
                showEmojiFrame();
            }
        }
        // Every branch ends with a scroll to the newest row.
        postSetListViewLastSelection(0);
    }
    
}
