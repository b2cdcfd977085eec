/*
 * Shows the pushed and system messages of the currently selected holder in a pull-to-refresh list,
 * and loads them only once the view exists and the fragment is visible. A pull-down refresh clears
 * the in-memory list and sends two requests, one for push messages from the last day and one for
 * system messages from the last SYSTEM_DAY days. The same ApiCallback answers both requests. Each
 * answer is saved to the database, added to msgList if it still belongs to the current holder and
 * handed to MessageAdapter, and a handler message then redraws the list. While a refresh runs,
 * touches on the list are swallowed, and showing the fragment also cancels the holder's
 * notifications and marks its data read.
 */
package com.brasavel.capsule.ui.msg;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.utils.PushMsgUtils;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.listview.PullToRefreshBase;
import com.brasavel.widget.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 消息Fragment
 */
public class MessageFrag extends LazyFragment implements MainTabActivity.UpdateAble,
        PullToRefreshBase.OnRefreshListener<ListView>,
        MessageAdapter.AdapterDataSetChangedListener,
        View.OnTouchListener {

    public static final String INTENT_UPDATE_MESSAGE = "android.brasavel.message.change";
    public static final String EXTRA_MESSAGE_DATA = "messagedata";
    /**
     * Number of days of system messages fetched on each pull-down refresh.
     */
    public static final int SYSTEM_DAY = 7;

    private ListView mMessageListView;

    private static final String TAG = "MessageFrag";
    @ViewInject(R.id.msgPullListView)
    private PullToRefreshListView mPullListView;
    @ViewInject(R.id.noDataLayout)
    private LinearLayout noDataLayout;
    /**
     * Set in onCreateView once the views are injected; lazyLoad does nothing before then.
     */
    public boolean isPrepared;
    private MessageAdapter mAdapter;
    private android.content.Context mContext;
    private HolderBean currentHolder;
    private User currentUser;
    private ApiCallback mCallback;
    private View mRootView;
    /**
     * True from the start of a pull-down refresh until stopRefresh runs; onTouch returns it, so
     * the list consumes and ignores touches in the meantime.
     */
    private boolean mInterceptEventEnable = false;

    /**
     * Holds messages for currentHolder only; both API answers append to it, and lazyLoad fetches
     * only while it is empty.
     */
    private List<PushMessageData> msgList = new ArrayList<PushMessageData>();


    public boolean isPrepared() {
        return isPrepared;
    }

    private boolean isInterceptTouchEventEnabled() {
        return mInterceptEventEnable;
    }

    public void setmInterceptEventEnable(boolean mInterceptEventEnable) {
        this.mInterceptEventEnable = mInterceptEventEnable;
    }

    @Override
    public void onUpdate(HolderBean holderBean) {
        // A null holder, or a switch to a different holder id, drops the old messages so the
        // following lazyLoad finds the list empty and fetches again; staying on the same holder
        // keeps the list and skips the request.
        if (holderBean == null || ((holderBean != null && currentHolder != null) && (holderBean.getHolderId() != currentHolder
                .getHolderId()))) {
            msgList.clear();
        }
        currentHolder = holderBean;
        lazyLoad();
    }

    @Override
    public int getTitleRes() {
        if (currentHolder != null) {
            // Returns -1 instead of the Message string resource while a holder is selected.
            return -1;
        }
        return R.string.Message;
    }

    public static MessageFrag newInstance(HolderBean holderbean) {
        MessageFrag f = new MessageFrag();
        Bundle args = new Bundle();
        // The holder is passed as a serializable argument under "current_holder", and onCreate
        // reads it back.
        args.putSerializable("current_holder", holderbean);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        currentUser = App.getUser(mContext);
        mCallback = new ApiCallback();
        // getArguments() is used directly, so the fragment must be built through newInstance.
        currentHolder = (HolderBean) getArguments().getSerializable(
                "current_holder");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_message, container, false);
        ViewUtils.inject(this, mRootView);
        initView();
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    private void initView() {
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(this);
        // The adapter receives mHandler and reports changes back through dataSetChanged, which
        // toggles the empty layout.
        mAdapter = new MessageAdapter(mContext, mHandler);
        mAdapter.setAdapterDataSetChangedListener(this);
        mMessageListView = mPullListView.getRefreshableView();
        mMessageListView.setDivider(null);
        mMessageListView.setOnItemClickListener(mAdapter);
        mMessageListView.setOnItemLongClickListener(mAdapter);
        mMessageListView.setAdapter(mAdapter);
        // Lets onTouch block touches while mInterceptEventEnable is set.
        mMessageListView.setOnTouchListener(this);
    }

    @Override
    protected void lazyLoad() {
        // Called from onUpdate, from onCreateView and when the fragment becomes visible; it runs
        // only after the view exists and while the fragment is visible.
        if (!isPrepared || !isVisible) {
            return;
        }
        ((MainTabActivity) getActivity()).updateToolbar();
        // An automatic refresh happens only when nothing is cached, so returning to the tab does
        // not fetch again.
        if (currentUser != null && currentHolder != null && msgList.isEmpty()) {
            mPullListView.doPullRefreshing(true, 100);
        }
        cancelNotification();
        resetUnreadFlag();
    }

    @Override
    public void onDestroyView() {
        stopRefresh(false);
        // When the activity ends, the fragment manager has taken the view out of its container already.
        if (mRootView.getParent() != null) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        mAdapter.stopPlay();
        mAdapter.resetCurrentPlayFlag();
        // Drops any pending notify message so that handleMessage does not touch the adapter after
        // the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void setLastUpdateTime() {
        String text = CommonUtils.time2Date(System.currentTimeMillis(),
                "MM-dd HH:mm");
        mPullListView.setLastUpdatedLabel(text);
    }

    class ApiCallback extends BaseApi.SampleCallback {

        @Override
        public void onFailure(Exception ex, ApiEnum method, Object param) {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onApiResult(boolean successful, String msg,
                                ApiEnum method, ReturnBean<?> result, Object param) {
            // onDestroy sets mAdapter and mHandler to null, so answers that arrive after
            // destruction stop here.
            if (mContext == null || currentHolder == null || mAdapter == null || mHandler == null) {
                return;
            }

            if (successful) {

                // Both requests pass the holder id as the callback param, so it arrives as a boxed
                // Long.
                long holderId = (Long) param;
                List<PushMessageData> list = (List<PushMessageData>) result
                        .getObject();
                // Results are stored under their own holder even if the user has since switched
                // holders; only results for the current holder reach the visible list.
                DBAdapter.savePushDataList(mContext, list, holderId);

                if (currentHolder != null && currentHolder.getHolderId() == holderId && list != null && !list.isEmpty()) {
                    msgList.addAll(list);
                }

            } else if (result != null) {
                // The result code 40102 shows the invalid_token message and sends the user back to
                // login. Other failures show the server's message, and a null result shows the
                // timeout text.
                if ("40102".equals(result.getCode())) {
                    ToastUtil.show(getActivity(),
                            getResources().getString(R.string.invalid_token));
                    App.exitToLogin(getActivity());
                } else {
                    ToastUtil.show(mContext, result.getMessage());
                }
            } else {
                ToastUtil.show(mContext, R.string.timeout);
            }

            // Runs after each of the two answers of a refresh, so the first answer already ends
            // the spinner and re-enables touches.
            stopRefresh(false);
            // Hands msgList to the adapter; message 0 on mHandler then calls notifyDataSetChanged
            // if the fragment is visible.
            mAdapter.updateList(msgList, currentHolder);
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Ends both pull directions, re-enables touches, sets the current time as the last-update
     * label and clears unread state again.
     */
    private void stopRefresh(boolean hasMoreData) {
        setmInterceptEventEnable(false);
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
        mPullListView.setHasMoreData(hasMoreData);
        setLastUpdateTime();
        resetUnreadFlag();
    }

    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        setmInterceptEventEnable(true);
        if (currentHolder != null) {
            // Clearing the list before the requests lets the two answers rebuild it from scratch
            // instead of duplicating entries.
            msgList.clear();
            //请求推送消息
            requestPushDataFromServer(currentUser.getMobile(), currentHolder.getHolderId(),null, true);
            //请求一个星期的系统提示
            requestSystemMsgList(currentUser.getId(), currentHolder.getHolderId(), SYSTEM_DAY);
        } else {
            stopRefresh(false);
        }
    }

    @Override
    public void onPullUpToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        if (currentHolder != null) {
            // The load-more path also asks for one day ending now, because lastEndTime is passed
            // as null.
            requestPushDataFromServer(currentUser.getMobile(), currentHolder.getHolderId(),null, false);
        }

    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (isVisible) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void dataSetChanged() {
        // Decides from msgList, not from the adapter's own list.
        if (msgList == null || msgList.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    private void cancelNotification() {
        if (currentHolder != null && msgList != null && !msgList.isEmpty()) {
            // Each message cancels the notification id notifyId + holderId + type, so all messages
            // of one type share one id. For example, types 1 and 2 for holder 5 cancel notifyId+6
            // and notifyId+7.
            for (PushMessageData p : msgList) {
                ((NotificationManager) mContext
                        .getApplicationContext().getSystemService(
                                Context.NOTIFICATION_SERVICE))
                        .cancel((int) (PushMsgUtils.notifyId
                                + currentHolder.getHolderId() + p.getType()));
            }
        }
    }

    private void resetUnreadFlag() {
        if (currentHolder != null) {
            // Tab index 1 is the flag this fragment clears for the holder.
            if (NotificationCenter.isTabNew(mContext,
                    1, currentHolder.getHolderId())) {
                NotificationCenter.setTabNew(mContext,
                        1, false, currentHolder.getHolderId());
            }
            // The read update runs only when the holder has stored push data.
            if (DBAdapter.countAllPushData(mContext, currentHolder.getHolderId()) > 0) {
                DBAdapter.updatePushDataToRead(mContext, currentHolder.getHolderId());
            }
        }
    }

    private void requestPushDataFromServer(final String mobile, final long holderId, Date lastEndTime, boolean isRefresh) {

        String startTime, endTime;
        // A refresh asks for lastEndTime up to now, with lastEndTime defaulting to one day ago; a
        // load-more asks for the day ending at lastEndTime, which defaults to now. Called at 10:00
        // with null, both ask for yesterday 10:00 to today 10:00.
        if (isRefresh) {
            if (lastEndTime == null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);
                lastEndTime = cal.getTime();
            }
            startTime = CommonUtils.date2String(lastEndTime, "yyyy-MM-dd HH:mm:ss");
            endTime = CommonUtils.date2String(new Date(), "yyyy-MM-dd HH:mm:ss");
        } else {
            if (lastEndTime == null) {
                lastEndTime = new Date();
            }
            endTime = CommonUtils.date2String(lastEndTime, "yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastEndTime);
            cal.add(Calendar.DATE, -1);
            startTime = CommonUtils.date2String(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
        }

        SWHttpApi.getPushMessageList(mCallback, holderId, startTime, endTime, 0, 100, mobile);
    }

    /**
     * 请求最近days天数的系统消息
     */
    private void requestSystemMsgList(long uid, long holderId, int days) {
        SWHttpApi.getSystemMsgList(mCallback, uid, holderId, days);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LogUtils.e(TAG + "->onTouch->拦截事件" + mInterceptEventEnable);
        // Returning true consumes the event, so the list does not scroll or take clicks during a
        // refresh.
        return mInterceptEventEnable;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting these to null makes late API answers stop at the null check in onApiResult.
        mAdapter = null;
        mHandler = null;
    }
}
