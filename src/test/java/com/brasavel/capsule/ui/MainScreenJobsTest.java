package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RobolectricTestRunner;

/** The main screen's jobs, from the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends JobTest {

    private String title() {
        return text("act_abs_tv_title");
    }

    @Test
    public void loginLoadsWatchesTabsAndUnreadDots() throws Exception {
        logIn("5550000001", "860000000000011", "15");

        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals("Watch 0011", title());
        assertTrue(shown("rbChat"));
        assertTrue(shown("rbMsg"));
        assertFalse(shown("ivUnreadChatMsg"));

        long holderId = DBAdapter.getCurrentHolder(app()).getHolderId();
        NotificationCenter.setTabNew(app(), 2, true, holderId);
        host.run("wait:100");
        assertTrue(shown("ivUnreadChatMsg"));
    }

    @Test
    public void androidWatchHasNoMessagesTab() throws Exception {
        logIn("5550000002", "860000000000022", "20");

        assertTrue(shown("rbChat"));
        assertFalse(shown("rbMsg"));
    }

    @Test
    public void deviceMenuSwitchesTheCurrentWatchAndAdds() throws Exception {
        logIn("5550000003", "860000000000031", "15", "860000000000032", "18");
        assertEquals("Watch 0031", title());

        host.run("click:act_abs_btn_right");
        host.run("click:Watch 0032");
        assertEquals("Watch 0032", title());
        assertEquals("860000000000032", DBAdapter.getCurrentHolder(app()).getImei());

        host.run("click:act_abs_btn_right");
        host.run("click:" + string(R.string.add_capsule));
        assertTrue(host.activity() instanceof AddCapsuleActivity);
    }

    @Test
    public void noWatchOpensAddCapsule() throws Exception {
        logIn("5550000004");

        assertTrue(host.activity() instanceof AddCapsuleActivity);
    }

    @Test
    public void badTokenGoesBackToLogin() throws Exception {
        logIn("5550000005", "860000000000051", "15");
        App.setAuthorization("stale");
        host = new AppHost(server);
        host.launch();

        assertTrue(host.activity() instanceof LoginActivity);
        assertEquals(1, host.depth());
        assertEquals(string(R.string.invalid_token), toast());
    }

    @Test
    public void updateIsOfferedAndDownloaded() throws Exception {
        server.publishUpdate(1000, "Faster maps", new byte[64 * 1024]);
        logIn("5550000006", "860000000000061", "15");

        host.run("click:Faster maps");
        host.run("click:" + string(R.string.update_dialog_now));
        host.run("wait:3000");

        // DownloadService clears the flag when the whole file is in; an APK not signed like the
        // app is not installed but removed.
        assertFalse(App.isDownload);
        assertFalse(new java.io.File(DownloadService.getDownloadDir(app()), "Capsule.apk").exists());
    }

    @Test
    public void noUpdateSaysSo() throws Exception {
        // The platform's newest version is the app's own.
        server.publishUpdate(CommonUtils.getVersionCode(app()), "", new byte[0]);
        logIn("5550000007", "860000000000071", "15");
        host.run("click:rbSetting");
        host.run("click:act_abs_btn_left");
        assertTrue(host.activity() instanceof SystemSettingsActivity);

        host.run("click:stvCheckUpdate");
        assertEquals(string(R.string.checking_no_newversion), toast());
    }
}
