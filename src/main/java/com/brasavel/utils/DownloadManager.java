package com.brasavel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

/**
 * Offers a new version found by the update check and, when the user accepts, has DownloadService
 * fetch and install it.
 */
public class DownloadManager {

    /** The update-check status that allows no "later". */
    public static final int STATUS_FORCED = 2;

    private static final String DOWNLOAD_SERVICE = "com.brasavel.utils.DownloadService";

    private final Context context;
    private final String downloadUrl;
    private final String content;

    public DownloadManager(Context context, String downloadUrl, String content) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.content = content;
    }

    /**
     * Remembers the new version's URL in App.isHasVersion and shows what is new. A forced update
     * can't be put off; any other status can.
     */
    public void showCheckDialog(int status, Activity activity) {
        App.isHasVersion = downloadUrl;
        if (activity.isFinishing()) {
            return;
        }
        boolean forced = status == STATUS_FORCED;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_dialog_title)
                .setMessage(content)
                .setCancelable(!forced)
                .setPositiveButton(R.string.update_dialog_now, (dialog, which) -> startDownload());
        if (!forced) {
            builder.setNegativeButton(R.string.update_dialog_later, null);
        }
        builder.show();
    }

    private void startDownload() {
        if (App.isDownload) {
            ToastUtil.show(context, R.string.update_dialog_downloading);
            return;
        }
        App.isDownload = true;
        Intent intent = new Intent().setClassName(context, DOWNLOAD_SERVICE);
        intent.putExtra("downloadUrl", downloadUrl);
        context.startService(intent);
    }
}
