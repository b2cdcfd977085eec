/*
 * Drives video and voice calls between the app and one watch per test. The watch's side is played
 * by the watch:answer, hangup, call and cancelcall steps. Time is moved with wait steps and
 * clockOn. bothVideosShow checks through RtcEngine.current() that the engine's remote and local
 * canvases are the views placed in the call screen's layouts. countdownRuns polls a clock text,
 * and records fetches the call records through the Phone that logIn returns.
 */
package com.brasavel.capsule.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;

import com.brasavel.capsule.JobTest;
import com.brasavel.capsule.Phone;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.RtcEngine;


/** A video call to an Android watch and the calls the watch makes, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest extends JobTest {

    /**
     * The IMEI of the watch used by the first test. The other tests bind their own IMEIs written
     * inline.
     */
    private static final String IMEI = "861600000000201";

    /** The watch's video shows in the layout's first child, and the phone's camera in the other's. */
    private void bothVideosShow(String remoteLayout, String localLayout) {
        RtcEngine call = RtcEngine.current();
        // The first remote user is taken as the watch. An empty list throws
        // IndexOutOfBoundsException.
        int watch = call.getRemoteUsers().get(0);
        // assertSame checks identity: the very view the engine renders into must be the layout's
        // first child.
        assertSame(call.getRemoteCanvas(watch).view, layout(remoteLayout).getChildAt(0));
        assertSame(call.getLocalCanvas().view, layout(localLayout).getChildAt(0));
        assertTrue(call.isPreviewing());
    }

    private ViewGroup layout(String id) {
        // The id name is turned into a resource id when the test runs. An unknown name gives 0.
        return (ViewGroup) host.activity().findViewById(
                app().getResources().getIdentifier(id, "id", app().getPackageName()));
    }

    /** The countdown ticks on its own timer thread a second after the call is up: the clock shows 02:59. */
    private void countdownRuns(String id) throws Exception {
        // Polls at most 50 times with 100 ms waits, about 5000 ms in all. It stops as soon as
        // 02:59 shows, and the final assert reports the last text if it never does.
        for (int i = 0; i < 50 && !text(id).equals("02:59"); i++) {
            host.run("wait:100");
        }
        assertEquals("02:59", text(id));
    }

    private JsonArray records(Phone phone) throws Exception {
        // Posts holderId, the current holder's id, with an empty date and returns the "object"
        // array of the reply.
        return phone.post("record/list.json", "holderId",
                String.valueOf(DBAdapter.getCurrentHolder(app()).getHolderId()), "date", "").getAsJsonArray("object");
    }

    /**
     * The phone places the call, the watch answers, the countdown runs and the phone hangs up,
     * leaving one record of type 2. A second call is answered and then hung up by the watch, which
     * returns the app to the main tab and adds a second record.
     */
    @Test
    public void videoCallAnsweredThenHungUpByThePhoneAndByTheWatch() throws Exception {
        Phone phone = logIn("5551600020", IMEI, "20");
        host.run("click:row2Cloumn2Layout");
        assertTrue(host.activity() instanceof AgoraVideoActivity);
        // The "video:3" command is checked only after this 3100 ms wait.
        host.run("wait:3100");
        assertTrue(server.watchCommands(IMEI).contains("video:3"));
        host.run("watch:answer:" + IMEI);
        bothVideosShow("remote_view", "local_view");
        countdownRuns("video_time");
        host.run("click:video_end_call");
        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals(1, records(phone).size());
        // The answered video call is recorded with type 2.
        assertEquals(2, records(phone).get(0).getAsJsonObject().get("type").getAsInt());

        host.run("click:row2Cloumn2Layout");
        host.run("wait:3100");
        host.run("watch:answer:" + IMEI);
        host.run("watch:hangup:" + IMEI);
        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals(2, records(phone).size());
    }

    @Test
    public void aCallEndedUnansweredLeavesTheNextOneUp() throws Exception {
        logIn("5551600024", "861600000000241", "20");
        host.run("click:row2Cloumn2Layout");
        host.run("click:video_end_call");
        host.run("click:row2Cloumn2Layout");
        host.run("wait:3100");
        host.run("watch:answer:861600000000241");
        // Past the first call's minute of waiting for an answer.
        clockOn(57);
        // The answered second call must still be up, with both videos in place, after the clock
        // has moved.
        assertTrue(host.activity() instanceof AgoraVideoActivity);
        bothVideosShow("remote_view", "local_view");
        host.run("click:video_end_call");
    }

    /**
     * The watch calls, and the app shows IncomingActivity. The call is answered on both sides, so
     * the videos use the incoming layouts and the clock runs in incoming_video_user_name.
     */
    @Test
    public void videoCallFromTheWatchAnswered() throws Exception {
        logIn("5551600021", "861600000000211", "20");
        host.run("watch:call:861600000000211");
        assertTrue(host.activity() instanceof IncomingActivity);
        host.run("click:incoming_video_answer");
        host.run("watch:answer:861600000000211");
        bothVideosShow("incoming_remote_view", "incoming_local_view");
        countdownRuns("incoming_video_user_name");
        host.run("click:incoming_video_hangup");
        assertTrue(host.activity() instanceof MainTabActivity);
    }

    @Test
    public void voiceCallFromTheWatchRefused() throws Exception {
        logIn("5551600022", "861600000000221", "20");
        host.run("watch:call:861600000000221,voice");
        assertTrue(host.activity() instanceof IncomingActivity);
        // The channel is read from the incoming screen's intent before hanging up, because that
        // screen is gone afterwards.
        String channel = host.activity().getIntent().getStringExtra("channel");
        host.run("click:incoming_video_hangup");
        assertTrue(host.activity() instanceof MainTabActivity);
        // The refusal is checked on the signalling side for this channel.
        assertEquals(AgoraAPIOnlySignal.REFUSED, AgoraAPIOnlySignal.getInstance(null, null).getInviteState(channel));
    }

    /**
     * Cancelling from the watch must return the app to the main tab. It must also leave the music
     * stream at the volume it had before the call rang.
     */
    @Test
    public void callFromTheWatchCancelledStopsRinging() throws Exception {
        logIn("5551600023", "861600000000231", "20");
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        host.run("watch:call:861600000000231");
        assertTrue(host.activity() instanceof IncomingActivity);
        host.run("watch:cancelcall:861600000000231");
        assertTrue(host.activity() instanceof MainTabActivity);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The next call (the phone set to vibrate) rings on past the minute the cancelled one would have rung,
        // and is cancelled in its turn.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        clockOn(30);
        host.run("watch:call:861600000000231");
        clockOn(31);
        // A short wait after moving the clock, before checking that the call is still ringing.
        host.run("wait:100");
        assertTrue(host.activity() instanceof IncomingActivity);
        host.run("watch:cancelcall:861600000000231");
        assertTrue(host.activity() instanceof MainTabActivity);
    }
}
