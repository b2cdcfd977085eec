/*
 * Runs the settings screens end to end under Robolectric. Each test logs in with its own account
 * number and then hands host.run a series of step strings such as click:id, type:id=text,
 * drag:id,pixels, row:list,position, photo and back. It then checks the screen in front, the
 * toasts and the values read back. Values are proved to be kept in one of two ways: by leaving a
 * screen and reopening it, or by reading App.getUser, DBAdapter.getCurrentHolder or
 * server.suggestions. The tests assume they start on the main tab, and openSystemSettings and the
 * rbSetting click depend on that.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.CropperImageActivity;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.setting.watch.ModifyBabyInfoActivity;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The settings tab, the user's profile and the child's profile, from the login screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends JobTest {

    /** The labels of the settings grid's cells, padding left out. */
    private List<String> cells() {
        // Each cell view is built from the adapter with no recycled view. This counts every
        // position, including any the grid has not laid out on screen.
        GridView grid = (GridView) host.find("gvMenus");
        Adapter adapter = grid.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String label = ((TextView) adapter.getView(i, null, grid)).getText().toString();
            // Dropping empty labels shortens the list. Its indices therefore match adapter
            // positions only up to the first empty cell.
            if (!label.isEmpty()) {
                out.add(label);
            }
        }
        return out;
    }

    /**
     * Used from the main tab. The assertion fails right here, naming the screen that was expected,
     * instead of failing later on a view that cannot be found.
     */
    private void openSystemSettings() throws Exception {
        host.run("click:rbSetting");
        host.run("click:stvSysSetting");
        assertTrue(host.activity() instanceof SystemSettingsActivity);
    }

    /**
     * Each cell is opened by position and must take the app off the main tab. The back step
     * returns to the grid, so every pass of the loop starts from the same screen.
     */
    @Test
    public void settingsTabShowsTheWatchAndEachCellOpensItsScreen() throws Exception {
        logIn("5550150001", "861500000000011", "20");
        host.run("click:rbSetting");

        assertEquals("Watch 0011", text("tvHolderNickname"));
        List<String> cells = cells();
        // A count of exactly 1 fails both when the cell is missing and when it is listed twice.
        assertEquals(1, Collections.frequency(cells, string(R.string.focus_time)));
        assertEquals(1, Collections.frequency(cells, string(R.string.disbale_when_in_class)));
        for (int i = 0; i < cells.size(); i++) {
            // The cell's label is the assertion message, so a failure names the cell that did not
            // open a screen.
            host.run("row:gvMenus," + i);
            assertFalse(cells.get(i), host.activity() instanceof MainTabActivity);
            host.run("back");
        }
    }

    /**
     * The version line must start with the app name followed by " v". Each linked row must open
     * WebViewActivity with its own title. The stvWechat row instead opens a dialog, and cancelling
     * that dialog must leave the about screen in front.
     */
    @Test
    public void aboutOpensItsPages() throws Exception {
        logIn("5550150002", "861500000000021", "15");
        openSystemSettings();
        host.run("click:stvAbout");
        assertTrue(text("version_name").startsWith(string(R.string.app_name) + " v"));

        // Each pair holds a row id and the title that WebViewActivity must show for it. Adding a
        // linked row means adding one pair here.
        String[][] pages = {{"stvWebsite", string(R.string.website)}, {"stvFaq", string(R.string.about_cjwt)},
                {"stvLicense", string(R.string.set_user_install_xieyi)}, {"stvWeibo", string(R.string.about_gfwb)}};
        for (String[] page : pages) {
            host.run("click:" + page[0]);
            assertTrue(host.activity() instanceof WebViewActivity);
            assertEquals(page[1], text("act_abs_tv_title"));
            host.run("back");
        }
        // This row shows a dialog rather than a new screen, so its check is whether btn_cancel is
        // visible.
        host.run("click:stvWechat");
        assertTrue(host.find("btn_cancel").isShown());
        host.run("click:btn_cancel");
        assertTrue(host.activity() instanceof AboutCapsuleActivity);
    }

    /**
     * The submit button starts disabled, and clicking it then does nothing. Text made of a space,
     * a line break and a space is refused with a toast. Real text with rb_location chosen is sent
     * once and returns the app to SystemSettingsActivity.
     */
    @Test
    public void feedbackRefusesAnEmptyTextAndSendsOne() throws Exception {
        logIn("5550150003", "861500000000031", "15");
        openSystemSettings();
        host.run("click:stvFeedback");

        assertFalse(host.find("btn_submit").isEnabled());
        host.run("click:btn_submit");
        assertTrue(host.activity() instanceof FeedBackActivity);
        // The server list is checked before and after the refused attempt. A refusal that still
        // posted would therefore fail here and not go unseen.
        assertTrue(server.suggestions().isEmpty());
        host.run("type:et_content= \n ");
        host.run("click:btn_submit");
        assertEquals(string(R.string.set_feedback_remind), toast());
        assertTrue(server.suggestions().isEmpty());

        host.run("type:et_content=The map is slow");
        host.run("click:rb_location");
        host.run("click:btn_submit");
        assertEquals("Thank you for your feedback", toast());
        assertTrue(host.activity() instanceof SystemSettingsActivity);
        Map<String, Object> sent = server.suggestions().get(0);
        assertEquals("The map is slow", sent.get("text"));
        // The type is compared as the string "2". This is the value the rb_location choice is
        // recorded with.
        assertEquals("2", sent.get("type"));
    }

    /**
     * Two settings are made here. Clicking rl_mdr must leave ck_open_switch checked on reopening,
     * and the two drags must move the range. Reopening from system settings must then show both
     * switches on and the same range text.
     */
    @Test
    public void alertRemindersAreKeptAfterReopening() throws Exception {
        logIn("5550150004", "861500000000041", "15");
        openSystemSettings();
        host.run("click:stvMsgRemind");
        host.run("click:ck_voice_switch");
        host.run("click:rl_mdr");
        host.run("click:ll_dtime");
        host.run("drag:start_time,-100");
        host.run("drag:end_time,100");
        host.run("click:btn_add");
        String range = text("tv_dtime");
        // Proves the drags changed the range. The equality check after reopening then tests a
        // saved value and not the starting one.
        assertNotEquals("22:00 - next day 06:00", range);
        host.run("back");

        host.run("click:stvMsgRemind");
        assertTrue(isChecked("ck_voice_switch"));
        assertTrue(isChecked("ck_open_switch"));
        assertEquals(range, text("tv_dtime"));
    }

    /**
     * The view found by id is cast to CheckBox. A view of another type throws ClassCastException.
     */
    private boolean isChecked(String id) {
        return ((CheckBox) host.find(id)).isChecked();
    }

    /**
     * Two avatars are set in turn, each followed by btn_crop and btSave. The first comes from the
     * camera and the second from the gallery. The nickname must show on system settings, and both
     * fields must come back on reopening. Each avatar must be a URL under server.host() +
     * "file/avatar/", and the two URLs must differ.
     */
    @Test
    public void userProfileSavesNicknamePhoneAndAvatars() throws Exception {
        logIn("5550150005", "861500000000051", "15");
        openSystemSettings();
        host.run("click:userInfoLayout");
        host.run("type:userNickname=Ann");
        host.run("type:userTel=5559876543");
        host.run("click:userAvatar");
        host.run("click:button_take_picture");
        host.run("photo");
        host.run("click:btn_crop");
        host.run("click:btSave");
        assertEquals("Ann", text("tvNickname"));

        host.run("click:userInfoLayout");
        assertEquals("Ann", ((CommonEditText) host.find("userNickname")).getText().toString());
        assertEquals("5559876543", ((CommonEditText) host.find("userTel")).getText().toString());
        // The avatar is read from App.getUser and not from the screen. The value is also the
        // assertion message, so a failure prints it.
        String camera = App.getUser(app()).getAvatar();
        assertTrue(camera, camera.startsWith(server.host() + "file/avatar/"));

        host.run("click:userAvatar");
        host.run("click:button_choice_from_photo");
        host.run("photo");
        host.run("click:btn_crop");
        host.run("click:btSave");
        host.run("click:userInfoLayout");
        String gallery = App.getUser(app()).getAvatar();
        assertTrue(gallery, gallery.startsWith(server.host() + "file/avatar/"));
        // Different URLs show that the gallery upload replaced the camera one and did not reuse
        // its path.
        assertNotEquals(camera, gallery);
    }

    /**
     * The profile screen is built directly with Robolectric, not reached through the UI. This is
     * so that it can be recreated between starting the camera and receiving its result.
     */
    @Test
    public void cameraPictureIsCroppedAfterTheProfileScreenWasRemade() throws Exception {
        logIn("5550150010");
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class).setup();
        ShadowActivity shadow = shadowOf(profile.get());
        profile.get().showPopupMenu();
        // 2: the camera is chosen (HeadImageChoiceActivity's result).
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 2, null);
        // Takes the request the camera choice started. Its request code is needed to answer it on
        // the rebuilt instance.
        int camera = shadow.getNextStartedActivityForResult().requestCode;
        // Android ends the screen while the camera is in front and makes it anew from its saved state.
        profile.recreate();
        // The result goes to the new instance and carries no data intent. To start the crop, the
        // screen must therefore still know which picture is pending after being rebuilt.
        shadowOf(profile.get()).callOnActivityResult(camera, Activity.RESULT_OK, null);
        assertEquals(CropperImageActivity.class.getName(), shadowOf(profile.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The phone "1234" is refused with a toast. An empty nickname disables saving, and a nickname
     * of only spaces is refused on save. The stored nickname staying "Parent" shows that neither
     * refused attempt saved anything, not even "Ann".
     */
    @Test
    public void userProfileRefusesABadPhoneAndAnEmptyNickname() throws Exception {
        logIn("5550150006", "861500000000061", "15");
        openSystemSettings();
        host.run("click:userInfoLayout");
        host.run("type:userNickname=Ann");
        host.run("type:userTel=1234");
        host.run("click:btSave");
        assertEquals(string(R.string.user_telephone_input), toast());

        host.run("type:userTel=5559876543");
        host.run("type:userNickname=");
        // The empty case is blocked by disabling btSave. The spaces-only case below gets through
        // to the save check and is caught there with a toast.
        assertFalse(host.find("btSave").isEnabled());
        host.run("type:userNickname=   ");
        host.run("click:btSave");
        assertEquals(string(R.string.add_capsule_nickname_hint), toast());
        assertTrue(host.activity() instanceof UserInfoActivity);
        assertEquals("Parent", App.getUser(app()).getNickName());
    }

    /**
     * Fills in every field of the child's profile, confirming each picker with setting_ok or
     * date_ok. It then saves with act_abs_btn_right. The name must show on the main tab and on the
     * settings tab, the stored avatar must be under file/avatar/, and every field must match on
     * reopening.
     */
    @Test
    public void childProfileIsSavedAndShownEverywhere() throws Exception {
        logIn("5550150007", "861500000000071", "15");
        host.run("click:rbSetting");
        host.run("click:set_frag_base_info");
        assertTrue(host.activity() instanceof ModifyBabyInfoActivity);

        host.run("type:name=Lucy");
        host.run("type:phone_number=5552223333");
        host.run("click:layout_Sex");
        host.run("drag:wv_choose,-60");
        host.run("click:setting_ok");
        host.run("click:ll_height");
        host.run("drag:wv_choose,-100");
        host.run("click:setting_ok");
        host.run("click:ll_weight");
        host.run("drag:wv_choose,-100");
        host.run("click:setting_ok");
        host.run("click:ll_grade");
        host.run("drag:wv_choose,-100");
        host.run("click:setting_ok");
        host.run("click:birthday_button");
        host.run("drag:date_year,100");
        host.run("click:date_ok");
        host.run("click:ll_avatar");
        host.run("click:button_choice_from_photo");
        host.run("photo");
        host.run("click:btn_crop");
        // The two arrays run in parallel: shown[i] is the text of fields[i] before saving. They
        // are compared after reopening, and a lost value fails with that field's id as the
        // message.
        String[] fields = {"tv_sex", "tv_height", "tv_weight", "tv_grade", "birthday"};
        String[] shown = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            shown[i] = text(fields[i]);
            assertFalse(fields[i], shown[i].isEmpty());
        }
        host.run("click:act_abs_btn_right");

        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals("Lucy", text("act_abs_tv_title"));
        host.run("click:rbSetting");
        assertEquals("Lucy", text("tvHolderNickname"));
        // Read through DBAdapter.getCurrentHolder rather than from a view. The value is the
        // assertion message.
        String avatar = DBAdapter.getCurrentHolder(app()).getFullAvatar();
        assertTrue(avatar, avatar.startsWith(server.host() + "file/avatar/"));

        host.run("click:set_frag_base_info");
        assertEquals("Lucy", text("name"));
        assertEquals("5552223333", text("phone_number"));
        for (int i = 0; i < fields.length; i++) {
            // Every picker value must come back exactly as it was shown before the save.
            assertEquals(fields[i], shown[i], text(fields[i]));
        }
    }

    /**
     * For this login's watch the phone row is hidden. Saving with only a name must still return to
     * the main tab and store the name on the current holder.
     */
    @Test
    public void childProfileOfAWatchWithNoPhoneRowIsSavedWithoutASim() throws Exception {
        logIn("5550150009", "861500000000091", "32");
        host.run("click:rbSetting");
        host.run("click:set_frag_base_info");
        assertFalse(shown("linear_editext_phone_number"));
        host.run("type:name=Lucy");
        host.run("click:act_abs_btn_right");

        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals("Lucy", DBAdapter.getCurrentHolder(app()).getHolderName());
    }

    /**
     * An empty name is refused with a toast, and the screen stays open. The stored name keeps its
     * earlier value, which in these tests is "Watch " followed by the IMEI's last four digits, as
     * with 0081 here.
     */
    @Test
    public void childProfileRefusesAnEmptyName() throws Exception {
        logIn("5550150008", "861500000000081", "15");
        host.run("click:rbSetting");
        host.run("click:set_frag_base_info");
        host.run("type:phone_number=5552223333");
        host.run("type:name=");
        host.run("click:act_abs_btn_right");

        assertEquals(string(R.string.name_null_value_remide), toast());
        assertTrue(host.activity() instanceof ModifyBabyInfoActivity);
        assertEquals("Watch 0081", DBAdapter.getCurrentHolder(app()).getHolderName());
    }
}
