/*
 * Supplies a fixed three-row list of remote actions (turn off, restart, find the watch), each with
 * an icon, a label and an action button. The row position is stored on the action button when the
 * row is bound and read back when the button is clicked, so a single listener learns which action
 * was chosen.
 */
package com.brasavel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavel.capsule.R;

public class RemoteRecyclerViweAdapter extends RecyclerView.Adapter<RemoteRecyclerViweAdapter.RemoteViewHolder> {
    private Context mContext;
    private OnItemClickListener mItemClickListener;
    private boolean isCheck;

    public RemoteRecyclerViweAdapter(Context context, boolean bCheckItem) {
        this.mContext = context;
        isCheck = bCheckItem;
    }

    @Override
    public RemoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.recyclerviw_item_layout, null);
        return new RemoteViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        // Always three rows, and onBindViewHolder handles exactly positions 0 to 2.
        return 3;
    }

    @Override
    public void onBindViewHolder(RemoteViewHolder remoteViewHolder, int position) {
        if (position == 0) {
            remoteViewHolder.mItemImageview.setImageResource(R.drawable.remote_turn_off);
            remoteViewHolder.mMidTextView.setText(R.string.remote_turn_off);
            remoteViewHolder.mRightTextView.setText(R.string.turn_off);
            remoteViewHolder.mCheckBox.setVisibility(View.GONE);
            // Every row hides the check box; the divider is visible on the first two rows and
            // INVISIBLE on the last, which hides it but keeps its space.
            remoteViewHolder.mDeviderLine.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            remoteViewHolder.mCheckBox.setVisibility(View.GONE);
            remoteViewHolder.mItemImageview.setImageResource(R.drawable.remote_restar);
            remoteViewHolder.mMidTextView.setText(R.string.remote_restart);
            remoteViewHolder.mRightTextView.setText(R.string.restart);
            remoteViewHolder.mDeviderLine.setVisibility(View.VISIBLE);

        } else if (position == 2) {
            remoteViewHolder.mCheckBox.setVisibility(View.GONE);
            remoteViewHolder.mItemImageview.setImageResource(R.drawable.lookfor_watch);
            remoteViewHolder.mMidTextView.setText(R.string.remote_lookfor_watch);
            remoteViewHolder.mRightTextView.setText(R.string.look_for);
            remoteViewHolder.mDeviderLine.setVisibility(View.INVISIBLE);
        }
        // Rows are recycled, so the tag is reset on every bind to keep the clicked position
        // current.
        remoteViewHolder.mRightTextView.setTag(position);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    /**
     * Receives only the row position (0 turn off, 1 restart, 2 find the watch); no listener means
     * clicks are ignored.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class RemoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mItemImageview;
        private final TextView mMidTextView, mRightTextView, mDeviderLine;
        private final CheckBox mCheckBox;
        private final LinearLayout mLinearLayout;

        public RemoteViewHolder(View rootView) {
            super(rootView);
            mItemImageview = (ImageView) rootView.findViewById(R.id.item_iv);
            mLinearLayout = (LinearLayout) rootView.findViewById(R.id.ll_opration);
            mMidTextView = (TextView) rootView.findViewById(R.id.item_mid_tv);
            mRightTextView = (TextView) rootView.findViewById(R.id.item_right_tv);
            mDeviderLine = (TextView) rootView.findViewById(R.id.item_devider_line);
            mCheckBox = (CheckBox) rootView.findViewById(R.id.find_device);
            // Only the right-hand action text is clickable; taps on the icon or the label do
            // nothing.
            mRightTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // The tag is always an Integer because onBindViewHolder stores the position before
                // the row can be clicked.
                int position = (Integer) v.getTag();
                mItemClickListener.onItemClick(position);
            }
        }
    }
}
