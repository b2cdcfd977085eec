// Stand-in for the repackaged pull-to-refresh layout library (Pullable): only the members this app calls, written from its callers.
package com.brasavel.widget.listview2;

/** A view inside a PullToRefreshLayout tells whether a pull may start. */
public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();
}
