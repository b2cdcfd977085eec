/*
 * Covers the settings screens for family numbers, followers and watch friends. After each change a
 * test checks the screen with listed, which searches the visible view tree for an exact text, and
 * checks the server by posting as the admin's Phone and picking an entry by one field. The screen
 * behind the family members menu follows the watch kind from logIn: "4" gives
 * FollowMember4Gen1Activity, "15" gives FollowMember4Gen2Activity and "8" gives the combined
 * screen. holderId reads the current watch from the app's database, so it is only used after
 * logIn.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.Phone;
import com.brasavel.capsule.R;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.setting.watch.FamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen1Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMemberAndFamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.WatchFriendActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Family (SOS) numbers, the followers of each kind of watch and the watch's friends, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest extends JobTest {

    /** Whether a shown view of the top activity has exactly this text. */
    private boolean listed(String text) {
        // Starting at the decor view searches the whole window of the top activity.
        return listed(host.activity().getWindow().getDecorView(), text);
    }

    private static boolean listed(View v, String text) {
        // isShown is true only when the view and all its ancestors are visible, so hidden rows
        // never count. The match is exact, so "Lily" does not match "Lily B".
        if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // Depth-first over children; for a view that is not a ViewGroup the loop runs zero times.
        // It returns at the first match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (listed(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String holderId() {
        return String.valueOf(DBAdapter.getCurrentHolder(app()).getHolderId());
    }

    /** The entry of the server's list whose field has this value, or null. */
    private static JsonObject entry(JsonObject answer, String field, String value) {
        // Walks the "object" array and returns the first element whose field equals the value as a
        // string, or null. An element without the field makes get return null, so getAsString
        // would throw.
        for (JsonElement e : answer.getAsJsonArray("object")) {
            if (value.equals(e.getAsJsonObject().get(field).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private void open(String menu) throws Exception {
        host.run("click:rbSetting");
        host.run("click:" + menu);
    }

    @Test
    public void familyNumbersAddedSetAsSosEditedAndDeleted() throws Exception {
        Phone admin = logIn("5551600001", "861600000000011", "2");
        new Phone(server).signUp("5551600002", "secret1");
        // The invitation makes the second member a follower, whose entry is later removed by
        // swiping its number.
        admin.post("monitor/invitation.json", "mobile", "5551600002", "holderId", holderId(), "msg", "");
        open(string(R.string.sos_set));
        assertTrue(host.activity() instanceof FamilyNumberActivity);

        host.run("click:act_abs_btn_right");
        host.run("type:et_name=Dad");
        host.run("type:et_phone=5550003333");
        host.run("click:btn_ok");
        host.run("click:act_abs_btn_right");
        host.run("click:act_abs_btn_right");
        // The contact's number is given with dashes and is expected to be listed as "5550004444".
        host.run("contact:Grandma,555-000-4444");
        host.run("click:btn_ok");
        assertTrue(listed("Dad") && listed("Grandma") && listed("5550004444"));

        host.run("click:Dad");
        host.run("click:btn_set_sos1");
        // Setting slot 1 here goes out as an SMS: the host's last outside intent wraps a SENDTO
        // intent. Its body is compared whole, so a change to field order or separators breaks the
        // test.
        Intent sms = host.lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("5551600001,u_sms_phone,1@5550003333", sms.getStringExtra("sms_body"));
        host.run("click:Grandma");
        host.run("click:btn_set_sos2");
        JsonObject numbers = admin.post("family_number/list.json", "holderId", holderId());
        assertEquals(1, entry(numbers, "name", "Dad").get("sort").getAsInt());
        assertEquals(2, entry(numbers, "name", "Grandma").get("sort").getAsInt());
        // After both slots are set, the server gives "Dad" sort 1 and "Grandma" sort 2, and the
        // watch received a "contacts" command.
        assertTrue(server.watchCommands("861600000000011").contains("contacts"));

        // The admin's own entry (a first-generation watch's), the follower's and a number's.
        host.run("swipe:5551600001");
        host.run("click:" + string(R.string.edit_member));
        host.run("type:et_name=Mum");
        host.run("click:btn_ok");
        assertTrue(listed("Mum"));
        host.run("swipe:5551600002");
        host.run("click:" + string(R.string.sos_number_delete));
        // The follower's delete is confirmed with btn_add and the number's with alert_right.
        host.run("click:btn_add");
        host.run("swipe:Dad");
        host.run("click:" + string(R.string.sos_number_delete));
        host.run("click:alert_right");
        assertFalse(listed("5551600002") || listed("Dad"));
        numbers = admin.post("family_number/list.json", "holderId", holderId());
        // Two entries remain, the renamed admin's and "Grandma"'s, and removing the follower's
        // entry left one monitor.
        assertEquals(2, numbers.getAsJsonArray("object").size());
        assertEquals(1, admin.post("monitor/list.json", "holderId", holderId()).getAsJsonArray("object").size());

        // The offline watch refuses a slot, and the screen says so.
        host.run("watch:off:861600000000011");
        host.run("click:Grandma");
        host.run("click:btn_set_sos1");
        // Once the watch is offline, the same slot request is answered in the hud rather than by a
        // toast.
        assertEquals("The watch is offline", ((TextView) host.find("hud_message")).getText().toString());
    }

    @Test
    public void refusals() throws Exception {
        logIn("5551600003", "861600000000031", "15");
        open(string(R.string.sos_set));
        host.run("click:act_abs_btn_right");
        host.run("type:et_name=Dad");
        host.run("click:btn_ok");
        // A name without a number is refused; two backs return to the settings tab.
        assertEquals(string(R.string.add_sos_input_number), toast());
        host.run("back");
        host.run("back");

        host.run("click:" + string(R.string.family_members));
        host.run("click:act_abs_btn_right");
        host.run("type:et_nickname_about_member=Grandpa");
        host.run("click:bt_confirm_about_member");
        assertEquals(string(R.string.member_no_choose_type), toast());
        host.run("click:set_type_layout_about_member");
        host.run("click:layout_type1");
        host.run("click:act_abs_btn_right");
        host.run("click:show_input_phone_dialog");
        // "12345" fails the phone check, giving the same toast as on the form for the "20" watch.
        host.run("type:edit_text=12345");
        host.run("click:edit_positive");
        host.run("click:bt_confirm_about_member");
        assertEquals(string(R.string.user_telephone_input), toast());
    }

    @Test
    public void secondGenerationFollowersAddedEditedDeleted() throws Exception {
        Phone admin = logIn("5551600004", "861600000000041", "15");
        open(string(R.string.family_members));
        assertTrue(host.activity() instanceof FollowMember4Gen2Activity);

        host.run("click:act_abs_btn_right");
        host.run("type:et_nickname_about_member=Grandpa");
        host.run("click:set_type_layout_about_member");
        host.run("click:layout_type1");
        host.run("click:act_abs_btn_right");
        host.run("click:set_head_layout_about_member");
        host.run("row:head_image_grid,3");
        host.run("click:show_input_phone_dialog");
        host.run("type:edit_text=5550005555");
        host.run("click:edit_positive");
        host.run("click:bt_confirm_about_member");
        JsonObject grandpa = entry(admin.post("familyNumber/v2/list", "holderId", holderId()), "name", "Grandpa");
        assertEquals("5550005555", grandpa.get("mobile").getAsString());
        assertEquals(1, grandpa.get("type").getAsInt());
        // Row 3 of the head grid is expected to be stored as photoFlag 3.
        assertEquals(3, grandpa.get("photoFlag").getAsInt());

        // The unchanged number is kept, not refused as empty.
        host.run("click:Grandpa");
        host.run("type:et_nickname_about_member=Grandad");
        host.run("click:bt_confirm_about_member");
        assertTrue(host.activity() instanceof FollowMember4Gen2Activity);
        assertTrue(listed("Grandad"));
        JsonObject grandad = entry(admin.post("familyNumber/v2/list", "holderId", holderId()), "name", "Grandad");
        assertEquals("5550005555", grandad.get("mobile").getAsString());

        host.run("swipe:Grandad");
        host.run("click:" + string(R.string.sos_number_delete));
        host.run("click:alert_right");
        assertFalse(listed("Grandad"));
        // One entry is left after the follower is deleted.
        assertEquals(1, admin.post("familyNumber/v2/list", "holderId", holderId()).getAsJsonArray("object").size());
    }

    @Test
    public void androidWatchFollowersAddedWithPictureAndEdited() throws Exception {
        Phone admin = logIn("5551600005", "861600000000051", "20");
        open(string(R.string.family_members));
        host.run("click:act_abs_btn_right");
        host.run("click:" + string(R.string.member_type1));
        host.run("type:cetNickname=Grandma");
        host.run("type:cetPhoneNum=12345");
        host.run("click:btSave");
        assertEquals(string(R.string.user_telephone_input), toast());
        host.run("type:cetPhoneNum=5550007777");
        host.run("click:avatarLayout");
        host.run("click:button_choice_from_photo");
        // The "photo" step feeds a picture to the picker and the crop screen takes it. Saving
        // uploads it, so photoUrl contains "/file/".
        host.run("photo");
        host.run("click:btn_crop");
        host.run("click:btSave");
        assertTrue(listed("Grandma"));
        JsonObject grandma = entry(admin.post("familyNumber/v2/list", "holderId", holderId()), "name", "Grandma");
        assertTrue(grandma.get("photoUrl").getAsString().contains("/file/"));

        // A new picture on an edit: the list takes the edited member back.
        host.run("click:Grandma");
        host.run("type:cetNickname=Granny");
        host.run("click:avatarLayout");
        host.run("click:button_choice_from_photo");
        host.run("photo");
        host.run("click:btn_crop");
        host.run("click:btSave");
        assertTrue(listed("Granny"));
        assertTrue(entry(admin.post("familyNumber/v2/list", "holderId", holderId()), "name", "Granny") != null);
    }

    @Test
    public void firstGenerationFollowersInvitedAndRemoved() throws Exception {
        Phone admin = logIn("5551600006", "861600000000061", "4");
        new Phone(server).signUp("5551600007", "secret1");
        open(string(R.string.family_members));
        assertTrue(host.activity() instanceof FollowMember4Gen1Activity);

        host.run("click:act_abs_btn_right");
        host.run("type:edit_text=5551600007");
        host.run("click:edit_positive");
        assertTrue(listed("5551600007"));
        // Typing a registered number in the dialog adds that member at once, giving two monitors.
        assertEquals(2, admin.post("monitor/list.json", "holderId", holderId()).getAsJsonArray("object").size());

        host.run("longclick:5551600007");
        host.run("click:alert_right");
        assertFalse(listed("5551600007"));
        assertEquals(1, admin.post("monitor/list.json", "holderId", holderId()).getAsJsonArray("object").size());
    }

    @Test
    public void typeEightShowsFollowersAndNumbersOnOneScreen() throws Exception {
        logIn("5551600008", "861600000000081", "8");
        new Phone(server).signUp("5551600009", "secret1");
        open(string(R.string.family_members));
        assertTrue(host.activity() instanceof FollowMemberAndFamilyNumberActivity);

        host.run("click:act_abs_btn_right");
        host.run("type:edit_text=5551600009");
        host.run("click:edit_positive");
        // Row 0 of family_number_list opens the number screen; back returns to the combined
        // screen.
        host.run("row:family_number_list,0");
        assertTrue(host.activity() instanceof FamilyNumberActivity);
        host.run("click:act_abs_btn_right");
        host.run("type:et_name=Dad");
        host.run("type:et_phone=5550003333");
        host.run("click:btn_ok");
        host.run("back");
        assertTrue(host.activity() instanceof FollowMemberAndFamilyNumberActivity);
        // The follower shows in both lists, the number in the second.
        assertTrue(listed("5551600009") && listed("Dad") && listed("5550003333"));
    }

    @Test
    public void watchFriendsListedEditedDeleted() throws Exception {
        Phone admin = logIn("5551600010", "861600000000101", "15");
        host.run("watch:on:861600000000102,15");
        // The friendship is made from the watch side before the screen opens, so the list is
        // filled from the server.
        host.run("watch:friend:861600000000101,861600000000102,Lily,5550006666");
        open(string(R.string.watch_friend));
        assertTrue(host.activity() instanceof WatchFriendActivity);
        assertTrue(listed("Lily") && listed("5550006666"));

        host.run("click:Lily");
        host.run("type:et_nickname_about_member=Lily B");
        host.run("click:bt_confirm_about_member");
        assertTrue(listed("Lily B"));
        JsonArray friends = admin.post("im/friend/list", "holderId", holderId()).getAsJsonArray("object");
        // The server keeps the new nickname in "nick"; with one friend it is element 0.
        assertEquals("Lily B", friends.get(0).getAsJsonObject().get("nick").getAsString());

        host.run("longclick:Lily B");
        host.run("click:alert_right");
        // Removing the last friend shows the empty view, and the server list is empty.
        assertTrue(shown("watch_friend_empty"));
        assertEquals(0, admin.post("im/friend/list", "holderId", holderId()).getAsJsonArray("object").size());
    }
}
