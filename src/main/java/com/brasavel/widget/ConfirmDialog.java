package com.brasavel.widget;

import android.content.Context;

/**
 * A message with Cancel and a confirming button; the confirming button runs onConfirm.
 */
public abstract class ConfirmDialog extends CustomAlertDialog {

    public ConfirmDialog(Context context, int message, int confirmText) {
        super(context);
        setMsg(message).setRightBtnText(confirmText);
    }

    public abstract void onConfirm();

    @Override
    public void onRightBtnClick() {
        onConfirm();
    }
}
