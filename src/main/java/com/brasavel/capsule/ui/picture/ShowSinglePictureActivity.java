/*
 * Shows one picture from the "PaipaiPictureBean" extra: the image at full width and 4:3 height,
 * with its title and description. When a user is logged in, opening the screen sends a view
 * request, and the favor button sends a favor request for the same paipai id and file id. Only a
 * successful favor reply produces feedback, a success toast.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ScreenUtils;

public class ShowSinglePictureActivity extends Activity implements View.OnClickListener{

    private Context context;
    @ViewInject(R.id.single_picture)
    private ImageView picture;
    @ViewInject(R.id.single_picture_title)
    private TextView title;
    @ViewInject(R.id.single_picture_content)
    private TextView content;
    private DataCallBack callBack;
    private User user;
    private PaipaiPictureBean paipaiPictureBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_show_single_picture);
        ViewUtils.inject(this);
        context = this;
        // Must be present, since showData and both requests read it without null checks.
        paipaiPictureBean = (PaipaiPictureBean)getIntent().getSerializableExtra("PaipaiPictureBean");
        user = App.getUser(this);
        // The layout params are set before showData starts the image load, for example 1080 px
        // wide gives 1080 * 3 / 4 = 810 px high.
        initImageSize();
        showData();
        // Created after showData but before the view request, which needs it.
        callBack = new DataCallBack();
        // The requests need the user's id, so without a logged-in user the picture is only
        // displayed.
        if(user != null){
            SWHttpApi.viewSinglePicture(callBack, user.getId(), paipaiPictureBean.getPaipaiId(),
                    paipaiPictureBean.getFileId());
        }
    }
    
    
    private void showData(){
        Picasso.with(ShowSinglePictureActivity.this).load(paipaiPictureBean.getUrl())
        .into(picture);
        title.setText(paipaiPictureBean.getTitle());
        content.setText(paipaiPictureBean.getDesc());
    }

    private void initImageSize(){
        int width = ScreenUtils.getScreenWidth(this);
        int height = width * 3 / 4;
        ViewGroup.LayoutParams params = picture.getLayoutParams();
        params.width = width;
        params.height = height;
        picture.setLayoutParams(params);
    }

    /**
     * Tapping the root layout closes the screen.
     */
    @OnClick({ R.id.act_show_single_picture,R.id.single_picture_favor})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_show_single_picture:
            finish();
            break;
        case R.id.single_picture_favor:
            if(user != null){
                SWHttpApi.favorShowPicture(callBack, user.getId(), paipaiPictureBean.getPaipaiId(),
                        paipaiPictureBean.getFileId());
            }
            break;

        }
    }

    /**
     * The view request's reply falls to the default case, so only a successful favor reply shows
     * anything.
     */
    class DataCallBack extends BaseApi.SampleCallback{
        @Override
        public void onApiResult(boolean ret, String errMsg, ApiEnum api, ReturnBean<?> result, Object passObj) {
            if(ret){
                switch(api){
                case FAVOR_SHOW_PICTURE:
                    Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                    break;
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
