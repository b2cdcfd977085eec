// Stand-in for the SmartTabLayout demo's tab sets: only the set the chat screen uses.
package com.brasavel.viewpager;

import com.brasavel.capsule.R;

public enum Demo {

    DISTRIBUTE_EVENLY(R.string.tab_single_chat, R.string.tab_group_chat);

    private final int[] tabs;

    Demo(int... tabs) {
        this.tabs = tabs;
    }

    /** String resources of the tab titles, in page order. */
    public int[] tabs() {
        return tabs;
    }
}
