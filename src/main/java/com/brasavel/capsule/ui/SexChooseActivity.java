/*
 * Shows a single-choice list of two entries, the boy's label at position 0 and the girl's at
 * position 1. It checks the incoming choice and returns the tapped position as soon as one is
 * tapped.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

/**
 * Picks the child's sex: RESULT_OK with the int "sex_result", 0 for a boy and 1 for a girl. The
 * same extra, when given, marks the current choice.
 */
public class SexChooseActivity extends BaseActivity {

    @ViewInject(R.id.sex_list)
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sex_choose, R.string.add_capsule_sex, true);
        ViewUtils.inject(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                new String[]{getString(R.string.add_capsule_m), getString(R.string.add_capsule_w)}));
        // -1 is the default when no extra was given; any value other than 0 or 1 leaves the list
        // unchecked.
        int current = getIntent().getIntExtra("sex_result", -1);
        if (current == 0 || current == 1) {
            mListView.setItemChecked(current, true);
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is the result itself, so the order of the two strings in the
                // adapter fixes the meaning 0 = boy, 1 = girl.
                setResult(RESULT_OK, new Intent().putExtra("sex_result", position));
                finish();
            }
        });
    }
}
