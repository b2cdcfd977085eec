package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog around a view its caller inflated and wires.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, int theme, View content) {
        super(context, theme);
        setContentView(content);
    }
}
