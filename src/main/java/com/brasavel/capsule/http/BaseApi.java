/*
 * Sends API requests through OkHttp and delivers each result back to the caller on the Android
 * main thread. doRequest turns an ApiEnum and a parameter map into either a GET with a query
 * string or a POST with a form body, adds shared headers, and enqueues the call with a
 * StringCallback. StringCallback reads the response body and parses it with JsonUtil into the
 * ApiEnum's type token, except when that type is String or the URL is the file host. It then posts
 * onSuccess or onFailure to the main looper. SampleCallback folds these outcomes into a single
 * onApiResult call that depends on the server code "1".
 */
package com.brasavel.capsule.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.utils.JsonUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class BaseApi {

    public static final int NORMAL_API = 0;

    public static final int FILE_API = 1;

    public static final int OTHER_API = -1;

    /**
     * These are server result codes that callers can compare with ReturnBean.getCode().
     * isSuccessResult itself treats only "1" as success.
     */
    public static final String HASREGITER = "20001";

    public static final String NOHASMEMBER = "20002";

    public static final String HAS_INVITATION = "30002";

    /**
     * The value is 20,000 ms, used by getHttp as the HttpUtils timeout. The OkHttp path uses
     * whatever client GetOkhttpClient returns.
     */
    private static final int TIMEOUT = 1000 * 20;

    private static HttpUtils httpUtils;

    /**
     * Holds the package name captured by init and stays null until init runs. createRequestParams
     * skips the app_id header while it is empty.
     */
    private static String appId;

    /**
     * Each outcome arrives together with its ApiEnum and the caller's tag, so one callback object
     * can serve several requests and still tell them apart.
     */
    public interface Callback {
        /**
         * 正常结果
         *
         * @param result
         * @param apiInt
         */
        void onSuccess(Object result, ApiEnum apiInt, Object tag);

        /**
         * Error
         *
         * @param e
         * @param apiInt
         */
        void onFailure(Exception e, ApiEnum apiInt, Object tag);
    }

    public interface AdvancedCallback extends Callback {
        /**
         * request start
         *
         * @param apiInt
         */
        void onStart(ApiEnum apiInt, Object tag);

        /**
         * handle upload progress
         *
         * @param total
         * @param current
         * @param apiInt
         */
        void onLoading(long total, long current, ApiEnum apiInt, Object tag);
    }

    /**
     * Call this before doRequest or createRequestParams, since both send appId as the app_id
     * header.
     */
    public static void init(Context context) {
        appId = context.getPackageName();
    }

    /**
     * Adapter that turns onSuccess into a single onApiResult call and gives onStart and onLoading
     * empty bodies. Subclasses supply onApiResult and Callback's onFailure.
     */
    public static abstract class SampleCallback implements AdvancedCallback {
        /**
         * 服务器API返回结果
         *
         * @param success
         * @param message
         * @param apiInt
         */
        public abstract void onApiResult(boolean success, String message, ApiEnum apiInt, ReturnBean<?> entity, Object tag);

        public void onFailure(HttpException e, ApiEnum apiInt, Object tag) {
            onApiResult(false, e.getMessage(), apiInt, null, tag);
        }

        @Override
        public void onSuccess(Object result, ApiEnum apiInt, Object tag) {
            if (BaseApi.isSuccessResult(result)) {
                ReturnBean<?> entity = (ReturnBean<?>) result;
                onApiResult(true, entity.getMessage(), apiInt, entity, tag);
            } else if (result != null) {
                ReturnBean<?> entity = (ReturnBean<?>) result;
                onApiResult(false, entity.getMessage(), apiInt, entity, tag);
            } else {
                onApiResult(false, "Json Error", apiInt, (ReturnBean<?>) result, tag);
            }
        }

        @Override
        public void onStart(ApiEnum apiInt, Object tag) {
        }

        @Override
        public void onLoading(long total, long current, ApiEnum apiInt, Object tag) {
        }
    }

    /**
     * Builds one shared xUtils client on first use and returns it on every later call. It uses the
     * 20 s timeout, sets both cache expiries to 0 so no cached response is reused, and uses the
     * default SSL socket factory.
     */
    protected static HttpUtils getHttp() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configTimeout(TIMEOUT);
            httpUtils.configCurrentHttpCacheExpiry(0);
            httpUtils.configDefaultHttpCacheExpiry(0);
            httpUtils.configSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        }
        return httpUtils;
    }

    /**
     * Creates fresh xUtils parameters that carry the app_id header only once init has stored a
     * package name.
     */
    protected static RequestParams createRequestParams() {
        RequestParams requestParams = new RequestParams();
        if (!TextUtils.isEmpty(appId)) {
            requestParams.addHeader("app_id", appId);
        }
        return requestParams;
    }

    /**
     * Does nothing when param is null or empty: no request is sent and the callback is never
     * called. Every parameter value is turned into text with toString(), so a null value throws
     * NullPointerException before anything is sent.
     */
    protected static void doRequest(final ApiEnum apiInt, Map<String, Object> param, Callback cb, final Object tag) {
        if (param != null && param.size() > 0) {
            Request build = null;
            StringBuilder url = new StringBuilder(apiInt.getUrl());
            if (apiInt.getMethod() == HttpRequest.HttpMethod.GET) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    // The first parameter gets "?" unless the base URL already has one, and every
                    // later parameter gets "&". Example: base /a with {x=1, y="b c"} becomes
                    // /a?x=1&y=b+c, because URLEncoder turns the space into "+". The order of
                    // parameters follows the map's iteration order.
                    if (url.toString().contains("?")) {
                        url.append(String.format("&%s=%s", encode(entry.getKey()), encode(entry.getValue().toString())));
                    } else {
                        url.append(String.format("?%s=%s", encode(entry.getKey()), encode(entry.getValue().toString())));
                    }
                }
                // Authenticated calls carry these shared headers. Authorization is the token from
                // App with "Bearer " in front of it.
                build = new Request.Builder().url(url.toString())
                        .addHeader("app_id", appId)
                        .addHeader("client_id", "YOUR_CLIENT_ID")
                        .addHeader("version", App.getVersion())
                        .addHeader("Authorization", "Bearer " + App.getAuthorization())
                        .addHeader("lang", App.getLang())
                        .addHeader("timezone", App.getTimezone())
                        .build();
            } else if (apiInt.getMethod() == HttpRequest.HttpMethod.POST) {
                try {
                    FormBody.Builder formbuilder = new FormBody.Builder();
                    for (Map.Entry<String, Object> entry : param.entrySet()) {
                        formbuilder.add(entry.getKey(),entry.getValue().toString());
                    }
                    // The OAuth2 login POST sends only the app_id header. Every other POST also
                    // sends the client, version, bearer token, language and timezone headers.
                    if (apiInt == ApiEnum.OAUTH2_LOGIN) {
                        build = new Request.Builder().url(url.toString()).addHeader("app_id", appId)
                                .post(formbuilder.build())
                                .build();
                    } else {
                        build = new Request.Builder().url(url.toString())
                                .addHeader("app_id", appId)
                                .addHeader("client_id", "YOUR_CLIENT_ID")
                                .addHeader("version", App.getVersion())
                                .addHeader("Authorization", "Bearer " + App.getAuthorization())
                                .addHeader("lang", App.getLang())
                                .addHeader("timezone", App.getTimezone())
                                .post(formbuilder.build())
                                .build();
                    }

                } catch (Exception e) {
                    // A failure while building the form is only logged. It leaves build null, and
                    // the check below then throws a NullPointerException that names the method and
                    // the API.
                    e.printStackTrace();
                }
            } else {
                // Only GET and POST are handled. Any other method set in ApiEnum is rejected
                // before anything is sent.
                throw new UnsupportedOperationException(
                        "Unsupport method:" + apiInt.getMethod().name() + " for API:" + apiInt.name());
            }

            if (build == null) {
                throw new NullPointerException(
                        "Request null:" + apiInt.getMethod().name() + " for API:" + apiInt.name());
            }
            // enqueue runs the call on OkHttp's dispatcher thread. StringCallback then moves each
            // outcome onto the main thread together with the caller's tag.
            GetOkhttpClient.getInstance().newCall(build).enqueue(new StringCallback(cb, apiInt, tag));
        }
    }

    /**
     * Encodes the value in UTF-8 form encoding. The catch can only run if UTF-8 were unavailable,
     * and then the unencoded value is returned.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }

    /**
     * Builds a label such as Foo.bar(L:42) from the stack frame at the given index, with the
     * package prefix removed. An index outside the stack returns "BaseApi".
     */
    private static String generateTag(int index) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (index >= 0 && index < sts.length) {
            StackTraceElement tag = sts[index];
            String className = tag.getClassName();
            return String.format("%s.%s(L:%d)", className.substring(className.lastIndexOf(".") + 1), tag.getMethodName(),
                    tag.getLineNumber());
        }
        return "BaseApi";
    }

    /**
     * Returns true only for a ReturnBean whose code is exactly the string "1". Null, any other
     * type and any other code all give false.
     */
    public static boolean isSuccessResult(Object o) {
        if (o != null && o instanceof ReturnBean<?>) {
            String code = ((ReturnBean<?>) o).getCode();
            return "1".equals(code);
        }
        return false;
    }

    /**
     * Bridges OkHttp's background callbacks to a Callback. Each outcome is posted through a
     * Handler on the main looper, so the callback methods run on the UI thread.
     */
    public static class StringCallback implements okhttp3.Callback {
        private Callback callback;
        private ApiEnum apiInt;
        private Object tag;

        /**
         * With this constructor tag stays null, so the callback receives a null tag.
         */
        public StringCallback(Callback callback, ApiEnum apiInt) {
            this.callback = callback;
            this.apiInt = apiInt;
        }

        public StringCallback(Callback callback, ApiEnum apiInt, Object tag) {
            this(callback, apiInt);
            this.tag = tag;
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            final Handler handler = new Handler(Looper.getMainLooper());
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e, apiInt, tag);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, final Response response) {
            final Handler handler = new Handler(Looper.getMainLooper());
            try {
                if (response.isSuccessful()) {
                    // The body is read here on the background thread. string() consumes the body,
                    // so the text is captured once in this final local and reused inside the
                    // posted Runnable.
                    final String result = response.body().string();
                    final Type t = apiInt.getTypeToken().getType();
                    // A missing Type, or a String type, skips JSON parsing and passes the raw body
                    // text to onSuccess.
                    if (t == null || "class java.lang.String".equals(t.toString())) {
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(result, apiInt, tag);
                                }
                            });
                        }
                    } else {
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Responses whose URL is the file host are also passed as raw
                                    // text, whatever the type token says. All other responses go
                                    // through JsonUtil.toBean with the token's Type.
                                    if (App.REAL_FILE_HOST.equals(apiInt.getUrl())) {
                                        callback.onSuccess(result, apiInt, tag);
                                    } else {
                                        callback.onSuccess(JsonUtil.toBean(result, t), apiInt, tag);
                                    }
                                    if (response != null && response.body() != null) {
                                        response.body().close();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // On a non-2xx status the body is closed and onFailure receives an
                    // IllegalStateException whose message is "code,message", for example "404,Not
                    // Found".
                    if (response.body() != null) {
                        response.body().close();
                    }
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new IllegalStateException(response.code() + "," + response
                                        .message()), apiInt, tag);
                            }
                        });
                    }
                }
            } catch (final Exception e) {
                // Any exception thrown while reading the body or looking up the type token, such
                // as an IOException from string(), is reported through onFailure on the main
                // thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e, apiInt, tag);
                        }
                    });
                }
            }
        }
    }
}
