/*
 * Shows a swipeable full-screen gallery of the pictures passed in the "pictureList" extra, opening
 * at the "position" extra. Each page view is inflated up front, and the pager adapter also listens
 * for page changes so that updateData keeps the current page's file id, URL and paipai id in
 * fields. The share, download and delete actions read those fields when they run, so they always
 * act on the page being shown. Server replies for delete and share-to-paipai come back through one
 * DataCallBack, and a successful delete sets result 1002 and closes the screen.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;

public class CenterSinglePictureActivity extends Activity implements View.OnClickListener{

    private Context context;
    @ViewInject(R.id.picture_pager)
    private ViewPager pager;
    private ArrayList<View> viewList;
    private ImagePagerAdapter pagerAdapter;
    @ViewInject(R.id.share_to_weixiaobao)
    private ImageView share2Wherecom;
    @ViewInject(R.id.center_picture_download)
    private ImageView download;
    @ViewInject(R.id.center_picture_delete)
    private ImageView delete;
    private CustomAlertDialog alertDialog;
    private ShareDialog shareDialog;
    private ArrayList<BabyZonePictureBean> pictureList;
    private int position;
    private HolderBean holderBean;
    private User user;
    /**
     * One callback instance serves both the delete and the share-to-paipai requests, and
     * onApiResult tells them apart by ApiEnum.
     */
    private DataCallBack callBack;
    /**
     * These four fields describe the currently shown picture and are overwritten by updateData on
     * every page change.
     */
    private String fileId;
    private String fileUrl;
    private long paipaiId;
    /**
     * The current file id wrapped in brackets, such as "[57]", sent as the file list of a share
     * request.
     */
    private String fileIdArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_center_single_picture);
        ViewUtils.inject(this);
        context = this;
        // Both extras must be present and position must be in range, because updateData and
        // initView index pictureList without checks.
        pictureList = (ArrayList<BabyZonePictureBean>) getIntent().getSerializableExtra("pictureList");
        position = getIntent().getIntExtra("position", 0);
        // Runs after injection because it sets visibility on the injected delete and share views.
        // Calling it here fills the fields even when the pager fires no page-selected event for
        // the first page.
        updateData(position);
        viewList = new ArrayList<View>();
        // The user and holder are read later, when a dialog button is pressed, to build the
        // request parameters.
        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        callBack = new DataCallBack();
        initView();
        initDialog();
    }

    private void initView(){
        
        // Delete and share are offered only for pictures whose bean reports space-admin rights.
        if(pictureList.get(position).isSpaceAdmin()){
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        }else{
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }
        
        // One view per picture, so viewList index i always matches pictureList index i, which
        // instantiateItem and the download action rely on.
        if(pictureList != null && pictureList.size() > 0){
            for(int i = 0; i < pictureList.size(); i++){
                View view = LayoutInflater.from(context).inflate(R.layout.listitem_single_picture, null);
                ImageView pictureView = (ImageView) view.findViewById(R.id.single_picture);
                setImageSize(pictureView);
                pictureView.setBackgroundResource(R.drawable.bg_paipai_show_top);
                // Picasso loads asynchronously, so a page's ImageView has no drawable until its
                // download finishes.
                Picasso.with(context).load(pictureList.get(i).getUrl()).into(pictureView);
                viewList.add(view);
            }
        }
        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The adapter doubles as the page listener so that swiping refreshes the current-page
        // fields.
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setCurrentItem(position);
    }

    /**
     * Sizes the image to full screen width at a 4:3 ratio, for example 1080 px wide gives 1080 * 3
     * / 4 = 810 px high.
     */
    private void setImageSize(ImageView imageView){
        int width = ScreenUtils.getScreenWidth(this);
        int height = width * 3 / 4;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = height;
        params.width = width;
        imageView.setLayoutParams(params);
        
    }
    
    /**
     * Both dialogs read the current-page fields only when their button is pressed, so they act on
     * whichever page is showing at that moment.
     */
    private void initDialog(){
        shareDialog = new ShareDialog(context);
        shareDialog.setShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onConfirmButtonClick(String desc, String content) {
                SWHttpApi.shareToPaipai(callBack, user.getId(), holderBean.getHolderId(),
                        fileIdArr, desc, content);
            }
        });
        
        alertDialog = new CustomAlertDialog(context) {
            @Override
            public void onRightBtnClick() {
                SWHttpApi.deletePaiPaiPicture(callBack, user.getId(), paipaiId, fileId);
            }
        };
        alertDialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
    }
    
    /**
     * xUtils binds these view ids to this method; tapping the root layout closes the screen, and
     * share types 1, 2 and 3 each open the preview screen with the current picture.
     */
    @OnClick({ R.id.act_center_single_picture, R.id.share_to_weixiaobao, R.id.share_to_wechat_chat,
            R.id.share_to_wechat_timeline, R.id.share_to_weibo,R.id.center_picture_download,R.id.center_picture_delete })
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_center_single_picture:
            finish();
            break;
        case R.id.share_to_weixiaobao:
            shareDialog.show();
            break;
        case R.id.share_to_wechat_chat:
            share(1);
            break;
        case R.id.share_to_wechat_timeline:
            share(2);
            break;
        case R.id.share_to_weibo:
            share(3);
            break;
        case R.id.center_picture_download:
            if(fileUrl != null){
                // The shown page's picture is written as "<fileId>.jpg" into the app's download
                // folder, as BabySinglePictureActivity does.
                File folder = new File(App.getAppSDDir() + "/download");
                // The result of mkdirs is ignored; it returns false when the folder already
                // exists, and that case still needs to go on and save.
                folder.mkdirs();
                // If Picasso has not finished loading, the drawable is null, the instanceof test
                // fails, and the user sees the failed toast.
                Drawable drawable = ((ImageView) viewList.get(pager.getCurrentItem())
                        .findViewById(R.id.single_picture)).getDrawable();
                boolean saved = drawable instanceof BitmapDrawable && ImageUtils.writeToFile(
                        new File(folder, fileId + ".jpg").getPath(), ((BitmapDrawable) drawable).getBitmap(), 100);
                Toast.makeText(context, saved ? R.string.sucess : R.string.failed, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.center_picture_delete:
            alertDialog.show();
            break;
        }
    }

    /**
     * Passes only the current picture's URL, as a one-element "shareList", together with the share
     * type, to PreviewPictureActivity.
     */
    private void share(int type){
        ArrayList<String> picturePathList = new ArrayList<>();
        picturePathList.add(fileUrl);
        Intent intent = new Intent();
        intent.putExtra("shareType", type);
        intent.putStringArrayListExtra("shareList", picturePathList);
        intent.setClass(CenterSinglePictureActivity.this, PreviewPictureActivity.class);
        startActivity(intent);
    }
    
    private class ImagePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{

        @Override
        public int getCount() {
            if(pictureList != null){
                return pictureList.size();
            }else{
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        /**
         * Reuses the pre-inflated view instead of inflating, and a tap on any page closes the
         * screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = viewList.get(position);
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
            // The view is only detached, not discarded, so it stays in viewList and can be added
            // again when the page comes back into range.
            View view = viewList.get(position);
            pager.removeView(view);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            updateData(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
        
    }
    
    /**
     * Called from onCreate and on every page selection; position must be a valid index into
     * pictureList.
     */
    private void updateData(int position){
        BabyZonePictureBean bean = pictureList.get(position);
        fileId = bean.getFileId();
        fileUrl = bean.getUrl();
        paipaiId = bean.getPaipaiId();
        fileIdArr = "[" + bean.getFileId() + "]";
        if (bean.isSpaceAdmin()) {
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        }else{
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only successful results are acted on; a failed result or a transport failure leaves the
     * screen unchanged.
     */
    class DataCallBack extends BaseApi.SampleCallback {

        @Override
        public void onApiResult(boolean ret, String errMsg, ApiEnum api, ReturnBean<?> result, Object passObj) {
            if (ret) {
                switch (api) {
                case DELETE_PAIPAI_PICTURE:
                    Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                    // Result code 1002 lets the calling screen tell that a picture was deleted.
                    setResult(1002);
                    finish();
                    break;
                case SHARE_TO_PAIPAI:
                    Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
                }
            } else {
                switch (api) {
                default:
                    break;
                }
            }
        }

        @Override
        public void onFailure(Exception e, ApiEnum what, Object passObj) {

        }
    }

}
