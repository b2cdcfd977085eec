/*
 * Reuses the inherited follower screen with a layout that adds a family-number list, and refills
 * that list from getSOSNumberList on each resume. Each SOSNumberBean row shows its name over its
 * mobile number. A tap on any row opens FamilyNumberActivity with the inherited holder and user.
 * Only a successful GET_SOSNUMBERLIST reply is handled here; every other reply, and a failed
 * number load, goes to the base class's handler.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SOSNumberBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;

import java.util.List;

/**
 * Device type "8": its followers, as FollowMember4Gen1Activity shows them, and below them the
 * watch's family numbers. A tap on a number opens FamilyNumberActivity, where they are managed, so
 * the numbers are loaded again on every resume.
 */
public class FollowMemberAndFamilyNumberActivity extends FollowMember4Gen1Activity {

    private ListView mNumberList;

    private TwoLineAdapter<SOSNumberBean> mNumbers;

    @Override
    protected int getLayoutId() {
        return R.layout.act_follow_member_and_family_number;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; returning here leaves mNumbers
        // null, which onResume checks before it sends anything.
        if (isFinishing()) {
            return;
        }
        mNumberList = (ListView) findViewById(R.id.family_number_list);
        mNumbers = new TwoLineAdapter<SOSNumberBean>(this) {
            @Override
            CharSequence title(SOSNumberBean number) {
                return number.getName();
            }

            @Override
            CharSequence detail(SOSNumberBean number) {
                return number.getMobile();
            }
        };
        mNumberList.setAdapter(mNumbers);
        mNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is not passed on: FamilyNumberActivity gets the whole holder
                // and manages all the numbers itself.
                startActivity(new Intent(FollowMemberAndFamilyNumberActivity.this, FamilyNumberActivity.class)
                        .putExtra("current_holder", mHolder).putExtra("current_user", mUser));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mNumbers is null only when onCreate stopped early, so no request is sent for a screen
        // that was never set up.
        if (mNumbers != null) {
            SWHttpApi.getSOSNumberList(this, mHolder.getHolderId());
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (api == ApiEnum.GET_SOSNUMBERLIST && success) {
            // The reply object is cast unchecked to a list of SOSNumberBean; setItems replaces
            // every row, and a null list just empties the list.
            mNumbers.setItems((List<SOSNumberBean>) result.getObject());
        } else {
            super.onApiResult(success, message, api, result, tag);
        }
    }
}
