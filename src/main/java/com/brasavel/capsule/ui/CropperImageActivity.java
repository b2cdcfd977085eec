/*
 * Shows the image whose path arrives in the IMAGE_PATH extra in a crop view locked to a fixed
 * aspect ratio, and on the crop button saves the cropped bitmap as a new JPEG and returns its
 * path. onCreate loads the picture once; onClick writes the file, shrinks it when it is wide, and
 * hands the path back to the caller with RESULT_CODE_IMG_URI.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;

import java.io.File;

/**
 * 
 * handle user image, cropper image
 *
 */
public class CropperImageActivity extends BaseActivity {
  
    public static final String IMAGE_PATH = "imagePath";
    
    /**
     * Result code the caller checks; the saved file's path comes back in the IMAGE_PATH extra.
     */
    public static final int RESULT_CODE_IMG_URI = 10000;
    
    private static final int ON_TOUCH = 1;

    @ViewInject(R.id.civ_image)
    private CropImageView cropImageView;
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.act_cropper, R.string.cropper_photo_tiltle, true);
	ViewUtils.inject(this);

	screenWidth = ScreenUtils.getScreenWidth(this);
	screenHeight = ScreenUtils.getScreenHeight(this);

	String imagePath = getIntent().getStringExtra(IMAGE_PATH);
	Bitmap b = null;
	// With no valid path, or if decoding yields null, the crop view is left without an image.
	if (StringUtil.isValid(imagePath)) {
	   b = ImageUtils.decodeFile(imagePath, screenWidth, screenHeight);
	}
	if (b != null) {
	    cropImageView.setImageBitmap(b);
	}
	cropImageView.setGuidelines(ON_TOUCH);
	cropImageView.setFixedAspectRatio(true);
    }

    @OnClick(value={R.id.btn_crop})
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_crop:
	    // The file is named by the current time in milliseconds, so each crop gets a new file.
	    String imagePath = App.getSdCardPath(this) + File.separator + System.currentTimeMillis() + ".jpg";
	    Bitmap b = cropImageView.getCroppedImage();
	    // With no cropped bitmap the activity finishes without calling setResult, so the caller
	    // receives RESULT_CANCELED.
	    if (b == null) {
		finish();
		return;
	    }
	    int ow = b.getWidth();
	    ImageUtils.writeToFile(imagePath, b, 90);
	    // Images 100 px wide or less are kept as written; wider ones are recompressed in place to
	    // at most 400 px, e.g. a width of 1000 gives 400 and 250 stays 250.
	    if(ow>100){
	    int size = ow > 400 ? 400 : ow;
	    ImageUtils.compressImage(imagePath, imagePath, size, size, 80);
	    }
	    Intent data = new Intent();
	    data.putExtra(IMAGE_PATH, imagePath);
	    setResult(RESULT_CODE_IMG_URI,data);
	    finish();

	    break;
	}
    }

}
