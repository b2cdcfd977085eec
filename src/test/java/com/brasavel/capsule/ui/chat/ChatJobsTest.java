/*
 * Drives the chat tab through scripted host steps (click, hold, type, send, page, row, wait, back)
 * and through "watch:" steps that make the server act for a watch. After each step a test checks
 * what the rows show and what the server queued for the watch. Each test logs in with its own
 * phone and watch numbers. toWatch drains the watch's queue, so a count of 1 means exactly one new
 * command since the previous check. The tests differ in the last logIn argument, which decides
 * which chat fragment and features the tab gets.
 */
package com.brasavel.capsule.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.Phone;
import com.brasavel.capsule.R;
import com.brasavel.capsule.database.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

/** The chat's jobs, from the login screen against the stand-in server, with the watch's side played by it. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends JobTest {

    /** The chat messages the watch got since the last look. */
    private List<String> toWatch(String imei) {
        return server.watchCommands(imei);
    }

    @Test
    public void voiceClipHeldIsSentAndAShortPressIsRefused() throws Exception {
        logIn("5550014001", "860000000014001", "15");
        host.run("click:rbChat");

        // A 500 ms hold is too short to keep: the app answers with the too-short toast and adds no
        // row, so msgContent stays hidden.
        host.run("hold:ivRecord=500");
        assertEquals(string(R.string.record_time_short), toast());
        assertFalse(shown("msgContent"));

        // A 2500 ms hold is kept and its length label is expected to read 3″, not 2″. With neither
        // the progress nor the failure mark left, the send has finished, and the single queued
        // command confirms it.
        host.run("hold:ivRecord=2500");
        assertTrue(shown("item_chat_img_voice"));
        assertEquals("3″", text("item_chat_tv_amr_length"));
        assertFalse(shown("item_chat_progress"));
        assertFalse(shown("item_chat_fail"));
        assertEquals(1, toWatch("860000000014001").size());
    }

    @Test
    public void voiceFromTheWatchIsDownloadedAndPlayed() throws Exception {
        logIn("5550014002", "860000000014002", "15");
        // The clip arrives while the home tab is open, so the chat tab's unread dot is checked
        // before the tab is opened.
        host.run("watch:voice:860000000014002");
        assertTrue(shown("ivUnreadChatMsg"));

        host.run("click:rbChat");
        assertEquals("1″", text("item_chat_tv_amr_length"));
        // ivUnreadFlag marks the row itself; clicking the row clears both it and the tab's dot.
        assertTrue(shown("ivUnreadFlag"));

        host.run("click:msgContent");
        assertFalse(shown("ivUnreadFlag"));
        assertFalse(shown("ivUnreadChatMsg"));
    }

    @Test
    public void pictureFromTheWatchIsShownOpenedLargeAndDeleted() throws Exception {
        logIn("5550014003", "860000000014003", "20");
        host.run("click:rbChat");
        // The picture arrives after the chat tab is open, so it is added to a live list; a null
        // drawable would mean it was never loaded.
        host.run("watch:chatpicture:860000000014003");
        ImageView picture = (ImageView) host.find("item_chat_pic");
        assertNotNull(picture.getDrawable());

        host.run("click:msgContent");
        // A plain click opens the large-picture dialog. "back" closes it before the long click,
        // after which the latest dialog must be a different one, the row's menu.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ViewLagerImage);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.run("back");

        host.run("longclick:msgContent");
        assertFalse(ShadowDialog.getLatestDialog() instanceof ViewLagerImage);
        host.run("click:" + string(R.string.sos_number_delete));
        assertEquals(string(R.string.sccg), toast());
        assertFalse(shown("msgContent"));
    }

    @Test
    public void textEmojiAndStickerGoToAnAndroidWatchAndAnEmptyTextNothing() throws Exception {
        logIn("5550014004", "860000000014004", "20");
        host.run("click:rbChat");
        host.run("click:ivText");
        // Sending with an empty field must queue nothing for the watch.
        host.run("send:etContent");
        assertTrue(toWatch("860000000014004").isEmpty());

        host.run("type:etContent=Hello");
        host.run("send:etContent");
        assertEquals("Hello", text("tv_chat_message_text"));
        assertEquals(1, toWatch("860000000014004").size());

        host.run("click:ivEmoji");
        // Picking one emoji and pressing btSend adds one more command since the previous check.
        host.run("click:ivExpre");
        host.run("click:btSend");
        assertEquals(1, toWatch("860000000014004").size());

        host.run("click:ivEmoji");
        // The first row on page 1 of the emoji pager is expected to give a sticker row and again
        // exactly one new command.
        host.run("page:emojiViewPager=1");
        host.run("row:emojiViewPager,0");
        assertTrue(shown("item_chat_img_expre"));
        assertEquals(1, toWatch("860000000014004").size());
        assertFalse(shown("item_chat_progress"));
        assertFalse(shown("item_chat_fail"));
    }

    @Test
    public void aClipHeldWhenTheWatchCallsIsDroppedNotSent() throws Exception {
        logIn("5550014008", "860000000014008", "20");
        host.run("click:rbChat");
        View record = host.find("ivRecord");
        long now = SystemClock.uptimeMillis();
        // The touch-down is dispatched by hand with no matching up, so the recording is still
        // running when the watch's call comes in.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        host.run("watch:call:860000000014008");
        host.run("wait:16000");
        host.run("watch:cancelcall:860000000014008");
        // The watch may receive other commands during the call, so only commands starting with
        // "chat:" are ruled out.
        assertFalse(toWatch("860000000014008").stream().anyMatch(c -> c.startsWith("chat:")));
        assertFalse(shown("msgContent"));
    }

    @Test
    public void anEmojiIsSentAsItsCodeOnALocaleWithOtherDigits() throws Exception {
        Locale locale = Locale.getDefault();
        logIn("5550014009", "860000000014009", "20");
        host.run("click:rbChat");
        // Locale.setDefault is process-wide, so it is changed only around the send and restored in
        // finally, even when a step throws.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            host.run("click:ivEmoji");
            host.run("click:ivExpre");
            host.run("click:btSend");
        } finally {
            Locale.setDefault(locale);
        }
        // The emoji code is expected in ASCII digits although the default locale was Arabic when
        // it was sent.
        assertEquals("101,", text("tv_chat_message_text"));
        assertEquals(1, toWatch("860000000014009").size());
    }

    @Test
    public void aMessageTheOfflineWatchRefusedIsResent() throws Exception {
        logIn("5550014005", "860000000014005", "20");
        host.run("click:rbChat");
        host.run("watch:off:860000000014005");
        host.run("click:ivText");
        host.run("type:etContent=Are you there?");
        host.run("send:etContent");
        // With the watch off, the send ends on the failure mark instead of a command.
        assertTrue(shown("item_chat_fail"));

        host.run("watch:on:860000000014005,20");
        host.run("click:item_chat_fail");
        host.run("click:" + string(R.string.dialog_send_message));
        assertFalse(shown("item_chat_fail"));
        assertFalse(shown("item_chat_progress"));
        // toWatch was not read earlier in this test, so exactly one command reached the watch
        // overall, the resent message.
        assertEquals(1, toWatch("860000000014005").size());
    }

    @Test
    public void familyGroupMessageIsSentAndOneReceived() throws Exception {
        // A second member, on its own Phone, binds the same watch and posts a group voice and a
        // group message before this device logs in.
        Phone other = new Phone(server).signUp("5550014016", "secret1");
        long watch = other.bindWatch("860000000014006", "15");
        other.groupVoice(watch);
        other.groupMessage(watch, "2", "3");
        logIn("5550014006", "860000000014006", "15");
        host.run("click:rbChat");
        host.run("page:viewpager=1");
        assertTrue(shown("ivUnreadFlag"));
        assertNotNull(((ImageView) host.find("item_chat_img_expre")).getDrawable());

        // The result is thrown away: the call only empties the queue, so the next count covers the
        // held clip alone.
        toWatch("860000000014006");
        host.run("hold:ivRecord=2000");
        assertEquals(1, toWatch("860000000014006").size());
        assertEquals(1, other.groupMessages(watch));
    }

    @Test
    public void familyChatPageShowsTheChildAsChanged() throws Exception {
        Phone parent = logIn("5550014018", "860000000014018", "15");
        host.run("watch:voice:860000000014018");
        host.run("click:rbChat");
        assertEquals(R.drawable.avatar_1_holder_girl, avatar());

        // The child is made a boy on the parent's other phone; then a second parent follows the watch, and the
        // push of it brings the watches again (and the home tab).
        long watch = DBAdapter.getCurrentHolder(app()).getHolderId();
        // The gender change is posted to the server directly, not through this app's screens. The
        // wait lets the push caused by the new binding arrive, and the second tab click redraws
        // the rows.
        parent.post("holder/v2/update.json", "memberId", String.valueOf(parent.memberId),
                "holderId", String.valueOf(watch), "gender", "male");
        new Phone(server).signUp("5550014028", "secret1").bindWatch("860000000014018", "15");
        host.run("wait:1000");
        host.run("click:rbChat");
        assertEquals(R.drawable.avatar_1_holder_boy, avatar());
    }

    /** The picture of the watch's side of the chat's first row. */
    private int avatar() {
        Drawable head = ((ImageView) host.find("item_chat_img_head")).getDrawable();
        // The head must be a BitmapDrawable. Robolectric's bitmap shadow records the resource id
        // the bitmap was decoded from, which is compared with the girl and boy holder pictures.
        return Shadows.shadowOf(((BitmapDrawable) head).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void k10WatchHasTheK10Chat() throws Exception {
        logIn("5550014007", "860000000014007", "31");
        host.run("click:rbChat");
        // The tab's fragment is found by its tag "chat". With "31" it must be K10ChatFragment,
        // which still sends a held clip as one command.
        assertTrue(((FragmentActivity) host.activity()).getSupportFragmentManager().findFragmentByTag("chat")
                instanceof K10ChatFragment);
        host.run("hold:ivRecord=2000");
        assertEquals(1, toWatch("860000000014007").size());
    }
}
