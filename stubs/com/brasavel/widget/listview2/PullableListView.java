// Stand-in for the repackaged pull-to-refresh layout library (PullableListView): only the members this app calls, written from its callers.
package com.brasavel.widget.listview2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView that may be pulled down at its top and up at its end. */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context) {
        super(context);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullDown() {
        return getCount() == 0 || getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean canPullUp() {
        return getCount() == 0 || getChildCount() == 0
                || (getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
    }
}
