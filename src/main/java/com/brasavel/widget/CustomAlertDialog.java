/*
 * Builds a two-button dialog from a layout and offers chainable setters for the title, message and
 * button labels. The static setUp gives ShareDialog and TextEditDialog the same window look. Both
 * buttons share onClick, which closes the dialog and then calls the onRightBtnClick hook only for
 * the right button, so subclasses such as ConfirmDialog react by overriding that hook.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * Title, message and two buttons. Either button closes the dialog; the right one then runs
 * onRightBtnClick, which callers override.
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener {
    private final TextView titleView;
    private final TextView messageView;
    private final TextView leftButton;
    private final TextView rightButton;

    public CustomAlertDialog(Context context) {
        super(context);
        // setUp has to run first, because the views only exist after setContentView.
        setUp(this, R.layout.widget_alert_dialog);
        titleView = (TextView) findViewById(R.id.alert_title);
        messageView = (TextView) findViewById(R.id.alert_message);
        leftButton = (TextView) findViewById(R.id.alert_left);
        rightButton = (TextView) findViewById(R.id.alert_right);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /** No title bar, the layout's own background, 85% of the screen width. */
    static void setUp(Dialog dialog, int layout) {
        // Must come before setContentView, or Android throws when the feature is requested.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) {
            // Colour 0 is fully transparent, so only the layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
            int width = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
            // On a 1080 px wide screen the dialog is 1080 * 85 / 100 = 918 px wide.
            window.setLayout(width * 85 / 100, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public CustomAlertDialog setCusTitle(int title) {
        titleView.setText(title);
        // Setting the title also makes it visible, so a layout that hides it shows it only once
        // set.
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setMsg(int message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setLeftBtnText(int text) {
        leftButton.setText(text);
        return this;
    }

    public CustomAlertDialog setRightBtnText(int text) {
        rightButton.setText(text);
        return this;
    }

    public void setLeftButtonVisible(boolean visible) {
        leftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onRightBtnClick() {
    }

    @Override
    public void onClick(View v) {
        // Either button closes the dialog first; only the right one then calls the hook.
        dismiss();
        if (v == rightButton) {
            onRightBtnClick();
        }
    }
}
