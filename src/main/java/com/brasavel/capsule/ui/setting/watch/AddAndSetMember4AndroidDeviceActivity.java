/*
 * Edits one family member or contact of a holder and returns it to the caller. The member and its
 * holder arrive as serializable extras. The title and visible fields depend on the member's type
 * and on whether it already has a family number id. The save button validates the fields, writes
 * them into the member and sends it back through setResult. No request is made here; a picture
 * from handleTakePicture is only recorded as the member's photo path.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.PicassoUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.edittext.CommonEditText;
import com.brasavel.widget.imageview.CircleImageView;

/**
 * 添加好友界面: 亲人、一般联系人；修改亲人，一般联系人界面
 */
public class AddAndSetMember4AndroidDeviceActivity extends PictureActivity {

    @ViewInject(R.id.civAvatar)
    private CircleImageView civAvatar;
    @ViewInject(R.id.cetEmailAddress)
    private CommonEditText cetEmailAddress;
    @ViewInject(R.id.avatarLayout)
    private RelativeLayout avatarLayout;

    @ViewInject(R.id.btSave)
    private Button btSave;

    @ViewInject(R.id.cetNickname)
    private CommonEditText cetNickname;
    @ViewInject(R.id.cetPhoneNum)
    private CommonEditText cetPhoneNum;

    /**
     * Member being edited: type 0 needs an email, type 1 needs a phone number, and a
     * familyNumberId above zero marks an existing entry.
     */
    private HolderMembersForBaby2 mHolderMember;
    private HolderBean currentHolder;

    /**
     * Default avatars indexed by the member's photoFlag, so that flag must be between 0 and 6.
     */
    private int[] defAvatars = new int[]{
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
        mHolderMember = (HolderMembersForBaby2) intent
                .getSerializableExtra("holder_family_member");
        currentHolder = (HolderBean) intent.getSerializableExtra("current_holder");
        // Without both extras nothing can be shown, so the user is sent to AddCapsuleActivity and
        // this screen closes before any layout is set.
        if (currentHolder == null || mHolderMember == null) {
            startActivity(new Intent(this, AddCapsuleActivity.class));
            finish();
            return;
        }
        // The title comes from type and id: type 0 with id 0 gives add_followr_member, and type 1
        // with id 5 gives edit_contact.
        int actTitle = 0;
        if (mHolderMember.getType() == 0) {
            actTitle = mHolderMember.getFamilyNumberId() > 0 ? R.string.edit_followr_member
                    : R.string.add_followr_member;
        } else {
            actTitle = mHolderMember.getFamilyNumberId() > 0 ? R.string.edit_contact
                    : R.string.add_contact;
        }
        setContentView(R.layout.act_follow_member_add, actTitle, true);
        ViewUtils.inject(this);

        initView();
    }

    private void initView() {
        // The email can only be typed when adding; an existing member keeps the email it came
        // with.
        cetEmailAddress.getEditText().setFocusable(mHolderMember.getFamilyNumberId() <= 0);
        cetEmailAddress.setVisibility(mHolderMember.getType() == 0 ? View.VISIBLE
                : View.GONE);
        cetPhoneNum.setVisibility(mHolderMember.getType() == 0 ? View.GONE
                : View.VISIBLE);
        cetEmailAddress.setText(mHolderMember.getEmail());
        cetPhoneNum.setText(mHolderMember.getMobile());

        cetNickname.setText(mHolderMember.getName());

        // For holder device type "37", the avatar row and the phone field are shown whatever the
        // member type.
        if (currentHolder != null && "37".equals(currentHolder.getDevicetype())) {
            avatarLayout.setVisibility(View.VISIBLE);
            cetPhoneNum.setVisibility(View.VISIBLE);
        } else {
            avatarLayout.setVisibility(mHolderMember.getType() == 0 ? View.GONE
                    : View.VISIBLE);
        }
        // photoFlag picks the default drawable from defAvatars for all three image arguments while
        // photoUrl loads.
        PicassoUtils.LoadImage(this, mHolderMember.getPhotoUrl(),
                civAvatar, defAvatars[mHolderMember.getPhotoFlag()],
                defAvatars[mHolderMember.getPhotoFlag()],
                defAvatars[mHolderMember.getPhotoFlag()]);
    }

    @Override
    public void handleTakePicture(String photoPath) {
        // Only the path is stored on the member; the caller gets it with the member after a save.
        mHolderMember.setPhotoPath(photoPath);
        PicassoUtils.LoadImage(this, photoPath, civAvatar,
                R.drawable.avatar_1_1, R.drawable.avatar_1_1,
                R.drawable.avatar_1_1);
    }

    @OnClick({R.id.avatarLayout, R.id.btSave, R.id.civAvatar})
    public void onClick(View v) {
        // All fields are read on every click, including avatar clicks, which do not use them.
        String email = cetEmailAddress.getText().toString();
        String nickname = cetNickname.getText().toString();
        String phone = cetPhoneNum.getText().toString();
        switch (v.getId()) {
            case R.id.civAvatar:
            case R.id.avatarLayout:
                showPopupMenu();
                break;
            case R.id.btSave:
                // Type 0 requires an email; type 1 requires a phone of at least 9 characters, so
                // "12345678" is rejected; other types skip both checks.
                if (mHolderMember.getType() == 0) {
                    if (StringUtil.isEmpty(email)) {
                        ToastUtil.show(this, R.string.add_member_email_hint);
                        return;
                    }
                } else if (mHolderMember.getType() == 1) {
                    if (StringUtil.isEmpty(phone)) {
                        ToastUtil.show(this, R.string.member_no_mobile);
                        return;
                    } else if (phone.length() < 9) {
                        ToastUtil.show(this, R.string.user_telephone_input);
                        return;
                    }
                }

                // The nickname is checked for every type, after the type-specific field.
                if (StringUtil.isEmpty(nickname)) {
                    ToastUtil.show(this, R.string.member_no_nickname);
                    return;
                }

                // All three fields are written back, even one hidden for this type, so a hidden
                // field returns its prefilled value unchanged.
                mHolderMember.setEmail(email);
                mHolderMember.setName(nickname);
                mHolderMember.setMobile(phone);

                // Returns the edited member under the same extra key it arrived with, so the
                // caller reads it from its result.
                setResult(RESULT_OK, new Intent().putExtra(
                        "holder_family_member", mHolderMember));
                finish();

                break;
        }
    }

}
