// Stand-in for the recycler-adapter library's CommonRecyclerAdapter: a RecyclerView adapter over a list, one layout or one per item type.
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Without a MultiTypeSupport, every row has view type 0 and the single layout. With one, each
 * item's layout id serves as its view type, so onCreateViewHolder inflates viewType itself.
 */
public abstract class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected final Context mContext;
    protected final List<T> mDatas;
    private final int mLayoutId;
    private final MultiTypeSupport<T> mTypeSupport;

    public CommonRecyclerAdapter(Context context, int layoutId, List<T> datas) {
        this(context, layoutId, null, datas);
    }

    public CommonRecyclerAdapter(Context context, MultiTypeSupport<T> typeSupport, List<T> datas) {
        this(context, 0, typeSupport, datas);
    }

    private CommonRecyclerAdapter(Context context, int layoutId, MultiTypeSupport<T> typeSupport, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mTypeSupport = typeSupport;
        mDatas = datas;
    }

    /** With a MultiTypeSupport the view type is the item's layout id. */
    @Override
    public int getItemViewType(int position) {
        return mTypeSupport == null ? 0 : mTypeSupport.getLayoutId(mDatas.get(position), position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = mTypeSupport == null ? mLayoutId : viewType;
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, mDatas.get(position), position, holder.getItemViewType());
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public abstract void convert(ViewHolder holder, T item, int position, int viewType);
}
