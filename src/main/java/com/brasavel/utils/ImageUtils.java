package com.brasavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /** How a load of an image into a view of type T went. */
    public interface ImageLoadCallback<T extends View> {
        void onLoadingStarted(String uri, View container);

        void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from);

        void onLoadFailed(T container, String uri, Drawable failDrawable);
    }

    /** The image file decoded no larger than needed for width x height (whole power-of-two steps); null if unreadable. */
    public static Bitmap decodeFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (width > 0 && height > 0
                && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Writes the bitmap as PNG for a .png path, else as JPEG at quality; false when it can't be written. */
    public static boolean writeToFile(String path, Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Scales the image at src down to fit width x height (keeping its shape) and writes it to dst. */
    public static boolean compressImage(String src, String dst, int width, int height, int quality) {
        Bitmap bitmap = decodeFile(src, width, height);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight()));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true) : bitmap;
        return writeToFile(dst, scaled, quality);
    }

    /** Shows the image file at path in the view, decoded for the view's size (the screen width before layout). */
    public static void displayImage(Context context, ImageView imageView, String path) {
        int width = imageView.getWidth() > 0 ? imageView.getWidth() : ScreenUtils.getScreenWidth(context);
        int height = imageView.getHeight() > 0 ? imageView.getHeight() : width;
        Bitmap bitmap = decodeFile(path, width, height);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
