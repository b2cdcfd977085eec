// Stand-in for the repackaged pull-to-refresh layout library (PullToRefreshLayout): only the members this app calls, written from its callers.
package com.brasavel.widget.listview2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * Holds one Pullable view (a child from the layout). Pulling it down past the header's height
 * calls onRefresh; refreshFinish shows the result and puts the header away.
 */
public class PullToRefreshLayout extends FrameLayout {

    /**
     * This stub's listener has only onRefresh, and the layout can only be pulled down
     * (Pullable.canPullUp is never read), unlike the library, whose listener also has onLoadMore
     * for a pull up.
     */
    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
    }

    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    private static final int INIT = 0, PULLING = 1, RELEASE = 2, REFRESHING = 3;

    private final TextView mHeader;
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    private View mContent;
    private int mState = INIT;
    private float mOffset;
    private float mDownY, mLastY;
    private boolean mDragging;
    private ValueAnimator mAnimator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header is a single text label here, with no arrow or spinning icon like the
        // library's header layout shows.
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setTextColor(Color.GRAY);
        mHeader.setText(R.string.ptr_pull_down);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.TOP));
        mHeader.setTranslationY(-mHeaderHeight);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Ends a refresh: result is SUCCEED or FAIL. */
    public void refreshFinish(int result) {
        // The result text shows only while the header slides away in the 200 ms scroll, unlike the
        // library, which keeps the result on screen for a while before it hides the header.
        mHeader.setText(result == SUCCEED ? R.string.ptr_refresh_succeed : R.string.ptr_refresh_fail);
        mState = INIT;
        scrollTo(0);
    }

    /** The Pullable child, or else the first child that is not the header. */
    private View content() {
        if (mContent == null || mContent.getParent() != this) {
            mContent = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mHeader && (mContent == null || child instanceof Pullable)) {
                    mContent = child;
                }
            }
        }
        return mContent;
    }

    private boolean canPullDown() {
        View content = content();
        return content != null && (!(content instanceof Pullable) || ((Pullable) content).canPullDown());
    }

    private void scrollTo(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target).setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void applyOffset(float offset) {
        mOffset = offset;
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        mHeader.setTranslationY(offset - mHeaderHeight);
    }

    private boolean maybeStartDrag(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        if (!mDragging && mState == INIT && dy > mTouchSlop && canPullDown()) {
            mDragging = true;
            mLastY = ev.getY();
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = mLastY = ev.getY();
            mDragging = false;
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && maybeStartDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (maybeStartDrag(ev)) {
                    // The content follows the finger at half its speed.
                    float offset = Math.max(0, mOffset + (ev.getY() - mLastY) / 2);
                    mLastY = ev.getY();
                    mState = offset >= mHeaderHeight ? RELEASE : PULLING;
                    mHeader.setText(mState == RELEASE ? R.string.ptr_release_refresh : R.string.ptr_pull_down);
                    applyOffset(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (mState == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        mState = REFRESHING;
                        mHeader.setText(R.string.ptr_refreshing);
                        scrollTo(mHeaderHeight);
                        if (mListener != null) {
                            mListener.onRefresh(this);
                        }
                    } else {
                        mState = INIT;
                        scrollTo(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
