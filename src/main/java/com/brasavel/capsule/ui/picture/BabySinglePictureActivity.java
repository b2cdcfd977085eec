/*
 * Shows one day's pictures full screen in a pager, starting from the Intent extras
 * "dayPictureList" and "position". initView inflates every page up front and loads each one
 * through its own Picasso Target. ImagePagerAdapter only attaches and detaches those prebuilt
 * views. updateData keeps fileId, fileUrl, fileName and fileIdArr matched to the selected page,
 * and share, delete and download all work on those fields. Delete (admins only) and the share
 * dialog's request go through SWHttpApi with the one DataCallBack, and a successful delete
 * finishes the activity with result code 1002.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.OreoFixUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StatusBarColorUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class BabySinglePictureActivity extends Activity implements View.OnClickListener {

	private Context context;
	@ViewInject(R.id.picture_pager)
	private ViewPager pager;

	@ViewInject(R.id.single_picture_delete)
	private ImageView delete;

	private Bitmap mInsertPicture;

	private String fileId;
	private String fileUrl;
	/**
	 * The selected picture's id wrapped in brackets. Both deleteBabyPicture and shareToPaipai send
	 * it in this form.
	 */
	private String fileIdArr;
	private String fileName;

	private ShareDialog shareDialog;
	private CustomAlertDialog alertDialog;

	private ImagePagerAdapter pagerAdapter;
	private ArrayList<View> viewList;
	/**
	 * Picasso holds Targets only weakly, so this list keeps each page's Target reachable until its
	 * bitmap arrives.
	 */
	private ArrayList<Target> targetList = new ArrayList<Target>();

	private User user;
	private HolderBean holderBean;

	private DataCallBack callBack;

	private ArrayList<DayPictureBean> dayPictureList;
	private int position;

	public Bitmap getmInsertPicture() {
		return mInsertPicture;
	}

	public static void setmInsertPicture(Bitmap mInsertPicture) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applies only on API 26 and only to translucent or floating themes, and it runs before
		// super.onCreate.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && OreoFixUtil.isTranslucentOrFloating(this)) {
			OreoFixUtil.fixOrientation(this);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_baby_single_picture);
		ViewUtils.inject(this);
		StatusBarColorUtils.setBaseActivityStatusBarColor(this, ContextCompat.getColor(this, R.color.white));
		context = this;

		dayPictureList = (ArrayList<DayPictureBean>) getIntent().getSerializableExtra("dayPictureList");
		position = getIntent().getIntExtra("position", 0);
		// Runs before the pager exists, so the fields already match the start page. A missing list
		// extra or an out-of-range position throws here; position defaults to 0.
		updateData(position);
		viewList = new ArrayList<View>();
		user = App.getUser(context);
		holderBean = DBAdapter.getCurrentHolder(context);
		if (holderBean != null) {
			if (holderBean.isAdmin()) {
				delete.setVisibility(View.VISIBLE);
			}
		}
		// This line sets the final visibility: GONE unless a current holder exists and is an
		// admin.
		delete.setVisibility(holderBean != null && holderBean.isAdmin() ? View.VISIBLE : View.GONE);

		callBack = new DataCallBack();
		initView();
		initDialog();
	}

	private void initView() {
		if (dayPictureList != null && dayPictureList.size() > 0) {
			for (int i = 0; i < dayPictureList.size(); i++) {
				// Every page is inflated and its image requested at once, not lazily per page.
				View view = LayoutInflater.from(context).inflate(R.layout.listitem_single_picture, null);
				final ImageView imageView = (ImageView) view.findViewById(R.id.single_picture);
				// Sets a placeholder size of full width at a 4:3 ratio until the bitmap arrives;
				// for example, a 1080px screen gives 810px of height.
				setImageSize(imageView);
				imageView.setBackgroundResource(R.drawable.bg_paipai_show_top);
				Target target = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						mInsertPicture = bitmap;
						int screenW = ScreenUtils.getScreenWidth(context);
						ViewGroup.LayoutParams params = imageView.getLayoutParams();
						// Keeps the bitmap's aspect ratio at full screen width. For example, a
						// 2000×1500 bitmap on a 1080px screen gives 1080 × 1500 / 2000 = 810.
						// Multiplying before dividing keeps the integer result precise.
						params.height = screenW * bitmap.getHeight() / bitmap.getWidth();
						params.width = screenW;
						imageView.setLayoutParams(params);
						imageView.setImageBitmap(bitmap);
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {

					}


					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				};
				targetList.add(target);
				Picasso.with(this).load(dayPictureList.get(i).getUrl()).into(target);
				viewList.add(view);
			}
		}
		pagerAdapter = new ImagePagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(pagerAdapter);
		// Set after the adapter is attached. The fields were already filled for this position in
		// onCreate.
		pager.setCurrentItem(position);

	}

	private void setImageSize(ImageView imageView) {
		int screenWidth = ScreenUtils.getScreenWidth(BabySinglePictureActivity.this);
		int screenHeight = screenWidth * 3 / 4;
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = screenHeight;
		params.width = screenWidth;
		imageView.setLayoutParams(params);
	}

	private void initDialog() {
		shareDialog = new ShareDialog(context);
		shareDialog.setShareListener(new ShareDialog.OnShareListener() {
			@Override
			public void onConfirmButtonClick(String title, String content) {
				// The dialog's request uses fileIdArr as it is at the moment of the click, meaning
				// the page selected then.
				SWHttpApi.shareToPaipai(callBack, user.getId(), holderBean.getHolderId(), fileIdArr, title, content);
			}
		});

		alertDialog = new CustomAlertDialog(context) {
			@Override
			public void onRightBtnClick() {
				// Deletes the currently selected page's picture once the dialog is confirmed.
				SWHttpApi.deleteBabyPicture(callBack, user.getId(), holderBean.getHolderId(), fileIdArr);
			}
		};
		alertDialog.setCusTitle(R.string.confirm_Delete)
				.setLeftBtnText(R.string.cancel)
				.setRightBtnText(R.string.sos_number_delete);
	}


	/**
	 * Wired by ViewUtils.inject in onCreate. Clicks on the pager itself are ignored here; taps on
	 * a page are handled by the listener set in instantiateItem.
	 */
	@OnClick({R.id.share_layout, R.id.single_picture_delete, R.id.single_picture_download, R.id.picture_pager})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.picture_pager:
				break;
			case R.id.share_layout:
				share();
				break;
			case R.id.single_picture_delete:
				alertDialog.show();
				break;
			case R.id.single_picture_download:
				// The file is written as "<fileName>.jpg" (the picture's id) in the app's download
				// folder, which is created if missing. This needs the page's picture loaded.
				String path = App.getAppSDDir() + "/download";
				File download = new File(path);
				if (!download.exists()) {
					download.mkdirs();
				}
				String file = path + "/" + fileName + ".jpg";
				// The shown page's picture (mInsertPicture holds whichever page loaded last).
				Drawable drawable = ((ImageView) viewList.get(pager.getCurrentItem())
						.findViewById(R.id.single_picture)).getDrawable();
				if (!(drawable instanceof BitmapDrawable)) {
					ToastUtil.show(this, R.string.failed);
					break;
				}
				Bitmap bitmap = Bitmap.createBitmap(((BitmapDrawable) drawable).getBitmap());
				boolean success = ImageUtils.writeToFile(file, bitmap, 100);
				if (success) {
					saveImgToGallery(file);
					ToastUtil.show(this, R.string.sucess);
				} else {
					ToastUtil.show(this, R.string.failed);
				}
				break;
		}
	}

	/**
	 * 分享操作
	 */
	private void share() {
		ArrayList<String> dataList = new ArrayList<String>();
		// Only the selected page's URL is handed to PreviewPictureActivity, as a one-element
		// "shareList".
		dataList.add(fileUrl);
		Intent intent = new Intent();
		intent.putStringArrayListExtra("shareList", dataList);
		intent.setClass(this, PreviewPictureActivity.class);
		startActivity(intent);
	}

	private void updateData(int position) {
		DayPictureBean bean = dayPictureList.get(position);
		fileId = bean.getFileId();
		fileUrl = bean.getUrl();
		fileName = bean.getFileId();
		// For example, an id of abc becomes "[abc]".
		fileIdArr = "[" + bean.getFileId() + "]";
	}

	/**
	 * 照片数据请求回调
	 */
	class DataCallBack extends BaseApi.SampleCallback {

		@Override
		public void onFailure(Exception e, ApiEnum ae, Object param) {
		}

		@Override
		public void onApiResult(boolean success, String errormsg, ApiEnum ae, ReturnBean<?> rb, Object param) {
			if (success) {
				switch (ae) {
					case SHARE_TO_PAIPAI:
						Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
						break;
					case DELETE_BABY_PICTURE: {
						Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
						//直接关闭当前页面
						Intent intent = new Intent();
						intent.putExtra("dayPictureList", dayPictureList);
						intent.putExtra("position", position);
						// Only the result code 1002 is returned; the activity closes right after
						// the success toast.
						setResult(1002);
						finish();
						break;
					}
				}

			} else {
				switch (ae) {
					case SHARE_TO_PAIPAI:
						break;
				}
			}
		}
	}


	/**
	 * Every page is a prebuilt view from viewList, and that view itself is the key object, so
	 * isViewFromObject compares by identity. instantiateItem and destroyItem add and remove the
	 * same instance from the pager.
	 */
	private class ImagePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		@Override
		public int getCount() {
			if (dayPictureList != null) {
				return dayPictureList.size();
			}
			return 0;
		}


		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final View view = viewList.get(position);
			// Tapping a picture closes the activity.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			pager.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			final View view = viewList.get(position);
			pager.removeView(view);
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


		}

		@Override
		public void onPageSelected(int arg0) {
			// Keeps the current-file fields matched to the visible page for share, delete and
			// download.
			updateData(arg0);
		}
	}

	private void log(String str) {
		Log.e("BabySinglePicture", str);
	}

	/**
	 * Draws the pager at its current size into an RGB_565 bitmap, writes it to a timestamped jpg
	 * under the app's SD folder, and offers it through a send chooser. The pager must already be
	 * laid out, because a zero width or height makes createBitmap throw.
	 */
	private void generatePicture() {
		// load bitmap
		pager.setBackgroundColor(getResources().getColor(R.color.white));
		Bitmap outBitmap = Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(outBitmap);
		pager.draw(canvas);
		Bitmap copyData = Bitmap.createBitmap(outBitmap);

		String dstPath = App.getAppSDDir() + "/" + System.currentTimeMillis() + ".jpg";
		boolean success = ImageUtils.writeToFile(dstPath, copyData, 100);
		if (success) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			File file = new File(dstPath);

			if (Build.VERSION.SDK_INT >= 24) {
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this.getApplication(), "com.cpplusworld.ezytrack.fileProvider", file));
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}

			intent.setType("image/*");
			Intent chooser = Intent.createChooser(intent, "Share screen shot");
			// The chooser opens only if some app can handle the send intent.
			if (intent.resolveActivity(getPackageManager()) != null) startActivity(chooser);
		} else {
			LogUtils.e(getString(R.string.share_error));
		}
		outBitmap.recycle();
	}

	/**
	 * Registers an existing file in MediaStore by writing its path to the DATA column, so gallery
	 * apps can list it. It returns false only when external storage is not mounted. An exception
	 * from the insert is printed, and the method still returns true.
	 */
	public boolean saveImgToGallery(String fileName) {
		// 判断sd卡是否存在
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		try {
			ContentValues localContentValues = new ContentValues();
			// 添加图片的一些描述信息
			localContentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
					System.currentTimeMillis());
			localContentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE,
					"image/jpeg");
			localContentValues.put(MediaStore.Images.ImageColumns.DATA, fileName);
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					localContentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}


}
