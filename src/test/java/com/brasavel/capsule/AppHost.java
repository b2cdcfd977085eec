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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brasavel.capsule.http.GetOkhttpClient;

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
            case "server":
                server(arg);
                break;
            default:
                throw fail("unknown step " + step);
        }
    }

    private void click(String target) {
        View v = find(target);
        View p = v;
        while (p.getParent() instanceof View && !(p.getParent() instanceof AdapterView) && !p.isClickable()) {
            p = (View) p.getParent();
        }
        if (p.getParent() instanceof AdapterView && !p.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) p.getParent();
            int position = list.getPositionForView(p);
            list.performItemClick(p, position, list.getItemIdAtPosition(position));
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
    private void server(String arg) {
        String[] kind = arg.split(":", 2);
        if (!"update".equals(kind[0]) || kind.length < 2 || !kind[1].contains(",")) {
            throw fail("unknown server step " + arg);
        }
        int comma = kind[1].indexOf(',');
        String url = server.publishUpdate(Integer.parseInt(kind[1].substring(0, comma).trim()),
                kind[1].substring(comma + 1), new byte[64 * 1024]);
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

    /** The top activity's window and the windows over it (dialogs, popups), bottom first. */
    private List<View> windows() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> out = new ArrayList<>();
        if (top() == null) {
            return out;
        }
        View decor = top().activity.getWindow().getDecorView();
        int from = all.indexOf(decor);
        out.add(decor);
        for (int i = from + 1; from >= 0 && i < all.size(); i++) {
            if (all.get(i).isShown()) {
                out.add(all.get(i));
            }
        }
        return out;
    }

    private static Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return d;
            }
        }
        return null;
    }

    /** The visible view with this id name (or, failing that, this text), topmost window first. */
    public View find(String target) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            View v = find(windows.get(w), id, target);
            if (v != null) {
                return v;
            }
        }
        print("(looking for " + target + ")");
        throw fail("no visible view " + target);
    }

    private static View find(View v, int id, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (id != 0 && v.getId() == id
                || id == 0 && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println("  " + (id.isEmpty() ? "-" : id) + " " + v.getClass().getSimpleName() + " " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), a);
            }
        }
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
