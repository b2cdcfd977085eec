/*
 * Shows the follower list for one device holder, loads it from the server and keeps it in step
 * with add, edit and delete requests. onCreate reads the user and holder from the intent, picks a
 * layout by admin status and asks for the list. onApiResult takes each server reply and updates
 * the shared members list, which the inner adapter reads to draw rows. Admins get an add button,
 * swipe-to-delete and tap-to-edit. Add and edit go through child screens whose results come back
 * in onActivityResult and are sent on to the server. currentSelectedItem and
 * currentSelectedPosition are set on a tap or swipe and tell a later update or delete reply which
 * row it applies to.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.PicassoUtils;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Setting - Device Follower
 */
public class FollowMember4Gen2Activity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.listView)
    private SwipeMenuListView mListView;
    @ViewInject(R.id.noDataLayout)
    private View noDataLayout;
    @ViewInject(R.id.tvNoData)
    private TextView tvNoData;

    /**
     * Holds the activity itself so the anonymous listener and dialog classes can pass it where a
     * Context or activity is needed.
     */
    private FollowMember4Gen2Activity act;
    private User currentUser;
    private HolderBean currentHolder;
    /**
     * Holder id sent with every list, add and update request; stays zero until onCreate reads it
     * from the holder.
     */
    private long holdeId = 0L;
    /**
     * Id of the signed-in user; the delete request is only sent when it is non-zero, and update
     * requests also carry it.
     */
    private long memberId = 0L;

    private FollowMemberAdapter mAdapter;
    /**
     * Backing list for the adapter; a list reply replaces the whole object, so the adapter reads
     * this field on each call instead of keeping its own reference.
     */
    private List<HolderMembersForBaby2> members = new ArrayList<>();
    /**
     * The two request codes let onActivityResult tell an added member from an edited one.
     */
    private final int REQUEST_CODE_ADD_FAMILY_MEMBER = 1024;
    private final int REQUEST_CODE_EDIT_FAMILY_MEMBER = 2048;

    /**
     * Avatar drawables indexed by a member's photo flag, so flags 0 to 6 map to the seven entries;
     * onCreate may swap in another set of the same length and order.
     */
    public int[] HEAD_ICONS = new int[]{
            R.drawable.avatar_1_def,
            R.drawable.avatar_1_1, R.drawable.avatar_1_2, R.drawable.avatar_1_3, R.drawable
            .avatar_1_4,
            R.drawable.avatar_1_holder_boy, R.drawable.avatar_1_holder_girl
    };

    /**
     * Set when a row is tapped or swiped; the delete dialog and the update and delete replies use
     * it to find the row to change.
     */
    private HolderMembersForBaby2 currentSelectedItem;
    private int currentSelectedPosition;

    /**
     * Built on first use and reused for later deletions.
     */
    private CustomAlertDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        // Without a user the screen goes to login and returns before any layout is set, so no
        // injected view exists afterwards.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        if (currentUser == null) {
            App.exitToLogin(act);
            return;
        }
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }

        // Only admins get the right title button, with this activity as its listener; onClick
        // reacts to that button's id alone.
        if (currentHolder.isAdmin()) {
            setContentViewWithRightImg(R.layout.act_setting_list, R.string.family_members,
                    R.drawable.bg_add_security_zone, this, true);
        } else {
            setContentView(R.layout.act_setting_list, R.string.family_members, true);
        }
        // Must run after the layout is set, because it fills the @ViewInject fields from the
        // inflated views.
        ViewUtils.inject(act);
        holdeId = currentHolder.getHolderId();
        memberId = currentUser.getId();
        // The avatar set is swapped before any row can be drawn, since rows only appear once the
        // list reply has filled members.
        if (App.isBabyK7(currentHolder.getDevicetype())) {
            HEAD_ICONS = new int[]{
                    R.drawable.avatar_2_def,
                    R.drawable.avatar_2_1, R.drawable.avatar_2_2, R.drawable.avatar_2_3, R
                    .drawable.avatar_2_4,
                    R.drawable.avatar_2_holder_boy, R.drawable.avatar_2_holder_girl
            };
        }
        // Only starts the fetch; its reply is handled in onApiResult, which uses the mAdapter that
        // initListView creates next.
        getMemberList();
        initListView();
        tvNoData.setText(getString(R.string.no_cntacts));
    }

    private void initListView() {
        mAdapter = new FollowMemberAdapter();

        // Rows of view type 1 (members whose origin is not 1) get a red 90dp delete button; type 0
        // rows get no menu item.
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                if (menu.getViewType() == 1) {
                    SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
                    item.setBackground(new ColorDrawable(Color.rgb(0xf9, 0x3F, 0x25)));
                    item.setWidth(CommonUtils.dip2px(act, 90));
                    item.setTitle(R.string.sos_number_delete);
                    item.setTitleSize(20);
                    item.setTitleColor(Color.WHITE);
                    menu.addRightMenuItem(item);
                }
            }
        };

        mListView.setAdapter(mAdapter);
        // Non-admins get neither the swipe menu nor item clicks, so for them the list is
        // view-only.
        if (currentHolder.isAdmin()) {
            mListView.setMenuCreator(menuCreator);
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, boolean hasSwiped, SwipeMenu menu,
                                               SwipeMenuItem item) {
                    currentSelectedItem = mAdapter.getItem(position);
                    if (currentSelectedItem != null) {
                        currentSelectedPosition = position;
                        showDeleteDialog();
                    }
                    return false;
                }
            });
            // The adapter doubles as the item click listener and opens the edit screen.
            mListView.setOnItemClickListener(mAdapter);
        }
    }

    private void getMemberList() {
        SWHttpApi.getFollowMemberForBaby2(this, holdeId);
        // The progress indicator stays up until a reply reaches onApiResult, which dismisses it on
        // success and on failure.
        ProgressHUD.showProgress(act, R.string.member_list_getting);
    }

    private void showDeleteDialog() {
        if (deleteDialog == null) {
            // The reused dialog reads currentSelectedItem when the button is pressed, so it always
            // deletes the most recently selected row.
            deleteDialog = new CustomAlertDialog(act) {
                @Override
                public void onRightBtnClick() {
                    if (memberId != 0) {
                        SWHttpApi.deleteFollowMemberForBaby2(act, currentSelectedItem.getFamilyNumberId());
                    }
                    deleteDialog.dismiss();
                    // The progress shown here is dismissed when the delete reply arrives in
                    // onApiResult.
                    ProgressHUD.showProgress(act, R.string.zzsc);
                }
            };
            deleteDialog.setCusTitle(R.string.member_delete_nofity).setMsg(R.string
                    .member_delete_content).setLeftBtnText(R.string.cancel)
                    .setRightBtnText(R.string.ok);
        }
        deleteDialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.act_abs_btn_right) {
            // Android-type holders pick a follower type first and get the holder passed along;
            // others open the member form directly; both use the add code, so the result is
            // handled the same.
            if (currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype())) {
                Intent intent = new Intent(act, FollowerTypeActivity.class);
                intent.putExtra("current_holder", currentHolder);
                startActivityForResult(intent, REQUEST_CODE_ADD_FAMILY_MEMBER);
            } else {
                Intent intent = new Intent(act, AddAndSetMemberActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ADD_FAMILY_MEMBER);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored; both cases read the member from the
        // "holder_family_member" extra.
        if (resultCode == RESULT_OK) {
            HolderMembersForBaby2 memberBean;
            switch (requestCode) {
                case REQUEST_CODE_ADD_FAMILY_MEMBER:
                    memberBean = (HolderMembersForBaby2) data.getSerializableExtra("holder_family_member");
                    LogUtils.i("memberBean == " + memberBean);
                    LogUtils.i("holdeId == " + holdeId);

                    // On success onApiResult refetches the whole list instead of inserting the new
                    // member locally.
                    SWHttpApi.addFollowMemberForBaby2(act, holdeId, memberBean);
                    ProgressHUD.showProgress(act, R.string.loading);
                    break;
                case REQUEST_CODE_EDIT_FAMILY_MEMBER:
                    memberBean = (HolderMembersForBaby2) data.getSerializableExtra("holder_family_member");
                    SWHttpApi.updateFollowMemberForBaby2(act, holdeId, memberId, memberBean);
                    ProgressHUD.showProgress(act, R.string.loading);
                    break;
            }
        }
    }

    @Override
    public void onApiResult(boolean ok, String errMsg, ApiEnum opt, ReturnBean<?> rtnBean, Object
            addInfo) {
        // Replies that arrive while the activity is finishing are dropped, so no views are
        // touched.
        if (!isFinishing()) {
            if (currentHolder == null) {
                return;
            }
            if (ok) {
                // Dismissed for every successful operation, including add, whose follow-up list
                // fetch runs without its own indicator.
                ProgressHUD.dismissProgress(act);
                switch (opt) {
                    case GET_FOLLOW_MEMBER_FOR_BABY2:
                        // The server's list replaces the field; the cast is unchecked, so a reply
                        // of another type fails only when a row is read.
                        members = (List<HolderMembersForBaby2>) rtnBean.getObject();
                        mAdapter.notifyDataSetChanged();
                        break;
                    case ADD_FOLLOW_MEMBER_FOR_BABY2:
                        SWHttpApi.getFollowMemberForBaby2(act, holdeId);
                        break;
                    case UPDATE_FOLLOW_MEMBER_FOR_BABY2:
                        // Example: tap row 2, save the edit, and the reply's addInfo replaces
                        // members[2]; without a prior selection the reply is ignored.
                        if (currentSelectedItem == null) return;
                        members.set(currentSelectedPosition, (HolderMembersForBaby2) addInfo);
                        mAdapter.notifyDataSetChanged();
                        break;
                    case DELETE_FOLLOW_MEMBER_FOR_BABY2:
                        if (currentSelectedItem == null) return;
                        // Removes by the swiped position, so the list must not have been reloaded
                        // between the swipe and this reply.
                        members.remove(currentSelectedPosition);
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            } else {
                // A failed delete shows a fixed message, a failed add shows the server's errMsg,
                // and anything else shows a generic network error.
                if (opt == ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2) {
                    ProgressHUD.dismissProgress(act, false, R.string.scsb);
                } else if (opt == ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2) {
                    ProgressHUD.dismissProgress(act, false, errMsg);
                } else {
                    ProgressHUD.dismissProgress(act, false, R.string.unknown_network_error);
                }
            }
        }
    }

    /**
     * Reads the outer members field on every call, so a reassigned list shows up after
     * notifyDataSetChanged.
     */
    class FollowMemberAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getViewTypeCount() {
            // Two types let the swipe list build a different menu for each kind of row, as chosen
            // in getItemViewType.
            return 2;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which makes notifyDataSetChanged show the
            // empty-state layout.
            return members != null ? members.size() : 0;
        }

        @Override
        public HolderMembersForBaby2 getItem(int position) {
            // A position at or past the end yields null instead of throwing; both click handlers
            // check for null.
            if (members != null && position < members.size()) {
                return members.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: a member with origin 1 gets type 0, which shows the admin label and has no
            // delete button; any other origin gets type 1.
            HolderMembersForBaby2 member = getItem(position);
            if (member != null && member.getOrigin() == 1) {
                return 0;
            }
            return 1;
        }

        /**
         * Caches a row's child views so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            public TextView admin;
            public TextView name = null;
            public ImageView head = null;
            public TextView sign = null;
            public ImageView location;
            public ImageView chat;
            public ImageView call;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated and its holder built only when no recycled view is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(act).inflate(R.layout.listitem_follow_member,
                        parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.item_name);
                holder.sign = (TextView) convertView.findViewById(R.id.item_phone);
                holder.admin = (TextView) convertView.findViewById(R.id.tv_admin);
                holder.head = (ImageView) convertView.findViewById(R.id.user_head_image);
                holder.location = (ImageView) convertView.findViewById(R.id.iv_location_icon);
                holder.chat = (ImageView) convertView.findViewById(R.id.iv_chat_icon);
                holder.call = (ImageView) convertView.findViewById(R.id.iv_call_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HolderMembersForBaby2 member = members.get(position);
            holder.name.setText(member.getName());
            // Type 1 members show their mobile number; all others show their email after
            // CommonUtils.respaceJtoA.
            holder.sign.setText(member.getType() == 1 ? member.getMobile() :
                    CommonUtils.respaceJtoA(member.getEmail()));
            if (member.getOrigin() == 1) {
                holder.admin.setVisibility(View.VISIBLE);
            } else {
                holder.admin.setVisibility(View.GONE);
            }
            // The photo flag picks one avatar drawable, which is passed as all three fallback
            // images for the photo URL.
            PicassoUtils.LoadImage(act, member.getPhotoUrl(), holder.head, HEAD_ICONS[member
                            .getPhotoFlag()],
                    HEAD_ICONS[member.getPhotoFlag()], HEAD_ICONS[member.getPhotoFlag()]);
            holder.call.setVisibility(View.VISIBLE);
            // Holders of device type "37" hide location on every row; otherwise only members of
            // type 0 show it.
            if (currentHolder != null && "37".equals(currentHolder.getDevicetype())) {
                holder.location.setVisibility(View.GONE);
            } else {
                holder.location.setVisibility((member.getType() == 0) ? View.VISIBLE : View.GONE);
            }
            // Chat is hidden for members not of type 0, for holders whose type has no chat, and
            // for device type "37".
            if ((currentHolder != null && (member.getType() != 0 || !App.hasChat(currentHolder
                    .getDevicetype())))
                    || "37".equals(currentHolder.getDevicetype())) {
                holder.chat.setVisibility(View.GONE);
            } else {
                holder.chat.setVisibility(View.VISIBLE);
            }
            // Call is hidden for device types "32" and "37" and shown for all others, overriding
            // the earlier setting.
            if (!"32".equals(currentHolder.getDevicetype()) && !"37".equals(currentHolder
                    .getDevicetype())) {
                holder.call.setVisibility(View.VISIBLE);
            } else {
                holder.call.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Records the row so the UPDATE reply can replace it at the same position.
            currentSelectedItem = mAdapter.getItem(position);
            if (currentSelectedItem != null) {
                currentSelectedPosition = position;
                // Android-type and "37" holders edit in the Android form, which also gets the
                // holder; others edit in the plain form with only the member.
                if ((currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype()))
                        || "37".equals(currentHolder.getDevicetype())) {
                    Intent intent = new Intent(act, AddAndSetMember4AndroidDeviceActivity.class);
                    intent.putExtra("holder_family_member", currentSelectedItem);
                    intent.putExtra("current_holder", currentHolder);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_FAMILY_MEMBER);
                } else {
                    Intent intent = new Intent(act, AddAndSetMemberActivity.class);
                    intent.putExtra("holder_family_member", currentSelectedItem);

                    startActivityForResult(intent, REQUEST_CODE_EDIT_FAMILY_MEMBER);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // After the base notification, switches between the empty-state layout and the list;
            // every path that changes members calls this, so the two stay in step.
            super.notifyDataSetChanged();
            if (getCount() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }
}
