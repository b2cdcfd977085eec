package com.brasavel.capsule;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.base.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

import java.time.Duration;

/** What the jobs' tests share: the stand-in server, the host, and a parent who logs in at the login screen. */
public abstract class JobTest {

    protected static StandInServer server;
    protected AppHost host;

    @BeforeClass
    public static void startServer() {
        // Before the application is created, so that App reads the host.
        server = StandInServer.start();
        System.setProperty(App.HOST_SETTING, server.host());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The clock runs on this long at once (a wait step runs it in real time too). */
    protected static void clockOn(long seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String string(int res) {
        return app().getString(res);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A parent with these watches (IMEI, device type) bound over the API logs in through the login screen. */
    protected Phone logIn(String mobile, String... watches) throws Exception {
        Phone phone = new Phone(server).signUp(mobile, "secret1");
        for (int i = 0; i < watches.length; i += 2) {
            phone.bindWatch(watches[i], watches[i + 1]);
        }
        host = new AppHost(server);
        host.launch();
        login(mobile, "secret1");
        return phone;
    }

    /** Types the account and password on the login screen and logs in. */
    protected void login(String account, String password) throws Exception {
        host.run("type:login_username=" + account);
        host.run("type:login_password=" + password);
        host.run("click:login_button");
    }

    /** Whether the view with this id name is on the top activity and visible. */
    protected boolean shown(String id) {
        View v = host.activity().findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName()));
        return v != null && v.isShown();
    }

    /** The text of the top activity's view with this id name. */
    protected String text(String id) {
        return ((TextView) host.activity().findViewById(
                app().getResources().getIdentifier(id, "id", app().getPackageName()))).getText().toString();
    }
}
