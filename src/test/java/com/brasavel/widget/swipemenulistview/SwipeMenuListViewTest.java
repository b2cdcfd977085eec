package com.brasavel.widget.swipemenulistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeMenuListViewTest {

    /** Rows alternate view types 0 and 1; only type 1 gets a menu, as in the member screens. */
    @Test
    public void swipedRowReportsItsPositionMenuAndItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView list = new SwipeMenuListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c", "d"}) {
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position % 2;
            }
        });
        final SwipeMenuItem[] deleteItem = new SwipeMenuItem[1];
        list.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                if (menu.getViewType() == 1) {
                    deleteItem[0] = new SwipeMenuItem(menu.getContext());
                    deleteItem[0].setWidth(200);
                    deleteItem[0].setTitle(android.R.string.cancel);
                    menu.addRightMenuItem(deleteItem[0]);
                }
            }
        });
        final List<Object> clicks = new ArrayList<>();
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, boolean isRightMenu, SwipeMenu menu, SwipeMenuItem item) {
                clicks.add(position);
                clicks.add(menu.getViewType());
                clicks.add(item);
                return false;
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Row 0 has no menu, so a swipe on it opens nothing.
        View row0 = list.getChildAt(0);
        swipe(list, row0, -300);
        assertEquals(0f, ((SwipeMenuLayout) row0).getSwipe(), 0f);

        // Row 3 opens by the menu's width; a tap on its item reports row 3 and closes it.
        SwipeMenuLayout row3 = (SwipeMenuLayout) list.getChildAt(3);
        swipe(list, row3, -300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(200f, row3.getSwipe(), 0f);
        float y = row3.getTop() + row3.getHeight() / 2f;
        tap(list, 400, y);
        assertEquals(3, clicks.get(0));
        assertEquals(1, clicks.get(1));
        assertSame(deleteItem[0], clicks.get(2));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, row3.getSwipe(), 0f);
        assertEquals("d", ((TextView) row3.getContentView()).getText().toString());
    }

    private static void swipe(View list, View row, float dx) {
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        send(list, MotionEvent.ACTION_DOWN, 400, y, t);
        for (int i = 1; i <= 5; i++) {
            send(list, MotionEvent.ACTION_MOVE, 400 + dx * i / 5, y, t + i * 10);
        }
        send(list, MotionEvent.ACTION_UP, 400 + dx, y, t + 60);
    }

    private static void tap(View list, float x, float y) {
        long t = SystemClock.uptimeMillis();
        send(list, MotionEvent.ACTION_DOWN, x, y, t);
        send(list, MotionEvent.ACTION_UP, x, y, t + 20);
        ShadowLooper.idleMainLooper();
    }

    private static void send(View view, int action, float x, float y, long time) {
        MotionEvent ev = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }
}
