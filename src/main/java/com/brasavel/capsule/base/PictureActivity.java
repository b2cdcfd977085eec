/*
 * Runs a picture pick as a chain of activity results. showPopupMenu opens the choice screen, whose
 * result starts either the camera or the album picker; each of those leads to the crop screen, and
 * the crop result delivers a file path to handleTakePicture. The camera writes into cameraFile, a
 * new JPEG in the app's folder, and its path is kept in instance state so it survives the screen
 * being recreated while the camera is open. Album images are first copied into the same folder, so
 * the crop screen always receives a file path.
 */
package com.brasavel.capsule.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.brasavel.capsule.ui.CropperImageActivity;
import com.brasavel.capsule.ui.HeadImageChoiceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A screen that takes a picture (camera or album), lets the user crop it, and hands the cropped
 * file's path to handleTakePicture.
 */
public abstract class PictureActivity extends BaseActivity {

    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile fails.
     */
    public static final String FILE_PROVIDER = "com.cpplusworld.ezytrack.fileProvider";

    /**
     * The four steps have distinct request codes so that onActivityResult can tell them apart.
     */
    private static final int REQUEST_MENU = 7001;
    private static final int REQUEST_CAMERA = 7002;
    private static final int REQUEST_ALBUM = 7003;
    private static final int REQUEST_CROP = 7004;

    private File cameraFile;

    public abstract void handleTakePicture(String path);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            // Saves the path so cameraFile can be rebuilt if the screen is recreated while the
            // camera is in front.
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String path = savedInstanceState.getString("cameraFile");
        if (path != null) {
            cameraFile = new File(path);
        }
    }

    /** Asks camera or album (HeadImageChoiceActivity's results: 2 camera, 3 album, 1 dismiss). */
    public void showPopupMenu() {
        startActivityForResult(new Intent(this, HeadImageChoiceActivity.class), REQUEST_MENU);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MENU && resultCode == 2) {
            // The file is named from the millisecond clock, so each shot gets a new file.
            cameraFile = new File(App.getSdCardPath(this), System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER, cameraFile);
            // The camera receives a content URI with write permission and saves the full picture
            // there. It may return no image data, which is why the path is read back from
            // cameraFile.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA);
        } else if (requestCode == REQUEST_MENU && resultCode == 3) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_ALBUM);
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            crop(cameraFile.getAbsolutePath());
        } else if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // copyToFile returns null on failure, and crop then does nothing.
            crop(copyToFile(data.getData()));
        } else if (requestCode == REQUEST_CROP && resultCode == CropperImageActivity.RESULT_CODE_IMG_URI && data != null) {
            // Only the crop screen's own result code counts; a cancel leaves handleTakePicture
            // uncalled.
            handleTakePicture(data.getStringExtra(CropperImageActivity.IMAGE_PATH));
        }
    }

    private void crop(String path) {
        if (path != null) {
            startActivityForResult(new Intent(this, CropperImageActivity.class)
                    .putExtra(CropperImageActivity.IMAGE_PATH, path), REQUEST_CROP);
        }
    }

    private String copyToFile(Uri uri) {
        File file = new File(App.getSdCardPath(this), System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | NullPointerException e) {
            // A null stream from openInputStream surfaces here as a NullPointerException. Any
            // failure returns null, and a partly written file is left in place.
            return null;
        }
    }
}
