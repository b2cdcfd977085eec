package com.brasavel.widget.wheel;

/**
 * Items of a WheelView.
 */
public interface WheelAdapter {
    int getItemsCount();

    /** The text of the item, or null for an index outside the items. */
    String getItem(int index);

    /** The length in characters of the longest item, or -1 when unknown. */
    int getMaximumLength();
}
