/*
 * Drives the messages tab, pushes, the SOS dialog, the photo viewer and the album by day, from
 * login against `server`. Most tests set things up through logIn or Phone and then issue
 * `host.run` commands, with "watch:alert/voice/sos/picture" pushing events while the app is open.
 * Assertions read visible texts, notifications, the chat database, and files saved under
 * App.getAppSDDir(). The helpers texts and collect gather the visible text views with one id name,
 * and firstGrid finds a grid. jpeg makes solid-colour pictures, and near reads their colour back
 * after JPEG loss.
 */
package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brasavel.capsule.AppHost;
import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.Phone;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.chat.ChatDbFactory;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.capsule.ui.msg.PhotoViewActivity;
import com.brasavel.capsule.ui.picture.BabyPictureActivity;
import com.brasavel.capsule.ui.picture.BabySinglePictureActivity;
import com.brasavel.capsule.ui.picture.PreviewPictureActivity;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The messages tab, the pushes and the album by day, from the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAlbumJobsTest extends JobTest {

    @Test
    public void messagesTabListsAlertsAPullAddsOneAndTheDotClears() throws Exception {
        String imei = "860000000014011";
        // Alert codes 26 and 25 give the power and call rows, in either order, and code 12 gives
        // the fence row.
        logIn("5550014001", imei, "24");
        host.run("watch:position:" + imei + ",48.8566,2.3522,80");
        host.run("watch:alert:" + imei + ",26");
        host.run("watch:alert:" + imei + ",25");
        // The pushes set the unread dot. Opening Messages clears it, and a pull that brings a new
        // row leaves it clear.
        assertTrue(shown("ivUnreadSysMsg"));

        host.run("click:rbMsg");
        host.run("wait:200");
        List<String> rows = texts("message_item_type");
        assertEquals(2, rows.size());
        assertTrue(rows.contains(string(R.string.message_row_power)) && rows.contains(string(R.string.message_row_call)));
        assertFalse(shown("ivUnreadSysMsg"));

        host.run("watch:alert:" + imei + ",12");
        host.run("pull:msgPullListView");
        assertEquals(3, texts("message_item_type").size());
        assertTrue(texts("message_item_type").contains(string(R.string.message_row_fence)));
        assertFalse(shown("ivUnreadSysMsg"));

        // Each push has its own notification; opening Messages again clears those of the messages listed.
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Three pushes make three notifications. Leaving the tab and opening Messages again clears
        // all three.
        assertEquals(3, notifications.getActiveNotifications().length);
        host.run("click:rbHome");
        host.run("click:rbMsg");
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void aPullWithNoWatchEnds() throws Exception {
        // logIn is given only a number, so no watch is bound.
        logIn("5550014008");
        host.run("back");
        host.run("click:rbMsg");
        host.run("pull:msgPullListView");
        TextView header = AppHost.firstOf(host.find("msgPullListView"), TextView.class);
        // A header reading R.string.ptr_pull_down again means the pull finished rather than
        // staying in its refreshing state.
        assertTrue(header.getText().toString().startsWith(string(R.string.ptr_pull_down)));
    }

    @Test
    public void photoTheWatchTookOpensFromItsMessageAndIsSaved() throws Exception {
        String imei = "860000000014021";
        logIn("5550014002", imei, "24");
        // The grid cell sends takePhoto to the watch, and the picture push then adds an
        // R.string.message_row_other row.
        host.run("click:ivRow2Cloumn2");
        assertEquals("[takePhoto]", server.watchCommands(imei).toString());
        host.run("watch:picture:" + imei);

        host.run("click:rbMsg");
        host.run("wait:200");
        host.run("click:" + string(R.string.message_row_other));
        assertTrue(host.activity() instanceof PhotoViewActivity);
        host.run("wait:300");
        host.run("click:ivDownload");

        assertEquals(string(R.string.sucess), toast());
        // A saved file is named with the imei and "_". Exactly one must exist, and it must decode
        // as a bitmap.
        File[] saved = new File(App.getAppSDDir(), "download").listFiles((d, name) -> name.startsWith(imei + "_"));
        assertEquals(1, saved.length);
        assertTrue(BitmapFactory.decodeFile(saved[0].getPath()) != null);
    }

    @Test
    public void pushesNotifyMarkRefetchTheChatAndShowTheSosWhoseLookOpensTheMap() throws Exception {
        String imei = "860000000014031";
        Phone phone = logIn("5550014003", imei, "24");
        long holderId = DBAdapter.getCurrentHolder(app()).getHolderId();
        host.run("watch:position:" + imei + ",48.8566,2.3522,80");

        host.run("watch:alert:" + imei + ",26");
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's title is the watch's name.
        assertEquals("Watch 4031", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown("ivUnreadSysMsg"));

        host.run("watch:voice:" + imei);
        assertTrue(shown("ivUnreadChatMsg"));
        // The voice push is fetched into the chat database, keyed by member id and holder id, as
        // exactly one row.
        assertEquals(1, ChatDbFactory.createDbWrapper(app(), String.valueOf(phone.memberId), String.valueOf(holderId))
                .query(new String[]{"msg_id"}, null, null, null, null).getCount());

        host.run("watch:sos:" + imei);
        assertTrue(host.activity() instanceof SOSDialogActivity);
        assertEquals(app().getString(R.string.act_sos_meeage, "Watch 4031"), text("tv_message"));
        // The time is shown as yyyy-MM-dd HH:mm:ss.
        assertTrue(text("tv_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text("tv_adress").contains("Grid Street"));

        host.run("click:btn_look");
        assertTrue(host.activity() instanceof PushMsgDetailMapActivity);
        // The map shows the watch's last reported position, within 1e-6 degrees.
        Marker marker = host.map().getMarkers().get(0);
        assertEquals(48.8566, marker.getPosition().latitude, 1e-6);
        assertEquals(2.3522, marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void albumByDayMoreOfADayViewSwipedDownloadedDeletedAndTwoSharedAsOneJpeg() throws Exception {
        String imei = "860000000014041";
        server.watchOn(imei, "24");
        // One red picture is dated 86400000 ms (one day) back. Nine more come today, so the titles
        // read 10 for today and 1 for yesterday.
        server.watchPicture(imei, jpeg(Color.RED), new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)));
        for (int i = 0; i < 8; i++) {
            server.watchPicture(imei, jpeg(Color.BLUE));
        }
        server.watchPicture(imei, jpeg(Color.GREEN));
        server.watchPicture(imei, jpeg(Color.YELLOW));
        logIn("5550014004", imei, "24");
        host.run("wait:400");
        host.run("click:main_page_picture_1");

        assertTrue(host.activity() instanceof BabyPictureActivity);
        String format = string(R.string.baby_picture_upload_format);
        assertEquals(String.format(format, "Watch 4041", 10), texts("picture_title").get(0));
        assertEquals(String.format(format, "Watch 4041", 1), texts("picture_title").get(1));
        // A day's grid first shows nine pictures, and load more adds the tenth.
        assertEquals(9, firstGrid().getAdapter().getCount());
        host.run("click:picture_load_more");
        assertEquals(10, firstGrid().getAdapter().getCount());

        // The newest first: yellow, then green.
        host.run("row:picture_gridview,0");
        assertTrue(host.activity() instanceof BabySinglePictureActivity);
        host.run("wait:300");
        // Page 1 is the second newest, the green picture. Its download is the only file in the
        // folder.
        host.run("page:picture_pager=1");
        host.run("click:single_picture_download");
        File[] saved = new File(App.getAppSDDir(), "download").listFiles();
        assertEquals(1, saved.length);
        Bitmap downloaded = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(Color.GREEN, near(downloaded.getPixel(downloaded.getWidth() / 2, downloaded.getHeight() / 2)));

        host.run("click:single_picture_delete");
        host.run("click:" + string(R.string.sos_number_delete));
        assertTrue(host.activity() instanceof BabyPictureActivity);
        // After the delete, today's title counts 9.
        assertEquals(String.format(format, "Watch 4041", 9), texts("picture_title").get(0));

        // The right button and menu_share enter share mode. The two newest pictures are picked,
        // and the right button opens PreviewPictureActivity.
        host.run("click:act_abs_btn_right");
        host.run("click:menu_share");
        host.run("row:picture_gridview,0");
        host.run("row:picture_gridview,1");
        host.run("click:act_abs_btn_right");
        assertTrue(host.activity() instanceof PreviewPictureActivity);
        assertEquals(2, firstGrid().getAdapter().getCount());
        host.run("wait:300");
        host.run("click:act_abs_btn_right");
        // The grid of both, drawn into one picture that goes to the phone's share app.
        File[] shared = new File(App.getAppSDDir()).listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, shared.length);
        Bitmap sheet = BitmapFactory.decodeFile(shared[0].getPath());
        // The shared .jpg has the preview grid's exact width and height.
        assertEquals(firstGrid().getWidth(), sheet.getWidth());
        assertEquals(firstGrid().getHeight(), sheet.getHeight());
    }

    @Test
    public void aLikeGivenTwiceIsRefused() throws Exception {
        String imei = "860000000014051";
        server.watchOn(imei, "24");
        server.watchPicture(imei, jpeg(Color.BLUE));
        logIn("5550014005", imei, "24");
        host.run("wait:400");
        host.run("click:main_page_picture_1");
        // The second like is refused with a toast.
        host.run("click:picture_favor");
        host.run("click:picture_favor");
        assertEquals(string(R.string.baby_picture_already_favor), toast());

        // The server keeps the like: the album opened again refuses it too.
        host.run("back");
        host.run("click:main_page_picture_1");
        // The toast log is cleared, so toast() below can only read a toast raised after the album
        // was reopened.
        org.robolectric.shadows.ShadowToast.reset();
        host.run("click:picture_favor");
        assertEquals(string(R.string.baby_picture_already_favor), toast());
    }

    @Test
    public void aFollowerWhoIsNotTheAdminCannotDeleteAPicture() throws Exception {
        String imei = "860000000014061";
        Phone admin = new Phone(server).signUp("5550014006", "secret1");
        long holderId = admin.bindWatch(imei, "24");
        server.watchPicture(imei, jpeg(Color.BLUE));
        new Phone(server).signUp("5550014007", "secret1");
        // The second phone is invited to the admin's watch and logs in as a follower.
        admin.invite(holderId, "5550014007");
        host = new com.brasavel.capsule.AppHost(server);
        host.launch();
        login("5550014007", "secret1");
        host.run("wait:400");
        host.run("click:main_page_picture_1");

        host.run("row:picture_gridview,0");
        assertTrue(host.activity() instanceof BabySinglePictureActivity);
        assertFalse(shown("single_picture_delete"));
    }

    /** The texts of the top activity's visible text views with this id name, in screen order. */
    private List<String> texts(String id) {
        List<String> out = new ArrayList<>();
        collect(host.activity().getWindow().getDecorView(),
                app().getResources().getIdentifier(id, "id", app().getPackageName()), out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // A view that is not shown hides its whole subtree, so the walk stops there.
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // For a view that is not a ViewGroup, the instanceof test ends the loop before it runs
        // once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    private GridView firstGrid() {
        return AppHost.firstOf(host.activity().getWindow().getDecorView(), GridView.class);
    }

    private static byte[] jpeg(int colour) {
        // A 64×48 bitmap of one colour, compressed at quality 95.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The pure colour a decoded JPEG pixel stands for (each channel rounded to 0 or 255). */
    private static int near(int pixel) {
        // JPEG shifts colours slightly, so each channel is snapped at 127. For example, a pixel of
        // (3, 250, 1) becomes (0, 255, 0), which is Color.GREEN.
        return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0, Color.blue(pixel) > 127 ? 255 : 0);
    }
}
