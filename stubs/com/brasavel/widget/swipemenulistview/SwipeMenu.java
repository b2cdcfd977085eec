// Stand-in for the repackaged SwipeMenuListView library: only the members this app calls, written from its callers.
package com.brasavel.widget.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The items shown behind one row when it is swiped to the left. */
public class SwipeMenu {

    private final Context mContext;
    private final int mViewType;
    private final List<SwipeMenuItem> mRightItems = new ArrayList<>();

    SwipeMenu(Context context, int viewType) {
        mContext = context;
        mViewType = viewType;
    }

    public Context getContext() {
        return mContext;
    }

    public int getViewType() {
        return mViewType;
    }

    public void addRightMenuItem(SwipeMenuItem item) {
        mRightItems.add(item);
    }

    List<SwipeMenuItem> getRightMenuItems() {
        return mRightItems;
    }
}
