package com.brasavel.capsule.base;

import androidx.fragment.app.Fragment;

/**
 * A tab's fragment that loads its data when it is first shown, not when it is created.
 */
public class LazyFragment extends Fragment {

    protected boolean isVisible;

    /** Whether its views are made; each tab says so. */
    public boolean isPrepared() {
        return false;
    }

    /** Called by the tab host when the fragment is shown or hidden. */
    public void setViewVisibleHint(boolean visible) {
        isVisible = visible;
        if (visible) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    /** A ViewPager's adapter reports its pages this way. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setViewVisibleHint(isVisibleToUser);
    }

    protected void onVisible() {
        lazyLoad();
    }

    protected void onInvisible() {
    }

    protected void lazyLoad() {
    }
}
