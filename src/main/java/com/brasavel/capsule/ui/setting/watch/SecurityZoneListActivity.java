package com.brasavel.capsule.ui.setting.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.ProgressHUD;

import java.util.List;

/**
 * The watch's safe zones. A tap opens the zone in SecurityZoneSetActivity, which returns nothing,
 * so the list is reloaded on every resume. The admin adds zones from the title bar, and turns a
 * zone on or off or deletes it with a long press.
 */
public class SecurityZoneListActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.zone_list)
    private ListView mListView;
    @ViewInject(R.id.zone_list_empty)
    private TextView mEmptyTv;

    private HolderBean mHolder;
    private long mMemberId;
    private TwoLineAdapter<SecurityZoneBean> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        User user = App.getUser(this);
        if (mHolder == null || user == null) {
            finish();
            return;
        }
        mMemberId = user.getId();
        if (mHolder.isAdmin()) {
            setContentViewWithRightText(R.layout.act_security_zone_list, R.string.security_setting, R.string.add,
                    this, true);
        } else {
            setContentView(R.layout.act_security_zone_list, R.string.security_setting, true);
        }
        ViewUtils.inject(this);
        mAdapter = new TwoLineAdapter<SecurityZoneBean>(this) {
            @Override
            CharSequence title(SecurityZoneBean zone) {
                return zone.getRailName();
            }

            @Override
            CharSequence detail(SecurityZoneBean zone) {
                return zone.getStartHours() + "-" + zone.getEndHours() + "  "
                        + RepeatDays.text(SecurityZoneListActivity.this, zone.getWeekTime()) + "\n" + zone.getAddress();
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(mAdapter.getItem(position));
            }
        });
        if (mHolder.isAdmin()) {
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showActions(mAdapter.getItem(position));
                    return true;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProgressHUD.showProgress(this, R.string.loading);
        SWHttpApi.getSecurityZone(this, mHolder.getHolderId(), mMemberId);
    }

    /** A null zone adds one. */
    private void open(SecurityZoneBean zone) {
        Intent intent = new Intent(this, SecurityZoneSetActivity.class);
        intent.putExtra(SecurityZoneSetActivity.EXTRA_HOLDER, mHolder);
        intent.putExtra(SecurityZoneSetActivity.EXTRA_ZONE, zone);
        startActivity(intent);
    }

    private void showActions(final SecurityZoneBean zone) {
        String[] actions = {getString(R.string.turn_on), getString(R.string.turn_off),
                getString(R.string.sos_number_delete)};
        new AlertDialog.Builder(this).setTitle(zone.getRailName())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 2) {
                            ProgressHUD.showProgress(SecurityZoneListActivity.this, R.string.submiting);
                            SWHttpApi.operateSecurityZone(SecurityZoneListActivity.this,
                                    String.valueOf(mHolder.getHolderId()), zone.getBarrierId(), which == 0 ? 1 : 0);
                        } else {
                            new ConfirmDialog(SecurityZoneListActivity.this, R.string.confirm_Delete, R.string.ok) {
                                @Override
                                public void onConfirm() {
                                    ProgressHUD.showProgress(SecurityZoneListActivity.this, R.string.zzsc);
                                    SWHttpApi.delSecurityZone(SecurityZoneListActivity.this, mHolder.getHolderId(),
                                            mMemberId, zone.getBarrierId());
                                }
                            }.show();
                        }
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        open(null);
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (!success) {
            ProgressHUD.dismissProgress(this, false, message == null ? getString(R.string.request_failure) : message);
            return;
        }
        ProgressHUD.dismissProgress(this);
        if (api == ApiEnum.GET_SECURITY_ZONE) {
            mAdapter.setItems((List<SecurityZoneBean>) result.getObject());
            mListView.setEmptyView(mEmptyTv);
        } else {
            SWHttpApi.getSecurityZone(this, mHolder.getHolderId(), mMemberId);
        }
    }
}
