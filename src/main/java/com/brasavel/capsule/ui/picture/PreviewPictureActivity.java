/*
 * Previews the image URLs passed in the "shareList" extra as a grid of 4:3 tiles. Pressing the
 * title bar's right button draws the grid into one bitmap, saves it as a timestamped JPEG under
 * the app directory, and offers it through a system share chooser. On API 24 and above the file is
 * exposed through a FileProvider content URI instead of a file URI. The saved bitmap is held until
 * onDestroy recycles it.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

public class PreviewPictureActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    @ViewInject(R.id.share_picture_list)
    private GridView pictureList;
    private ArrayList<String> shareList;
    private GridViewAdapter adapter;
    /**
     * Screen width minus 20 dp, for example 1080 px at density 3 gives 1080 - 60 = 1020 px, and
     * setLayout then gives a tile height of 765 px.
     */
    private int imageWidth;
    private Bitmap bitmap;
    private User user;
    private HolderBean holder;
    private Typeface typeface;
    
    /**
     * The current holder's id is appended in onCreate only when a holder exists.
     */
    private String shareUrl = "http://share.example/?holderId=";

    private String contentUrl = "http://files.example/paipai/k7.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_preview_picture, R.string.preview, R.string.share,
                this, true);
        ViewUtils.inject(this);
        context = this;
        // Must be non-null, since the grid adapter's getCount reads its size directly.
        shareList = getIntent().getStringArrayListExtra("shareList");
        imageWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPxInt(context, 20.0F);
        user = App.getUser(context);
        holder = DBAdapter.getCurrentHolder(context);
        if (holder != null) {
            shareUrl = shareUrl + holder.getHolderId();
        }
        // This is the inner GridViewAdapter below, which shadows the package-level class of the
        // same name.
        adapter = new GridViewAdapter();
        pictureList.setAdapter(adapter);
    }

    @OnClick({ R.id.act_abs_btn_right })
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_abs_btn_right:
            generatePicture();
            break;
        }
    }
    
    private void generatePicture(){
        // RGB_565 has no alpha channel, so a white background keeps transparent areas of the grid
        // from turning black in the captured image.
        pictureList.setBackgroundColor(getResources().getColor(R.color.white));
        // Captures the grid at its current laid-out size, so only the tiles the GridView has drawn
        // appear.
        Bitmap stitchBitmap = Bitmap.createBitmap(pictureList.getWidth(), pictureList.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(stitchBitmap);
        pictureList.draw(canvas);
        // Keeps a separate copy in the field, so the temporary stitchBitmap can be recycled at the
        // end while the copy lives until onDestroy.
        bitmap = Bitmap.createBitmap(stitchBitmap);
        // Naming the file by the current time in milliseconds gives each capture its own file
        // name.
        String path = App.getAppSDDir() + "/" + System.currentTimeMillis() + ".jpg";
        boolean saveRet = ImageUtils.writeToFile(path, bitmap, 100);
        if(saveRet){
            Intent shareIntent = new Intent("android.intent.action.SEND");
            File fileDir = new File(path);
            if(Build.VERSION.SDK_INT >= 24) {
                Uri fileUri = FileProvider.getUriForFile(getApplication(),"com.cpplusworld.ezytrack.fileProvider",fileDir);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            }else{
                Uri fileUri = Uri.fromFile(fileDir);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            }
            shareIntent.setType("image/*");
            Intent shareIntentChoose = Intent.createChooser(shareIntent, "Share screen shot");
            // This if governs the startActivity below, so if no app can take an image share,
            // nothing is launched.
            if (shareIntent.resolveActivity(getPackageManager()) != null)
            
            startActivity(shareIntentChoose);
        }else{
            LogUtils.e(getString(R.string.share_error));
        }
        stitchBitmap.recycle();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives each tile the shared width and a 4:3 height, and runs on every bind because recycled
     * views arrive with whatever params they had before.
     */
    private void setLayout(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = imageWidth;
        params.height = params.width * 3 / 4;
        view.setLayoutParams(params);
    };

    class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return shareList.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A view holder cached in the view's tag avoids repeating findViewById when
            // convertView is recycled.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.listitem_gridview_share, parent, false);
                holder = new ViewHolder();
                holder.picture = (ImageView) convertView.findViewById(R.id.gridView_share);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String path = shareList.get(position);
            Picasso.with(PreviewPictureActivity.this).load(path).into(holder.picture);
            setLayout(holder.picture);
            return convertView;
        }

        class ViewHolder {
            ImageView picture;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(bitmap != null){
            bitmap.recycle();
        }
    }
    
    private void log(String msg){
        Log.e("PreviewPictureActivity", msg);
    }
}
