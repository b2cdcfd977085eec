/*
 * Gives screens a shared title bar and one entry point for server replies. A setContentView
 * overload must run before the title-bar fields or right-button methods are used, because only
 * those overloads inflate the bar and assign mTitleTv, mLeftBtn and mRightBtn. BaseApi calls back
 * into onSuccess or onFailure, and both narrow to onApiResult, the single hook a subclass
 * overrides to handle results. Permission results are passed on to PermissionUtils with this
 * screen as its PermissionGrant.
 */
package com.brasavel.capsule.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.utils.PermissionUtils;

/**
 * The screens' base: a title bar (back, title, right button) above the screen's layout, and the
 * server's answers mapped to onApiResult as BaseApi.SampleCallback does.
 */
public class BaseActivity extends FragmentActivity implements BaseApi.AdvancedCallback,
        PermissionUtils.PermissionGrant {

    protected TextView mTitleTv;
    protected TextView mLeftBtn;
    protected TextView mRightBtn;

    /**
     * Every overload ends in the View and String version; an int layout is inflated here with no
     * parent.
     */
    public void setContentView(int layoutResID, int titleRes, boolean canGoBack) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null), titleRes, canGoBack);
    }

    public void setContentView(View view, int titleRes, boolean canGoBack) {
        setContentView(view, getString(titleRes), canGoBack);
    }

    public void setContentView(int layoutResID, int titleRes) {
        // Shows the back button by default.
        setContentView(layoutResID, titleRes, true);
    }

    public void setContentView(View view, String title, boolean canGoBack) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_base_title, null);
        // Height 0 with weight 1 makes the screen's layout fill whatever space the title bar
        // leaves.
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
        mTitleTv = (TextView) findViewById(R.id.act_abs_tv_title);
        mLeftBtn = (TextView) findViewById(R.id.act_abs_btn_left);
        mRightBtn = (TextView) findViewById(R.id.act_abs_btn_right);
        mTitleTv.setText(title);
        // INVISIBLE keeps the button's space, so the title does not shift when back is turned off.
        mLeftBtn.setVisibility(canGoBack ? View.VISIBLE : View.INVISIBLE);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setContentViewWithRightText(int layoutResID, int titleRes, int rightTextRes,
                                            View.OnClickListener listener, boolean canGoBack) {
        setContentView(layoutResID, titleRes, canGoBack);
        // Mode 2 takes the text branch of setTitleRightMode.
        setTitleRightMode(2, rightTextRes, listener);
    }

    public void setContentViewWithRightImg(int layoutResID, int titleRes, int rightImgRes,
                                           View.OnClickListener listener, boolean canGoBack) {
        setContentView(layoutResID, titleRes, canGoBack);
        // Mode 1 takes the image branch.
        setTitleRightMode(1, rightImgRes, listener);
    }

    /**
     * mode 0 hides the right button, 1 shows the image res, any other mode shows the text res.
     */
    public void setTitleRightMode(int mode, int res, View.OnClickListener listener) {
        mRightBtn.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        mRightBtn.setOnClickListener(listener);
        if (mode == 1) {
            mRightBtn.setText("");
            // Clears the text and places the image on the right at its own intrinsic size.
            mRightBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
        } else if (mode != 0) {
            // Removes any image left by an earlier mode 1 call before the text is shown.
            mRightBtn.setCompoundDrawables(null, null, null, null);
            mRightBtn.setText(res);
        }
    }

    public void setRightBtnText(int res) {
        mRightBtn.setText(res);
    }

    public void hideLeftBtn() {
        mLeftBtn.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // setTitle can run before any setContentView, while the bar does not exist yet; in that
        // case only the window title changes.
        if (mTitleTv != null) {
            mTitleTv.setText(title);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.requestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
    }

    @Override
    public void onSuccess(Object result, ApiEnum apiInt, Object tag) {
        // When isSuccessResult is false and the reply is not a ReturnBean, onApiResult receives
        // the message Json Error and a null result.
        ReturnBean<?> entity = result instanceof ReturnBean ? (ReturnBean<?>) result : null;
        if (BaseApi.isSuccessResult(result)) {
            onApiResult(true, entity.getMessage(), apiInt, entity, tag);
        } else {
            onApiResult(false, entity == null ? "Json Error" : entity.getMessage(), apiInt, entity, tag);
        }
    }

    @Override
    public void onFailure(Exception e, ApiEnum apiInt, Object tag) {
        // Transport errors pass the exception's message and a null result, so onApiResult must not
        // assume result is set when success is false.
        onApiResult(false, e.getMessage(), apiInt, null, tag);
    }

    @Override
    public void onStart(ApiEnum apiInt, Object tag) {
    }

    @Override
    public void onLoading(long total, long current, ApiEnum apiInt, Object tag) {
    }
}
