/*
 * Lists two member types and turns the tapped row's position into the type of a fresh
 * HolderMembersForBaby2. That member and the holder go to AddAndSetMember4AndroidDeviceActivity,
 * which is started for a result. A RESULT_OK from it is forwarded unchanged to this screen's
 * caller, and this screen closes; any other result leaves it open so another type can be picked.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;

/**
 * First step of adding a member to an Android watch: type 0 (a family member, who signs in with an
 * e-mail) or 1 (a phone contact). The new member, family number id 0, is then filled in by
 * AddAndSetMember4AndroidDeviceActivity, whose RESULT_OK and "holder_family_member" are handed back.
 */
public class FollowerTypeActivity extends BaseActivity {

    private static final int REQUEST_EDIT = 1;

    @ViewInject(R.id.follower_type_list)
    private ListView mListView;

    private HolderBean mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_follower_type, R.string.member_choose_type, true);
        ViewUtils.inject(this);
        mHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        // Without a holder there is nothing to add a member to, so the screen closes before the
        // list is filled.
        if (mHolder == null) {
            finish();
            return;
        }
        // Only the first label depends on the device: member_type0 when App.hasChat is true for
        // its type, otherwise member_type2. Either way, row 0 still means type 0 and row 1 means
        // type 1.
        String[] types = {getString(App.hasChat(mHolder.getDevicetype()) ? R.string.member_type0
                : R.string.member_type2), getString(R.string.member_type1)};
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, types));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HolderMembersForBaby2 member = new HolderMembersForBaby2();
                member.setType(position);
                Intent intent = new Intent(FollowerTypeActivity.this, AddAndSetMember4AndroidDeviceActivity.class);
                intent.putExtra("current_holder", mHolder);
                intent.putExtra("holder_family_member", member);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned Intent, which carries the new member, is passed on as it is, so the caller
        // reads the same extras.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
