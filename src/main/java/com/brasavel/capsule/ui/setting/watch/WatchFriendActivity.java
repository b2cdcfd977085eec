/*
 * Lists the watch's friends and lets the admin edit or delete them. The constructor names
 * GET_WATCH_FRIEND_LIST as the list request, so WatchListActivity.onApiResult fills the list from
 * that answer and calls reload() after any other successful answer, such as a delete or an update.
 * onCreate needs both the watch and the logged-in member, then sets up the list and asks for it. A
 * tap opens the editor for a result, which is sent as an update, and a long press confirms a
 * delete.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.ProgressHUD;

/**
 * The friends the child's watch has made with other watches. Opened by the admin only: a tap
 * edits the friend's name and avatar in AddAndSetMemberActivity ("holder_friend" both ways), a
 * long press deletes the friend.
 */
public class WatchFriendActivity extends WatchListActivity<WatchFriendBean> {

    /** The friendType of friend/list that asks for watch-to-watch friends. */
    private static final int FRIEND_TYPE_WATCH = 1;
    /**
     * The request code that onActivityResult checks, so that only the editor's answer sends an
     * update.
     */
    private static final int REQUEST_EDIT = 1;

    public WatchFriendActivity() {
        super(ApiEnum.GET_WATCH_FRIEND_LIST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is needed because load() sends mMemberId, which readHolder sets. On false the
        // screen is already finishing, so no layout is built.
        if (!readHolder(true)) {
            return;
        }
        setContentView(R.layout.act_watch_friend, R.string.watch_friend, true);
        setList(R.id.watch_friend_list, R.id.watch_friend_empty, new TwoLineAdapter<WatchFriendBean>(this) {
            @Override
            CharSequence title(WatchFriendBean friend) {
                return friend.getNick();
            }

            @Override
            CharSequence detail(WatchFriendBean friend) {
                return friend.getMobile();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The editor receives the row's bean and hands the edited one back under the same
                // key.
                startActivityForResult(new Intent(WatchFriendActivity.this, AddAndSetMemberActivity.class)
                        .putExtra("holder_friend", mAdapter.getItem(position)), REQUEST_EDIT);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The bean is taken at press time, so the confirm deletes the row that was pressed
                // even if the list reloads while the dialog is open.
                final WatchFriendBean friend = mAdapter.getItem(position);
                new ConfirmDialog(WatchFriendActivity.this, R.string.confirm_Delete, R.string.ok) {
                    @Override
                    public void onConfirm() {
                        ProgressHUD.showProgress(WatchFriendActivity.this, R.string.zzsc);
                        // On success the base class calls reload(), and this class overrides it,
                        // so the HUD switches from deleting to loading.
                        SWHttpApi.deleteWatchFriend(WatchFriendActivity.this, friend.getImUserID(),
                                friend.getImFriendID());
                    }
                }.show();
                // Returning true consumes the press, so the item-click editor does not open as
                // well.
                return true;
            }
        });
        // onApiResult closes the HUD once the list arrives, or shows the failure message instead.
        ProgressHUD.showProgress(this, R.string.loading);
        load();
    }

    @Override
    void load() {
        // mMemberId is the logged-in member's id, set by readHolder(true).
        SWHttpApi.getWatchFriendList(this, mHolder.getHolderId(), mMemberId, FRIEND_TYPE_WATCH);
    }

    /** The HUD stays up, saying that the list loads, until it has come. */
    @Override
    void reload() {
        ProgressHUD.showProgress(this, R.string.loading);
        load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor, or one that returns no data, sends nothing.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null) {
            ProgressHUD.showProgress(this, R.string.saving);
            SWHttpApi.updateWatchFriend(this, (WatchFriendBean) data.getSerializableExtra("holder_friend"));
        }
    }
}
