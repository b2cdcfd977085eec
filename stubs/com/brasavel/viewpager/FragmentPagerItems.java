// Stand-in for the repackaged SmartTabLayout utils: hands on to the served com.ogaclejapan.smarttablayout utils-v4.
package com.brasavel.viewpager;

import android.content.Context;

public class FragmentPagerItems extends com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems {

    public FragmentPagerItems(Context context) {
        super(context);
    }
}
