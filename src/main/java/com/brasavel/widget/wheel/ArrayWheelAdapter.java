/*
 * Wraps an array as wheel items, giving null for out-of-range indices or null entries.
 */
package com.brasavel.widget.wheel;

/**
 * Shows the items of an array by their toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
    private final T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= items.length || items[index] == null) {
            return null;
        }
        return items[index].toString();
    }

    @Override
    public int getMaximumLength() {
        // Stays -1 for an empty array or one holding only nulls, which WheelAdapter reads as
        // unknown.
        int max = -1;
        for (T item : items) {
            if (item != null) {
                max = Math.max(max, item.toString().length());
            }
        }
        return max;
    }
}
