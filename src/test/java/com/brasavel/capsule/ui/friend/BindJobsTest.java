/*
 * Walks watch binding through the screens: scanning a bind code or an IMEI, entering a phone
 * number and a verification code, then filling the first profile, after which the main screen is
 * titled with the child's name. The helpers wrap repeated sequences. scan opens the add screen and
 * feeds a QR text, firstProfile fills and saves the profile form, and logOut goes through settings
 * and confirms. One test plays two members by logging out and in to handle follow requests from
 * both sides. Another binds two watches and checks that the chosen one stays current on every tab.
 */
package com.brasavel.capsule.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.Phone;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.zxing.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Binding a watch from the screens, following one and switching between two, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class BindJobsTest extends JobTest {

    private String title() {
        return text("act_abs_tv_title");
    }

    private String hud() {
        // Some answers appear in the hud_message view rather than as toasts, so they are read from
        // it directly.
        return ((TextView) host.find("hud_message")).getText().toString();
    }

    /** The child's first profile: name, SIM, birthday, height and weight from the wheels, then save. */
    private void firstProfile(String name) throws Exception {
        // Fails early if binding did not land on the first-profile screen.
        assertTrue(host.activity() instanceof FirstTimeBindBabyInfoActivity);
        host.run("type:name=" + name);
        host.run("type:phone=5551209999");
        host.run("click:birthday_button");
        // The drags turn the wheels by pixel distances; the chosen values are never checked, only
        // that the form saves.
        host.run("drag:date_year,300");
        host.run("click:date_ok");
        host.run("click:ll_height");
        host.run("drag:wv_choose,-300");
        host.run("click:setting_ok");
        host.run("click:ll_weight");
        host.run("drag:wv_choose,-200");
        host.run("click:setting_ok");
        host.run("click:AddInfo_FinishBtn");
    }

    /** Add a watch, and the camera sees this QR code. */
    private void scan(String text) throws Exception {
        host.run("click:ActCapsule_AddBtn");
        host.run("scan:" + text);
    }

    private void logOut() throws Exception {
        host.run("click:rbSetting");
        host.run("click:act_abs_btn_left");
        host.run("click:btExit");
        host.run("click:alert_right");
    }

    @Test
    public void scannedBindCodeBindsAndTheFirstProfileOpensTheMainScreen() throws Exception {
        logIn("5551200001");
        host.run("watch:on:861200000000011,15");

        // A text that is not a bind code leaves the capture screen open.
        scan("http://example.com/shop");
        assertTrue(host.activity() instanceof CaptureActivity);

        host.run("scan:{bind}");
        firstProfile("Tom");
        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals("Tom", title());
    }

    @Test
    public void adminBindsByImeiWithTheWatchsCode() throws Exception {
        logIn("5551200002");
        host.run("watch:on:861200000000021,15");
        scan("861200000000021");
        assertTrue(host.activity() instanceof AddNextActivity);

        // Next with no number is refused with a toast.
        host.run("click:AddNext_NextBtn");
        assertEquals(string(R.string.add_new_device_no_phone_number), toast());
        host.run("type:AddNext_Input=5551208888");
        host.run("click:AddNext_NextBtn");
        assertTrue(host.activity() instanceof AddCapsuleVerifyActivity);

        host.run("type:et_verify_code=000000");
        host.run("click:ActVerify_CommitBtn");
        // A wrong code keeps the verify screen open and shows the error in the hud.
        assertEquals("Wrong verification code", hud());
        assertTrue(host.activity() instanceof AddCapsuleVerifyActivity);

        host.run("type:et_verify_code={code}");
        host.run("click:ActVerify_CommitBtn");
        firstProfile("Ada");
        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals("Ada", title());
    }

    @Test
    public void followRequestsAreAcceptedOrRefusedByTheAdmin() throws Exception {
        new Phone(server).signUp("5551200030", "secret1").bindWatch("861200000000031", "15");
        Phone refused = new Phone(server).signUp("5551200032", "secret1");
        // The other member's request is filed before this member's, so the admin later finds two
        // requests.
        refused.applyFollow("861200000000031");
        logIn("5551200031");
        scan("861200000000031");
        assertEquals(string(R.string.apply_succeed), hud());
        host.run("wait:2000");
        scan("861200000000031");
        // Scanning the same watch again while the request waits is refused; two backs return
        // through the add screen.
        assertEquals("Your request is waiting for the administrator", toast());
        host.run("back");
        assertTrue(host.activity() instanceof AddCapsuleActivity);
        host.run("back");
        logOut();

        login("5551200030", "secret1");
        host.run("click:rbMsg");
        host.run("wait:500");
        // Request rows are clicked by their text, and each offers accept and refuse.
        host.run("click:Parent (5551200031) asks to follow Watch 0031");
        host.run("click:" + string(R.string.message_row_follow_accept));
        host.run("click:Parent (5551200032) asks to follow Watch 0031");
        host.run("click:" + string(R.string.message_row_follow_refuse));
        assertTrue(shown("noDataLayout"));
        // Only the refused member's push is checked here; acceptance is checked by logging in as
        // the follower.
        assertEquals("23", server.pushes(refused.memberId).get(0).get("cmd"));
        logOut();

        login("5551200031", "secret1");
        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals("Watch 0031", title());
    }

    @Test
    public void twoWatchesBoundFromTheScreensAreSwitchedOnEveryTab() throws Exception {
        logIn("5551200004");
        // Amy's watch comes online before Tom's but is bound after it.
        host.run("watch:on:861200000000042,20");
        host.run("watch:on:861200000000041,15");
        scan("{bind}");
        firstProfile("Tom");
        host.run("click:act_abs_btn_right");
        host.run("click:" + string(R.string.add_capsule));
        host.run("watch:on:861200000000042,20");
        scan("{bind}");
        firstProfile("Amy");
        assertEquals("Amy", title());
        // The message tab is hidden while the "20" watch is current and usable while the "15" one
        // is.
        assertFalse(shown("rbMsg"));

        host.run("click:act_abs_btn_right");
        host.run("click:Tom");
        assertEquals("Tom", title());
        host.run("click:rbMsg");
        assertEquals("Tom", title());
        host.run("click:rbChat");
        assertEquals("Tom", title());
        host.run("click:rbSetting");
        // The settings tab shows the child's name in tvHolderNickname rather than in the title.
        assertEquals("Tom", text("tvHolderNickname"));

        host.run("click:act_abs_btn_right");
        host.run("click:Amy");
        assertEquals("Amy", text("tvHolderNickname"));
        assertFalse(shown("rbMsg"));
    }
}
