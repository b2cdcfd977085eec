package com.brasavel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utility {

    public static String long2DateString(long time, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
    }

    public static int dip2px(Context context, int dp) {
        return CommonUtils.dip2px(context, dp);
    }

    /** The length of an audio file in whole seconds (rounded); 0 when it can't be read. */
    public static int getFileDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return (int) ((StringUtil.toLong(millis, 0) + 500) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    /** Opens the dialer on the number; the user places the call. */
    public static void makeCall(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Sizes the grid (and the overlay laid over it) to the full height of all its rows, for a grid inside a scrolling page. */
    public static void setGridViewHeightBasedOnChildren(GridView gridView, View overlay) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int columns = Math.max(1, gridView.getNumColumns());
        int rowCount = (adapter.getCount() + columns - 1) / columns;
        int height = gridView.getPaddingTop() + gridView.getPaddingBottom();
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int row = 0; row < rowCount; row++) {
            int rowHeight = 0;
            for (int i = row * columns; i < Math.min(adapter.getCount(), (row + 1) * columns); i++) {
                View item = adapter.getView(i, null, gridView);
                item.measure(unspecified, unspecified);
                rowHeight = Math.max(rowHeight, item.getMeasuredHeight());
            }
            height += rowHeight + (row > 0 ? gridView.getVerticalSpacing() : 0);
        }
        setHeight(gridView, height);
        if (overlay != null) {
            setHeight(overlay, height);
        }
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /** The class name of the activity on top of this app's task, or "" when there is none. */
    public static String getRunningActivityName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }
}
