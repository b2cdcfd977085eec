/*
 * Exercises the account screens from a fresh launch: registration, login with a stored user,
 * password reset, logout, and the refusals for bad input. Before each test, launch() gives the
 * test a new AppHost on the login screen. The form helpers fill fields one by one and read the SMS
 * code from server.lastCode(), so the code button must be pressed first. A second host launched on
 * the same server acts as a restart of the app.
 */
package com.brasavel.capsule.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brasavel.capsule.AppHost;
import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.Phone;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.setting.SystemSettingsActivity;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs, each from the start (the login screen) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTest {

    @Before
    public void launch() throws Exception {
        host = new AppHost(server);
        host.launch();
    }

    private void clickCodeButton(String field) throws Exception {
        ((CommonEditText) host.find(field)).getRightButton().performClick();
        host.run("wait:100");
    }

    /** Register through the app's screens: code, form, submit; back at login it logs in. */
    private void register(String account, String password) throws Exception {
        host.run("click:login_register");
        host.run("type:et_register_nickname=Ann");
        host.run("type:et_register_username=" + account);
        host.run("type:et_register_phoneNum=5550001234");
        clickCodeButton("et_register_verify_code");
        host.run("type:et_register_verify_code=" + server.lastCode());
        host.run("type:et_register_password=" + password);
        host.run("type:et_register_password_confirm=" + password);
        host.run("click:ActRegister_RegisterBtn");
    }

    @Test
    public void registerThenLoggedInOnTheMainScreen() throws Exception {
        register("ann@example.com", "secret1");

        assertNotNull(App.getUser(app()));
        assertTrue(App.getAuthorization().length() > 0);
        assertEquals("ann@example.com", App.getUser(app()).getMobile());
        // The main screen may be on top or open beneath another screen, so either is accepted.
        assertTrue(host.activity() instanceof MainTabActivity || host.isOpen(MainTabActivity.class));
    }

    @Test
    public void loginWithStoredUserGoesStraightOn() throws Exception {
        register("bob@example.com", "secret1");
        // A new host on the same server after registering acts as a restart; the stored user must
        // skip the login form.
        host = new AppHost(server);
        host.launch();

        assertTrue(host.isOpen(MainTabActivity.class));
    }

    /** A member registered with oldpass1 logs out, then: forgotten password, code, the new password typed twice, submit. */
    private void registerThenResetPassword(String account, String password) throws Exception {
        register(account, "oldpass1");
        // exitToLogin ends the session; the wait lets the login screen come up before the forgot
        // link is clicked.
        App.exitToLogin(host.activity());
        host.run("wait:100");

        host.run("click:login_forgot");
        host.run("type:et_phoneNum=" + account);
        clickCodeButton("et_forgot_code");
        host.run("type:et_forgot_code=" + server.lastCode());
        host.run("type:et_forgot_password=" + password);
        host.run("type:et_forgot_password_again=" + password);
        host.run("click:ActForgot_ForgotBtn");
        host.run("wait:2000");
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        registerThenResetPassword("cy@example.com", "newpass1");

        assertTrue(host.activity() instanceof LoginActivity);
        login("cy@example.com", "oldpass1");
        // The old password no longer logs in, so no user is stored.
        assertNull(App.getUser(app()));
        login("cy@example.com", "newpass1");
        assertTrue(host.isOpen(MainTabActivity.class));
    }

    @Test
    public void newPasswordTypedTwiceWithATrailingSpaceIsTakenTrimmed() throws Exception {
        // The trailing space is typed in both password fields; login with the trimmed password
        // must then succeed.
        registerThenResetPassword("di@example.com", "newpass1 ");

        assertTrue(host.activity() instanceof LoginActivity);
        login("di@example.com", "newpass1");
        assertTrue(host.isOpen(MainTabActivity.class));
    }

    @Test
    public void logoutClearsTheSessionAndShowsLogin() throws Exception {
        logIn("5550000091", "860000000000091", "15");
        host.run("click:rbSetting");
        host.run("click:act_abs_btn_left");
        assertTrue(host.activity() instanceof SystemSettingsActivity);
        host.run("click:btExit");
        host.run("click:alert_right");

        assertTrue(host.activity() instanceof LoginActivity);
        assertEquals(1, host.depth());
        assertNull(App.getUser(app()));
        assertEquals("", App.getAuthorization());

        // A different member then logs in on the same run, and going back lands on the Home title.
        new Phone(server).signUp("5550000092", "secret1");
        login("5550000092", "secret1");
        host.run("back");
        assertEquals(string(R.string.Home), text("act_abs_tv_title"));
    }

    @Test
    public void refusals() throws Exception {
        host.run("click:login_button");
        // Empty fields are refused with a toast; an unknown account stays on the login screen.
        assertEquals(string(R.string.login_empty), toast());
        login("nobody@example.com", "whatever1");
        assertTrue(host.activity() instanceof LoginActivity);

        host.run("click:login_register");
        host.run("type:et_register_username=eve@example.com");
        host.run("type:et_register_phoneNum=5550001234");
        host.run("type:et_register_verify_code=1234");
        host.run("type:et_register_password=secret1");
        host.run("type:et_register_password_confirm=secret2");
        host.run("click:ActRegister_RegisterBtn");
        // A mismatched confirmation is refused first. A matching but short "abc" is then refused
        // by the password rule, and the register screen stays.
        assertEquals(string(R.string.regist_no_repeat_password), toast());
        host.run("type:et_register_password=abc");
        host.run("type:et_register_password_confirm=abc");
        host.run("click:ActRegister_RegisterBtn");
        assertEquals(string(R.string.change_password_new_password_false), toast());
        assertTrue(host.activity() instanceof RegisterActivity);
    }
}
