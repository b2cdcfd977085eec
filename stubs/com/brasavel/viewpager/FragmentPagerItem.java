// Stand-in for the repackaged SmartTabLayout utils: hands on to the served com.ogaclejapan.smarttablayout utils-v4.
package com.brasavel.viewpager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class FragmentPagerItem extends com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem {

    protected FragmentPagerItem(CharSequence title, String className, Bundle args) {
        super(title, 1f, className, args);
    }

    public static FragmentPagerItem of(CharSequence title, Class<? extends Fragment> clazz, Bundle args) {
        return new FragmentPagerItem(title, clazz.getName(), args);
    }
}
