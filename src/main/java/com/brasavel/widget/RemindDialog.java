/*
 * Shows a centred message box that cannot be cancelled with back or an outside tap; one tap
 * anywhere on its content closes it. show(String) sets the text and then opens the dialog, and the
 * window size is derived from the screen width.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;

public class RemindDialog extends Dialog implements View.OnClickListener {
    private View view;
    private Context context;
    private TextView tvRmind;

    public RemindDialog(@NonNull Context context) {
        super(context, R.style.SW_Dialog);
        this.context = context;
        initView();
    }

    /**
     * Sets up the same view as the one-argument constructor, using the given theme.
     */
    public RemindDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
        initView();
    }

    /**
     * Unlike the other constructors, this one does not call initView, so no content view or
     * message field is set up.
     */
    protected RemindDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    private void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_remind, null);
        tvRmind = (TextView) view.findViewById(R.id.tvRmind);
        setContentView(view);
        view.setOnClickListener(this);
        // Back and outside taps are both disabled, so the click listener on the content view is
        // the only way the dialog closes.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            int width = ScreenUtils.getScreenWidth(context);
            // Both sides come from the screen width: with width 1080, the box is 1080 / 4 * 3 =
            // 810 wide and 1080 / 3 = 360 high, using integer division.
            p.width = width / 4 * 3;
            p.height = width / 3;
            dialogWindow.setAttributes(p);
        }
    }

    public void show(String mess) {
        tvRmind.setText(mess);
        this.show();
    }

    @Override
    public void onClick(View view) {
        this.dismiss();
    }
}
