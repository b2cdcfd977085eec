// Stand-in for the repackaged SuperTextView library: only the members this app calls, written from its callers.
package com.brasavel.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * A settings row: a title on the left, a value or a checkbox on the right, and a thin line at its
 * top and bottom. The checkbox shows when the layout asks for it (stv_useCheckbox) or the code
 * sets it.
 */
public class SuperTextView extends LinearLayout {

    /** Told when the user taps the checkbox; getCbisChecked() then gives the new state. */
    public static class OnSuperTextViewClickListener {
        public void onRightChoeckBoxClick(SuperTextView superTextView) {
        }
    }

    private final TextView mLeftView;
    private final TextView mRightView;
    private final CheckBox mCheckBox;
    private final Paint mLinePaint = new Paint();
    private int mTopLineMargin;
    private int mBottomLineMargin;
    private OnSuperTextViewClickListener mListener;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setWillNotDraw(false);
        setMinimumHeight(dp(48));
        setPadding(dp(15), 0, dp(15), 0);
        mLinePaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        mLinePaint.setStrokeWidth(Math.max(1, dp(1) / 2));

        mLeftView = new TextView(context);
        mLeftView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        mLeftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(mLeftView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mRightView = new TextView(context);
        mRightView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        mRightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(mRightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mCheckBox = new CheckBox(context);
        mCheckBox.setVisibility(GONE);
        mCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightChoeckBoxClick(SuperTextView.this);
                }
            }
        });
        addView(mCheckBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SuperTextView);
        mLeftView.setText(a.getText(R.styleable.SuperTextView_stv_leftString));
        mRightView.setText(a.getText(R.styleable.SuperTextView_stv_rightString));
        if (a.getBoolean(R.styleable.SuperTextView_stv_useCheckbox, false)) {
            mCheckBox.setVisibility(VISIBLE);
        }
        a.recycle();
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setLeftString(String text) {
        mLeftView.setText(text);
    }

    public void setRightString(String text) {
        mRightView.setText(text);
    }

    /** Insets both lines from the left and right edges, in dp. */
    public void setBothLineMargin(int marginDp) {
        mTopLineMargin = dp(marginDp);
        mBottomLineMargin = mTopLineMargin;
        invalidate();
    }

    public void setTopLineMargin(int marginDp) {
        mTopLineMargin = dp(marginDp);
        invalidate();
    }

    public void setBottomLineMargin(int marginDp) {
        mBottomLineMargin = dp(marginDp);
        invalidate();
    }

    /** Sets this row's outer margins, in pixels. */
    public void setMargin(int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            ((MarginLayoutParams) lp).setMargins(left, top, right, bottom);
            setLayoutParams(lp);
        }
    }

    public void setRightCheckboxIsClickable(boolean clickable) {
        mCheckBox.setVisibility(VISIBLE);
        mCheckBox.setClickable(clickable);
    }

    /** Sets the checkbox without telling the listener. */
    public void setCbChecked(boolean checked) {
        mCheckBox.setVisibility(VISIBLE);
        mCheckBox.setChecked(checked);
    }

    public boolean getCbisChecked() {
        return mCheckBox.isChecked();
    }

    public void setOnSuperTextViewClickListener(OnSuperTextViewClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mLinePaint.getStrokeWidth() / 2;
        canvas.drawLine(mTopLineMargin, half, getWidth() - mTopLineMargin, half, mLinePaint);
        canvas.drawLine(mBottomLineMargin, getHeight() - half, getWidth() - mBottomLineMargin,
                getHeight() - half, mLinePaint);
    }
}
