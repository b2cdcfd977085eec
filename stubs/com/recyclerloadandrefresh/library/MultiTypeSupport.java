// Stand-in for the recycler-adapter library's MultiTypeSupport: picks the row layout for an item.
package com.recyclerloadandrefresh.library;

public interface MultiTypeSupport<T> {
    int getLayoutId(T item, int position);
}
