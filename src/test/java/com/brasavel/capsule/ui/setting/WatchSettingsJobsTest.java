/*
 * Checks that watch settings made in the app reach the watch and are kept. The first is proved by
 * the exact command list server.watchCommands gives for an IMEI, the second by leaving a screen
 * and reopening it. Each test logs in and binds one or two of the constant IMEIs, then drives the
 * UI through run with a list of step strings. The helpers read a row's right-hand text, a
 * SuperTextView's check state and the first lines of the list rows on screen. A command list is
 * read after a group of steps, and a later read lists only the commands sent since the earlier
 * one.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.R;
import com.brasavel.widget.textview.SuperTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The watch's settings and schedules, from the settings tab against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsJobsTest extends JobTest {

    // The stand-in lives as long as the class: each test binds its own watches, so that it administers them.
    private static final String K5 = "860000000015011", GEN1 = "860000000015012", K5B = "860000000015021",
            K5C = "860000000015031", K5D = "860000000015041", K7 = "860000000015042", K5E = "860000000015051";

    /**
     * Runs the steps in order. The first step that throws ends the test, so no later step runs on
     * the screen it left behind.
     */
    private void run(String... steps) throws Exception {
        for (String step : steps) {
            host.run(step);
        }
    }

    /** The text on the right of a settings row. */
    private String right(String row) {
        // Takes the row's child at index 1 as its right-hand TextView. A row with fewer children
        // gives a NullPointerException, and a child of another type gives a ClassCastException.
        return ((TextView) ((ViewGroup) host.find(row)).getChildAt(1)).getText().toString();
    }

    private boolean checked(String row) {
        // The row is a SuperTextView, not a CheckBox, so its state comes from getCbisChecked.
        return ((SuperTextView) host.find(row)).getCbisChecked();
    }

    /** The first lines of a list's rows. */
    private List<String> rows(String list) {
        // Only rows attached to the ListView are read, so rows scrolled out of view are left out.
        // Each row must have an android.R.id.text1 TextView.
        ListView view = (ListView) host.find(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            out.add(((TextView) view.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return out;
    }

    /**
     * All the steps before the first check act on K5, so K5 is the watch shown after login. GEN1
     * is reached later by its shown name through the watch picker.
     */
    @Test
    public void switchesTimeZoneSceneModeSportReminderAndLocationModeReachTheWatch() throws Exception {
        logIn("5550015001", K5, "15", GEN1, "2");
        run("click:rbSetting", "click:stvWatchSetting", "check:stvAutomaticAnswer", "check:stvReportCallLocation",
                "check:stvSavePower4Emergency", "check:stvShutdownReportLocation", "check:stvRefuseUnkown",
                "click:stvTimezone", "click:UTC+8(GMT+08:00)", "click:act_abs_btn_right",
                "click:stvLocationMode", "click:ll_frequency_quick", "click:act_abs_btn_right");
        assertTrue(checked("stvRefuseUnkown"));
        // Kept on the way back from the location mode screen.
        assertEquals("GMT+08:00", right("stvTimezone"));
        // This is K5's whole log in order, with one command per check step, time zone choice and
        // location mode save. An extra or repeated command fails the comparison.
        assertEquals(Arrays.asList("setting:answer=true", "setting:callLocation=true", "setting:electricProtect=true",
                "setting:powerOffLocation=true", "setting:refusePhone=true", "timeZone:UTC+8(GMT+08:00)", "frequency:2"),
                server.watchCommands(K5));

        // Scene mode and the reminders are the older watches' rows.
        run("back", "click:act_abs_btn_right", "click:Watch 5012", "click:stvWatchSetting",
                "click:stvSceneMode", "click:Vibrate only");
        // The row shows the chosen label, and the watch's log below holds "audioType:3" for it.
        assertEquals("Vibrate only", right("stvSceneMode"));
        run("click:stvMotionReminder", "click:ck_sport", "click:static_time_layout", "drag:end_time,-400",
                "click:btn_add");
        // Spaces are removed so the text matches the command's form; "00:00 - 23:59" would become
        // "00:00-23:59".
        String quiet = text("tv_static_time").replace(" ", "");
        // Proves the drag moved the end of the range, so the command carries a changed value.
        assertNotEquals("00:00-23:59", quiet);
        // The staticRemind command ends with the range as the screen shows it, without spaces.
        assertEquals(Arrays.asList("audioType:3", "moveRemind:true", "staticRemind:true," + quiet),
                server.watchCommands(GEN1));
    }

    @Test
    public void classTimeQuietTimeAndPowerTimesAreSetAndKept() throws Exception {
        logIn("5550015002", K5B, "15");
        run("click:rbSetting", "click:stvWatchSetting", "click:stvDisableInClass", "click:time_range_chk_status",
                "click:time_range_layout_am", "drag:start_time_hours,-80", "click:btn_add",
                "click:time_range_layout_days", "click:Fri", "click:Sat", "click:" + string(R.string.ok));
        // The drag must have moved the morning range from its start of "08:00-12:00". Fri and Sat
        // show as "Fr Sa".
        String morning = text("time_range_tv_am");
        assertNotEquals("08:00-12:00", morning);
        assertEquals("Fr Sa", text("time_range_tv_days"));
        run("click:act_abs_btn_right");
        // After saving, the row reads R.string.opened because its switch was turned on.
        assertEquals(string(R.string.opened), right("stvDisableInClass"));

        // Focus time is opened by its label, then reopened after saving to check the afternoon
        // range and the switch.
        run("back", "click:" + string(R.string.focus_time), "click:time_range_chk_status",
                "click:time_range_layout_pm", "drag:end_time_second,-120", "click:btn_add");
        String afternoon = text("time_range_tv_pm");
        run("click:act_abs_btn_right", "click:" + string(R.string.focus_time));
        assertEquals(afternoon, text("time_range_tv_pm"));
        assertTrue(((CheckBox) host.find("time_range_chk_status")).isChecked());

        // The disable switch is clicked and both times are dragged in opposite directions. chk1 is
        // clicked and chk2 left alone, and each must still be that way on reopening.
        run("back", "click:" + string(R.string.trunoff_or_trunon), "click:watch_set_rang_chk_disable",
                "click:watch_set_rang_layout_before", "drag:start_time,-80", "click:btn_add",
                "click:watch_set_rang_layout_after", "drag:start_time,80", "click:btn_add", "click:watch_set_rang_chk1");
        String on = text("watch_set_rang_tv_beforenoon"), off = text("watch_set_rang_tv_afternoon");
        // Both times have moved off their starting values, so reopening compares saved values and
        // not defaults.
        assertNotEquals("08:00", on);
        assertNotEquals("22:00", off);
        run("click:act_abs_btn_right", "click:" + string(R.string.trunoff_or_trunon));
        assertEquals(on, text("watch_set_rang_tv_beforenoon"));
        assertEquals(off, text("watch_set_rang_tv_afternoon"));
        assertTrue(((CheckBox) host.find("watch_set_rang_chk1")).isChecked());
        assertFalse(((CheckBox) host.find("watch_set_rang_chk2")).isChecked());
        // Each of the three screens logs exactly one command when saved, in save order.
        assertEquals(Arrays.asList("classTime", "concernTime", "powerSwitch"), server.watchCommands(K5B));
    }

    @Test
    public void remoteControlFindsRestartsAndTurnsOffAndShutdownIsProhibited() throws Exception {
        logIn("5550015003", K5C, "15");
        run("click:rbSetting", "click:" + string(R.string.remote_operation), "click:" + string(R.string.look_for),
                "click:" + string(R.string.restart), "click:" + string(R.string.turn_off));
        // One command per button, in click order.
        assertEquals(Arrays.asList("findDevice", "restart", "powerOff"), server.watchCommands(K5C));

        run("back", "click:stvWatchSetting", "check:no_shutdown");
        assertTrue(checked("no_shutdown"));
        // Only the new command is expected. The three read at the earlier check are not listed
        // again.
        assertEquals(Collections.singletonList("setting:prohibitShutdown=true"), server.watchCommands(K5C));
    }

    /**
     * Each change to a list sends the whole list once. Two adds, an edit, a turn-off and a delete
     * give five "alarms" commands for K5D. The volume periods for K7 follow the same pattern.
     */
    @Test
    public void alarmsVolumePeriodsAndWifiNetworksAreAddedEditedSwitchedOffAndDeleted() throws Exception {
        logIn("5550015004", K5D, "15", K7, "18");
        String ok = "click:" + string(R.string.ok), edit = "click:" + string(R.string.edit);
        String delete = "click:" + string(R.string.sos_number_delete), turnOff = "click:" + string(R.string.turn_off);
        run("click:rbSetting", "click:" + string(R.string.clock_setting),
                "click:act_abs_btn_right", "drag:start_time,-80", "click:btn_add", "click:Mon", ok,
                "click:act_abs_btn_right", "drag:end_time,-80", "click:btn_add", "click:Sat", ok);
        List<String> alarms = rows("clock_list");
        assertEquals(2, alarms.size());
        // Row 0 gets an edited end time and row 1 is turned off. Both changes are made through the
        // row's dialog.
        run("row:clock_list,0", edit, "drag:end_time,-40", "click:btn_add", ok, "row:clock_list,1", turnOff);
        assertNotEquals(alarms.get(0), rows("clock_list").get(0));
        TextView name = ((ListView) host.find("clock_list")).getChildAt(0).findViewById(android.R.id.text2);
        // The second line of the edited row must begin with the first word of its first line,
        // followed by a space.
        assertTrue(name.getText().toString().startsWith(rows("clock_list").get(0).split(" ")[0] + " "));
        String off = rows("clock_list").get(1);
        // A turned-off row's first line ends with R.string.cloased.
        assertTrue(off.endsWith(string(R.string.cloased)));
        run("row:clock_list,0", delete, ok);
        // Deleting row 0 leaves exactly the turned-off row, with its text unchanged.
        assertEquals(Collections.singletonList(off), rows("clock_list"));
        assertEquals(Collections.nCopies(5, "alarms"), server.watchCommands(K5D));

        // Switches to K7 by its shown name. Periods at levels 3 and 7 are added, one is edited to
        // 5, one is turned off and one is deleted: five changes.
        run("back", "click:act_abs_btn_right", "click:Watch 5042", "click:" + string(R.string.volume),
                "click:act_abs_btn_right", "drag:end_time_hours,-160", "click:btn_add", "click:3", "click:Mon", ok,
                "click:act_abs_btn_right", "click:btn_add", "click:7", "click:Sun", ok,
                "row:volume_list,0", edit, "drag:end_time_second,-40", "click:btn_add", "click:5", ok,
                "row:volume_list,1", turnOff, "row:volume_list,0", delete, ok);
        assertEquals(1, rows("volume_list").size());
        assertTrue(rows("volume_list").get(0).endsWith(string(R.string.cloased)));
        assertEquals(Collections.nCopies(5, "volume"), server.watchCommands(K7));

        // Each network takes two dialogs, the name and then the password. The School edit renames
        // it to Library and confirms the password dialog unchanged. Two adds, an edit and a delete
        // give four "wifi" commands.
        run("back", "click:" + string(R.string.wifi_setting),
                "click:act_abs_btn_right", "type:edit_text=Home", "click:edit_positive", "type:edit_text=secret99",
                "click:edit_positive", "click:act_abs_btn_right", "type:edit_text=School", "click:edit_positive",
                "type:edit_text=lesson12", "click:edit_positive",
                "click:School", edit, "type:edit_text=Library", "click:edit_positive", "click:edit_positive",
                "click:Home", delete, ok);
        assertEquals(Collections.singletonList("Library"), rows("wifi_list"));
        assertEquals(Collections.nCopies(4, "wifi"), server.watchCommands(K7));
    }

    @Test
    public void autoAnswerOfACandyWatchIsKept() throws Exception {
        // The automatic answer switch must still be on after leaving the watch settings and coming
        // back.
        logIn("5550015006", "860000000015061", "3");
        run("click:rbSetting", "click:stvWatchSetting", "check:stvAutomaticAnswer", "back", "click:stvWatchSetting");
        assertTrue(checked("stvAutomaticAnswer"));
    }

    @Test
    public void aSettingTheOfflineWatchRefusesIsSetBack() throws Exception {
        logIn("5550015005", K5E, "15");
        // After the watch:off step, both checks must be set back and K5E's log must stay empty.
        run("click:rbSetting", "click:stvWatchSetting", "watch:off:" + K5E, "check:stvRefuseUnkown", "check:no_shutdown");
        assertFalse(checked("stvRefuseUnkown"));
        assertFalse(checked("no_shutdown"));
        assertEquals(Collections.emptyList(), server.watchCommands(K5E));
    }
}
