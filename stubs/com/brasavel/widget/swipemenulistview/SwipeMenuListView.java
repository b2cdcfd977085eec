// Stand-in for the repackaged SwipeMenuListView library: only the members this app calls, written from its callers.
package com.brasavel.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left to show a menu made by the SwipeMenuCreator for the row's view
 * type. A tap on a menu item is told to the OnMenuItemClickListener with the row's adapter
 * position; unless it returns true, the row then closes. A touch elsewhere closes an open row.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @param position    the row's position in the adapter
         * @param isRightMenu true for an item of the right menu (the only menu rows have)
         * @return true to keep the row open
         */
        boolean onMenuItemClick(int position, boolean isRightMenu, SwipeMenu menu, SwipeMenuItem item);
    }

    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private SwipeMenuLayout mTouchRow;
    private SwipeMenuLayout mOpenRow;
    private float mDownX, mDownY, mStartSwipe;
    private boolean mSwiping;
    private boolean mIgnoreGesture;

    private final SwipeMenuLayout.OnItemClickListener mItemClickListener = new SwipeMenuLayout.OnItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuLayout layout, SwipeMenuItem item) {
            boolean keepOpen = mOnMenuItemClickListener != null
                    && mOnMenuItemClickListener.onMenuItemClick(layout.position, true, layout.getMenu(), item);
            if (!keepOpen) {
                layout.smoothOpen(false);
                if (mOpenRow == layout) {
                    mOpenRow = null;
                }
            }
        }
    };

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof MenuAdapter) {
            ((MenuAdapter) adapter).notifyChanged();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mIgnoreGesture = false;
                mTouchRow = rowAt(mDownX, mDownY);
                if (mOpenRow != null && (mOpenRow != mTouchRow || !mOpenRow.isOnMenu(mDownX))) {
                    // A touch outside the open menu only closes it.
                    mOpenRow.smoothOpen(false);
                    mOpenRow = null;
                    mIgnoreGesture = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIgnoreGesture) {
                    return true;
                }
                float dx = ev.getX() - mDownX;
                if (!mSwiping && mTouchRow != null && mTouchRow.hasMenu()
                        && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    mStartSwipe = mTouchRow.getSwipe() + Math.signum(dx) * mTouchSlop;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mTouchRow.setSwipe(mStartSwipe - dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIgnoreGesture) {
                    mIgnoreGesture = false;
                    return true;
                }
                if (mSwiping) {
                    mSwiping = false;
                    mOpenRow = mTouchRow.settleOpen() ? mTouchRow : null;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Wraps each row of the caller's adapter in a SwipeMenuLayout. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;
        private final DataSetObservable mObservable = new DataSetObservable();

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        void notifyChanged() {
            mObservable.notifyChanged();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView
                    : new SwipeMenuLayout(getContext());
            row.setContentView(mAdapter.getView(position, row.getContentView(), parent));
            row.position = position;
            // This stub rebuilds the menu when the row's view type or the creator has changed. The
            // SwipeMenuListView library builds a row's menu only when it first creates the row,
            // and keeps that menu when the row is reused.
            row.bindMenu(mAdapter.getItemViewType(position), mMenuCreator, mItemClickListener);
            row.setSwipe(0);
            if (mOpenRow == row) {
                mOpenRow = null;
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
            mObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
            mObservable.unregisterObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
