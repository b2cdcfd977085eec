package com.brasavel.widget.wheel;

public interface OnWheelClickedListener {
    /** itemIndex is the item under the tap, which need not be the current one. */
    void onItemClicked(WheelView wheel, int itemIndex);
}
