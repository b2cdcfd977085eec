/*
 * Shows one image from the "url" extra, titled with the "nickname" extra, and lets the user save
 * it. Picasso loads the bitmap into a strongly held Target. On success the download button appears
 * and the bitmap goes into a static field shared by all instances. Tapping download writes a copy
 * as a JPEG under the app's SD directory, named from the "imei" and "date" extras, and registers
 * it in MediaStore; a tap on any other view routed here closes the activity.
 */
package com.brasavel.capsule.ui.msg;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.io.File;
import java.util.Date;

public class PhotoViewActivity extends BaseActivity {

    /**
     * Static, so it outlives this instance; onDestroy sets it back to null.
     */
    private static Bitmap mInsertPicture;

    public Bitmap getmInsertPicture() {
        return mInsertPicture;
    }

    public static void setmInsertPicture(Bitmap mInsertPicture) {
        PhotoViewActivity.mInsertPicture = mInsertPicture;
    }

    private String fileName;
    private ImageView mDownLoadImageView;
    // Held strongly here because Picasso keeps only a weak reference to a Target.
    private Target mTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_view, R.string.image, true);
        ProgressHUD.showProgress(this, R.string.loading, false);
        Extras.NEED_REFRESH = false;
        String url = getIntent().getStringExtra("url");
        String time = getIntent().getStringExtra("date");
        String imei = getIntent().getStringExtra("imei");
        String name = getIntent().getStringExtra("nickname");
        mDownLoadImageView = (ImageView) findViewById(R.id.ivDownload);
        if (StringUtil.isEmpty(name)) {
            setTitle(R.string.image);
        } else {
            setTitle(name);
        }
        // Produces names of the form <imei>_yyyyMMddHHmmss, so the same device and time write to
        // the same file.
        fileName = imei + "_" + CommonUtils.time2Date(CommonUtils.getDateLong(time), "yyyyMMddHHmmss");
        final ImageView mImageView = (ImageView) findViewById(R.id.ivPhoto);
        final int screenWidth = ScreenUtils.getScreenWidth(this);
        final ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.width = screenWidth;
        // Sets a 4:3 placeholder until the image arrives; a screen 1080 pixels wide gets a height
        // of 1080 × 480 / 640 = 810.
        lp.height = screenWidth * 480 / 640;
        mImageView.setLayoutParams(lp);

        Picasso.with(this).load(url).into(mTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                //加载图片成功后显示下载按钮。
                mDownLoadImageView.setVisibility(View.VISIBLE);
                // Dismisses the loading dialog opened in onCreate.
                ProgressHUD.dismissProgress(PhotoViewActivity.this);
                lp.width = screenWidth;
                // Once loaded, the height wraps the bitmap and the maximum height keeps its aspect
                // ratio; a 1080-wide screen and a 640 × 480 bitmap give 1080 × 480 / 640 = 810.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mImageView.setLayoutParams(lp);
                LogUtils.e("屏幕宽度:" + screenWidth + ";照片宽:" + bitmap.getWidth() + ";高" + bitmap.getHeight());
                mImageView.setMaxWidth(screenWidth);
                mImageView.setMaxHeight(screenWidth * bitmap.getHeight() / bitmap.getWidth());
                // Kept for onClick, which saves this bitmap.
                mInsertPicture = bitmap;
                mImageView.setImageBitmap(mInsertPicture);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setmInsertPicture(null);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the exit animation after finishing.
        overridePendingTransition(R.anim.dialog_exit, 0);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.ivDownload) {
            String dir = App.getAppSDDir() + "/download";
            File fileDir = new File(dir);
            if (!fileDir.exists()) {
                // Creates the download directory, including missing parents, on first use.
                fileDir.mkdirs();
            }

            String path = dir + "/" + fileName + ".jpg";
            // The download button is shown in onBitmapLoaded, which also sets mInsertPicture; a
            // copy of that bitmap is written at quality 100.
            if (ImageUtils.writeToFile(path, Bitmap.createBitmap(mInsertPicture), 100)) {
                saveImgToGallery(path);
                ToastUtil.show(this, R.string.sucess);
            } else {
                ToastUtil.show(this, R.string.failed);
            }

        } else {
            finish();
        }

    }

    public boolean saveImgToGallery(String path) {
        boolean saved = false;
        // Returns false only when external storage is not mounted; an exception from the insert is
        // printed and true is still returned.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return saved;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The new row points at the file already written, with the current time as the date
            // taken.
            values.put(MediaStore.Images.ImageColumns.DATA, path);
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saved = true;
        return saved;
    }
}
