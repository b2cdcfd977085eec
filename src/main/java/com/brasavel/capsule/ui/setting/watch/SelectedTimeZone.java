/*
 * Shows the time zones passed in the "timezone" extra as a list, marks the one whose label equals
 * the "current_timezone" extra, and lets a tap on a row make that row current. The activity and
 * its inner adapter share two fields: the adapter reads mTimezone directly and both read and write
 * mCurrentZone. Pressing the right-hand title button returns the selected label with result code
 * 200 and closes the screen. A zone counts as selected only when the whole label built as
 * name(gmt) matches, not by index.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.textview.SuperTextView;

import java.util.ArrayList;

public class SelectedTimeZone extends BaseActivity implements View.OnClickListener {

    /**
     * Passed to setResult in place of Activity.RESULT_OK (-1), so a caller must test for 200
     * itself.
     */
    public static final int SET_TIME_RESULT_CODE = 200;
    private ArrayList<TimeZone> mTimezone;

    @ViewInject(R.id.time_zone_recyclerview)
    RecyclerView zoneRecyclerView;
    /**
     * Label of the selected zone, in the same form the adapter builds: name "A" with gmt "B" gives
     * "A(B)".
     */
    private String mCurrentZone;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.selecte_time_zone_activity, R.string.holderdetail_time_zone_title,
                R.string.save, this, true);
        // Must run after the layout is set, or zoneRecyclerView would still be null when initView
        // attaches the adapter.
        ViewUtils.inject(this);
        mTimezone = getIntent().getParcelableArrayListExtra("timezone");
        mCurrentZone = getIntent().getStringExtra("current_timezone");
        initView();

    }

    private void initView() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        zoneRecyclerView.setLayoutManager(manager);
        ZoneAdapter adapter = new ZoneAdapter();
        zoneRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                Intent intent = new Intent();
                // This is the label from the incoming intent unless a row was tapped, so saving
                // without a tap hands the original value back.
                intent.putExtra("current_timezone", mCurrentZone);
                setResult(SET_TIME_RESULT_CODE, intent);
                finish();
                break;
            default:
                break;
        }

    }

    public class ZoneAdapter extends RecyclerView.Adapter<ZoneAdapter.ZoneViewHolder> {


        @NonNull
        @Override
        public ZoneViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_zone, parent, false);
            return new ZoneViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ZoneViewHolder holder, final int position) {
            // Each row's label is rebuilt on every bind, and the check mark and highlight come
            // only from comparing it with mCurrentZone.
            final TimeZone timeZone = mTimezone.get(position);
            final String zoneString = timeZone.getName() + "(" + timeZone.getGmt() + ")";
            holder.mItem.setLeftString(zoneString);
            // The isEmpty test comes first, so a missing "current_timezone" extra leaves every row
            // unmarked rather than calling equals on null.
            if (!StringUtil.isEmpty(mCurrentZone) && mCurrentZone.equals(zoneString)) {
                holder.checkImage.setVisibility(View.VISIBLE);
                holder.mItem.setBackgroundResource(R.color.menu_left_pressed);
            } else {
                holder.checkImage.setVisibility(View.GONE);
                holder.mItem.setBackgroundResource(R.color.white);
            }
            // The listener keeps the position and label from this bind. notifyDataSetChanged
            // rebinds every row, so these captured values are replaced after each tap.
            holder.mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Marks only the tapped entry's status true and every other entry false. The
                    // on-screen check comes from mCurrentZone, which is set in the same loop.
                    for (int i = 0; i < mTimezone.size(); i++) {
                        if (position == i) {
                            mTimezone.get(i).setStatus(true);
                            mCurrentZone = zoneString;
                        } else {
                            mTimezone.get(i).setStatus(false);
                        }
                    }
                    // Rebinds all rows so the previous row loses its check mark and highlight.
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return mTimezone.size();
        }

        public class ZoneViewHolder extends RecyclerView.ViewHolder {
            private final SuperTextView mItem;
            private final ImageView checkImage;
            private final RelativeLayout rootView;

            public ZoneViewHolder(final View view) {
                super(view);
                mItem = view.findViewById(R.id.selected_time_zone_item);
                checkImage = view.findViewById(R.id.show_checked);
                rootView = view.findViewById(R.id.item_zone_relative);
            }
        }
    }
}
