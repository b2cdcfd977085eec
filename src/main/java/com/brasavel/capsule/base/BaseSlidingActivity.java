/*
 * Builds screens whose content sits inside a SlidingMenu and carries its own title bar, with a
 * head picture, instead of BaseActivity's. The menu is created in onCreate, so
 * setContentViewWithHead and setBehindContentView must be called after super.onCreate.
 * setContentViewWithHead installs the menu as the whole window content and only then looks up the
 * title views inside it.
 */
package com.brasavel.capsule.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.widget.slidingmenu.lib.SlidingMenu;

/**
 * A screen with a sliding menu behind its content and a title bar with a head picture, a title and
 * an image button (with an unread dot) on the right.
 */
public class BaseSlidingActivity extends BaseActivity {

    protected ImageView mHeadImg;
    protected ImageView mRightImgBtn;
    protected ImageView mUnreadFlag;
    protected RelativeLayout titleRelative;

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    public void setContentViewWithHead(int layoutResID, int titleRes, int headRes, View.OnClickListener listener) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sliding_title, null);
        root.addView(LayoutInflater.from(this).inflate(layoutResID, null),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mSlidingMenu.setContent(root);
        // This one-argument setContentView is FragmentActivity's, so BaseActivity's title wrapper
        // is not applied.
        super.setContentView(mSlidingMenu);
        titleRelative = (RelativeLayout) findViewById(R.id.sliding_title);
        mTitleTv = (TextView) findViewById(R.id.act_abs_tv_title);
        mHeadImg = (ImageView) findViewById(R.id.sliding_head);
        mRightImgBtn = (ImageView) findViewById(R.id.act_abs_btn_right);
        mUnreadFlag = (ImageView) findViewById(R.id.sliding_unread);
        ImageView left = (ImageView) findViewById(R.id.act_abs_btn_left);
        // The left button and the head image both show headRes, but only the head image gets the
        // listener.
        left.setImageResource(headRes);
        mHeadImg.setImageResource(headRes);
        mHeadImg.setOnClickListener(listener);
        mTitleTv.setText(titleRes);
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(layoutResID);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }

    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }
}
