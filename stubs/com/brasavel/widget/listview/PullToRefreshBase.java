// Stand-in for the repackaged pull-to-refresh library (PullToRefreshBase): only the members this app calls, written from its callers.
package com.brasavel.widget.listview;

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
 * Wraps a refreshable view. Pulling it down past the header's height, or doPullRefreshing, calls
 * onPullDownToRefresh; pulling it up (when pull-load is on) calls onPullUpToRefresh. The header
 * or footer stays shown until the matching onPull...RefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int IDLE = 0, PULLING = 1, RELEASE = 2, REFRESHING = 3;

    private final T mRefreshableView;
    private final TextView mHeader;
    private final TextView mFooter;
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private OnRefreshListener<T> mListener;
    private boolean mPullLoadEnabled;
    private boolean mScrollLoadEnabled;
    private boolean mHasMoreData = true;
    private CharSequence mLastUpdated;
    private int mHeaderState = IDLE;
    private int mFooterState = IDLE;
    /** The content's offset: above 0 while pulled down, below 0 while pulled up. */
    private float mOffset;
    private float mDownY, mLastY;
    private boolean mDragging;
    private boolean mDragDown;
    private ValueAnimator mAnimator;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The header and footer are plain centred grey text labels in this stub, with no arrow or
        // progress indicator like the library's loading layouts show.
        mHeader = makeLabel(context);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.TOP));
        mFooter = makeLabel(context);
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.BOTTOM));
        applyOffset(0);
    }

    private static TextView makeLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.GRAY);
        return label;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view shows its first content at the top, so a pull down may start. */
    protected abstract boolean isReadyForPullDown();

    /** True when the view shows its last content at the bottom, so a pull up may start. */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    public void setScrollLoadEnabled(boolean enabled) {
        mScrollLoadEnabled = enabled;
    }

    protected boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
        updateLabels();
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdated = label;
        updateLabels();
    }

    /** Shows the header and calls onPullDownToRefresh after delayMillis. */
    public void doPullRefreshing(final boolean smoothScroll, long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mHeaderState != REFRESHING && mFooterState != REFRESHING) {
                    startRefreshing(true, smoothScroll);
                }
            }
        }, delayMillis);
    }

    public void onPullDownRefreshComplete() {
        if (mHeaderState == REFRESHING) {
            mHeaderState = IDLE;
            scrollTo(0);
        }
    }

    public void onPullUpRefreshComplete() {
        if (mFooterState == REFRESHING) {
            mFooterState = IDLE;
            scrollTo(0);
        }
    }

    /** Starts a pull-up load, as when the list is scrolled to its end with scroll-load on. */
    protected void startLoading() {
        if (mHasMoreData && mHeaderState != REFRESHING && mFooterState != REFRESHING) {
            startRefreshing(false, true);
        }
    }

    private void startRefreshing(boolean down, boolean smooth) {
        if (down) {
            mHeaderState = REFRESHING;
        } else {
            mFooterState = REFRESHING;
        }
        float target = down ? mHeaderHeight : -mHeaderHeight;
        if (smooth) {
            scrollTo(target);
        } else {
            applyOffset(target);
        }
        if (mListener != null) {
            if (down) {
                mListener.onPullDownToRefresh(this);
            } else {
                mListener.onPullUpToRefresh(this);
            }
        }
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
        mRefreshableView.setTranslationY(offset);
        mHeader.setTranslationY(offset - mHeaderHeight);
        mFooter.setTranslationY(offset + mHeaderHeight);
        updateLabels();
    }

    private void updateLabels() {
        int header = mHeaderState == REFRESHING ? R.string.ptr_refreshing
                : mHeaderState == RELEASE ? R.string.ptr_release_refresh : R.string.ptr_pull_down;
        String text = getContext().getString(header);
        if (mLastUpdated != null) {
            text += "\n" + getContext().getString(R.string.ptr_last_updated, mLastUpdated);
        }
        mHeader.setText(text);
        int footer = !mHasMoreData ? R.string.ptr_no_more_data : mFooterState == REFRESHING ? R.string.ptr_loading
                : mFooterState == RELEASE ? R.string.ptr_release_load : R.string.ptr_pull_up;
        mFooter.setText(footer);
    }

    private boolean isBusy() {
        return mHeaderState == REFRESHING || mFooterState == REFRESHING;
    }

    private boolean maybeStartDrag(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        if (!mDragging && !isBusy() && Math.abs(dy) > mTouchSlop) {
            boolean down = dy > 0 && isReadyForPullDown();
            boolean up = dy < 0 && mPullLoadEnabled && mHasMoreData && isReadyForPullUp();
            if (down || up) {
                mDragging = true;
                mDragDown = down;
                mLastY = ev.getY();
            }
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
            case MotionEvent.ACTION_MOVE: {
                if (!maybeStartDrag(ev)) {
                    return true;
                }
                // The content follows the finger at half its speed, in the direction the pull
                // started.
                float offset = mOffset + (ev.getY() - mLastY) / 2;
                mLastY = ev.getY();
                offset = mDragDown ? Math.max(0, offset) : Math.min(0, offset);
                int state = Math.abs(offset) >= mHeaderHeight ? RELEASE : PULLING;
                if (mDragDown) {
                    mHeaderState = state;
                } else {
                    mFooterState = state;
                }
                applyOffset(offset);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mDragging) {
                    return true;
                }
                mDragging = false;
                boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (mDragDown ? mHeaderState : mFooterState) == RELEASE;
                if (release) {
                    startRefreshing(mDragDown, true);
                } else {
                    mHeaderState = IDLE;
                    mFooterState = IDLE;
                    scrollTo(0);
                }
                return true;
            }
            default:
                return true;
        }
    }
}
