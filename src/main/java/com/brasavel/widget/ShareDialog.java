/*
 * Asks for a title and some words in two fields, using CustomAlertDialog's window setup. Either
 * button closes the dialog, and only the confirming one hands both trimmed texts to the listener.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.brasavel.capsule.R;

/**
 * Asks for the title and the words of a picture being shared; confirming hands both on.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    private final EditText titleEdit;
    private final EditText contentEdit;
    private OnShareListener shareListener;

    public interface OnShareListener {
        void onConfirmButtonClick(String title, String content);
    }

    public ShareDialog(Context context) {
        super(context);
        CustomAlertDialog.setUp(this, R.layout.widget_share_dialog);
        titleEdit = (EditText) findViewById(R.id.share_title);
        contentEdit = (EditText) findViewById(R.id.share_content);
        findViewById(R.id.share_cancel).setOnClickListener(this);
        findViewById(R.id.share_ok).setOnClickListener(this);
    }

    public void setShareListener(OnShareListener listener) {
        this.shareListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes first for both buttons; the fields can still be read afterwards.
        dismiss();
        if (v.getId() == R.id.share_ok && shareListener != null) {
            // Both texts are trimmed, so fields holding only spaces arrive as empty strings.
            shareListener.onConfirmButtonClick(titleEdit.getText().toString().trim(),
                    contentEdit.getText().toString().trim());
        }
    }
}
