// Stand-in for the repackaged SmartTabLayout utils: hands on to the served com.ogaclejapan.smarttablayout utils-v4.
package com.brasavel.viewpager;

import androidx.fragment.app.FragmentManager;

public class FragmentPagerItemAdapter extends com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter {

    public FragmentPagerItemAdapter(FragmentManager fm, FragmentPagerItems pages) {
        super(fm, pages);
    }
}
