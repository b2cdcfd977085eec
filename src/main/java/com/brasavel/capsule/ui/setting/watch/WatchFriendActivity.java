package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.ProgressHUD;

import java.util.List;

/**
 * The friends the child's watch has made with other watches. Opened by the admin only: a tap
 * edits the friend's name and avatar in AddAndSetMemberActivity ("holder_friend" both ways), a
 * long press deletes the friend.
 */
public class WatchFriendActivity extends BaseActivity {

    /** The friendType of friend/list that asks for watch-to-watch friends. */
    private static final int FRIEND_TYPE_WATCH = 1;
    private static final int REQUEST_EDIT = 1;

    @ViewInject(R.id.watch_friend_list)
    private ListView mListView;
    @ViewInject(R.id.watch_friend_empty)
    private TextView mEmptyTv;

    private HolderBean mHolder;
    private long mMemberId;
    private TwoLineAdapter<WatchFriendBean> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        User user = App.getUser(this);
        if (mHolder == null || user == null) {
            finish();
            return;
        }
        mMemberId = user.getId();
        setContentView(R.layout.act_watch_friend, R.string.watch_friend, true);
        ViewUtils.inject(this);
        mAdapter = new TwoLineAdapter<WatchFriendBean>(this) {
            @Override
            CharSequence title(WatchFriendBean friend) {
                return friend.getNick();
            }

            @Override
            CharSequence detail(WatchFriendBean friend) {
                return friend.getMobile();
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivityForResult(new Intent(WatchFriendActivity.this, AddAndSetMemberActivity.class)
                        .putExtra("holder_friend", mAdapter.getItem(position)), REQUEST_EDIT);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final WatchFriendBean friend = mAdapter.getItem(position);
                new ConfirmDialog(WatchFriendActivity.this, R.string.confirm_Delete, R.string.ok) {
                    @Override
                    public void onConfirm() {
                        ProgressHUD.showProgress(WatchFriendActivity.this, R.string.zzsc);
                        SWHttpApi.deleteWatchFriend(WatchFriendActivity.this, friend.getImUserID(),
                                friend.getImFriendID());
                    }
                }.show();
                return true;
            }
        });
        load();
    }

    private void load() {
        ProgressHUD.showProgress(this, R.string.loading);
        SWHttpApi.getWatchFriendList(this, mHolder.getHolderId(), mMemberId, FRIEND_TYPE_WATCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null) {
            ProgressHUD.showProgress(this, R.string.saving);
            SWHttpApi.updateWatchFriend(this, (WatchFriendBean) data.getSerializableExtra("holder_friend"));
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (!success) {
            ProgressHUD.dismissProgress(this, false, message == null ? getString(R.string.request_failure) : message);
            return;
        }
        if (api == ApiEnum.GET_WATCH_FRIEND_LIST) {
            ProgressHUD.dismissProgress(this);
            mAdapter.setItems((List<WatchFriendBean>) result.getObject());
            mListView.setEmptyView(mEmptyTv);
        } else {
            load();
        }
    }
}
