// Stand-in for the repackaged CircleImageView: hands on to the served de.hdodenhof circleimageview.
package com.brasavel.widget.imageview;

import android.content.Context;
import android.util.AttributeSet;

public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The served view rejects every scale type but CENTER_CROP; a layout's other choice is ignored. */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.CENTER_CROP);
    }

    /** The served view rejects adjustViewBounds; a round picture keeps its bounds. */
    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        super.setAdjustViewBounds(false);
    }
}
