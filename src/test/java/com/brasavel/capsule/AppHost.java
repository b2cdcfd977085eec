package com.brasavel.capsule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.InputDevice;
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.fcm.MyFirebaseMessagingService;
import com.brasavel.capsule.http.GetOkhttpClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.squareup.picasso.Picasso;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.brasavel.widget.wheel.WheelView;

import io.agora.rtc.RtcEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Dispatcher;
import server.StandInServer;

/**
 * The host's part, as Android plays it, for the start and the jobs' tests: opens the launcher activity,
 * starts and ends activities as the app asks, carries out steps (type, click, back, wait, png, the watch's
 * part) and prints the screen after each. It plays the phone too: Google Play services installed, pushes
 * handed to the app's messaging service, a notification shade, a camera, a gallery, contacts, a microphone,
 * a media player, its own location and an app that takes shared pictures.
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
    /** The other app (camera, gallery, contact picker) that the app last started for a result, not yet answered. */
    private Screen outside;
    /** The last intent the app sent to another app (an SMS, a dialler, a picker). */
    private Intent lastOutside;
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /** Whether the user allows the app the phone's location (after a location: step). */
    private boolean locationAllowed;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Set<SurfaceHolder> surfaces = new HashSet<>();
    private MyFirebaseMessagingService messaging;
    private Contacts contacts;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private int pictures;
    /** The notification shade as last printed. */
    private String shade = "";

    /** The phone's app that takes a shared picture. */
    private static final String SHARE_APP = "com.android.messaging";
    /** The app's archive as the build signs it (pom.xml): the update the platform offers, signed like the app. */
    public static final String SIGNED_APK = "target/capsule.apk";

    private final StandInServer server;

    public AppHost(StandInServer server) {
        this.server = server;
        PhoneGeocoder.server = server;
    }

    /** Opens the manifest's launcher activity, as Android does when the app starts. */
    public void launch() throws Exception {
        // A phone's shared storage is there (Robolectric starts with it removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new phone's storage: FileProvider keeps its roots in a static cache that outlives a test's folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        phone();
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
        if (deliverPushes()) {
            settle();
        }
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

    /** The last intent the app sent to another app, or null. */
    public Intent lastOutside() {
        return lastOutside;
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
            case "server":
                server(arg);
                break;
            case "scan":
                scan(arg);
                break;
            case "photo":
                photo(arg.trim());
                break;
            case "contact": {
                int comma = arg.indexOf(',');
                contact(arg.substring(0, comma).trim(), arg.substring(comma + 1).trim());
                break;
            }
            case "location": {
                String[] ll = arg.split(",");
                location(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
                break;
            }
            case "tapmap": {
                String[] ll = arg.split(",");
                map().clickMap(new LatLng(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())));
                break;
            }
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
        // As big as the screen: a view off the canvas is not drawn, nor its scroll run on (a pager settling).
        View screen = windows().get(0);
        Bitmap frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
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
    public static <T> T firstOf(View v, Class<T> type) {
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
                        a.length > 3 ? Integer.parseInt(a[3].trim()) : 100, a.length > 4 ? a[4].trim() : "0",
                        a.length > 5 ? a[5].trim() : null);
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
                server.watchPicture(imei, a.length > 1 && !a[1].trim().isEmpty() ? Files.readAllBytes(new File(a[1].trim()).toPath())
                        : picture(), a.length > 2 ? a[2].trim() : null);
                break;
            case "commands":
                System.out.println("watch " + imei + " got: " + server.watchCommands(imei));
                break;
            case "steps":
                server.watchSteps(imei, Integer.parseInt(a[1].trim()), a.length > 2 ? a[2].trim() : null);
                break;
            case "friend":
                server.watchFriend(imei, a[1].trim(), a[2].trim(), a[3].trim());
                break;
            case "call":
                System.out.println("watch " + imei + " calls in channel "
                        + server.watchCall(imei, a.length > 1 && "voice".equals(a[1].trim())));
                break;
            case "cancelcall":
                server.watchCancelCall(imei);
                break;
            case "answer":
                server.watchAnswer(imei);
                break;
            case "hangup":
                server.watchHangup(imei);
                break;
            case "off":
                server.watchOff(imei);
                break;
            case "chatpicture":
                server.watchChat(imei, 6, null, a.length > 1 ? Files.readAllBytes(new File(a[1]).toPath()) : picture(),
                        "jpg");
                break;
            default:
                throw fail("unknown watch step " + arg);
        }
    }

    /** The platform's part: update:VERSION,TEXT publishes that version of the app with that text. */
    private void server(String arg) throws IOException {
        String[] kind = arg.split(":", 2);
        if (!"update".equals(kind[0]) || kind.length < 2 || !kind[1].contains(",")) {
            throw fail("unknown server step " + arg);
        }
        int comma = kind[1].indexOf(',');
        String url = server.publishUpdate(Integer.parseInt(kind[1].substring(0, comma).trim()),
                kind[1].substring(comma + 1), Files.readAllBytes(new File(SIGNED_APK).toPath()));
        System.out.println("the platform offers " + url);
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
        // An activity the manifest declares is the app's, whatever its package.
        if (name == null || info == null && !name.startsWith(app.getPackageName())) {
            outside(intent, requestCode, caller);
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
        // Its window takes the focus, as on a phone (a text field's suggestions drop down only then).
        s.controller.setup().windowFocusChanged(true);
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

    /**
     * Idles the main looper until OkHttp has no call in flight, no other thread runs the app's work, no
     * worker thread of the app's own is alive, and nothing is left to run now.
     */
    private void settle() throws InterruptedException, ReflectiveOperationException {
        Dispatcher http = GetOkhttpClient.getInstance().dispatcher();
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = manageActivities() | http.runningCallsCount() + http.queuedCallsCount() > 0
                    | !shadowOf(Looper.getMainLooper()).isIdle() | working() | picassoBatch();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 10 : 30);
        }
        if (quiet < 3) {
            System.out.println("(still busy after 20 s)");
        }
    }

    /**
     * Whether another thread does the app's work: one that is in the app's code now (a chat download, a
     * geocoder look-up, a sound, running or waiting) or in Picasso's loading of a picture. A pool's thread
     * that waits for work is in neither.
     */
    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.brasavel.")
                        || frame.getClassName().startsWith("com.squareup.picasso.BitmapHunter")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picasso hands the pictures it has loaded to the main thread in batches, 200 ms after the first of a
     * batch is done, on the clock: while a batch waits (its dispatcher's list), the clock runs on to the
     * dispatcher's next task, as the phone's runs while a picture loads.
     */
    private static boolean picassoBatch() throws ReflectiveOperationException {
        Object picasso = field(Picasso.class, null, "singleton");
        Object dispatcher = picasso == null ? null : field(Picasso.class, picasso, "dispatcher");
        if (dispatcher == null || ((List<?>) field(dispatcher.getClass(), dispatcher, "batch")).isEmpty()) {
            return false;
        }
        android.os.Handler handler = (android.os.Handler) field(dispatcher.getClass(), dispatcher, "handler");
        long next = ((ShadowPausedLooper) Shadow.extract(handler.getLooper())).getNextScheduledTaskTime().toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
        return true;
    }

    private static Object field(Class<?> type, Object of, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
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
        notifications();
        for (ShadowMediaPlayer player : players) {
            if (player.isReallyPlaying()) {
                System.out.println("sound: playing" + (player.getSourceUri() != null ? " " + player.getSourceUri() : "")
                        + ", at " + player.getCurrentPositionRaw() + " of " + player.getDurationRaw() + " ms");
            }
        }
    }

    /** What the phone's notification shade holds (each notification's id, title and text), while it holds
     *  any and once when it is emptied. */
    private void notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StatusBarNotification[] shown = manager.getActiveNotifications();
        // Newest first, as the shade lists them.
        Arrays.sort(shown, (x, y) -> Long.compare(y.getPostTime(), x.getPostTime()));
        StringBuilder b = new StringBuilder();
        for (StatusBarNotification n : shown) {
            b.append("\n  #").append(n.getId()).append(" \"").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append("\": ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (b.length() > 0 || !shade.isEmpty()) {
            System.out.println("notifications:" + (b.length() > 0 ? b : " none"));
        }
        shade = b.toString();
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
        if (v instanceof MapView) {
            text += mapText(((MapView) v).getMap());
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
        } else if (v instanceof SurfaceView && RtcEngine.current() != null) {
            // The call engine renders into it: the phone's camera or a remote user's video.
            RtcEngine call = RtcEngine.current();
            if (call.getLocalCanvas() != null && call.getLocalCanvas().view == v && call.isPreviewing()) {
                return "video: the phone's camera";
            }
            for (int uid : call.getRemoteUsers()) {
                if (call.getRemoteCanvas(uid) != null && call.getRemoteCanvas(uid).view == v) {
                    return "video: remote user " + uid;
                }
            }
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
            Object v = intent.getExtras().get(k);
            // A chooser's intent is shown with its own address and extras (an SMS's number and text).
            b.append(' ').append(k).append('=').append(v instanceof Intent ? ((Intent) v).getAction() + " "
                    + ((Intent) v).getDataString() + extras((Intent) v) : v);
        }
        return b.append(" }").toString();
    }

    // ---- the phone around the app ----

    /** What the phone has besides the app: Play services and the Play Store, an app that takes a shared
     *  picture, a contacts provider, and media info for Robolectric's MediaPlayer. */
    private void phone() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String pkg : new String[]{"com.google.android.gms", "com.android.vending", SHARE_APP}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            pm.installPackage(info);
        }
        ComponentName share = new ComponentName(SHARE_APP, SHARE_APP + ".ShareActivity");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(share, filter);
        // The app as installed carries the certificate of the build's signed archive.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                app.getPackageManager().getPackageArchiveInfo(SIGNED_APK, PackageManager.GET_SIGNATURES).signatures;
        // Every sound (ringtone, voice message) plays for two seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Hands the logged-in member's pushes to the app's messaging service; true if there were any. */
    private boolean deliverPushes() {
        User user = App.getUser(RuntimeEnvironment.getApplication());
        if (user == null) {
            return false;
        }
        List<Map<String, String>> pushes = server.pushes(user.getId());
        for (Map<String, String> push : pushes) {
            if (messaging == null) {
                messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            }
            System.out.println("-> push: " + push);
            messaging.onMessageReceived(new RemoteMessage.Builder(String.valueOf(user.getId())).setData(push).build());
        }
        return !pushes.isEmpty();
    }

    /** An intent to another app: a shared picture goes to the phone's share app; one for a result waits for
     *  photo or contact to answer it. */
    private void outside(Intent intent, int requestCode, Activity caller) {
        Application app = RuntimeEnvironment.getApplication();
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        ResolveInfo taker = inner == null ? null : app.getPackageManager().resolveActivity(inner, 0);
        if (Intent.ACTION_SEND.equals(inner == null ? null : inner.getAction()) && taker != null) {
            Uri stream = inner.getParcelableExtra(Intent.EXTRA_STREAM);
            String read;
            try (InputStream in = app.getContentResolver().openInputStream(stream)) {
                int n = 0;
                for (byte[] b = new byte[8192]; ; ) {
                    int r = in.read(b);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                read = n + " bytes";
            } catch (IOException | RuntimeException e) {
                read = "unreadable: " + e;
            }
            System.out.println("-> shared with " + taker.activityInfo.packageName + ": " + inner.getType() + " "
                    + stream + " (" + read + ")" + (inner.hasExtra(Intent.EXTRA_TEXT) ? " text " + inner.getStringExtra(Intent.EXTRA_TEXT) : ""));
            return;
        }
        if (intent.hasExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) {
            // The system's permission dialog: scan and contact allow what they need, location: allows the location.
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println("-> the phone asks the user to allow " + Arrays.toString(names));
            if (locationAllowed && asks(names, LOCATION)) {
                System.out.println("-> the user allows the location");
                new Handler(Looper.getMainLooper()).post(() -> allow(LOCATION));
            }
            return;
        }
        lastOutside = intent;
        System.out.println("-> outside the app: " + intent.getAction() + " " + intent.getDataString()
                + (intent.getType() != null ? " type " + intent.getType() : "") + extras(intent));
        if (requestCode >= 0) {
            outside = new Screen();
            outside.intent = intent;
            outside.requestCode = requestCode;
            outside.caller = caller;
        }
    }

    /** The other app that was started for a result answers it, as Android hands the result back. */
    private void answer(Intent data) {
        Screen asked = outside;
        outside = null;
        shadowOf(asked.caller).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    private Screen asked(String what, String... actions) {
        if (outside == null || !Arrays.asList(actions).contains(outside.intent.getAction())) {
            throw fail("no " + what + " was asked for" + (outside == null ? "" : " (the app waits on " + outside.intent + ")"));
        }
        return outside;
    }

    /** The user allows these permissions; an activity that asked for one of them hears the answer. */
    private void allow(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        for (Screen s : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest request = shadowOf(s.activity).getLastRequestedPermission();
            if (request != null && asks(request.requestedPermissions, permissions) && answered.add(request)) {
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = s.activity.checkSelfPermission(request.requestedPermissions[i]);
                }
                s.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }

    /** Whether what is asked for holds one of these permissions. */
    private static boolean asks(String[] requested, String... permissions) {
        return !Collections.disjoint(Arrays.asList(requested), Arrays.asList(permissions));
    }

    /** The phone is at this point (its last known location; the location listeners hear of it too), and the
     *  user allows the app's request for the location permission: the one it made, or the next. */
    private void location(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        System.out.println("-> the phone is at " + point(new LatLng(lat, lng)));
        locationAllowed = true;
        for (Screen s : stack) {
            ShadowActivity.PermissionsRequest request = shadowOf(s.activity).getLastRequestedPermission();
            if (request != null && asks(request.requestedPermissions, LOCATION) && !answered.contains(request)) {
                allow(LOCATION);
                return;
            }
        }
    }

    /** The camera is allowed, the preview's surface is made and a frame holding a QR code of the text reaches
     *  the camera's preview callback. */
    private void scan(String text) throws Exception {
        allow(Manifest.permission.CAMERA);
        settle();
        for (View w : windows()) {
            createSurfaces(w);
        }
        settle();
        Camera camera = PhoneCamera.previewing();
        if (camera == null) {
            throw fail("no camera preview is running");
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        // The camera sends frames until the scanner has read one; the phone is held a little differently in each.
        int frames = 0;
        for (double tilt : new double[]{0, 7, -11, 16}) {
            if (!shadowOf(camera).isPreviewing()) {
                break;
            }
            shadowOf(camera).invokePreviewCallback(frame(qr, size.width, size.height, tilt));
            frames++;
        }
        System.out.println("-> the camera showed " + frames + " frame(s) of a QR code of \"" + text + "\"");
    }

    /** An NV21 preview frame: the code, turned by tilt degrees, black on white in the middle of the grey
     *  plane, then the colour plane at 128. */
    private static byte[] frame(BitMatrix qr, int width, int height, double tilt) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int n = qr.getWidth();
        double module = Math.min(width, height) * 0.75 / n, cos = Math.cos(Math.toRadians(tilt)), sin = Math.sin(Math.toRadians(tilt));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = x - width / 2.0, dy = y - height / 2.0;
                int u = (int) Math.floor((cos * dx + sin * dy) / module + n / 2.0);
                int v = (int) Math.floor((cos * dy - sin * dx) / module + n / 2.0);
                frame[y * width + x] = u >= 0 && v >= 0 && u < n && v < n && qr.get(u, v) ? 0 : (byte) 0xFF;
            }
        }
        return frame;
    }

    /** The window makes the surface of each shown SurfaceView once, as it does when the view is laid out. */
    private void createSurfaces(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
            if (surfaces.add(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            createSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The camera or gallery the app asked for answers with a picture (the host's small JPEG, or FILE). */
    private void photo(String file) throws Exception {
        Screen asked = asked("camera or gallery", MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT);
        byte[] jpeg = file.isEmpty() ? picture() : Files.readAllBytes(new File(file).toPath());
        Application app = RuntimeEnvironment.getApplication();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output == null) {
                // With nowhere named, the camera hands back a thumbnail.
                answer(new Intent().putExtra("data", BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
                return;
            }
            try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : app.getContentResolver().openOutputStream(output)) {
                out.write(jpeg);
            }
            System.out.println("-> the camera wrote " + jpeg.length + " bytes to " + output);
            answer(null);
        } else {
            Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++pictures);
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
            System.out.println("-> the gallery picked " + picked + " (" + jpeg.length + " bytes)");
            answer(new Intent().setData(picked));
        }
    }

    /** The contact picker answers with a contact that has this name and number (contacts may be read). */
    private void contact(String name, String number) throws Exception {
        allow(Manifest.permission.READ_CONTACTS);
        settle();
        Screen asked = asked("contact picker", Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT);
        long id = contacts.add(name, number);
        Uri base = asked.intent.getData() != null ? asked.intent.getData() : ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Uri picked = ContentUris.withAppendedId(base, id);
        System.out.println("-> the contact picker picked " + picked + " (" + name + ", " + number + ")");
        answer(new Intent().setData(picked));
    }

    /** The map of the topmost window that shows one. */
    public GoogleMap map() {
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            MapView map = mapView(windows.get(w));
            if (map != null) {
                return map.getMap();
            }
        }
        throw fail("no map on the screen");
    }

    private static MapView mapView(View v) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof MapView) {
            return (MapView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MapView found = mapView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String mapText(GoogleMap map) {
        StringBuilder b = new StringBuilder((map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? "satellite" : "normal")
                + " map at " + point(map.getCameraPosition().target));
        for (Marker m : map.getMarkers()) {
            b.append(", marker ").append(point(m.getPosition()));
        }
        b.append(map.getCircles().isEmpty() ? "" : ", " + map.getCircles().size() + " circles");
        b.append(map.getPolylines().isEmpty() ? "" : ", " + map.getPolylines().size() + " tracks");
        return b.toString();
    }

    private static String point(LatLng p) {
        return String.format(java.util.Locale.US, "%.5f,%.5f", p.latitude, p.longitude);
    }

    /** The phone's contacts: one number a contact, the data row taking the contact's id. */
    public static class Contacts extends ContentProvider {
        private final List<String[]> rows = new ArrayList<>();

        long add(String name, String number) {
            rows.add(new String[]{String.valueOf(rows.size() + 1), String.valueOf(rows.size() + 1), name, number});
            return rows.size();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** A contact or data row by the id at the end of the uri or the one selection argument; else all. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String last = uri.getLastPathSegment();
            String id = last != null && last.matches("\\d+") ? last : args != null && args.length > 0 ? args[0] : null;
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows) {
                if (id == null || id.equals(row[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's camera: Robolectric's, and the host can find the one that is showing its preview. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        private static final List<Camera> opened = new ArrayList<>();

        @Implementation
        protected static Camera open() {
            return open(0);
        }

        @Implementation
        protected static Camera open(int cameraId) {
            Camera camera = ShadowCamera.open(cameraId);
            opened.add(camera);
            return camera;
        }

        static Camera previewing() {
            for (int i = opened.size() - 1; i >= 0; i--) {
                ShadowCamera camera = Shadow.extract(opened.get(i));
                if (camera.isPreviewing() && !camera.isReleased()) {
                    return opened.get(i);
                }
            }
            return null;
        }

        @Resetter
        public static void forget() {
            opened.clear();
        }
    }

    /** The phone's microphone: where the recorder records, an AMR-NB clip of silence as long as the recording. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
            record(0);
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            record(SystemClock.uptimeMillis() - started);
        }

        private void record(long ms) {
            if (getOutputPath() == null) {
                return;
            }
            int frames = (int) (ms / 20);
            byte[] clip = new byte[6 + 32 * frames];
            System.arraycopy("#!AMR\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, clip, 0, 6);
            for (int i = 0; i < frames; i++) {
                clip[6 + 32 * i] = 0x3C; // a 12.2 kbit/s frame header; 31 bytes of silence follow
            }
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(clip);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(frames * 20));
        }
    }

    /** The phone's media info: an AMR clip's length, read from its frames (a voice message that was downloaded). */
    @Implements(MediaMetadataRetriever.class)
    public static class MediaInfo extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(com.brasavel.capsule.ui.chat.AmrRecorder.getAmrDuration(new File(path))));
            } catch (IOException e) {
                // no AMR clip: what the phone was told of it, if anything
            }
            super.setDataSource(path);
        }
    }

    /**
     * Feeds Android's APK signature verifier the part of an archive it digests, read from the file (Android maps
     * it into its own kind of DirectByteBuffer, which the JVM's java.nio keeps to itself).
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ArchiveData {
        @RealObject
        private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws IOException {
            FileChannel file = new FileInputStream((FileDescriptor) ReflectionHelpers.getField(real, "mFd")).getChannel();
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer part = ByteBuffer.allocate(size);
            while (part.hasRemaining() && file.read(part, start + part.position()) >= 0) {
                // reads on to the part's end
            }
            part.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, part));
        }
    }

    /**
     * The phone's geocoder, answering as Google's service does: a point's address is the one the stand-in
     * computes for it, and a name finds the places its geocoding finds by name. (Robolectric's ShadowGeocoder
     * answers each instance with a list set on that instance, and the app makes a new Geocoder for every look-up.)
     */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        static StandInServer server;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                throw new IllegalArgumentException("no such point " + latitude + "," + longitude);
            }
            return maxResults < 1 ? new ArrayList<Address>()
                    : new ArrayList<>(Arrays.asList(place(server.address(latitude, longitude), latitude, longitude)));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Map.Entry<String, double[]> place : server.places(name, maxResults).entrySet()) {
                found.add(place(place.getKey(), place.getValue()[0], place.getValue()[1]));
            }
            return found;
        }

        private static Address place(String line, double latitude, double longitude) {
            Address address = new Address(java.util.Locale.getDefault());
            address.setAddressLine(0, line);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return address;
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            listener.onGeocode(getFromLocationName(name, maxResults));
        }
    }

    private static AssertionError fail(String message) {
        return new AssertionError(message);
    }
}
