/*
 * Sends a file to the upload endpoint as a multipart form, and saves a URL's body to a file under
 * the app directory, both with the shared OkHttp client. Each call runs its request off the main
 * thread and posts the outcome back to the main thread, so callbacks may touch the UI.
 */
package com.brasavel.capsule.http;

import android.os.Handler;
import android.os.Looper;

import com.brasavel.capsule.base.App;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Upload to and download from the file host (App.REAL_FILE_HOST). An upload posts the file under its
 * object key; the host answers with the file's URL.
 */
public class FileApi extends BaseApi {

    /**
     * extra comes back unchanged in either call, so one callback can tell uploads apart.
     */
    public interface UploadCallback {
        void onSuccess(String objectKey, Object extra);

        void onFailure(Exception e, Object extra);
    }

    /**
     * The form carries the object key and the file's bytes under the file's own name, with the
     * headers createRequestParams builds.
     */
    public static void uploadFileAsync(String objectKey, String path, final UploadCallback callback, final Object extra) {
        File file = new File(path);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", objectKey)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request.Builder builder = new Request.Builder().url(ApiEnum.UPLOAD_FILE.getUrl()).post(body);
        for (Map.Entry<String, String> header : createRequestParams().getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        // OkHttp calls back on its own threads; this handler moves the results to the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        GetOkhttpClient.getInstance().newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e, extra);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply becomes an IOException such as "404,Not Found", so
                        // callers see a single failure path.
                        throw new IOException(response.code() + "," + response.message());
                    }
                    // The whole body text is taken as the URL and given to onSuccess in its
                    // objectKey parameter.
                    final String url = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(url, extra);
                        }
                    });
                } catch (IOException e) {
                    // Reuses this callback's onFailure, which posts the error to the main thread.
                    onFailure(call, e);
                } finally {
                    // Closed on success and on failure alike.
                    response.close();
                }
            }
        });
    }

    /**
     * Downloads url into App.getAppSDDir()/fileName; the callback gets the saved file's path.
     */
    public static void downloadFile(final Callback callback, final String url, final String fileName) {
        // A plain GET: no headers are added here.
        Request request = new Request.Builder().url(url).build();
        final Handler handler = new Handler(Looper.getMainLooper());
        GetOkhttpClient.getInstance().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e, ApiEnum.DOWNLOAD_FILE, fileName);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException(response.code() + "," + response.message());
                    }
                    // fileName may name subfolders; mkdirs creates them and its result is ignored,
                    // and an existing file of that name is overwritten.
                    final File file = new File(App.getAppSDDir(), fileName);
                    file.getParentFile().mkdirs();
                    okio.BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(file));
                    try {
                        // Streams the body to disk without holding it all in memory.
                        sink.writeAll(response.body().source());
                    } finally {
                        // Closed even when writing fails, before the response itself is closed.
                        sink.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(file.getAbsolutePath(), ApiEnum.DOWNLOAD_FILE, fileName);
                        }
                    });
                } catch (IOException e) {
                    onFailure(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }
}
