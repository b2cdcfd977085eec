/*
 * Lists the accounts following the current watch, filled by load(), each row showing nickname, an
 * admin mark and phone number. For the admin it adds two actions. The title bar button opens a
 * phone-number dialog that sends an invitation. A long press on a non-admin row asks for
 * confirmation and then removes that follower. Each server call runs behind a progress indicator,
 * with this activity as the callback target.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderMembersDto;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.TextEditDialog;

/**
 * The accounts that follow a first-generation watch. The admin invites an account by its phone
 * number from the title bar, and removes any other follower with a long press.
 */
public class FollowMember4Gen1Activity extends WatchListActivity<HolderMembersDto> implements View.OnClickListener {

    public FollowMember4Gen1Activity() {
        super(ApiEnum.GET_FOLLOW_MEMBER);
    }

    /**
     * Protected and not final, so a subclass can supply its own layout while keeping the same view
     * ids.
     */
    protected int getLayoutId() {
        return R.layout.act_follow_member_gen1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the holder cannot be read.
        if (!readHolder(true)) {
            return;
        }
        if (mHolder.isAdmin()) {
            setContentViewWithRightText(getLayoutId(), R.string.family_members, R.string.add, this, true);
        } else {
            setContentView(getLayoutId(), R.string.family_members, true);
        }
        setList(R.id.follow_member_list, R.id.follow_member_empty, new TwoLineAdapter<HolderMembersDto>(this) {
            @Override
            CharSequence title(HolderMembersDto member) {
                // The admin flag is an int here; only 1 marks the admin row.
                return member.getIsAdmin() == 1 ? member.getNickName() + "  (" + getString(R.string.member_admin) + ")"
                        : member.getNickName();
            }

            @Override
            CharSequence detail(HolderMembersDto member) {
                return member.getMobile();
            }
        });
        if (mHolder.isAdmin()) {
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    HolderMembersDto member = mAdapter.getItem(position);
                    // The admin row cannot be removed; the press is still consumed so no click
                    // follows.
                    if (member.getIsAdmin() != 1) {
                        confirmRemove(member);
                    }
                    return true;
                }
            });
        }
        ProgressHUD.showProgress(this, R.string.member_list_getting);
        load();
    }

    @Override
    void load() {
        // The holder id is sent as text.
        SWHttpApi.getFollowMember(this, String.valueOf(mHolder.getHolderId()));
    }

    private void confirmRemove(final HolderMembersDto member) {
        new ConfirmDialog(this, R.string.remove_follower_confirm, R.string.ok) {
            @Override
            public void onConfirm() {
                ProgressHUD.showProgress(FollowMember4Gen1Activity.this, R.string.submiting);
                // The follower is identified by phone number, and the acting account by the
                // signed-in user's id.
                SWHttpApi.admincancelAttention(FollowMember4Gen1Activity.this, mHolder.getHolderId(),
                        member.getMobile(), mUser.getId());
            }
        }.show();
    }

    /** The title bar's add button: invites the account with the typed phone number. */
    @Override
    public void onClick(View v) {
        TextEditDialog.builder(this).setTitle(getString(R.string.invite_follower))
                .setHintText(getString(R.string.telephone_number)).setInputType(InputType.TYPE_CLASS_PHONE)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is cast back to TextEditDialog to read its text; surrounding
                        // spaces are dropped.
                        String mobile = ((TextEditDialog) dialog).getCurrentText().trim();
                        // With no number typed, nothing is sent and dismiss is skipped.
                        if (StringUtil.isEmpty(mobile)) {
                            return;
                        }
                        dialog.dismiss();
                        ProgressHUD.showProgress(FollowMember4Gen1Activity.this, R.string.submiting);
                        // An empty string is passed as the last argument.
                        SWHttpApi.invitation(FollowMember4Gen1Activity.this, mobile,
                                String.valueOf(mHolder.getHolderId()), "");
                    }
                }).create().show();
    }
}
