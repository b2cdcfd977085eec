/*
 * Checks the row that matches the holder's stored audio type. A tap sends position plus one with
 * setAudioType while a progress indicator shows. A successful reply stores that value in mHolder,
 * writes the holder to the local database and closes the screen. A failure shows the message and
 * moves the check back to the stored mode, so the list never keeps showing an unsaved choice.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ProgressHUD;

/**
 * The watch's scene (ring) mode, one of R.array.scene_mode; the device stores it 1-based as its
 * audio type. The choice is sent with setAudioType and kept in the local holder, which
 * WatchSettingActivity reads again when it resumes.
 */
public class SceneModeActivity extends BaseActivity {

    @ViewInject(R.id.scene_mode_list)
    private ListView mListView;

    private HolderBean mHolder;
    private int mChosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scene_mode, R.string.scene_mode_title, true);
        ViewUtils.inject(this);
        mHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (mHolder == null) {
            finish();
            return;
        }
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.scene_mode)));
        checkCurrent();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are 0-based and the device value is 1-based: the third row is sent as "3".
                mChosen = position + 1;
                ProgressHUD.showProgress(SceneModeActivity.this, R.string.saving);
                SWHttpApi.setAudioType(SceneModeActivity.this, String.valueOf(mHolder.getHolderId()),
                        String.valueOf(mChosen));
            }
        });
    }

    private void checkCurrent() {
        // A missing or unreadable audio type counts as 1, the first row; a stored "3" checks row
        // 2.
        int current = StringUtil.toInt(mHolder.getAduiotype(), 1) - 1;
        if (current >= 0 && current < mListView.getCount()) {
            mListView.setItemChecked(current, true);
        } else {
            // A value past the end of the list clears every check, including one left by the
            // user's tap.
            mListView.clearChoices();
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (!success) {
            ProgressHUD.dismissProgress(this, false, message == null ? getString(R.string.request_failure) : message);
            // mHolder still holds the old value here, so this restores the check that the tap
            // moved.
            checkCurrent();
            return;
        }
        ProgressHUD.dismissProgress(this);
        // mChosen is the 1-based value just sent, and is stored as text, like the value sent.
        mHolder.setAduiotype(String.valueOf(mChosen));
        DBAdapter.updateHolder(this, mHolder);
        finish();
    }
}
