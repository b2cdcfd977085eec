/*
 * Binds DayPictureBean thumbnails into square grid cells of a given pixel width. In choose state a
 * tap toggles the picture's selection, which is kept both on the bean and in BabyPictureActivity's
 * select list, and that list is capped at nine pictures. Outside choose state a tap opens
 * BabySinglePictureActivity with the whole list and the tapped position, as request 1002.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.recyclerloadandrefresh.library.BaseViewHolder;
import com.recyclerloadandrefresh.library.CommonAdapter;
import com.squareup.picasso.Picasso;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.DayPictureBean;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends CommonAdapter<DayPictureBean> {

    /**
     * setChooseState only changes this flag; existing cells change only when convert runs for them
     * again.
     */
    private boolean isChooseState;
    private Context mContext;
    /**
     * The same list given to the base adapter, and it is also sent to the single-picture screen,
     * so it must be an ArrayList of Serializable beans.
     */
    private List<DayPictureBean> dayPictureList;
    /**
     * Side length in pixels used for both the width and the height of each cell.
     */
    private int mWidth;
    
    public GridViewAdapter(List<DayPictureBean> datas, Context context, int layoutId,int width, boolean isChooseState) {
        super(datas, context, layoutId);
        mContext = context;
        mWidth = width;
        this.isChooseState = isChooseState;
        this.dayPictureList = datas;
    }
    
    public void setChooseState(boolean isChooseState){
        this.isChooseState = isChooseState;
    }

    @Override
    public void convert(final BaseViewHolder holder, final DayPictureBean data, final int postion) {
        
        // The listener is replaced on every bind so that it captures this cell's current holder,
        // bean and position.
        holder.setItemOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                hanlerItemViewOnClickListener(holder,data,postion);
            }
        });
        
        holder.setItemLayoutParams(mWidth, mWidth);
        holder.setImageByUrl(R.id.gridView_picture, new BaseViewHolder.HolderImageLoader(data.getThumbnailUrl()) {
            
            @Override
            public void displayImage(Context context, ImageView imageView, String url) {
                Picasso.with(context).load(url).into(imageView);
            }
        });
        // The choose icon follows the bean's selected flag rather than the view, so a recycled
        // cell shows the right state.
        if (isChooseState) {
            holder.setViewVisibility(R.id.gridView_choose, View.VISIBLE);
            if (data.isSelected()) {
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_choose);
            } else {
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_normal);
            }
        } else {
            holder.setViewVisibility(R.id.gridView_choose, View.GONE);
        }
    }
    
    /**
     * Changes the bean, the icon and BabyPictureActivity's select list together, so the three stay
     * in step.
     */
    private void hanlerItemViewOnClickListener(BaseViewHolder holder,DayPictureBean data,int position){
        if (isChooseState) {// 多选状态下&选择图片
            if (data.isSelected()) {
                data.setSelected(false);
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_normal);
                BabyPictureActivity.removeFromSelectList(data);
            } else {
                // With nine pictures already selected, a tenth tap shows the limit toast and
                // leaves the picture unselected.
                if (BabyPictureActivity.getSelectListSize() < 9) {
                    data.setSelected(true);
                    holder.setBackgroundResource(R.id.gridView_choose,
                            R.drawable.icon_gridview_item_choose);
                    BabyPictureActivity.addSelectPicture(data);
                } else {
                    Toast.makeText(mContext, R.string.baby_picture_select_limit,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // The context must be a FragmentActivity for the cast below, and the list must be an
            // ArrayList for the cast on the extra.
            Intent intent = new Intent();
            intent.setClass(mContext, BabySinglePictureActivity.class);
            intent.putExtra("dayPictureList", (ArrayList<DayPictureBean>)dayPictureList);
            intent.putExtra("position", position);
            ((FragmentActivity)mContext).startActivityForResult(intent, 1002);
        }
    }

}
