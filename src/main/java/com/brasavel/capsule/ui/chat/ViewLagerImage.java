/*
 * A full-screen dialog that shows an image file scaled to the screen width and closes on any
 * touch. onCreate decodes the file at path, scales it with FitTheScreenSizeImage and shows the
 * result. onStop recycles the scaled bitmap. Build it with the three-argument constructor, because
 * the two-argument one leaves path and context null and onCreate uses both.
 */
package com.brasavel.capsule.ui.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brasavel.capsule.R;

class ViewLagerImage extends Dialog {
    private Context context;
    private ImageView img;
    private Bitmap bitmap;
    private String path;

    public ViewLagerImage(Context context, int theme) {
        super(context, theme);
    }

    public ViewLagerImage(Context context, int theme, String path) {
        super(context, theme);
        this.path = path;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_chat_photo_view);
        img = (ImageView) findViewById(R.id.large_image);
        // The decoded bitmap is replaced by the scaled copy on the next lines, and only the copy
        // is recycled in onStop.
        bitmap = BitmapFactory.decodeFile(path);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        bitmap = FitTheScreenSizeImage(bitmap, width, height);
        img.setImageBitmap(bitmap);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the dialog cancels it. Returning true consumes the event.
        cancel();
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Scales the bitmap uniformly so that its width matches the screen width.
     */
    public static Bitmap FitTheScreenSizeImage(Bitmap bitmap, int screenWidth, int screenHigh) {
        // Example: a bitmap 540 by 960 on a screen 1080 wide gives a factor of 2.0 on both axes,
        // so the result is 1080 by 1920.
        int bmpWidth = bitmap.getWidth();

        float scWidth = ((float) screenWidth) / bmpWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scWidth, scWidth);
        // filter true asks for smooth scaling, and the matrix is applied to the whole source
        // rectangle.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return newBitmap;
    }
}
