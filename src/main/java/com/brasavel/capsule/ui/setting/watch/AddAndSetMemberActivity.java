/*
 * Shows one form that serves three cases, picked in onCreate from the launching Intent: editing a
 * watch friend (extra "holder_friend"), editing a family member (extra "holder_family_member"), or
 * adding a new member when neither extra is present. The chosen avatar index, member type and
 * phone number live in photoFlag, type and mPhoneNumber. Avatar and type come back from
 * HeadImageChooseActivity and EditTypeActivity through onActivityResult. The phone number comes
 * from a TextEditDialog, which can be filled from a contact picked once READ_CONTACTS is granted.
 * On confirm, onClick validates the fields and returns the updated bean under the same extra key
 * with RESULT_OK.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.PermissionUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.TextEditDialog;

public class AddAndSetMemberActivity extends BaseActivity {

    @ViewInject(R.id.set_head_layout_about_member)
    private FrameLayout fl_set_head;

    @ViewInject(R.id.set_type_layout_about_member)
    private FrameLayout fl_type;

    @ViewInject(R.id.iv_head_icon_member)
    private ImageView mHeadImage;

    @ViewInject(R.id.et_nickname_about_member)
    private EditText mNickName;

    @ViewInject(R.id.tv_type_about_member)
    private TextView mType;

    @ViewInject(R.id.show_input_phone_dialog)
    private TextView showDialogText;

    @ViewInject(R.id.et_email_about_member)
    private EditText mEmail;

    @ViewInject(R.id.bt_confirm_about_member)
    private Button bt_confirm;

    @ViewInject(R.id.emailLayout)
    private LinearLayout emailLayout;

    @ViewInject(R.id.phoneLayout)
    private LinearLayout phoneLayout;

    @ViewInject(R.id.type_line)
    private View type_line;

    /**
     * onActivityResult switches on the result code, not the request code, so the avatar chooser
     * must finish with 110 for its answer to be read.
     */
    public static final int HEAD_IAMGE_REQUEST_CODE = 109;
    public static final int HEAD_IAMGE_RESULT_CODE = 110;

    /**
     * As with the avatar pair, only a child result of 112 is treated as a type choice.
     */
    public static final int TYPE_REQUEST_CODE = 111;
    public static final int TYPE_RESULT_CODE = 112;

    /**
     * Extra keys under which the child screens return the chosen avatar index and member type.
     */
    public static final String BACK_IMAGE = "back_image";
    public static final String BACK_TYPE = "back_type";

    /**
     * True only in add mode; only then is the chosen type written into mHolderMember on confirm.
     */
    private boolean isAdd;
    /**
     * -1 means no type chosen yet (add mode only), which blocks confirm; in friend mode it is
     * never set and stays 0.
     */
    private int type;
    /**
     * Index into HEAD_ICONS, so it must stay within 0..6; it is saved back onto the bean on
     * confirm.
     */
    private int photoFlag;

    /**
     * Index 2 is shown instead of index 0 for type 0 when App.hasChat is false for the holder's
     * device type.
     */
    private String[] MEMBER_TYPE;

    // 通过 Intent 获得的成员，用于编辑成员信息
    private HolderMembersForBaby2 mHolderMember;

    // 通过 intent 获得的好友，用于设置好友信息
    private WatchFriendBean mWatchFriendBean;

    private boolean isWatchFriendSet;

    private HolderBean holder;

    /**
     * Set when an existing entry is shown and by the dialog's OK button; confirm reads this field,
     * not the dialog's text.
     */
    private String mPhoneNumber;

    private TextEditDialog setTargetDialog;


    /**
     * True for device types "18", "24", "25" and "26"; it selects the second avatar set and drops
     * the phone requirement for type 0.
     */
    private boolean isBabyweiK7 = false;

    /**
     * Seven avatars indexed by photoFlag; onCreate swaps in a same-sized second set for the listed
     * device types.
     */
    private int HEAD_ICONS[] = new int[] {
            R.drawable.avatar_1_def,
            R.drawable.avatar_1_1,
            R.drawable.avatar_1_2,
            R.drawable.avatar_1_3,
            R.drawable.avatar_1_4,
            R.drawable.avatar_1_holder_boy,
            R.drawable.avatar_1_holder_girl

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        MEMBER_TYPE = new String[3];
        MEMBER_TYPE[0] = getResources().getString(R.string.member_type0);
        MEMBER_TYPE[1] = getResources().getString(R.string.member_type1);
        MEMBER_TYPE[2] = getResources().getString(R.string.member_type2);
        mHolderMember = (HolderMembersForBaby2) intent
                .getSerializableExtra("holder_family_member");// 家庭成员
        mWatchFriendBean = (WatchFriendBean) intent.getSerializableExtra("holder_friend"); // 好友

        // With no current holder the screen sends the user to AddCapsuleActivity; the return stops
        // the later holder.getDevicetype() calls from running on null.
        holder = DBAdapter.getCurrentHolder(this);
        if (holder == null){
            startActivity(new Intent(this, AddCapsuleActivity.class));
            finish();
            return;
        }
        isBabyweiK7 = "18".equals(holder.getDevicetype()) || "25".equals(holder.getDevicetype())
                || "24".equals(holder.getDevicetype()) || "26".equals(holder.getDevicetype());

        if (isBabyweiK7){
            HEAD_ICONS = new int[] {
                    R.drawable.avatar_2_def,
                    R.drawable.avatar_2_1,
                    R.drawable.avatar_2_2,
                    R.drawable.avatar_2_3,
                    R.drawable.avatar_2_4,
                    R.drawable.avatar_2_holder_boy,
                    R.drawable.avatar_2_holder_girl
            };
        }
        if (mWatchFriendBean != null) { // watch friend manage
            isWatchFriendSet = true;
            setContentView(R.layout.act_follow_member_modify, R.string.watch_friend_edit, true);
            // Injection must follow setContentView, because the annotated views are looked up in
            // the layout it just set.
            ViewUtils.inject(this);
            fl_type.setVisibility(View.GONE);
            type_line.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            bt_confirm.setText(R.string.member_save_update);
            // The friend's stored photoFlag is used directly as an index, so it must fall within
            // 0..6.
            mHeadImage.setImageResource(HEAD_ICONS[mWatchFriendBean.getPhotoFlag()]);
            mNickName.setText(mWatchFriendBean.getNick());
            mNickName.setSelection(mNickName.getText().length());
            // The assignment inside setText also seeds mPhoneNumber, so an unchanged number still
            // passes the phone check on confirm.
            showDialogText.setText(mPhoneNumber = mWatchFriendBean.getMobile());
            this.photoFlag = mWatchFriendBean.getPhotoFlag();
        } else {
            if (mHolderMember != null) { // 修该家庭成员
                isAdd = false;
                isWatchFriendSet = false;
                setContentView(R.layout.act_follow_member_modify, R.string.edit_member, true);
                ViewUtils.inject(this);
                type = mHolderMember.getType();
                // A type other than 0 or 1 leaves the label at its layout default.
                if (mHolderMember.getType() == 0) {
                    if (!App.hasChat(holder.getDevicetype())){
                        mType.setText(MEMBER_TYPE[2]);
                    }else {
                        mType.setText(MEMBER_TYPE[0]);
                    }
                } else if (mHolderMember.getType() == 1) {
                    mType.setText(MEMBER_TYPE[1]);
                }
                this.photoFlag = mHolderMember.getPhotoFlag();
                // Email is shown only for type 0; below it is made unfocusable and grey, so the
                // stored value goes back unchanged on save.
                int visible = mHolderMember.getType() == 0 ? View.VISIBLE : View.GONE;
                emailLayout.setVisibility(visible);
                phoneLayout.setVisibility(View.VISIBLE);
                mEmail.setText(mHolderMember.getEmail());
                showDialogText.setText(mPhoneNumber = mHolderMember.getMobile());
                fl_type.setClickable(false);
                mEmail.setFocusable(false);
                mEmail.setTextColor(this.getResources().getColor(R.color.text_grey));
                bt_confirm.setText(R.string.member_save_update);
                mNickName.setText(mHolderMember.getName());
                mNickName.setSelection(mNickName.getText().length());
                mHeadImage.setImageResource(HEAD_ICONS[mHolderMember.getPhotoFlag()]);
                // ViewUtils.inject attached the @OnClick handler to this layout; clearing it
                // afterwards means an existing member's type cannot be changed.
                fl_type.setOnClickListener(null);
            } else { // 添加新成员
                isWatchFriendSet = false;
                // New members start on avatar 1 for the listed device types, else 0, so the
                // preview and the saved flag agree.
                this.photoFlag = isBabyweiK7 ? 1 : 0;
                mHolderMember = new HolderMembersForBaby2();
                mHolderMember.setPhotoFlag(this.photoFlag);
                isAdd = true;
                setContentView(R.layout.act_follow_member_modify, R.string.set_add_number, true);
                ViewUtils.inject(this);
                bt_confirm.setText(R.string.member_confirm_add);
                mHeadImage.setImageResource(HEAD_ICONS[photoFlag]);
                // Forces a type choice before confirm succeeds.
                type = -1;
                emailLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.VISIBLE);
            }
        }
        // Runs after every branch because each branch injects showDialogText first.
        initAddMemberDialog();
    }

    private void initAddMemberDialog() {
        showDialogText.setVisibility(View.VISIBLE);
        // Input is digits only, at most 18 characters. mPhoneNumber is the number shown: an edited
        // entry's own, or the one the OK button below sets. Confirm validates and saves it.
        setTargetDialog = TextEditDialog.builder(this)
                .setTitle(getResources().getString(R.string.telephone_number)).setDefaultText("")
                .setHintText("").setLimit("").setMaxlength(18).setInputType(InputType.TYPE_CLASS_NUMBER)
                .setGravity(Gravity.CENTER)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a TextEditDialog can supply the typed text; any other dialog is
                        // just dismissed.
                        if (dialog instanceof TextEditDialog) {
                            mPhoneNumber = ((TextEditDialog) dialog).getCurrentText();
                            showDialogText.setText(mPhoneNumber);
                        }
                        dialog.dismiss();

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setContactsOnclickListener(new TextEditDialog.Builder.GoContacts() {
                    @Override
                    public void ContactsOnclickListener() {
                        // The contacts button asks for READ_CONTACTS; the pick itself starts from
                        // the grant callback.
                        checkReadContacts();
                    }
                }).setVisiblity(true)
                .create();
        showDialogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTargetDialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, including the return from a child screen.
        EditTextUtils.limitInput(mNickName);
    }

    /**
     * The switch below handles three ids; a click on any other listed id creates an Intent and
     * does nothing with it.
     */
    @OnClick({2131231455, 2131231456, 2131230847, 2131230747})
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.bt_confirm_about_member:
                // Checks run in order and stop at the first failure. Example, friend mode: type is
                // 0, so the phone is required only when isBabyweiK7 is false, and the email check
                // is skipped.
                if (type == -1) {
                    Toast.makeText(this,
                            getResources().getString(R.string.member_no_choose_type),
                            Toast.LENGTH_SHORT).show();
                } else if (mNickName.getText() == null || mNickName.getText().toString().equals("")) {
                    Toast.makeText(this,
                            getResources().getString(R.string.member_no_nickname),
                            Toast.LENGTH_SHORT).show();
                } else if ((type == 1 || !isBabyweiK7) && StringUtil.isEmpty(mPhoneNumber)) {
                    Toast.makeText(this,
                            getResources().getString(R.string.member_no_mobile),
                            Toast.LENGTH_SHORT).show();
                } else if (type == 0 && (mEmail.getText() == null || mEmail.getText().toString().equals("")) && !isWatchFriendSet) {
                    Toast.makeText(this,
                            getResources().getString(R.string.add_member_email_hint),
                            Toast.LENGTH_SHORT).show();
                } else if (type == 1 && showDialogText.length() < 9){
                    Toast.makeText(this, getResources().getString(R.string.user_telephone_input), Toast.LENGTH_SHORT).show();
                }else {
                    if (isWatchFriendSet) {
                        // 通过 WatchFriendBean 存储好友信息
                        mWatchFriendBean.setPhotoFlag(this.photoFlag);
                        mWatchFriendBean.setNick(mNickName.getText().toString());
                        intent.putExtra("holder_friend", mWatchFriendBean);
                        setResult(RESULT_OK, intent);
                    } else {
                        // 通过 HolderMembersForBaby2 存储家庭成员信息
                        if (isAdd) {
                            // In edit mode the member keeps the type it arrived with.
                            mHolderMember.setType(type);
                        }
                        mHolderMember.setMobile(mPhoneNumber);
                        mHolderMember.setPhotoFlag(photoFlag);
                        mHolderMember.setName(mNickName.getText().toString());
                        // In add mode for type 1 the hidden email field is empty, so an empty
                        // email is stored.
                        mHolderMember.setEmail(mEmail.getText().toString());
                        intent.putExtra("holder_family_member", mHolderMember);
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
                break;
            case R.id.set_head_layout_about_member:
                intent = new Intent(AddAndSetMemberActivity.this, HeadImageChooseActivity.class);
                // Passes the current avatar and device flag so the chooser can show the matching
                // set and selection.
                intent.putExtra("HeadImage", photoFlag);
                intent.putExtra("isBabyweiK7", isBabyweiK7);
                startActivityForResult(intent, HEAD_IAMGE_REQUEST_CODE);
                break;

            case R.id.set_type_layout_about_member:
                intent = new Intent(AddAndSetMemberActivity.this, EditTypeActivity.class);
                intent.putExtra("type", type);
                startActivityForResult(intent, TYPE_REQUEST_CODE);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unknown result codes, including a cancelled child, fall to default and change nothing.
        switch (resultCode) {
            case HEAD_IAMGE_RESULT_CODE:
                // Defaults to 0 if the extra is missing; the value indexes HEAD_ICONS directly.
                this.photoFlag = data.getIntExtra(BACK_IMAGE, 0);
                mHeadImage.setImageResource(HEAD_ICONS[this.photoFlag]);
                break;

            case TYPE_RESULT_CODE:
                type = data.getIntExtra(BACK_TYPE, 0);
                int visible = type == 0 ? View.VISIBLE : View.GONE;
                emailLayout.setVisibility(visible);
                // Example: with isBabyweiK7 true, type 0 hides the phone row and type 1 shows it;
                // with isBabyweiK7 false it is always shown.
                phoneLayout.setVisibility((type == 1 && isBabyweiK7) || !isBabyweiK7 || type == -1 ? View.VISIBLE : View.GONE);
                if (type == 0){
                    if (!App.hasChat(holder.getDevicetype())){
                        mType.setText(MEMBER_TYPE[2]);
                    }else {
                        mType.setText(MEMBER_TYPE[0]);
                    }
                }else if (type == 1) {
                    mType.setText(MEMBER_TYPE[1]);
                }
                break;
            case RESULT_OK:
                // Result of the contact pick started with request code 0; the number only fills
                // the dialog's text, and mPhoneNumber changes when the user then presses OK.
                String[] strings = getPhoneContacts(data.getData());
                if (!strings[1].isEmpty()) {
                    setTargetDialog.setCurrentText(strings[1]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns {display name, first phone number}, using "" when the contact has no phone row, or
     * null when the picked URI cannot be queried; both cursors are closed in finally.
     */
    private String[] getPhoneContacts(Uri uri) {
        String[] contact = new String[2];
        //得到ContentResolver对象
        ContentResolver cr = getContentResolver();
        //取得电话本中开始一项的光标
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            Cursor phone = null;
            try {
                cursor.moveToFirst();
                //取得联系人姓名
                int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                contact[0] = cursor.getString(nameFieldColumnIndex);
                //取得电话号码
                String ContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // Phone rows are linked to the contact by contact_id, so the _ID read from the
                // picked row selects them; only the first row's "data1" column is used.
                phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=?",
                        new String[]{ContactId}, null);
                if (phone != null && phone.moveToFirst()) {
                    contact[1] = phone.getString(phone.getColumnIndex("data1"));
                } else {
                    contact[1] = "";
                }
            } finally {
                if (phone != null) {
                    phone.close();
                }
                cursor.close();
            }
        } else {
            return null;
        }
        return contact;
    }

    /**
     * When the grant arrives with request code 100, the callback opens the contacts picker with
     * request code 0, whose result onActivityResult handles as RESULT_OK.
     */
    private void checkReadContacts(){
        PermissionUtils.requestMultiPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                new PermissionUtils.PermissionGrant() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        LogUtils.i("onPermissionGranted");
                        switch (requestCode) {
                            case 100:
                                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                                Intent intent = new Intent(Intent.ACTION_PICK, uri);
                                startActivityForResult(intent, 0);
                                break;
                        }
                    }
                });
    }

    /**
     * Same handling as the callback in checkReadContacts, for grants that reach the activity
     * through BaseActivity.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        LogUtils.i("onPermissionGranted");
        switch (requestCode) {
            case 100:
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                Intent intent = new Intent(Intent.ACTION_PICK, uri);
                startActivityForResult(intent, 0);
                break;
        }

    }
}
