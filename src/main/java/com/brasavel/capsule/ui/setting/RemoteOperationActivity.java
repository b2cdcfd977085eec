/*
 * Lists remote commands for one holder's device and sends the chosen one through SWHttpApi.
 * Position 0 sends shutdown code 1, position 1 sends restart code 2, and position 2 sends a
 * find-device request. The holder and user arrive as serializable intent extras "current_holder"
 * and "current_user", and the activity finishes when the holder is missing. Replies come back
 * through onApiResult, which toasts the returned message for both request kinds on success and on
 * failure.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.RemoteRecyclerViweAdapter;

/**
 * 远程关机界面
 */
public class RemoteOperationActivity extends BaseActivity implements RemoteRecyclerViweAdapter.OnItemClickListener {
    private RemoteRecyclerViweAdapter mAdapter;
    @ViewInject(R.id.remote_operation_recyclerview)
    private RecyclerView mRecyclerView;
    @ViewInject(R.id.watch_set_rang_chk_disable)
    private CheckBox mDisableChk;
    /**
     * Both are filled from intent extras in initView and read on every item click.
     */
    private HolderBean mHolderBean;
    private User mUserBeab;


    /**
     * Each command code is passed twice to remoteShutdown. onApiResult casts data to an int and
     * compares it with SHUT_DOWN.
     */
    private int SHUT_DOWN = 1;
    private int RE_STAR = 2;

    /**
     * Passed to the adapter once, when it is constructed. Nothing in this activity changes it
     * afterwards.
     */
    private boolean isCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_operation_activity, R.string.remote_operation, true);
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
        // finish() only schedules the close, so the rest of initView still runs with a null
        // holder.
        if (mHolderBean == null) finish();
        mUserBeab = (User) getIntent().getSerializableExtra("current_user");
        mAdapter = new RemoteRecyclerViweAdapter(this, isCheck);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Positions outside 0 to 2 send nothing.
        switch (position) {
            case 0://远程关机
                SWHttpApi.remoteShutdown(this, mUserBeab.getId(), mHolderBean.getHolderId(), SHUT_DOWN, SHUT_DOWN);


                break;
            case 1://远程重启
                SWHttpApi.remoteShutdown(this, mUserBeab.getId(), mHolderBean.getHolderId(), RE_STAR, RE_STAR);
                break;

            case 2:
                SWHttpApi.FindDevice(this, mUserBeab.getId(), mHolderBean.getHolderId());
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum api, ReturnBean<?> result, Object data) {
        super.onApiResult(success, msg, api, result, data);
        if (success) {
            switch (api) {
                case REMOTE_SHUTDOWN://远程开关机
                    // The unboxing cast expects data to be an Integer for this api. Both branches
                    // show the same msg.
                    int extr = (int) data;
                    if (extr == SHUT_DOWN) {
                        ToastUtil.show(this, msg);
                    } else {
                        ToastUtil.show(this, msg);
                    }

                    break;
                case FING_DEVICE://找手表
                    ToastUtil.show(this, msg);
                    break;
            }
        } else {
            switch (api) {
                case REMOTE_SHUTDOWN://远程开关机
                    ToastUtil.show(this, msg);
                    break;
                case FING_DEVICE://找手表
                    ToastUtil.show(this, msg);
                    break;
            }
        }
    }


    /**
     * A Dialog in the SW_Dialog style whose constructor sets the hit_dialog layout as its content.
     */
    public static class RemoteDialog extends Dialog {

        public RemoteDialog(@NonNull Context context) {
            super(context, R.style.SW_Dialog);
            initDialog(context);
        }

        @Override
        public void create() {
            super.create();
        }

        private void initDialog(Context context) {
            View view = LayoutInflater.from(context).inflate(R.layout.hit_dialog, null);
            setContentView(view);
        }
    }

}
