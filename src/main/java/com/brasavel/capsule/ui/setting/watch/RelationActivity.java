/*
 * Shows the relation names as a single-choice list with a picture per row, and checks the incoming
 * relation. Without need_save a tap returns at once. With it, choose sends updateHolderDetail and
 * waits; only a successful reply copies the relation into mHolder, writes the holder to the local
 * database and returns. A failed reply closes the progress indicator with the server's message, or
 * request_failure when there is none, and keeps the screen open for another tap.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ProgressHUD;

/**
 * The user's relation to the child: an index into R.array.add_capsule_relation, in as "relation"
 * (an int, or its text), out with RESULT_OK as the int "relation". With "need_save" the choice is
 * first sent to the server for the "holderbean" device and kept in the local holder.
 */
public class RelationActivity extends BaseActivity {

    /** The picture of each relation; the last one stands for any other relation. */
    public static final int[] HEAD_ICONS = {R.drawable.avatar_1_1, R.drawable.avatar_1_2, R.drawable.avatar_1_3,
            R.drawable.avatar_1_4, R.drawable.avatar_1_def};

    @ViewInject(R.id.relation_list)
    private ListView mListView;

    private HolderBean mHolder;
    private int mRelation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_relation, R.string.relation_title, true);
        ViewUtils.inject(this);
        // Read as a plain Object because callers may pass the relation as an int or as its text;
        // StringUtil.toInt turns either into an index, with -1 as its fallback.
        Object relation = getIntent().getExtras() == null ? null : getIntent().getExtras().get("relation");
        mRelation = StringUtil.toInt(relation, -1);
        // mHolder doubles as the save flag: it is null unless need_save is true, and choose tests
        // it to decide whether to send anything.
        mHolder = getIntent().getBooleanExtra("need_save", false)
                ? (HolderBean) getIntent().getSerializableExtra("holderbean") : null;

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.add_capsule_relation)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Rows past the last picture reuse the general one; with seven names, rows 4, 5
                // and 6 all get HEAD_ICONS[4].
                row.setCompoundDrawablesWithIntrinsicBounds(HEAD_ICONS[Math.min(position, HEAD_ICONS.length - 1)], 0,
                        0, 0);
                row.setCompoundDrawablePadding(16);
                return row;
            }
        });
        // A -1 or out-of-range relation leaves every row unchecked.
        if (mRelation >= 0 && mRelation < mListView.getCount()) {
            mListView.setItemChecked(mRelation, true);
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
            }
        });
    }

    private void choose(int relation) {
        mRelation = relation;
        if (mHolder == null) {
            finishWithRelation();
            return;
        }
        HolderDetailBean detail = new HolderDetailBean();
        detail.setHolderId(mHolder.getHolderId());
        detail.setMonitorId(mHolder.getMonitorId());
        // The server takes the relation as text, so index 2 is sent as "2".
        detail.setRelation(String.valueOf(relation));
        ProgressHUD.showProgress(this, R.string.saving);
        // The reply arrives in onApiResult, where mRelation, already set above, is what gets saved
        // and returned.
        SWHttpApi.updateHolderDetail(this, detail);
    }

    private void finishWithRelation() {
        setResult(RESULT_OK, new Intent().putExtra("relation", mRelation));
        finish();
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        // Any failed request lands here; mHolder keeps its old relation and nothing is returned,
        // so the caller sees no change.
        if (!success) {
            ProgressHUD.dismissProgress(this, false, message == null ? getString(R.string.request_failure) : message);
            return;
        }
        ProgressHUD.dismissProgress(this);
        // The only request this screen sends comes from choose when mHolder is set, so mHolder is
        // non-null here.
        mHolder.setRelation(String.valueOf(mRelation));
        DBAdapter.updateHolder(this, mHolder);
        finishWithRelation();
    }
}
