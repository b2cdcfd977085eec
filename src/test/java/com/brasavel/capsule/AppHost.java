package com.brasavel.capsule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.brasavel.capsule.http.GetOkhttpClient;
import com.brasavel.widget.wheel.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Dispatcher;
import server.StandInServer;

/**
 * The host's part, as Android plays it, for the start and the jobs' tests: opens the launcher activity,
 * starts and ends activities as the app asks, carries out steps (type, click, back, wait, png, the watch's
 * part) and prints the screen after each.
 */
public class AppHost {


    /** An activity on the back stack, and who started it for a result. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode = -1;
        Activity caller;
        boolean stopped;
    }

    private final List<Screen> stack = new ArrayList<>();
    private int services;
    private int toasts;
    private String bindCode;

    private final StandInServer server;

    public AppHost(StandInServer server) {
        this.server = server;
    }

    /** Opens the manifest's launcher activity, as Android does when the app starts. */
    public void launch() throws Exception {
        // A phone's shared storage is there (Robolectric starts with it removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, launcher(app.getPackageName()));
        open(launch, -1, null);
        settle();
        print("start");
    }

    /** Carries out one step, lets the app settle and prints the screen. */
    public void run(String step) throws Exception {
        step(step);
        settle();
        print(step);
    }

    /** Whether an activity of this class is on the back stack. */
    public boolean isOpen(Class<? extends Activity> cls) {
        for (Screen s : stack) {
            if (s.activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    /** How many activities are on the back stack. */
    public int depth() {
        return stack.size();
    }

    /** The activity on top. */
    public Activity activity() {
        return top().activity;
    }

    // ---- steps ----

    private void step(String step) throws Exception {
        String[] kv = step.split(":", 2);
        String arg = kv.length > 1 ? kv[1].replace("{code}", String.valueOf(server.lastCode()))
                .replace("{bind}", String.valueOf(bindCode)) : "";
        switch (kv[0]) {
            case "type": {
                int eq = arg.indexOf('=');
                View v = find(arg.substring(0, eq));
                TextView edit = v instanceof TextView ? (TextView) v : firstEditText(v);
                if (edit == null) {
                    throw fail("no text field at " + arg.substring(0, eq));
                }
                edit.requestFocus();
                edit.setText(arg.substring(eq + 1));
                break;
            }
            case "click":
                click(arg);
                break;
            case "back":
                back();
                break;
            case "wait":
                waitFor(Long.parseLong(arg.trim()));
                break;
            case "png":
                png(new File(arg.trim()));
                break;
            case "watch":
                watch(arg);
                break;
            case "longclick":
                longClick(find(arg));
                break;
            case "hold": {
                int eq = arg.lastIndexOf('=');
                View v = find(arg.substring(0, eq));
                Touch t = new Touch(v);
                t.send(MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
                waitFor(Long.parseLong(arg.substring(eq + 1).trim()));
                t.send(MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
                break;
            }
            case "check": {
                View box = find(arg);
                box = box instanceof Checkable ? box : (View) firstOf(box, Checkable.class);
                if (box == null) {
                    throw fail("no checkbox at " + arg);
                }
                click(box);
                break;
            }
            case "drag": {
                String[] a = arg.split(",");
                View v = find(a[0].trim());
                drag(v, v.getWidth() / 2f, v.getHeight() / 2f, 0, Float.parseFloat(a[1].trim()));
                break;
            }
            case "seek":
                seek(arg);
                break;
            case "tap": {
                String[] a = arg.split(",");
                View v = find(a[0].trim());
                float x = Float.parseFloat(a[1].trim()), y = Float.parseFloat(a[2].trim());
                System.out.println("tap at " + a[1].trim() + "," + a[2].trim() + " in " + v.getWidth() + "x" + v.getHeight());
                Touch t = new Touch(v);
                t.send(MotionEvent.ACTION_DOWN, x, y);
                t.send(MotionEvent.ACTION_UP, x, y);
                break;
            }
            case "swipe": {
                View row = itemOf(find(arg));
                if (row == null) {
                    throw fail(arg + " is in no list row");
                }
                // From near the row's right edge to its left, slowly, so the menu opens as far as it goes.
                drag(row, row.getWidth() * 0.9f, row.getHeight() / 2f, -row.getWidth() * 0.8f, 0);
                break;
            }
            case "row":
                row(arg);
                break;
            case "page":
                page(arg);
                break;
            case "pull": {
                View v = find(arg);
                float density = v.getResources().getDisplayMetrics().density;
                drag(v, v.getWidth() / 2f, Math.min(v.getHeight() / 4f, 20 * density), 0, 250 * density);
                break;
            }
            case "send": {
                View v = find(arg);
                TextView edit = v instanceof EditText ? (TextView) v : firstEditText(v);
                if (edit == null) {
                    throw fail("no text field at " + arg);
                }
                // As the keyboard does: through the field's input connection, with the action the field asks for.
                edit.requestFocus();
                EditorInfo info = new EditorInfo();
                InputConnection input = edit.onCreateInputConnection(info);
                int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
                input.performEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            default:
                throw fail("unknown step " + step);
        }
    }

    private void click(String target) {
        click(find(target));
    }

    private void click(View v) {
        View p = v;
        while (p.getParent() instanceof View && !(p.getParent() instanceof AdapterView) && !p.isClickable()) {
            p = (View) p.getParent();
        }
        if (p.getParent() instanceof AdapterView && !p.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) p.getParent();
            int position = list.getPositionForView(p);
            if (!list.isEnabled() || list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position)) {
                System.out.println("(row " + position + " of " + name(list) + " is disabled: not clicked)");
                return;
            }
            list.performItemClick(p, position, list.getItemIdAtPosition(position));
        } else if (!p.isEnabled()) {
            System.out.println("(" + name(p) + " is disabled: not clicked)");
        } else {
            p.performClick();
        }
    }

    private void back() {
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        Dialog dialog = dialogOf(top);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (dialog != null) {
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else {
            Activity a = top().activity;
            a.dispatchKeyEvent(down);
            a.dispatchKeyEvent(up);
        }
    }

    // ---- the user's touches, through the views' own touch handling ----

    /** A finger on the screen: events at points given in a view's coordinates go to the root of its window. */
    private final class Touch {
        final View root;
        final int[] at = new int[2];
        long downTime;

        Touch(View v) {
            root = v.getRootView();
            v.getLocationInWindow(at);
        }

        void send(int action, float x, float y) {
            long now = SystemClock.uptimeMillis();
            downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
            MotionEvent e = MotionEvent.obtain(downTime, now, action, at[0] + x, at[1] + y, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            root.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Frames pass: the clock runs on and the windows are drawn, so animations and scrolls go on and end. */
    private void frames(long ms) {
        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (View w : windows()) {
                w.draw(new Canvas(frame));
            }
        }
    }

    /** A finger moves from (x, y) by (dx, dy) in small steps, rests, and lifts (so the move ends there, no fling). */
    private void drag(View v, float x, float y, float dx, float dy) {
        Touch t = new Touch(v);
        t.send(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            t.send(MotionEvent.ACTION_MOVE, x + dx * i / 20, y + dy * i / 20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        t.send(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        t.send(MotionEvent.ACTION_UP, x + dx, y + dy);
        frames(500);
    }

    private void longClick(View v) {
        if (!v.isEnabled()) {
            System.out.println("(" + name(v) + " is disabled: not pressed)");
            return;
        }
        Touch t = new Touch(v);
        t.send(MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        t.send(MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** seek:ID=N: the thumb is dragged to where the bar's value N lies. */
    private void seek(String arg) {
        int eq = arg.lastIndexOf('=');
        View v = find(arg.substring(0, eq));
        if (!(v instanceof SeekBar)) {
            throw fail(arg.substring(0, eq) + " is no SeekBar");
        }
        SeekBar bar = (SeekBar) v;
        int value = Integer.parseInt(arg.substring(eq + 1).trim());
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float range = bar.getMax() - bar.getMin();
        float from = bar.getPaddingLeft() + width * (bar.getProgress() - bar.getMin()) / range;
        float to = bar.getPaddingLeft() + width * (value - bar.getMin()) / range;
        drag(bar, from, bar.getHeight() / 2f, to - from, 0);
    }

    /** row:ID,N: the list or grid's item at position N (from 0), scrolled to as a user would, is clicked. */
    private void row(String arg) {
        String[] a = arg.split(",");
        int position = Integer.parseInt(a[1].trim());
        View v = find(a[0].trim());
        View list = v instanceof AdapterView || isRecycler(v) ? v : firstOf(v, AdapterView.class);
        if (list == null) {
            throw fail(a[0] + " is no list");
        }
        for (int tries = 0; tries < 50; tries++) {
            int first = firstShown(list), last = first + ((ViewGroup) list).getChildCount() - 1;
            if (position >= first && position <= last) {
                View item = ((ViewGroup) list).getChildAt(position - first);
                click(item);
                return;
            }
            if (!scroll(list, position < first ? -1 : 1)) {
                break;
            }
        }
        throw fail(name(list) + " has no item " + position);
    }

    /** page:ID=N: the pager is swiped a page at a time until page N shows. */
    private void page(String arg) {
        int eq = arg.lastIndexOf('=');
        View v = find(arg.substring(0, eq));
        ViewPager pager = v instanceof ViewPager ? (ViewPager) v : firstOf(v, ViewPager.class);
        if (pager == null) {
            throw fail(arg.substring(0, eq) + " is no ViewPager");
        }
        int target = Integer.parseInt(arg.substring(eq + 1).trim());
        while (pager.getCurrentItem() != target) {
            int before = pager.getCurrentItem();
            float dx = pager.getWidth() * 0.8f * (target > before ? -1 : 1);
            drag(pager, pager.getWidth() / 2f - dx / 2, pager.getHeight() / 2f, dx, 0);
            if (pager.getCurrentItem() == before) {
                throw fail(name(pager) + " stays on page " + before);
            }
        }
    }

    /** One slow swipe over a list, by most of its height: dir 1 shows later items, -1 earlier ones. */
    private boolean scroll(View list, int dir) {
        if (!list.canScrollVertically(dir)) {
            return false;
        }
        float h = list.getHeight() * 0.6f;
        drag(list, list.getWidth() / 2f, list.getHeight() / 2f + dir * h / 2, 0, -dir * h);
        return true;
    }

    private static boolean isRecycler(View v) {
        return v instanceof androidx.recyclerview.widget.RecyclerView;
    }

    private static int firstShown(View list) {
        if (list instanceof AdapterView) {
            return ((AdapterView<?>) list).getFirstVisiblePosition();
        }
        androidx.recyclerview.widget.RecyclerView r = (androidx.recyclerview.widget.RecyclerView) list;
        return r.getChildCount() == 0 ? 0 : r.getChildAdapterPosition(r.getChildAt(0));
    }

    /** The row of a list (its item view) that holds v, or null. */
    private static View itemOf(View v) {
        View p = v;
        while (p.getParent() instanceof View && !(p.getParent() instanceof AdapterView) && !isRecycler((View) p.getParent())) {
            p = (View) p.getParent();
        }
        return p.getParent() instanceof View ? p : null;
    }

    /** v itself or the first view inside it of this type (depth first). */
    private static <T> T firstOf(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = firstOf(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String name(View v) {
        if (v.getId() == View.NO_ID && v instanceof TextView) {
            return v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"";
        }
        try {
            return v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return v.getClass().getSimpleName();
        }
    }

    /** Runs the simulated clock forward (timers, delayed posts) while real threads go on too. */
    private void waitFor(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 100) {
            long chunk = Math.min(100, ms - done), t0 = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(chunk));
            manageActivities();
            Thread.sleep(Math.max(0, chunk - (System.currentTimeMillis() - t0)));
        }
    }

    private void watch(String arg) throws Exception {
        String[] kind = arg.split(":", 2);
        String[] a = kind.length > 1 ? kind[1].split(",", -1) : new String[]{""};
        String imei = a[0].trim();
        switch (kind[0]) {
            case "on":
                bindCode = server.watchOn(imei, a.length > 1 ? a[1].trim() : "1");
                System.out.println("watch " + imei + " is online, bind code " + bindCode);
                break;
            case "position":
                server.watchPosition(imei, Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        a.length > 3 ? Integer.parseInt(a[3].trim()) : 100, a.length > 4 ? a[4].trim() : "0");
                break;
            case "sos":
                server.watchAlert(imei, 14);
                break;
            case "alert":
                server.watchAlert(imei, Integer.parseInt(a[1].trim()));
                break;
            case "chat":
                server.watchChat(imei, 0, kind[1].substring(kind[1].indexOf(',') + 1), null, null);
                break;
            case "voice": {
                byte[] amr = new byte[56];
                System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
                java.util.Arrays.fill(amr, 6, amr.length, (byte) 0x7C);
                server.watchChat(imei, 1, null, a.length > 1 ? Files.readAllBytes(new File(a[1]).toPath()) : amr, "amr");
                break;
            }
            case "picture":
                server.watchPicture(imei, a.length > 1 ? Files.readAllBytes(new File(a[1]).toPath()) : picture());
                break;
            case "commands":
                System.out.println("watch " + imei + " got: " + server.watchCommands(imei));
                break;
            default:
                throw fail("unknown watch step " + arg);
        }
    }

    private static byte[] picture() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(70, 130, 180));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    // ---- the host's part: activities as Android starts and ends them ----

    private static String launcher(String pkg) throws Exception {
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        for (String tag : new String[]{"activity", "activity-alias"}) {
            NodeList activities = manifest.getElementsByTagName(tag);
            for (int i = 0; i < activities.getLength(); i++) {
                Element a = (Element) activities.item(i);
                String xml = nodeText(a);
                if (xml.contains("android.intent.action.MAIN") && xml.contains("android.intent.category.LAUNCHER")) {
                    String name = a.getAttribute(tag.equals("activity") ? "android:name" : "android:targetActivity");
                    return name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
                }
            }
        }
        throw new IllegalStateException("no launcher activity (MAIN/LAUNCHER) in src/main/AndroidManifest.xml");
    }

    private static String nodeText(Element e) {
        StringBuilder b = new StringBuilder();
        NodeList all = e.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            b.append(((Element) all.item(i)).getAttribute("android:name")).append(' ');
        }
        return b.toString();
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode, Activity caller) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        ActivityInfo info = null;
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved != null && resolved.activityInfo != null && app.getPackageName().equals(resolved.activityInfo.packageName)) {
            info = resolved.activityInfo;
            name = name == null ? info.name : name;
        }
        if (name == null || !name.startsWith(app.getPackageName())) {
            System.out.println("-> outside the app: " + intent.getAction() + " " + intent.getDataString() + extras(intent));
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        int flags = intent.getFlags();
        int mode = info == null ? ActivityInfo.LAUNCH_MULTIPLE : info.launchMode;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                end(top(), false);
            }
        }
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode >= ActivityInfo.LAUNCH_SINGLE_TASK;
        Screen existing = null;
        for (Screen s : stack) {
            if (s.activity.getClass() == cls) {
                existing = s;
            }
        }
        if (existing != null && clearTop) {
            while (top() != existing) {
                end(top(), false);
            }
            if (singleTop || mode >= ActivityInfo.LAUNCH_SINGLE_TASK) {
                resumeWithIntent(existing, intent);
                return;
            }
            end(existing, false);
        } else if (singleTop && top() != null && top().activity.getClass() == cls) {
            resumeWithIntent(top(), intent);
            return;
        }
        Screen prev = top();
        if (prev != null && !prev.stopped) {
            prev.controller.pause();
        }
        Screen s = new Screen();
        s.intent = intent;
        s.requestCode = requestCode;
        s.caller = caller;
        s.controller = Robolectric.buildActivity(cls, intent);
        s.activity = s.controller.get();
        stack.add(s);
        s.controller.setup();
        if (prev != null && !prev.stopped) {
            prev.controller.saveInstanceState(new android.os.Bundle()).stop();
            prev.stopped = true;
        }
    }

    /** Runs a service of the app as Android would: created, then handed the intent. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, ++services);
            System.out.println("-> service started: " + intent.getComponent().getShortClassName() + extras(intent));
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("-> no such service: " + intent);
        }
    }

    private void resumeWithIntent(Screen s, Intent intent) {
        if (s.stopped) {
            s.controller.restart();
            s.stopped = false;
        }
        s.controller.newIntent(intent);
        s.controller.resume();
    }

    /** Ends a screen; when it was on top, the one below comes back with the result. */
    private void end(Screen s, boolean deliver) {
        boolean wasTop = s == top();
        if (!s.stopped) {
            s.controller.pause();
        }
        stack.remove(s);
        Screen below = top();
        if (wasTop && below != null) {
            if (below.stopped) {
                below.controller.restart();
                below.stopped = false;
            }
            if (deliver && s.requestCode >= 0 && s.caller == below.activity) {
                ShadowActivity child = shadowOf(s.activity);
                shadowOf(below.activity).receiveResult(s.intent, child.getResultCode(), child.getResultIntent());
            }
            below.controller.resume();
        }
        if (!s.stopped) {
            s.controller.stop();
        }
        s.controller.destroy();
        closeWindows(s.activity);
    }

    /** Ends finished activities and opens the ones started since; true if anything changed. */
    private boolean manageActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).activity.isFinishing()) {
                end(stack.get(i), true);
                changed = true;
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            try {
                open(next.intent, next.requestCode, top() == null ? null : top().activity);
            } catch (ClassNotFoundException e) {
                System.out.println("-> no such activity: " + next.intent);
            }
            changed = true;
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        return changed;
    }

    /** Idles the main looper until OkHttp has no call in flight and nothing is left to run now. */
    private void settle() throws InterruptedException {
        Dispatcher http = GetOkhttpClient.getInstance().dispatcher();
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = manageActivities() | http.runningCallsCount() + http.queuedCallsCount() > 0
                    | !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 10 : 30);
        }
        if (quiet < 3) {
            System.out.println("(still busy after 20 s)");
        }
    }

    // ---- the screen ----

    /**
     * The top activity's window and its own windows over it (dialogs, popups, in the order they were added,
     * whether before its own window, as a dialog shown in onCreate is, or after), bottom first; windows of no
     * activity that came after it too.
     */
    private List<View> windows() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> out = new ArrayList<>();
        if (top() == null) {
            return out;
        }
        Activity a = top().activity;
        View decor = a.getWindow().getDecorView();
        int from = all.indexOf(decor);
        out.add(decor);
        for (int i = 0; i < all.size(); i++) {
            View w = all.get(i);
            Activity owner = activityOf(w.getContext());
            if (w != decor && w.isShown() && (owner == a || owner == null && from >= 0 && i > from)) {
                out.add(w);
            }
        }
        return out;
    }

    private static Activity activityOf(android.content.Context c) {
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Removes the windows an ended activity leaves (its dialogs, popups), as Android does when it is destroyed. */
    private static void closeWindows(Activity a) {
        for (View w : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
            if (w != a.getWindow().getDecorView() && activityOf(w.getContext()) == a) {
                WindowManagerGlobal.getInstance().removeView(w, true);
            }
        }
    }

    private static Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return d;
            }
        }
        return null;
    }

    /**
     * The visible view with this id name (or, failing that, this text), topmost window first; one that is on
     * screen before one that is clipped away (the closed swipe menus of other rows). A list row that is
     * scrolled off screen is brought in by swiping the lists, as a user would.
     */
    public View find(String target) {
        Application app = RuntimeEnvironment.getApplication();
        // An all-digit text ("5") is no id name: getIdentifier would take it for the number.
        int id = target.matches("[A-Za-z_][A-Za-z0-9_.]*") ? app.getResources().getIdentifier(target, "id", app.getPackageName()) : 0;
        View v = findShown(id, target);
        for (int w = windows().size() - 1; v == null && w >= 0; w--) {
            List<View> lists = new ArrayList<>();
            scrollables(windows().get(w), lists);
            for (int i = 0; v == null && i < lists.size(); i++) {
                for (int dir : new int[]{1, -1}) {
                    for (int n = 0; v == null && n < 100 && scroll(lists.get(i), dir); n++) {
                        v = findShown(id, target);
                    }
                }
            }
        }
        if (v != null) {
            return v;
        }
        print("(looking for " + target + ")");
        throw fail("no visible view " + target);
    }

    private View findShown(int id, String target) {
        List<View> windows = windows();
        for (boolean onScreen : new boolean[]{true, false}) {
            for (int w = windows.size() - 1; w >= 0; w--) {
                View v = find(windows.get(w), id, target, onScreen);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static View find(View v, int id, String text, boolean onScreen) {
        if (!v.isShown()) {
            return null;
        }
        if ((id != 0 && v.getId() == id
                || id == 0 && v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                && (!onScreen || v.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id, text, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown lists and grids under v that could scroll. */
    private static void scrollables(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        if ((v instanceof AdapterView || isRecycler(v)) && (v.canScrollVertically(1) || v.canScrollVertically(-1))) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            scrollables(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static TextView firstEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = firstEditText(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private void print(String step) {
        System.out.println("== " + step);
        if (top() == null) {
            System.out.println("(no activity: the app has ended)");
        } else {
            Activity a = top().activity;
            StringBuilder fragments = new StringBuilder();
            if (a instanceof FragmentActivity) {
                fragments(((FragmentActivity) a).getSupportFragmentManager().getFragments(), fragments);
            }
            System.out.println("activity: " + a.getClass().getName()
                    + (fragments.length() > 0 ? "  fragments:" + fragments : ""));
            for (View w : windows()) {
                Dialog d = dialogOf(w);
                if (w != a.getWindow().getDecorView()) {
                    System.out.println("window: " + (d != null ? d.getClass().getName() : w.getClass().getSimpleName()));
                }
                views(w, a);
            }
        }
        List<android.widget.Toast> all = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toasts < all.size()) {
            String text = ShadowToast.getTextOfLatestToast();
            View custom = all.get(all.size() - 1).getView();
            System.out.println("toast: " + (text != null || custom == null ? text : texts(custom))
                    + (all.size() - toasts > 1 ? " (and " + (all.size() - toasts - 1) + " before it)" : ""));
            toasts = all.size();
        }
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append(' ');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString().trim();
    }

    private static void fragments(List<Fragment> list, StringBuilder out) {
        for (Fragment f : list) {
            if (f.isVisible()) {
                out.append(' ').append(f.getClass().getSimpleName());
                fragments(f.getChildFragmentManager().getFragments(), out);
            }
        }
    }

    private static void views(View v, Activity a) {
        if (!v.isShown()) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Framework ids (android:id/button1) only where they mark a text, the rest is window frame.
                if (!"android".equals(a.getResources().getResourcePackageName(v.getId()))) {
                    id = a.getResources().getResourceEntryName(v.getId());
                } else if (v instanceof TextView) {
                    id = a.getResources().getResourceName(v.getId());
                }
            } catch (android.content.res.Resources.NotFoundException ignored) {
                // an id made in code
            }
        }
        String text = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            text = t.getText().length() > 0 ? "\"" + t.getText() + "\""
                    : t instanceof EditText && t.getHint() != null ? "hint \"" + t.getHint() + "\"" : "";
        }
        if (v instanceof Checkable) {
            text += ((Checkable) v).isChecked() ? " [x]" : " [ ]";
        }
        text += state(v) + (v.isEnabled() ? "" : " (disabled)");
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println("  " + (id.isEmpty() ? "-" : id) + " " + v.getClass().getSimpleName() + " " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), a);
            }
        }
    }

    /** What a wheel, a seek bar or a pager shows, which has no text view to print. */
    private static String state(View v) {
        if (v instanceof WheelView && ((WheelView) v).getAdapter() != null) {
            return "\"" + ((WheelView) v).getAdapter().getItem(((WheelView) v).getCurrentItem()) + "\"";
        } else if (v instanceof SeekBar) {
            return "at " + ((SeekBar) v).getProgress() + " of " + ((SeekBar) v).getMin() + "-" + ((SeekBar) v).getMax();
        } else if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            return "page " + ((ViewPager) v).getCurrentItem() + " of " + ((ViewPager) v).getAdapter().getCount();
        }
        return "";
    }

    /** Draws the screen (the activity, then the dialogs over it) at the display's size into a PNG. */
    private void png(File file) throws Exception {
        Activity a = top().activity;
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View v : windows()) {
            if (v == a.getWindow().getDecorView()) {
                v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, w, h);
                v.draw(canvas);
                continue;
            }
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(0x99000000);
            }
            if (v.getWidth() == 0) {
                v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            }
            int save = canvas.save();
            canvas.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restoreToCount(save);
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath() + " (" + w + "x" + h + ")");
    }

    private static String extras(Intent intent) {
        if (intent.getExtras() == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(" extras {");
        for (String k : intent.getExtras().keySet()) {
            b.append(' ').append(k).append('=').append(intent.getExtras().get(k));
        }
        return b.append(" }").toString();
    }

    private static AssertionError fail(String message) {
        return new AssertionError(message);
    }
}
