/*
 * Subclasses supply a title and a detail for each item, and getView writes them into the two text
 * views of the platform's two-line row, which ArrayAdapter inflates and recycles.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of two lines (android.R.layout.simple_list_item_2) for the watch's lists.
 */
abstract class TwoLineAdapter<T> extends ArrayAdapter<T> {

    TwoLineAdapter(Context context) {
        // text1 is given as the field id, so ArrayAdapter puts its default text there first;
        // getView then overwrites it with title.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    abstract CharSequence title(T item);

    abstract CharSequence detail(T item);

    /**
     * Replaces every row; a null list leaves the adapter empty. clear and addAll each refresh the
     * list by default.
     */
    void setItems(List<T> items) {
        clear();
        if (items != null) {
            addAll(items);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title(getItem(position)));
        ((TextView) row.findViewById(android.R.id.text2)).setText(detail(getItem(position)));
        return row;
    }
}
