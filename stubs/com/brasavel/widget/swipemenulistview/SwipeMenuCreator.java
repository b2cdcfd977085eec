// Stand-in for the repackaged SwipeMenuListView library: only the members this app calls, written from its callers.
package com.brasavel.widget.swipemenulistview;

/** Fills the menu of each row; menu.getViewType() is the adapter's view type for that row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
