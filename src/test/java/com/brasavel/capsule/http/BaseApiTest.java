/*
 * Checks that a user-info call made through SWHttpApi reaches BaseApi's callback on the main
 * thread, against a MockWebServer that each test starts afresh and points App.REAL_API_HOST at.
 * Each test queues one reply, makes the call, pumps the main looper until the callback has filled
 * the shared result array, then checks the recorded request and the outcome. A reply with code "1"
 * arrives parsed as a success, another code arrives as no success with its code kept, and an HTTP
 * 500 goes to onFailure instead.
 */
package com.brasavel.capsule.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class BaseApiTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Slot 0 holds the success flag, 1 the parsed entity, 2 the exception from onFailure, and 3
     * whether the callback ran on the main looper; both callback paths set slot 3, so awaitResult
     * waits on it alone.
     */
    private final Object[] result = new Object[4];

    @Before
    public void setUp() throws Exception {
        server.start();
        // Set before any call, so the request goes to this test's mock server.
        App.REAL_API_HOST = server.url("/").toString();
        // The token that the first test expects back as "Bearer t0k3n".
        App.setAuthorization("t0k3n");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private final BaseApi.SampleCallback callback = new BaseApi.SampleCallback() {
        @Override
        public void onApiResult(boolean success, String message, ApiEnum apiInt, ReturnBean<?> entity, Object tag) {
            result[0] = success;
            result[1] = entity;
            result[3] = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFailure(Exception e, ApiEnum apiInt, Object tag) {
            result[2] = e;
            result[3] = Looper.myLooper() == Looper.getMainLooper();
        }
    };

    /**
     * Idles the main looper and sleeps 10 ms, up to 500 times (about 5 s), stopping once slot 3 is
     * set; on a timeout it returns quietly and the asserts that follow fail.
     */
    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && result[3] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void answerReachesCallbackOnMainThreadParsed() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\",\"message\":\"ok\",\"object\":{\"nickName\":\"Ann\"}}"));
        SWHttpApi.getUserInfo(callback, 7);
        awaitResult();

        RecordedRequest request = server.takeRequest();
        // The member id 7 travels in the query of the path.
        assertEquals("/member/get?memberId=7", request.getPath());
        assertEquals("Bearer t0k3n", request.getHeader("Authorization"));
        assertEquals("com.brasavel.capsule", request.getHeader("app_id"));
        assertEquals(true, result[0]);
        assertTrue((Boolean) result[3]);
        assertEquals("Ann", ((Oauth2LoginBean) ((ReturnBean<?>) result[1]).getObject()).getNickName());
    }

    @Test
    public void otherCodeIsNoSuccess() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"40102\",\"message\":\"bad token\"}"));
        SWHttpApi.getUserInfo(callback, 7);
        awaitResult();

        assertEquals(false, result[0]);
        assertEquals("40102", ((ReturnBean<?>) result[1]).getCode());
    }

    @Test
    public void non2xxReachesOnFailure() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        SWHttpApi.getUserInfo(callback, 7);
        awaitResult();

        // onApiResult never ran, so slot 0 is still null.
        assertNull(result[0]);
        // The exception message joins the status code and reason phrase with a comma.
        assertEquals("500,Server Error", ((Exception) result[2]).getMessage());
        assertTrue((Boolean) result[3]);
        assertFalse(server.getRequestCount() == 0);
    }
}
