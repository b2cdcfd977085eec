package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.widget.GridView;

/**
 * A page of the emoji/sticker pager: a grid built in code.
 */
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }
}
