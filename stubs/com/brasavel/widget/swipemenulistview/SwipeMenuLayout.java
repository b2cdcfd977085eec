// Stand-in for the repackaged SwipeMenuListView library: the row that holds an item's view and its menu.
package com.brasavel.widget.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An adapter's row view with its menu on the right, off screen until the row is swiped: the
 * swipe distance moves the row left and the menu in, up to the menu's width.
 */
class SwipeMenuLayout extends FrameLayout {

    interface OnItemClickListener {
        void onItemClick(SwipeMenuLayout layout, SwipeMenuItem item);
    }

    private final LinearLayout mMenuView;
    private View mContentView;
    private SwipeMenu mMenu;
    private SwipeMenuCreator mCreator;
    private int mMenuWidth;
    private float mSwipe;
    private ValueAnimator mAnimator;
    int position;

    SwipeMenuLayout(Context context) {
        super(context);
        mMenuView = new LinearLayout(context);
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
    }

    View getContentView() {
        return mContentView;
    }

    void setContentView(View content) {
        if (content == mContentView) {
            return;
        }
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = content;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (content.getLayoutParams() != null && content.getLayoutParams().height > 0) {
            lp.height = content.getLayoutParams().height;
        }
        addView(content, 0, lp);
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    /** Builds the menu for viewType with creator, unless this row already has that menu. */
    void bindMenu(int viewType, SwipeMenuCreator creator, final OnItemClickListener listener) {
        if (mMenu != null && mMenu.getViewType() == viewType && mCreator == creator) {
            return;
        }
        mCreator = creator;
        mMenu = new SwipeMenu(getContext(), viewType);
        if (creator != null) {
            creator.create(mMenu);
        }
        mMenuView.removeAllViews();
        mMenuWidth = 0;
        for (final SwipeMenuItem item : mMenu.getRightMenuItems()) {
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.getBackground());
            button.setText(item.getTitle());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(SwipeMenuLayout.this, item);
                }
            });
            mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            mMenuWidth += item.getWidth();
        }
        setSwipe(0);
    }

    boolean hasMenu() {
        return mMenuWidth > 0;
    }

    float getSwipe() {
        return mSwipe;
    }

    /** True when x (in the list's coordinates) falls on the shown part of the menu. */
    boolean isOnMenu(float x) {
        return x >= getRight() - mSwipe;
    }

    void setSwipe(float swipe) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        moveTo(swipe);
    }

    private void moveTo(float swipe) {
        mSwipe = Math.max(0, Math.min(mMenuWidth, swipe));
        if (mContentView != null) {
            mContentView.setTranslationX(-mSwipe);
        }
        mMenuView.setTranslationX(mMenuWidth - mSwipe);
    }

    void smoothOpen(boolean open) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mSwipe, open ? mMenuWidth : 0).setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    boolean settleOpen() {
        // This stub decides only by whether the row was swiped past half the menu width; the
        // SwipeMenuListView library also opens or closes the row on a fast fling.
        boolean open = mSwipe > mMenuWidth / 2f;
        smoothOpen(open);
        return open;
    }
}
