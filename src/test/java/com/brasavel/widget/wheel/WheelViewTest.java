/*
 * Drives a WheelView that holds the digits 0 to 9 in five visible rows and records, as text, each
 * change and click its listeners report. This checks clamping and wrapping in setCurrentItem, the
 * index kept when the adapter shrinks, and how taps and drags move the current item.
 */
package com.brasavel.widget.wheel;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
    private WheelView wheel;
    /**
     * Listener calls in the order they came; each test compares the whole list as one string.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setVisibleItems(5);
        wheel.setAdapter(new NumericWheelAdapter(0, 9, null));
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                events.add("changed " + oldValue + ">" + newValue);
            }
        });
        wheel.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView w, int itemIndex) {
                events.add("clicked " + itemIndex);
            }
        });
        // Five rows of 100 px: the middle row spans 200..300.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 300, 500);
    }

    @Test
    public void currentItemStopsAtTheEndsUnlessCyclic() {
        // Without cyclic, values outside 0..9 are clamped: 12 gives 9 and -3 gives 0, and each
        // step still reports a change.
        wheel.setCurrentItem(12);
        assertEquals(9, wheel.getCurrentItem());
        wheel.setCurrentItem(-3);
        assertEquals(0, wheel.getCurrentItem());

        wheel.setCyclic(true);
        // Cyclic mode wraps by the item count: -1 gives 9, and 12 gives 12 - 10 = 2.
        wheel.setCurrentItem(-1);
        assertEquals(9, wheel.getCurrentItem());
        wheel.setCurrentItem(12);
        assertEquals(2, wheel.getCurrentItem());
        assertEquals("[changed 0>9, changed 9>0, changed 0>9, changed 9>2]", events.toString());

        // A shorter adapter keeps the current item in range: 2 falls to the last index, 1.
        wheel.setAdapter(new NumericWheelAdapter(0, 1, null));
        assertEquals(1, wheel.getCurrentItem());
    }

    @Test
    public void tapReportsTheItemUnderItAndDragMovesTheCurrentItem() {
        wheel.setCurrentItem(5);
        events.clear();
        // A tap at y 150 lands in the row above the middle one (100..200), so item 4 is reported
        // clicked while the current item stays 5.
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        assertEquals(5, wheel.getCurrentItem());
        assertEquals("[clicked 4]", events.toString());

        events.clear();
        // A drag up of 200 px passes two 100 px rows, so the current item moves on by two, with
        // one change reported per row.
        touch(MotionEvent.ACTION_DOWN, 250);
        touch(MotionEvent.ACTION_MOVE, 150);
        touch(MotionEvent.ACTION_MOVE, 50);
        touch(MotionEvent.ACTION_UP, 50);
        assertEquals(7, wheel.getCurrentItem());
        assertEquals("[changed 5>6, changed 6>7]", events.toString());

        events.clear();
        // Two drags down of 500 px each are ten rows back from 7, more than the wheel has, so the
        // non-cyclic wheel stops at 0.
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 500);
        touch(MotionEvent.ACTION_UP, 500);
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 500);
        touch(MotionEvent.ACTION_UP, 500);
        assertEquals(0, wheel.getCurrentItem());
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x 150 is the middle of the 300 px width. Each event is recycled once it has been
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, 150, y, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }
}
