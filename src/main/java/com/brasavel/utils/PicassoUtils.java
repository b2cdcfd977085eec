/*
 * Loads an image into an ImageView with Picasso, using placeholder and error drawables for a URL
 * and a fixed no-image resource when the URL is null or empty.
 */
package com.brasavel.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class PicassoUtils {
	// 加载网络图片加载完成后显示图片
    public static void LoadImage( Context mContext,String url,final ImageView view
    				, int errorResId, int placeholderId, int noImageResId) {
    	// A null context returns without touching the view.
    	if(mContext == null) return;
    	if (url != null && !"".equals(url)) {
    		Picasso.with(mContext).load(url)
    				.placeholder(placeholderId).error(errorResId).into(view);
    	}else{
    		Picasso.with(mContext).load(noImageResId).into(view);
    	}
    }
}
