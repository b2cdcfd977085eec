package com.brasavel.capsule.ui.setting.watch;

import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.widget.ProgressHUD;

import java.util.List;

/**
 * What the watch's list screens share: the watch from "current_holder" and the member logged in, a
 * list of two-line rows with its empty view, and the answers to their requests: a failure's message
 * shows on the HUD, the list fills the list, and any other answer (a change) has the list loaded again.
 */
abstract class WatchListActivity<T> extends BaseActivity {

    protected HolderBean mHolder;
    protected User mUser;
    long mMemberId;
    ListView mListView;
    private TextView mEmptyTv;
    TwoLineAdapter<T> mAdapter;

    private final ApiEnum mListApi;

    WatchListActivity(ApiEnum listApi) {
        mListApi = listApi;
    }

    /**
     * Reads the watch and, if the screen needs one, the member who is logged in; without them the
     * screen finishes and false is returned.
     */
    boolean readHolder(boolean needsUser) {
        mHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (needsUser) {
            mUser = App.getUser(this);
        }
        if (mHolder == null || needsUser && mUser == null) {
            finish();
            return false;
        }
        if (mUser != null) {
            mMemberId = mUser.getId();
        }
        return true;
    }

    /** Shows the adapter's rows in the layout's list; its empty view shows once a list has come. */
    void setList(int listId, int emptyId, TwoLineAdapter<T> adapter) {
        mListView = (ListView) findViewById(listId);
        mEmptyTv = (TextView) findViewById(emptyId);
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    /** Asks for the list. */
    abstract void load();

    /** After a change: the HUD closes and the list is asked for again. */
    void reload() {
        ProgressHUD.dismissProgress(this);
        load();
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (!success) {
            ProgressHUD.dismissProgress(this, false, message == null ? getString(R.string.request_failure) : message);
            return;
        }
        if (api == mListApi) {
            ProgressHUD.dismissProgress(this);
            mAdapter.setItems((List<T>) result.getObject());
            mListView.setEmptyView(mEmptyTv);
        } else {
            reload();
        }
    }
}
