// Stand-in for the recycler-adapter library's CommonAdapter: a list/grid BaseAdapter over a list with one row layout, reusing row holders.
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Inflates a row only when no recycled view comes in, and otherwise reuses the holder tagged on
 * that view. It then calls convert to fill the row, and item ids are the positions.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected final Context mContext;
    protected final List<T> mDatas;
    private final int mLayoutId;

    public CommonAdapter(List<T> datas, Context context, int layoutId) {
        mDatas = datas;
        mContext = context;
        mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder;
        if (convertView == null) {
            holder = new BaseViewHolder(mContext, LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }
        convert(holder, getItem(position), position);
        return holder.getItemView();
    }

    public abstract void convert(BaseViewHolder holder, T item, int position);
}
