/*
 * Unit tests for the CommonUtils date helpers and its account string transform, run under
 * Robolectric for a Context and system settings. A server date string must survive conversion to
 * millis and back. formatDate must show only the time for today and the date and time for other
 * days, and the account transform must round-trip.
 */
package com.brasavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void serverDatesReadAndWriteBack() {
        String date = "2024-03-05 07:08:09";
        long millis = CommonUtils.getDateLong(date);
        assertEquals(date, CommonUtils.time2Date(millis, "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2024-03-05", CommonUtils.getNowDateYMD(new java.util.Date(millis)));
        // Text that cannot be read as a date gives 0 and no exception.
        assertEquals(0, CommonUtils.getDateLong("yesterday"));
    }

    @Test
    public void messageTimeShowsTheDateOnlyForOtherDays() {
        Context context = RuntimeEnvironment.getApplication();
        // Forces the 24-hour setting so that "09:30" does not depend on the device's time format.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        Calendar today = Calendar.getInstance();
        // Only the hour and minute are set, keeping today's date, so formatDate takes its same-day
        // branch.
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 30);
        assertEquals("09:30", CommonUtils.formatDate(context, today.getTimeInMillis()));
        long earlier = CommonUtils.getDateLong("2020-01-02 09:30:00");
        assertEquals("2020-01-02 09:30", CommonUtils.formatDate(context, earlier));
    }

    @Test
    public void accountTransformRoundTrips() {
        String account = "parent.one@mail.example";
        String sent = CommonUtils.respaceAtoJ(account);
        // The sent form holds no '@', and respaceJtoA restores it exactly. An account without '@'
        // is passed through unchanged.
        assertFalse(sent.contains("@"));
        assertEquals(account, CommonUtils.respaceJtoA(sent));
        assertEquals("13800138000", CommonUtils.respaceAtoJ("13800138000"));
    }
}
