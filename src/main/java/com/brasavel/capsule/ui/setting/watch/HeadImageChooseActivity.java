/*
 * Picks between two seven-picture sets by a flag, shows the chosen set in a grid, frames the
 * picture at the incoming index and returns the tapped position as the new index. The adapter
 * reads straight from mIcons, so the two arrays must keep the same order for an index to mean the
 * same kind of avatar in either set.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

/**
 * Picks one of the seven preset avatars of a family member or watch friend. In: the current index
 * "HeadImage" and "isBabyweiK7", which selects the second picture set as AddAndSetMemberActivity
 * does. Out: result code 110 with the index under "back_image".
 */
public class HeadImageChooseActivity extends BaseActivity {

    /**
     * This is not RESULT_OK, so a caller must test for 110 before reading back_image.
     */
    public static final int RESULT_HEAD_IMAGE = 110;

    /**
     * In both sets index 0 is the default picture; in this set indices 1 to 4 are the same
     * drawables as the first four of RelationActivity.HEAD_ICONS, and index 0 is its last one.
     */
    private static final int[] ICONS_1 = {R.drawable.avatar_1_def, R.drawable.avatar_1_1, R.drawable.avatar_1_2,
            R.drawable.avatar_1_3, R.drawable.avatar_1_4, R.drawable.avatar_1_holder_boy,
            R.drawable.avatar_1_holder_girl};
    private static final int[] ICONS_2 = {R.drawable.avatar_2_def, R.drawable.avatar_2_1, R.drawable.avatar_2_2,
            R.drawable.avatar_2_3, R.drawable.avatar_2_4, R.drawable.avatar_2_holder_boy,
            R.drawable.avatar_2_holder_girl};

    @ViewInject(R.id.head_image_grid)
    private GridView mGridView;

    private int[] mIcons;
    private int mCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_head_image_choose, R.string.head_image_title, true);
        ViewUtils.inject(this);
        // A missing flag counts as false and selects the first set.
        mIcons = getIntent().getBooleanExtra("isBabyweiK7", false) ? ICONS_2 : ICONS_1;
        // An index outside 0 to 6 never equals a position, so then no picture is framed.
        mCurrent = getIntent().getIntExtra("HeadImage", 0);
        // Four cells' worth per row: on a 1080 px wide screen each cell is 270 px square, with the
        // 12 px padding inside it.
        final int size = getResources().getDisplayMetrics().widthPixels / 4;
        mGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mIcons.length;
            }

            @Override
            public Integer getItem(int position) {
                return mIcons[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell still carries the previous position's picture and frame, so
                // every property below is set again for this position.
                ImageView image = convertView == null ? new ImageView(HeadImageChooseActivity.this)
                        : (ImageView) convertView;
                image.setLayoutParams(new GridView.LayoutParams(size, size));
                image.setPadding(12, 12, 12, 12);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageResource(mIcons[position]);
                // The current avatar is framed.
                image.setBackgroundColor(position == mCurrent ? Color.parseColor("#1E88E5") : Color.TRANSPARENT);
                return image;
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index into either set, so the caller always gets a value
                // from 0 to 6.
                setResult(RESULT_HEAD_IMAGE, new Intent().putExtra("back_image", position));
                finish();
            }
        });
    }
}
