/*
 * Draws a grey full ring and, over it, a blue round-capped arc with the same 3dp stroke, both
 * fitted into the largest centred square inside the padding. setCurrentAngle turns a current/max
 * pair into a sweep angle and redraws.
 */
package com.brasavel.widget.trackprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc, drawn clockwise from the top, shows how much of a countdown has passed.
 */
public class ProgressCricle extends View {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mSweepAngle;

    public ProgressCricle(Context context) {
        this(context, null);
    }

    public ProgressCricle(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.rgb(0x2B, 0x9C, 0xF2));
    }

    /** Sets the arc to current / max of a full turn; a max of 0 or less clears it. */
    public void setCurrentAngle(long current, long max) {
        // Clamped to 0..1: current 30 of max 120 gives 0.25, a 90-degree arc; a current above max
        // fills the ring, and a negative current empties it.
        float ratio = max <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) current / max));
        mSweepAngle = 360f * ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mRingPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square along the longer side: a 200x100 view with no padding gives size 100,
        // left 50, top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // Inset by half the stroke so the ring's outer edge stays inside the square.
        mOval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(mOval, mRingPaint);
        // -90 starts the arc at the top; a positive sweep runs clockwise on the canvas.
        canvas.drawArc(mOval, -90, mSweepAngle, false, mArcPaint);
    }
}
