/*
 * Keeps at most one HUD dialog at a time in the static current, tied to the Context that opened
 * it. showProgress and dismissProgress both go through obtain, which reuses the HUD of the same
 * context, closes or forgets one from another context, and builds a new one when needed. They then
 * switch the same views between the spinner and a result mark. Result mode posts a delayed dismiss
 * on the HUD's main-thread handler. Closing drops any pending posts, clears current, and runs the
 * one-shot listener.
 */
package com.brasavel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * The app's one waiting indicator: a spinner with a message while a request runs, then the result
 * (a green or red mark and a message) for a moment before it closes by itself.
 */
public class ProgressHUD extends Dialog {
    /**
     * How long a result stays on screen before it closes itself.
     */
    static final long RESULT_SHOW_MILLIS = 1500;

    /**
     * The HUD of the context that last obtained one, or null.
     */
    private static ProgressHUD current;

    /**
     * Compared by identity in obtain and dismissProgress to tell which context owns the HUD.
     */
    private final Context owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressBar;
    private final ImageView stateView;
    private final TextView messageView;
    private OnProgressDismissListener dismissListener;

    public interface OnProgressDismissListener {
        void onProgressDismiss(ProgressHUD hud);
    }

    private ProgressHUD(Context context) {
        super(context);
        owner = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_progress_hud);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        // A touch outside never closes it; the back key depends on the cancelable flag.
        setCanceledOnTouchOutside(false);
        progressBar = (ProgressBar) findViewById(R.id.hud_progress);
        stateView = (ImageView) findViewById(R.id.hud_state);
        messageView = (TextView) findViewById(R.id.hud_message);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Drops a pending auto-close so it cannot fire later.
                handler.removeCallbacksAndMessages(null);
                // A newer HUD may already be current by the time this one finishes closing, so
                // only its own reference is cleared.
                if (current == ProgressHUD.this) {
                    current = null;
                }
                // The listener is taken and cleared before it is called, so it runs at most once.
                OnProgressDismissListener listener = dismissListener;
                dismissListener = null;
                if (listener != null) {
                    listener.onProgressDismiss(ProgressHUD.this);
                }
            }
        });
    }

    /** A closing HUD stops being the current one at once, so a show right after opens a fresh one. */
    @Override
    public void dismiss() {
        // Cleared here, ahead of the dismiss listener, so an immediate showProgress builds a new
        // HUD instead of reusing the closing one.
        if (current == this) {
            current = null;
        }
        super.dismiss();
    }

    public static void showProgress(Context context, int message) {
        showProgress(context, context.getString(message), true);
    }

    public static void showProgress(Context context, int message, boolean cancelable) {
        showProgress(context, context.getString(message), cancelable);
    }

    public static void showProgress(Context context, String message) {
        showProgress(context, message, true);
    }

    public static void showProgress(Context context, String message, boolean cancelable) {
        ProgressHUD hud = obtain(context);
        if (hud == null) {
            return;
        }
        // Cancels any pending auto-close from an earlier result, so the spinner stays up.
        hud.handler.removeCallbacksAndMessages(null);
        hud.setCancelable(cancelable);
        hud.progressBar.setVisibility(View.VISIBLE);
        hud.stateView.setVisibility(View.GONE);
        hud.setMessage(message);
        hud.show();
    }

    /** Closes the indicator of this context at once, if it shows. */
    public static void dismissProgress(Context context) {
        // Only the owning context can close it; a call from another context does nothing.
        if (current != null && current.owner == context) {
            current.dismiss();
        }
    }

    public static void dismissProgress(Context context, boolean success, int message) {
        dismissProgress(context, success, context.getString(message), null);
    }

    public static void dismissProgress(Context context, boolean success, String message) {
        dismissProgress(context, success, message, null);
    }

    public static void dismissProgress(Context context, boolean success, int message,
                                       OnProgressDismissListener listener) {
        dismissProgress(context, success, context.getString(message), listener);
    }

    /**
     * Shows the result, opening the indicator if it was not up, and closes it after a moment; the
     * listener runs once it is closed, however that happens.
     */
    public static void dismissProgress(Context context, boolean success, String message,
                                       OnProgressDismissListener listener) {
        final ProgressHUD hud = obtain(context);
        if (hud == null) {
            return;
        }
        hud.handler.removeCallbacksAndMessages(null);
        // Replaces any earlier listener, which then never runs.
        hud.dismissListener = listener;
        hud.progressBar.setVisibility(View.GONE);
        hud.stateView.setImageResource(success ? R.drawable.widget_hud_success : R.drawable.widget_hud_failure);
        hud.stateView.setVisibility(View.VISIBLE);
        hud.setMessage(message);
        hud.show();
        // Closes the HUD after RESULT_SHOW_MILLIS, unless a later call on the same HUD removes
        // this post first.
        hud.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hud.dismiss();
            }
        }, RESULT_SHOW_MILLIS);
    }

    private static ProgressHUD obtain(Context context) {
        // A finishing activity gets no HUD, so every call for it does nothing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        if (current != null && current.owner != context) {
            // A HUD left up by an ended activity went with its windows.
            if (current.owner instanceof Activity && ((Activity) current.owner).isDestroyed()) {
                current = null;
            } else {
                // Closing it also clears current through dismiss, so a new HUD is built for this
                // context.
                current.dismiss();
            }
        }
        if (current == null) {
            current = new ProgressHUD(context);
        }
        return current;
    }

    private void setMessage(String message) {
        messageView.setText(message);
        // A null or empty message hides the text line, leaving only the spinner or mark.
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
