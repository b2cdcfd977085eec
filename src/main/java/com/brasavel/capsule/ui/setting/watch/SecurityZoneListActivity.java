/*
 * Builds on WatchListActivity, constructed with GET_SECURITY_ZONE; its readHolder, setList,
 * mHolder, mMemberId, mListView and mAdapter are used here, and load is overridden to send the
 * zone request. Every resume reloads the list behind a progress indicator. Only an admin gets the
 * Add button and the long-press menu of on, off and delete, while any user can tap a zone to open
 * it. Each change is one request sent with a progress indicator, and no reply is handled in this
 * class.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.ProgressHUD;

/**
 * The watch's safe zones. A tap opens the zone in SecurityZoneSetActivity, which returns nothing,
 * so the list is reloaded on every resume. The admin adds zones from the title bar, and turns a
 * zone on or off (a zone that is off is marked so) or deletes it with a long press.
 */
public class SecurityZoneListActivity extends WatchListActivity<SecurityZoneBean> implements View.OnClickListener {

    public SecurityZoneListActivity() {
        // The base is given GET_SECURITY_ZONE, the api of the list request that load sends.
        super(ApiEnum.GET_SECURITY_ZONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stop when readHolder reports false, because every step below uses mHolder.
        if (!readHolder(true)) {
            return;
        }
        if (mHolder.isAdmin()) {
            setContentViewWithRightText(R.layout.act_security_zone_list, R.string.security_setting, R.string.add,
                    this, true);
        } else {
            setContentView(R.layout.act_security_zone_list, R.string.security_setting, true);
        }
        setList(R.id.zone_list, R.id.zone_list_empty, new TwoLineAdapter<SecurityZoneBean>(this) {
            @Override
            CharSequence title(SecurityZoneBean zone) {
                // A zone that is off shows the zone_off label after its name; a zone that is on
                // shows its name alone.
                return zone.isOpen() ? zone.getRailName() : zone.getRailName() + " " + getString(R.string.zone_off);
            }

            @Override
            CharSequence detail(SecurityZoneBean zone) {
                // The detail packs two lines into one text: the hours and the short day names,
                // then the address after a line break. With no day set, the day part is empty.
                return zone.getStartHours() + "-" + zone.getEndHours() + "  "
                        + RepeatDays.text(SecurityZoneListActivity.this, zone.getWeekTime()) + "\n" + zone.getAddress();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a zone is not limited to admins.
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
        // Reloading on each resume also picks up changes made in SecurityZoneSetActivity, since it
        // returns no result.
        ProgressHUD.showProgress(this, R.string.loading);
        load();
    }

    @Override
    void load() {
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
        // The menu order matters: rows 0 and 1 are the on and off states, and row 2 is delete.
        String[] actions = {getString(R.string.turn_on), getString(R.string.turn_off),
                getString(R.string.sos_number_delete)};
        new AlertDialog.Builder(this).setTitle(zone.getRailName())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 sends state 1 and row 1 sends state 0; both rows are offered
                        // whatever state the zone is in now.
                        if (which < 2) {
                            ProgressHUD.showProgress(SecurityZoneListActivity.this, R.string.submiting);
                            SWHttpApi.operateSecurityZone(SecurityZoneListActivity.this,
                                    String.valueOf(mHolder.getHolderId()), zone.getBarrierId(), which == 0 ? 1 : 0);
                        } else {
                            // A delete needs confirmation; only onConfirm sends the request.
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
        // The title-bar button is added only for admins, so only they reach this and add a zone.
        open(null);
    }
}
