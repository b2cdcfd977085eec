package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

/**
 * Help for a user who can't find or scan the watch's QR code: where the code and the IMEI are, and
 * a way to type the IMEI in AddNextActivity instead.
 */
public class AddNoFindEwmActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_no_find_ewm, R.string.no_find_ewm_title, true);
        ViewUtils.inject(this);
    }

    @OnClick(R.id.no_find_ewm_btn_manual)
    public void onClick(View v) {
        startActivity(new Intent(this, AddNextActivity.class));
        finish();
    }
}
