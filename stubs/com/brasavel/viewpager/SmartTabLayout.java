// Stand-in for the repackaged SmartTabLayout: hands on to the served com.ogaclejapan.smarttablayout library.
package com.brasavel.viewpager;

import android.content.Context;
import android.util.AttributeSet;

public class SmartTabLayout extends com.ogaclejapan.smarttablayout.SmartTabLayout {

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pages share the width, as Demo.DISTRIBUTE_EVENLY names.
        setDistributeEvenly(true);
    }
}
