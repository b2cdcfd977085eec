// Stand-in for the recycler-adapter library's BaseViewHolder: the row holder of CommonAdapter, with setters on the row and its child views.
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

/**
 * Wraps one inflated row and tags the row with itself, so CommonAdapter can get the holder back
 * from a recycled view. Each child view found by id is cached in a SparseArray, so later setters
 * skip findViewById, and every setter returns this for chaining.
 */
public class BaseViewHolder {
    private final Context mContext;
    private final View mItemView;
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(Context context, View itemView) {
        mContext = context;
        mItemView = itemView;
        itemView.setTag(this);
    }

    public View getItemView() {
        return mItemView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = mItemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public BaseViewHolder setItemOnClickListener(View.OnClickListener listener) {
        mItemView.setOnClickListener(listener);
        return this;
    }

    public BaseViewHolder setItemLayoutParams(int width, int height) {
        ViewGroup.LayoutParams params = mItemView.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        mItemView.setLayoutParams(params);
        return this;
    }

    public BaseViewHolder setImageByUrl(int viewId, HolderImageLoader loader) {
        loader.displayImage(mContext, this.<ImageView>getView(viewId), loader.getUrl());
        return this;
    }

    public BaseViewHolder setViewVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public BaseViewHolder setBackgroundResource(int viewId, int resId) {
        getView(viewId).setBackgroundResource(resId);
        return this;
    }

    /** Loads url into an image view the way the adapter chooses. */
    public abstract static class HolderImageLoader {
        private final String url;

        public HolderImageLoader(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public abstract void displayImage(Context context, ImageView imageView, String url);
    }
}
