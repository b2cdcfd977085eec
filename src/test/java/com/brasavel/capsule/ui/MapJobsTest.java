/*
 * Drives the app through an AppHost from the login screen to its map screens: the home tab, the
 * full map, the history of a day, safe zones and steps. Each test first signs up a Phone, binds a
 * watch and feeds positions, steps or pictures into the inherited `server`. Only then does it
 * create and launch `host`, either in openApp or inline. It then issues `host.run` commands as
 * strings ("click:", "tapmap:", "watch:…", "wait:…"). Assertions read map markers, shown views,
 * toasts and the commands `server` recorded for the watch. `host` is replaced by every test, so
 * the helpers always read whichever screen is on top at the time of the call.
 */
package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.AppHost;
import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.Phone;
import com.brasavel.capsule.R;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.picture.BabyPictureActivity;
import com.brasavel.capsule.ui.setting.watch.AddressSearchActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.utils.CommonUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The map's jobs (home tab, full map, history, safe zones, steps), from the login screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends JobTest {

    /**
     * Assertions compare this list with Arrays.asList, so both the count and the order of the
     * map's markers matter, and an extra leftover marker fails the test.
     */
    private List<LatLng> markers() {
        List<LatLng> out = new ArrayList<>();
        for (Marker m : host.map().getMarkers()) {
            out.add(m.getPosition());
        }
        return out;
    }

    /** The text of the shown view with this id (the home tab holds two maps, one of them hidden). */
    private String shownText(String id) {
        // The cast assumes the matched view is a TextView; any other view type throws
        // ClassCastException.
        return ((TextView) host.find(id)).getText().toString();
    }

    /** The parent binds the watch over the API and gives its SIM; returns the watch's id. */
    private static String bind(Phone phone, String imei, String type) throws Exception {
        // bindWatch returns a numeric holder id, turned into a String because post takes only
        // strings. The SIM given here is the number that ivCall and the home grid later dial
        // ("tel:5550009900").
        String id = String.valueOf(phone.bindWatch(imei, type));
        phone.post("holder/updateSim.json", "holderId", id, "sim", "5550009900");
        return id;
    }

    /**
     * A new AppHost is made on each call, so the app sees only what `server` holds at that moment.
     * The one-second wait lets the loads after login finish before the first assertion.
     */
    private void openApp(String mobile) throws Exception {
        host = new AppHost(server);
        host.launch();
        login(mobile, "secret1");
        host.run("wait:1000");
    }

    @Test
    public void homeTabShowsThePositionAndFollowsTheWatch() throws Exception {
        String watch = "860000000001311";
        Phone phone = new Phone(server).signUp("5550001311", "secret1");
        String id = bind(phone, watch, "24");
        // A safe zone round the first position: the platform tells the phone when the watch leaves it.
        phone.post("barrier/set.json", "holderId", id, "railName", "Home", "latitude", "22.5431", "longitude", "114.0579", "radius", "200",
                "weekTime", "1111111", "startHours", "00:00", "endHours", "23:59");
        // The last argument is the location mode. By this file's assertions, "0" shows as
        // R.string.location_jqdw and "2" as R.string.location_wifi.
        server.watchPosition(watch, 22.5431, 114.0579, 80, "0");
        openApp("5550001311");

        // There is exactly one marker, at the reported position, and the battery reads as the
        // percent passed to watchPosition.
        assertEquals(Arrays.asList(new LatLng(22.5431, 114.0579)), markers());
        assertEquals("80%", shownText("tv_battery"));
        assertEquals(server.address(22.5431, 114.0579), shownText("tv_address"));

        // ivLocation asks the watch to locate itself: `server` records a single getLocation
        // command, and a toast confirms it.
        host.run("click:ivLocation");
        assertEquals(string(R.string.location_message_secend), toast());
        assertEquals(Arrays.asList("getLocation"), server.watchCommands(watch));

        // Run as imei,lat,lon,battery,mode while the app is open. The list still holds one marker
        // afterwards, so the marker is moved rather than a second one added.
        host.run("watch:position:" + watch + ",22.5531,114.0679,60,2");
        assertEquals(Arrays.asList(new LatLng(22.5531, 114.0679)), markers());
        assertEquals("60%", shownText("tv_battery"));
        assertEquals(server.address(22.5531, 114.0679), shownText("tv_address"));
        assertTrue(host.find("ivLocation").isShown());
    }

    @Test
    public void fullMapAndTheHomeGrid() throws Exception {
        String watch = "860000000001321";
        bind(new Phone(server).signUp("5550001321", "secret1"), watch, "24");
        // Mode "2" here is why tv_location_mode ends with R.string.location_wifi further down.
        server.watchPosition(watch, 22.5431, 114.0579, 80, "2");
        host = new AppHost(server);
        host.launch();
        // The picture arrives before login, so the home grid's first load already counts it and
        // reads "1".
        host.run("watch:picture:" + watch);
        login("5550001321", "secret1");
        host.run("wait:1000");
        assertEquals("1", shownText("tvFileUpdateNum"));

        // The coordinates only need to land on the small home map. The tap opens LocationActivity
        // rather than moving anything.
        host.run("tapmap:22.5,114.0");
        assertTrue(host.activity() instanceof LocationActivity);
        assertEquals(Arrays.asList(new LatLng(22.5431, 114.0579)), markers());
        assertEquals("80%", text("tv_battery"));
        // tv_location_mode begins with the report's date in yyyy-MM-dd form, which is exactly ten
        // characters, and ends with the mode text.
        assertEquals(CommonUtils.time2Date(System.currentTimeMillis(), "yyyy-MM-dd"),
                text("tv_location_mode").substring(0, 10));
        assertTrue(text("tv_location_mode").endsWith(string(R.string.location_wifi)));
        host.run("click:act_map_btn_maptype");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, host.map().getMapType());
        host.run("click:ivCall");
        assertEquals("tel:5550009900", host.lastOutside().getDataString());
        // In LocationActivity, ivLocation offers navigation apps. Picking Google Maps sends a geo:
        // URI built from the watch's last position.
        host.run("click:ivLocation");
        host.run("click:" + string(R.string.navigation_google_maps));
        assertTrue(host.lastOutside().getDataString().startsWith("geo:22.5431,114.0579?"));
        // Back returns to the home tab, where the grid cells are tested.
        host.run("back");

        host.run("click:row1Cloumn1Layout");
        assertEquals(Intent.ACTION_DIAL, host.lastOutside().getAction());
        assertEquals("tel:5550009900", host.lastOutside().getDataString());
        // The two cells in row 2 send callPhone, with the parent's own number, and then takePhoto.
        // They are listed in the order sent.
        host.run("click:row2Cloumn1Layout");
        host.run("click:row2Cloumn2Layout");
        assertEquals(Arrays.asList("callPhone:5550001321", "takePhoto"), server.watchCommands(watch));
        host.run("click:main_page_picture_1");
        assertTrue(host.activity() instanceof BabyPictureActivity);
    }

    @Test
    public void trackingForType37() throws Exception {
        // Watch type "37" shows the tracking controls used below; type "24" is used elsewhere in
        // this file.
        String watch = "860000000001331";
        bind(new Phone(server).signUp("5550001331", "secret1"), watch, "37");
        server.watchPosition(watch, 22.5431, 114.0579, 80, "0");
        openApp("5550001331");

        // The fail layout sends trackOn and switches to the countdown. The countdown sends
        // trackOff and switches back. The second assertion expects trackOff alone after trackOn
        // was already read.
        host.run("click:track_tracking_fail_layout");
        assertEquals(Arrays.asList("trackOn"), server.watchCommands(watch));
        assertTrue(host.find("track_show_countdown_text").isShown());
        host.run("click:track_show_countdown_Linearlayout");
        assertEquals(Arrays.asList("trackOff"), server.watchCommands(watch));
        assertTrue(host.find("track_tracking_fail_layout").isShown());
    }

    @Test
    public void type37ShowsTheBatteryAgainOnceTheWatchIsBack() throws Exception {
        String watch = "860000000001391";
        bind(new Phone(server).signUp("5550001391", "secret1"), watch, "37");
        server.watchPosition(watch, 22.5431, 114.0579, 80, "0");
        openApp("5550001391");
        // The position is read again as a safe zone alert's push has it read, without the watch reporting.
        Intent refresh = new Intent("refresh_position").putExtra("current_holder", DBAdapter.getCurrentHolder(app()));
        host.run("watch:off:" + watch);
        app().sendBroadcast(refresh);
        host.run("wait:1000");
        // The lookup goes through smallMapFrame because the home tab holds two maps and both carry
        // a track_battery view.
        assertFalse(host.find("smallMapFrame").findViewById(R.id.track_battery).isShown());
        // This report has no mode field. Once the watch reports again, the same refresh brings the
        // battery back.
        host.run("watch:position:" + watch + ",22.5431,114.0579,70");
        app().sendBroadcast(refresh);
        host.run("wait:1000");
        assertTrue(host.find("smallMapFrame").findViewById(R.id.track_battery).isShown());
    }

    @Test
    public void remadeFullMapHoldsOneMap() throws Exception {
        bind(new Phone(server).signUp("5550001381", "secret1"), "860000000001381", "24");
        openApp("5550001381");
        host.run("tapmap:22.5,114.0");
        // Android makes the screen anew from its saved state, as after a rotation.
        ActivityController<LocationActivity> again = Robolectric.buildActivity(LocationActivity.class, host.activity().getIntent()).setup();
        again.recreate();
        // One fragment after recreation means the map fragment restored from saved state is not
        // joined by a newly added one.
        assertEquals(1, again.get().getSupportFragmentManager().getFragments().size());
    }

    /** Opens the title's calendar and taps the day (of the month shown or one next to it). */
    private void pickDay(Calendar day) throws Exception {
        host.run("click:act_abs_tv_title");
        // Both texts are zero-padded "yyyy-MM", so string order equals month order. A positive
        // result means the shown month is later, and calendarLeft is clicked. Only one click is
        // made, so the day must lie in the shown month or next to it.
        String month = String.format(Locale.US, "%04d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
        int shown = shownText("calendarCenter").compareTo(month);
        if (shown != 0) {
            host.run(shown > 0 ? "click:calendarLeft" : "click:calendarRight");
        }
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The column of day 1 is DAY_OF_WEEK - SUNDAY (0 to 6). For example, a month starting on a
        // Wednesday gives offset 3, so day 10 falls in cell 3 + 9 = 12: row 1, column 5.
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
        View calendar = host.find("calendar");
        // The view is split into seven columns and seven rows. The +1.5 skips the top seventh and
        // aims at the middle of the cell's row below it; cell 12 is tapped at (5.5w, 2.5h).
        float w = calendar.getWidth() / 7f, h = calendar.getHeight() / 7f;
        host.run("tap:calendar," + (cell % 7 + 0.5f) * w + "," + (cell / 7 + 1.5f) * h);
    }

    /**
     * Returns the resource id of the icon on the marker at this index in the map's marker list.
     */
    private int icon(int marker) {
        return host.map().getMarkers().get(marker).getIcon().getResourceId();
    }

    @Test
    public void historyOfADayThinnedDrawnAndPlayed() throws Exception {
        String watch = "860000000001341";
        bind(new Phone(server).signUp("5550001341", "secret1"), watch, "24");
        // East along a street, then north: twelve points, of which the start, the corner and the end matter.
        for (int i = 0; i < 8; i++) {
            server.watchPosition(watch, 22.5431, 114.0579 + i * 0.0005, 80, "0");
        }
        for (int i = 1; i < 5; i++) {
            server.watchPosition(watch, 22.5431 + i * 0.0005, 114.0614, 80, "2");
        }
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_MONTH, -2);
        // This single point carries an explicit timestamp two days back, so only that day's
        // history holds it.
        server.watchPosition(watch, 22.5, 114.05, 80, "0", CommonUtils.getNowDateYMD(before.getTime()) + " 09:00");
        openApp("5550001341");
        // History is reached from the settings tab.
        host.run("click:rbSetting");
        host.run("click:" + string(R.string.set_frag_his_location));

        LatLng start = new LatLng(22.5431, 114.0579), corner = new LatLng(22.5431, 114.0579 + 7 * 0.0005),
                end = new LatLng(22.5431 + 4 * 0.0005, 114.0614);
        // Twelve reports thin to three markers. Start and end carry their own icons, and a
        // polyline joins them.
        assertEquals(Arrays.asList(start, corner, end), markers());
        assertEquals(R.drawable.start_point, icon(0));
        assertEquals(R.drawable.end_point, icon(2));
        assertFalse(host.map().getPolylines().isEmpty());
        assertEquals(server.address(end.latitude, end.longitude), text("tv_adress"));

        // Playing starts at the start point, with mode "0" text. After two seconds the camera is
        // on the corner. After four seconds it is on the end, with mode "2" text.
        host.run("click:act_his_iv_play");
        assertEquals(server.address(22.5431, 114.0579), text("tv_adress"));
        assertTrue(text("tv_location_mode").endsWith(string(R.string.location_jqdw)));
        host.run("wait:2000");
        assertEquals(corner, host.map().getCameraPosition().target);
        host.run("wait:2000");
        assertEquals(server.address(end.latitude, end.longitude), text("tv_adress"));
        assertTrue(text("tv_location_mode").endsWith(string(R.string.location_wifi)));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDay(yesterday);
        assertEquals(CommonUtils.getNowDateYMD(yesterday.getTime()), text("act_abs_tv_title"));
        // A day with no points shows a toast, clears every marker and sets the address to
        // R.string.map_no_adress.
        assertEquals(string(R.string.home_return_position_empty), toast());
        assertTrue(host.map().getMarkers().isEmpty());
        assertEquals(string(R.string.map_no_adress), text("tv_adress"));
        pickDay(before);
        assertEquals(server.address(22.5, 114.05), text("tv_adress"));

        pickDay(Calendar.getInstance());
        // Today's title is R.string.home_today rather than a date, and today's thinned track comes
        // back.
        assertEquals(string(R.string.home_today), text("act_abs_tv_title"));
        assertEquals(Arrays.asList(start, corner, end), markers());
    }

    @Test
    public void historyShowsOnlyTheLastDayPicked() throws Exception {
        String watch = "860000000001342";
        // Watch type "2" is used here.
        bind(new Phone(server).signUp("5550001342", "secret1"), watch, "2");
        server.watchPosition(watch, 22.5431, 114.0579, 80, "0");
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_MONTH, -2);
        server.watchPosition(watch, 22.5, 114.05, 80, "0", CommonUtils.getNowDateYMD(before.getTime()) + " 09:00");
        openApp("5550001342");
        host.run("click:rbSetting");
        host.run("click:" + string(R.string.set_frag_his_location));

        // Today is picked again before the other day's track has come.
        HistoryLocActivity history = (HistoryLocActivity) host.activity();
        // OnItemClick is called directly, twice and with no wait, so both day requests are
        // outstanding at once. After the wait, only today's point may be on the map.
        history.OnItemClick(before.getTime());
        history.OnItemClick(new Date());
        host.run("wait:1000");
        assertTrue(markers().contains(new LatLng(22.5431, 114.0579)));
        assertFalse(markers().contains(new LatLng(22.5, 114.05)));
    }

    @Test
    public void safeZonesAddedEditedSwitchedOffAndDeleted() throws Exception {
        String watch = "860000000001351";
        bind(new Phone(server).signUp("5550001351", "secret1"), watch, "24");
        server.watchPosition(watch, 22.5431, 114.0579, 80, "0");
        openApp("5550001351");
        host.run("click:rbSetting");
        host.run("click:" + string(R.string.security_setting));
        assertTrue(host.activity() instanceof SecurityZoneListActivity);

        // The first: a name is asked for at once, and neither an empty one nor a zone without a centre is taken.
        host.run("click:" + string(R.string.add));
        host.run("click:btn_alert_right");
        assertEquals(string(R.string.securityzone_hint_name), toast());
        // The preset name buttons give the names that the list shows later: home1 gives "Home" and
        // home2 gives "School".
        host.run("click:dialog_edit_zone_btn_home1");
        host.run("click:btn_alert_right");
        // Saving before any centre is chosen is refused with a toast.
        host.run("click:act_abs_btn_right");
        assertEquals(string(R.string.secourity_please_set_location), toast());
        host.run("seek:sec_zone_seekbar_radius=800");
        // The bar runs from 200 m to 2000 m.
        String radius = text("sec_zone_tv_right");
        // Seek progress 800 must read as 1000 within 10 once the unit string is stripped from the
        // label.
        assertEquals(1000, Integer.parseInt(radius.replace(string(R.string.mile), "")), 10);
        // A tap on the map sets the centre. It fills the address and leaves exactly one marker
        // there.
        host.run("tapmap:22.5441,114.0589");
        assertEquals(server.address(22.5441, 114.0589), text("sec_zone_tv_address"));
        assertEquals(Arrays.asList(new LatLng(22.5441, 114.0589)), markers());
        host.run("click:act_abs_btn_right");
        // The wait lets the save reach `server` before the next zone is added.
        host.run("wait:1500");

        // The second: "Your location" is the phone's place, once it is allowed; its centre is the watch's place,
        // found on the address search; school days only.
        host.run("click:" + string(R.string.add));
        host.run("click:dialog_edit_zone_btn_home2");
        host.run("click:btn_alert_right");
        // The phone's location is set first, so that "Your location" in the search has a place to
        // offer.
        host.run("location:22.5401,114.0601");
        host.run("click:search_image");
        host.run("click:you_postion");
        assertEquals(server.address(22.5401, 114.0601), text("sec_zone_tv_address"));
        host.run("click:search_image");
        host.run("click:watch_laction_layout");
        assertEquals(server.address(22.5431, 114.0579), text("sec_zone_tv_address"));
        host.run("click:sec_zone_layout_time");
        host.run("click:zone_time_layout_range");
        host.run("drag:start_time_hours,-60");
        host.run("click:btn_add");
        // Saturday and Sunday are unticked, which leaves the "Mo Tu We Th Fr" shown in the row
        // text below.
        host.run("click:zone_time_layout_days");
        host.run("click:Sat");
        host.run("click:Sun");
        host.run("click:OK");
        host.run("click:act_abs_btn_right");
        host.run("click:act_abs_btn_right");
        host.run("wait:1500");
        assertTrue(host.activity() instanceof SecurityZoneListActivity);
        assertTrue(shown("zone_list"));
        host.find("Home");
        // A zone's row joins its time range, days and centre address, the address on a new line.
        host.find("09:00-18:00  Mo Tu We Th Fr\n" + server.address(22.5431, 114.0579));

        // The first opens as it was saved, with the icon its name got; edited, it is renamed.
        host.run("click:Home");
        // Reopened, the zone shows the same radius label it was saved with and the icon its preset
        // name gave it.
        assertEquals(radius, text("sec_zone_tv_right"));
        assertEquals(R.drawable.icon_sec_zone_1,
                Shadows.shadowOf(((ImageView) host.find("sec_zone_icon_home")).getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList(new LatLng(22.5441, 114.0589)), markers());
        host.run("click:act_abs_btn_right");
        host.run("click:sec_zone_layout_home");
        // Typing replaces the name. The list then shows the zone as "Grandma" in place of "Home".
        host.run("type:dialog_edit_zone_edt_name=Grandma");
        host.run("click:btn_alert_right");
        host.run("click:act_abs_btn_right");
        host.run("wait:1500");
        host.find("Grandma");

        // A long click offers turn off or delete. A zone turned off shows R.string.zone_off after
        // its name.
        host.run("longclick:School");
        host.run("click:" + string(R.string.turn_off));
        host.find("School " + string(R.string.zone_off));
        host.run("longclick:Grandma");
        host.run("click:" + string(R.string.sos_number_delete));
        host.run("click:OK");
        // After the delete, only the switched-off School zone is left.
        assertEquals(1, ((ListView) host.find("zone_list")).getCount());
        host.find("School " + string(R.string.zone_off));
    }

    @Test
    public void aSafeZoneOfAWatchThatNeverReportedIsSearchedForByAddress() throws Exception {
        // The watch never reports a position. Tapping search_image then lands on
        // AddressSearchActivity.
        bind(new Phone(server).signUp("5550001371", "secret1"), "860000000001371", "2");
        openApp("5550001371");
        host.run("click:rbSetting");
        host.run("click:" + string(R.string.security_setting));
        host.run("click:" + string(R.string.add));
        host.run("click:dialog_edit_zone_btn_home1");
        host.run("click:btn_alert_right");
        host.run("click:search_image");
        assertTrue(host.activity() instanceof AddressSearchActivity);
    }

    @Test
    public void stepsOfTheDaysAndTheGoal() throws Exception {
        String watch = "860000000001361";
        bind(new Phone(server).signUp("5550001361", "secret1"), watch, "24");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String day = CommonUtils.time2Date(yesterday.getTimeInMillis(), "yyyy-MM-dd");
        openApp("5550001361");
        // Steps are reported after login, as imei,count[,day]: 4321 for today and 1234 for
        // yesterday.
        host.run("watch:steps:" + watch + ",4321");
        host.run("watch:steps:" + watch + ",1234," + day);

        host.run("click:row1Cloumn2Layout");
        assertEquals("4321", text("sport_tv_steps"));
        // The goal reads 10000 before any goal is set.
        assertEquals("10000", text("sport_tv_goal"));
        host.run("click:sport_btn_prev");
        assertEquals(day, text("sport_tv_date"));
        assertEquals("1234", text("sport_tv_steps"));
        host.run("click:sport_btn_next");
        assertEquals("4321", text("sport_tv_steps"));

        host.run("click:sport_layout_goal");
        // A goal of 0 is refused, and the dialog stays open. 8000 is accepted and shown.
        host.run("type:edit_text=0");
        host.run("click:edit_positive");
        assertTrue(host.find("edit_text").isShown());
        host.run("type:edit_text=8000");
        host.run("click:edit_positive");
        assertEquals("8000", text("sport_tv_goal"));
    }
}
