// Stand-in for the repackaged SlidingMenu library (a fork with a 3-argument CanvasTransformer): only the members this app calls, written from its callers.
package com.brasavel.widget.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Content above, menus behind it. Showing a menu slides the content aside by the menu's width
 * (the view's width less the behind offset). The menu (setMenu) sits on the left in LEFT and
 * LEFT_RIGHT mode and on the right in RIGHT mode; a secondary menu, when set, takes the right.
 * While a menu shows, a tap on the visible strip of content closes it; the content can also be
 * dragged, from its edge (TOUCHMODE_MARGIN), anywhere (TOUCHMODE_FULLSCREEN) or, while closed,
 * not at all (TOUCHMODE_NONE).
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    /** Changes the canvas before a layer draws; offset is negative while the left menu shows. */
    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen, float offset);
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final Layer mLeftLayer;
    private final Layer mRightLayer;
    private final Layer mAboveLayer;
    private final Paint mFadePaint = new Paint();
    private final int mTouchSlop;
    private final int mMarginWidth;
    private View mMenu;
    private View mSecondaryMenu;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;
    private int mMenuWidth;
    private float mScrollScale = 0.33f;
    private boolean mFadeEnabled = true;
    private float mFadeDegree = 0.33f;
    private CanvasTransformer mBehindTransformer;
    private CanvasTransformer mAboveTransformer;
    private OnOpenedListener mOnOpenedListener;
    private OnClosedListener mOnClosedListener;
    /** The content's shift: above 0 while the left menu shows, below 0 for the right one. */
    private float mOffset;
    /** The side that shows or is being shown: 1 left, -1 right, 0 none. */
    private int mSide;
    private ValueAnimator mAnimator;
    private float mDownX, mDownY, mLastX;
    private boolean mDragging;
    private boolean mDownOnContent;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMarginWidth = (int) (48 * getResources().getDisplayMetrics().density);
        mFadePaint.setColor(Color.BLACK);
        mLeftLayer = new Layer(context, true);
        mRightLayer = new Layer(context, true);
        mAboveLayer = new Layer(context, false);
        addView(mLeftLayer, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.START));
        addView(mRightLayer, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(mAboveLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view into this menu's content and puts this in its place. */
    public void attachToActivity(Activity activity) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeAllViews();
        contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (content != null) {
            setContent(content);
        }
    }

    public void setContent(int layoutResId) {
        setContent(LayoutInflater.from(getContext()).inflate(layoutResId, mAboveLayer, false));
    }

    public void setContent(View view) {
        // Unlike the SlidingMenu library, whose setContent also calls showContent, this stub
        // leaves a menu that is showing open when the content is replaced.
        mAboveLayer.removeAllViews();
        detach(view);
        mAboveLayer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return mAboveLayer.getChildCount() > 0 ? mAboveLayer.getChildAt(0) : null;
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mLeftLayer, false));
    }

    public void setMenu(View view) {
        mMenu = view;
        placeMenus();
    }

    public View getMenu() {
        return mMenu;
    }

    public void setSecondaryMenu(int layoutResId) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mRightLayer, false));
    }

    public void setSecondaryMenu(View view) {
        mSecondaryMenu = view;
        placeMenus();
    }

    public View getSecondaryMenu() {
        return mSecondaryMenu;
    }

    /** LEFT, RIGHT or LEFT_RIGHT: where the menu set by setMenu sits. */
    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            // This stub throws IllegalArgumentException for a bad mode, while the SlidingMenu
            // library throws IllegalStateException.
            throw new IllegalArgumentException("SlidingMenu mode must be LEFT, RIGHT or LEFT_RIGHT");
        }
        mMode = mode;
        placeMenus();
    }

    private View leftMenu() {
        return mMode == RIGHT ? null : mMenu;
    }

    private View rightMenu() {
        return mSecondaryMenu != null ? mSecondaryMenu : mMode == RIGHT ? mMenu : null;
    }

    private void placeMenus() {
        mLeftLayer.removeAllViews();
        mRightLayer.removeAllViews();
        View left = leftMenu();
        View right = rightMenu();
        if (left != null) {
            detach(left);
            mLeftLayer.addView(left, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (right != null) {
            detach(right);
            mRightLayer.addView(right, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if ((mSide == 1 && left == null) || (mSide == -1 && right == null)) {
            mSide = 0;
        }
        setOffset(mSide * mMenuWidth);
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /** TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE: where a drag may open a menu. */
    public void setTouchModeAbove(int touchMode) {
        // This stub stores any value, while the SlidingMenu library throws IllegalStateException
        // for a value that is not one of the three touch modes.
        mTouchModeAbove = touchMode;
    }

    /** How much of the content, in pixels, stays in view while a menu shows. */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    /** How far the menu moves for each pixel the content moves: 0 keeps it still. */
    public void setBehindScrollScale(float scale) {
        mScrollScale = scale;
        setOffset(mOffset);
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
        invalidateLayers();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidateLayers();
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mBehindTransformer = transformer;
        invalidateLayers();
    }

    public void setAboveCanvasTransformer(CanvasTransformer transformer) {
        mAboveTransformer = transformer;
        invalidateLayers();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /** Shows the menu set by setMenu. */
    public void showMenu() {
        smoothTo(mMode == RIGHT ? -1 : 1);
    }

    public void showSecondaryMenu() {
        smoothTo(-1);
    }

    public void showContent() {
        smoothTo(0);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return mSide != 0;
    }

    private void smoothTo(int side) {
        if ((side == 1 && leftMenu() == null) || (side == -1 && rightMenu() == null)) {
            return;
        }
        final boolean changed = side != mSide;
        mSide = side;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, side * mMenuWidth).setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (changed && !mCancelled) {
                    if (mSide != 0 && mOnOpenedListener != null) {
                        mOnOpenedListener.onOpened();
                    } else if (mSide == 0 && mOnClosedListener != null) {
                        mOnClosedListener.onClosed();
                    }
                }
            }
        });
        mAnimator.start();
    }

    private void setOffset(float offset) {
        float max = leftMenu() != null ? mMenuWidth : 0;
        float min = rightMenu() != null ? -mMenuWidth : 0;
        mOffset = Math.max(min, Math.min(max, offset));
        mAboveLayer.setTranslationX(mOffset);
        float hidden = mMenuWidth - Math.abs(mOffset);
        mLeftLayer.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
        mLeftLayer.setTranslationX(-hidden * mScrollScale);
        mRightLayer.setVisibility(mOffset < 0 ? VISIBLE : INVISIBLE);
        mRightLayer.setTranslationX(hidden * mScrollScale);
        invalidateLayers();
    }

    private float percentOpen() {
        return mMenuWidth == 0 ? 0 : Math.abs(mOffset) / mMenuWidth;
    }

    private void invalidateLayers() {
        mLeftLayer.invalidate();
        mRightLayer.invalidate();
        mAboveLayer.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMenuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        mLeftLayer.getLayoutParams().width = mMenuWidth;
        mRightLayer.getLayoutParams().width = mMenuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
            setOffset(mSide * mMenuWidth);
        }
    }

    /** True when x falls on the part of the content that is in view. */
    private boolean isOnContent(float x) {
        return mOffset >= 0 ? x >= mOffset : x <= getWidth() + mOffset;
    }

    private boolean canStartDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
            return false;
        }
        if (mSide != 0) {
            return mDownOnContent;
        }
        View menu = dx > 0 ? leftMenu() : rightMenu();
        if (menu == null || mTouchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        return mTouchModeAbove == TOUCHMODE_FULLSCREEN
                || (dx > 0 ? mDownX <= mMarginWidth : mDownX >= getWidth() - mMarginWidth);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // While a menu shows, the content strip takes the whole gesture.
                mDownOnContent = mSide != 0 && isOnContent(mDownX);
                return mDownOnContent;
            case MotionEvent.ACTION_MOVE:
                if (canStartDrag(ev)) {
                    startDrag(ev);
                }
                return mDragging;
            default:
                return false;
        }
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mLastX = ev.getX();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mDownOnContent = mSide != 0 && isOnContent(mDownX);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canStartDrag(ev)) {
                    startDrag(ev);
                }
                if (mDragging) {
                    setOffset(mOffset + ev.getX() - mLastX);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    float half = mMenuWidth / 2f;
                    // This stub settles by position alone, on whichever side of half the menu
                    // width the content was released; the SlidingMenu library also weighs the
                    // speed and direction of a fling when it picks the side.
                    smoothTo(mOffset > half ? 1 : mOffset < -half ? -1 : 0);
                } else if (mDownOnContent && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }

    /** A layer that lets a CanvasTransformer change its canvas, and darkens a closing menu. */
    private class Layer extends FrameLayout {
        private final boolean mBehind;

        Layer(Context context, boolean behind) {
            super(context);
            mBehind = behind;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            float percent = percentOpen();
            CanvasTransformer transformer = mBehind ? mBehindTransformer : mAboveTransformer;
            canvas.save();
            if (transformer != null) {
                transformer.transformCanvas(canvas, percent, -mOffset);
            }
            super.dispatchDraw(canvas);
            canvas.restore();
            if (mBehind && mFadeEnabled) {
                mFadePaint.setAlpha((int) (255 * mFadeDegree * (1 - percent)));
                canvas.drawRect(0, 0, getWidth(), getHeight(), mFadePaint);
            }
        }
    }
}
