/*
 * Draws the adapter's items as rows around the middle of the view, the current one in a larger,
 * darker paint, and moves them by a pixel offset while a finger drags. Touch events feed
 * scrollRows, which turns each whole row of offset into a change of currentItem through moveTo,
 * the one place that tells the changing listeners. On release, settle animates the leftover offset
 * back to 0. setCurrentItem moves the index directly and can start the same animation from the old
 * position; a new touch or jump first stops any running settle.
 */
package com.brasavel.widget.wheel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: the current item sits in the middle row between two lines, the others above and
 * below it. Dragging moves the items and settles on the row nearest the middle; a tap reports the
 * item under it to the clicking listeners. A cyclic wheel wraps from the last item to the first.
 */
public class WheelView extends View {
    private WheelAdapter adapter;
    private int currentItem;
    /**
     * The number of rows the content height is split into; it also sets the measured height.
     */
    private int visibleItems = 5;
    private boolean cyclic;
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    /**
     * Distance a finger must move before a press counts as a drag and not a tap.
     */
    private final int touchSlop;
    /** How far the rows are moved down from their rest place, in pixels. */
    private float offset;
    /**
     * downY is where the press began, used for the slop test; lastY is the previous event, so each
     * move scrolls by its own step.
     */
    private float downY, lastY;
    private boolean dragged;
    /**
     * The running settle animation, or null; it is cancelled before any other change to offset.
     */
    private ValueAnimator settler;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setColor(Color.parseColor("#222222"));
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setColor(Color.parseColor("#999999"));
        linePaint.setColor(Color.parseColor("#00a0e9"));
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        setTextSize((int) (20 * sp), (int) (16 * sp));
    }

    /** Sizes in pixels of the current item's text and of the other items' text. */
    public void setTextSize(int currentSize, int itemSize) {
        currentPaint.setTextSize(currentSize);
        itemPaint.setTextSize(itemSize);
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        // At least 1, so getItemHeight never divides by zero.
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    /** Keeps the current index, brought inside the new items. */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        stopSettling();
        offset = 0;
        int count = getItemsCount();
        // Example: index 7 with a new adapter of 5 items becomes 4; with no items it becomes 0.
        currentItem = count == 0 ? 0 : Math.min(Math.max(currentItem, 0), count - 1);
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * An index outside the items wraps round on a cyclic wheel and is brought to the nearest end
     * on the others. The changing listeners hear of every change.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            // With no items the index is only stored, without clamping or listeners, and
            // setAdapter brings it into range later.
            currentItem = Math.max(0, index);
            return;
        }
        int target = resolve(index);
        if (target == currentItem) {
            return;
        }
        stopSettling();
        int steps = target - currentItem;
        if (cyclic && Math.abs(steps) > count / 2) {
            // A cyclic wheel goes the short way round: with 10 items, moving from 1 to 9 is 8
            // steps, which becomes -2.
            steps -= Integer.signum(steps) * count;
        }
        // When animated, the rows are shifted by the steps taken, so the new item first appears
        // where it stood and settle then slides it to the middle; otherwise the jump is immediate.
        offset = animated ? offset + steps * getItemHeight() : 0;
        moveTo(target);
        if (animated) {
            settle();
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int resolve(int index) {
        int count = getItemsCount();
        if (cyclic) {
            // Floor modulo for negatives: -1 with 10 items gives 9. Callers reach this only when
            // there is at least one item.
            return (index % count + count) % count;
        }
        return Math.min(Math.max(index, 0), count - 1);
    }

    private void moveTo(int target) {
        int old = currentItem;
        currentItem = target;
        // Listeners hear only real changes, and only after currentItem holds the new value.
        if (old != target) {
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, target);
            }
        }
    }

    private int getItemHeight() {
        int content = getHeight() - getPaddingTop() - getPaddingBottom();
        if (content > 0) {
            return Math.max(1, content / visibleItems);
        }
        // Before layout the height is 0, so the row height comes from the text size instead.
        return getTextItemHeight();
    }

    private int getTextItemHeight() {
        // The row height used for measuring is 1.6 times the larger text size.
        return (int) (Math.max(currentPaint.getTextSize(), itemPaint.getTextSize()) * 1.6f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            String item = adapter.getItem(i);
            if (item != null) {
                textWidth = Math.max(textWidth, currentPaint.measureText(item));
            }
        }
        // The widest item in the current-item paint, plus one row height of spare room, plus
        // padding.
        int width = (int) textWidth + getTextItemHeight() + getPaddingLeft() + getPaddingRight();
        int height = getTextItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // One extra row beyond each visible half, so rows sliding in during a drag are already
        // drawn: 5 visible items draw rows -3 to 3.
        int rows = visibleItems / 2 + 1;
        for (int row = -rows; row <= rows; row++) {
            int index = currentItem + row;
            if (cyclic) {
                index = resolve(index);
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            Paint paint = row == 0 ? currentPaint : itemPaint;
            float y = centerY + row * itemHeight + offset;
            // Shifts the baseline by half of ascent plus descent so the text is centred on y.
            canvas.drawText(text, centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        // The two lines mark the middle row, one row height tall around the centre.
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, linePaint);
        canvas.drawLine(getPaddingLeft(), bottom, getWidth() - getPaddingRight(), bottom, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            // Disabled or empty wheels leave the event to the default View handling.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopSettling();
                downY = lastY = event.getY();
                dragged = false;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement within the slop still counts as a tap; once past it, the rows follow
                // the finger for the rest of the gesture.
                if (!dragged && Math.abs(event.getY() - downY) > touchSlop) {
                    dragged = true;
                }
                if (dragged) {
                    scrollRows(event.getY() - lastY);
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    clickAt(event.getY());
                }
                // Runs after a tap too, to bring back any leftover offset.
                settle();
                break;
            case MotionEvent.ACTION_CANCEL:
                settle();
                break;
        }
        return true;
    }

    private void scrollRows(float dy) {
        int itemHeight = getItemHeight();
        int count = getItemsCount();
        offset += dy;
        // A row changes once the offset passes half a row: with a height of 40, an offset of 25
        // rounds to 1 step, the current item moves back by one and the offset becomes -15.
        int steps = Math.round(offset / itemHeight);
        if (steps != 0) {
            // Rows moved down bring earlier items to the middle.
            int target = currentItem - steps;
            if (!cyclic) {
                target = Math.min(Math.max(target, 0), count - 1);
                // At an end the target is clamped and the steps recomputed, so the offset is
                // reduced only by rows actually moved.
                steps = currentItem - target;
            }
            offset -= steps * itemHeight;
            moveTo(resolve(target));
        }
        // No dragging past the first or last item on a non-cyclic wheel.
        if (!cyclic && ((currentItem == 0 && offset > 0) || (currentItem == count - 1 && offset < 0))) {
            offset = 0;
        }
        invalidate();
    }

    private void clickAt(float y) {
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Maps the tap to a row: with centre 100, row height 40 and offset 0, a tap at 185 gives
        // round(2.125) = 2, two items below the current one.
        int index = currentItem + Math.round((y - centerY - offset) / getItemHeight());
        if (cyclic) {
            index = resolve(index);
        }
        // A tap on an empty row beyond the ends of a non-cyclic wheel reports nothing.
        if (index >= 0 && index < getItemsCount()) {
            for (OnWheelClickedListener listener : clickingListeners) {
                listener.onItemClicked(this, index);
            }
        }
        performClick();
    }

    private void settle() {
        stopSettling();
        if (offset == 0) {
            return;
        }
        // Only the offset is animated, over 200 ms; currentItem has already changed, so listeners
        // are not called again.
        settler = ValueAnimator.ofFloat(offset, 0);
        settler.setDuration(200);
        settler.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        settler.start();
    }

    private void stopSettling() {
        if (settler != null) {
            settler.cancel();
            settler = null;
        }
    }
}
