package com.brasavel.capsule.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brasavel.capsule.AppHost;
import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.ui.setting.SystemSettingsActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The main screen's jobs, from the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends JobTest {

    private String title() {
        return text("act_abs_tv_title");
    }

    @Test
    public void loginLoadsWatchesTabsAndUnreadDots() throws Exception {
        // After the number come pairs of IMEI and device type, here one watch of type "15".
        logIn("5550000001", "860000000000011", "15");

        assertTrue(host.activity() instanceof MainTabActivity);
        // The title ends in the IMEI's last four digits: 860000000000011 shows "Watch 0011".
        assertEquals("Watch 0011", title());
        assertTrue(shown("rbChat"));
        assertTrue(shown("rbMsg"));
        // The chat dot stays hidden until something is marked new.
        assertFalse(shown("ivUnreadChatMsg"));

        long holderId = DBAdapter.getCurrentHolder(app()).getHolderId();
        NotificationCenter.setTabNew(app(), 2, true, holderId);
        // The wait runs the clock so that the change reaches the view.
        host.run("wait:100");
        assertTrue(shown("ivUnreadChatMsg"));
    }

    @Test
    public void androidWatchHasNoMessagesTab() throws Exception {
        logIn("5550000002", "860000000000022", "20");

        assertTrue(shown("rbChat"));
        // With device type "20" the messages tab is hidden, whereas type "15" above shows it.
        assertFalse(shown("rbMsg"));
    }

    @Test
    public void deviceMenuSwitchesTheCurrentWatchAndAdds() throws Exception {
        // Both watches are bound, and the first one becomes current after login.
        logIn("5550000003", "860000000000031", "15", "860000000000032", "18");
        assertEquals("Watch 0031", title());

        // The right-hand title button opens the device menu, which lists watches by their titles.
        host.run("click:act_abs_btn_right");
        host.run("click:Watch 0032");
        assertEquals("Watch 0032", title());
        // Switching also changes the current holder stored in the database.
        assertEquals("860000000000032", DBAdapter.getCurrentHolder(app()).getImei());

        host.run("click:act_abs_btn_right");
        host.run("click:" + string(R.string.add_capsule));
        assertTrue(host.activity() instanceof AddCapsuleActivity);
    }

    @Test
    public void remadeMainScreenHoldsOneHomeTab() throws Exception {
        logIn("5550000008", "860000000000081", "15");
        // Android makes the screen anew from its saved state, as after a rotation.
        ActivityController<MainTabActivity> again = Robolectric.buildActivity(MainTabActivity.class, host.activity().getIntent()).setup();
        again.recreate();
        // Exactly one fragment after recreation means the restored home tab is not joined by a
        // second one.
        assertEquals(1, again.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void noWatchOpensAddCapsule() throws Exception {
        // No IMEI pairs are given, so the account has no watch.
        logIn("5550000004");

        assertTrue(host.activity() instanceof AddCapsuleActivity);
    }

    @Test
    public void badTokenGoesBackToLogin() throws Exception {
        logIn("5550000005", "860000000000051", "15");
        App.setAuthorization("stale");
        // A fresh launch makes the start check the stale token.
        host = new AppHost(server);
        host.launch();

        assertTrue(host.activity() instanceof LoginActivity);
        // Login stands alone on the back stack.
        assertEquals(1, host.depth());
        assertEquals(string(R.string.invalid_token), toast());
    }

    @Test
    public void updateIsOfferedAndDownloaded() throws Exception {
        byte[] signed = Files.readAllBytes(Paths.get(AppHost.SIGNED_APK));
        // Version 1000 is above the app's own here, so the dialog with this text appears after
        // login.
        server.publishUpdate(1000, "Faster maps", signed);
        logIn("5550000006", "860000000000061", "15");

        host.run("click:Faster maps");
        host.run("click:" + string(R.string.update_dialog_now));
        host.run("wait:3000");

        // DownloadService clears the flag when the whole file is in; signed like the app, it goes to the installer.
        assertFalse(App.isDownload);
        File apk = new File(DownloadService.getDownloadDir(app()), "Capsule.apk");
        // The saved file matches the published bytes exactly.
        assertArrayEquals(signed, Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, host.lastOutside().getAction());
        assertEquals("file://" + apk, host.lastOutside().getDataString());
        assertEquals("application/vnd.android.package-archive", host.lastOutside().getType());
    }

    @Test
    public void updateThatCannotBeSavedSaysSo() throws Exception {
        server.publishUpdate(1000, "Faster maps", Files.readAllBytes(Paths.get(AppHost.SIGNED_APK)));
        logIn("5550000018", "860000000000181", "15");
        // A file stands where the download folder should be.
        File folder = new File(DownloadService.getDownloadDir(app()));
        folder.getParentFile().mkdirs();
        // createNewFile is true only if nothing stood there yet, so the setup itself is checked.
        assertTrue(folder.createNewFile());

        host.run("click:Faster maps");
        host.run("click:" + string(R.string.update_dialog_now));
        host.run("wait:3000");
        // The flag is cleared even when the save fails.
        assertFalse(App.isDownload);
        assertEquals(string(R.string.failed), toast());
    }

    @Test
    public void noUpdateSaysSo() throws Exception {
        // The platform's newest version is the app's own.
        server.publishUpdate(CommonUtils.getVersionCode(app()), "", new byte[0]);
        logIn("5550000007", "860000000000071", "15");
        host.run("click:rbSetting");
        // From the settings tab, the left title button opens the system settings.
        host.run("click:act_abs_btn_left");
        assertTrue(host.activity() instanceof SystemSettingsActivity);

        host.run("click:stvCheckUpdate");
        assertEquals(string(R.string.checking_no_newversion), toast());
    }
}
