/*
 * Shows and edits the profile of one device holder: avatar, name, phone, sex, height, weight,
 * grade, birthday and relation. onCreate reads a cached HolderBean from the intent, lays out rows
 * by device type and admin flag, shows the cached values, then asks the server for a
 * HolderDetailBean. That detail bean is null until GET_HOLDER_DETAIL succeeds, and every edit path
 * and save() depend on it. Choose dialogs, the date window, RelationActivity and the picture
 * picker write into the bean or the text views and set isChanged. The title save button checks the
 * inputs, copies the view values into the bean and uploads it. On success, onApiResult writes the
 * result to the local database and returns to MainTabActivity.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.PicassoUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.DateWindow;
import com.brasavel.widget.ProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives SWHttpApi results through BaseApi.Callback, row and title clicks through
 * View.OnClickListener, and edits of the name and phone fields through TextWatcher, which only
 * raises isChanged.
 */
public class ModifyBabyInfoActivity extends PictureActivity implements BaseApi.Callback, View.OnClickListener, TextWatcher {

    @ViewInject(R.id.layout_content)
    private LinearLayout layoutContent;
    @ViewInject(R.id.layout_femail)
    private View layoutFemail;
    @ViewInject(R.id.layout_man)
    private View layoutMan;
    @ViewInject(R.id.layout_Sex)
    private LinearLayout layout_Sex;
    /**
     * Copied from currentHolder in initData; getHolderDetail needs both to be nonzero, and save()
     * writes monitorId into the bean.
     */
    private long monitorId;
    private long holderId;
    public static final String EXTRA_HOLDER_DETAIL_IMEI = "extra_imei";
    public static final String EXTRA_HOLDER_DETAIL_HOLDERID = "extra_holder_id";
    public static final String EXTRA_HOLDER_DETAIL_MONITORID = "extra_monitor_id";

    /**
     * Key under which the detail bean is handed to RelationActivity; EXTRA_HOLDERBEAN carries the
     * cached holder alongside it.
     */
    public static final String EXTRA_HOLDERDETAIL_BEAN = "holder_detailbean";

    public static final String SAVE_INSTANCE_MONITORID = "instance_monitor_id";
    public static final String SAVE_INSTANCE_HOLDERID = "instance_holder_id";
    public static final String SAVE_INSTANCE_IMAGE_PATH = "save_instance_image_path";

    @ViewInject(R.id.avatar)
    private ImageView avatarView;
    @ViewInject(R.id.name)
    private EditText ed_name;

    public static final String EXTRA_HOLDERBEAN = "holderbean";
    /**
     * Starts as the intent's copy; after the detail loads it is swapped for the database record
     * with the same holder id, if one exists. When it is null, onCreate stops before any view
     * setup.
     */
    private HolderBean currentHolder = null;

    @ViewInject(R.id.tv_sex)
    private TextView tv_Sex;

    @ViewInject(R.id.tv_height)
    private TextView tv_height;

    /**
     * Rebuilt on every tap of the sex, height, weight or grade row, so only the last dialog opened
     * is kept here.
     */
    private MyChooseDialog myChooseDialog = null;
    /**
     * Suffix added after the number on the height label and stripped again in save(); weightHint
     * below works the same way for weight.
     */
    private String heightHint;
    @ViewInject(R.id.tv_weight)
    private TextView tv_weight;
    private String weightHint;
    @ViewInject(R.id.tv_grade)
    private TextView tv_grade;
    @ViewInject(R.id.birthday)
    private TextView tv_birthday;
    private DateWindow dateWin;
    @ViewInject(R.id.tv_relation)
    private TextView tv_relation;
    @ViewInject(R.id.ll_relationship)
    private LinearLayout ll_relationship;
    @ViewInject(R.id.ll_height)
    private LinearLayout ll_height;
    @ViewInject(R.id.ll_weight)
    private LinearLayout ll_weight;
    @ViewInject(R.id.ll_grade)
    private LinearLayout ll_grade;
    @ViewInject(R.id.icSex)
    private View icSex;
    @ViewInject(R.id.icHeight)
    private View icHeight;
    @ViewInject(R.id.icWeight)
    private View icWeight;
    @ViewInject(R.id.icGrade)
    private View icGrade;
    @ViewInject(R.id.icBirthday)
    private View icBirthday;
    @ViewInject(R.id.phone_number)
    private EditText etPhoneNumber;

    /**
     * Raised by every edit path; the save button does nothing while it is false. The text setters
     * detach the watcher so that filling fields from data does not raise it.
     */
    private boolean isChanged;


    public static final int REQUEST_CHOOSE_SEX = 11;
    public static final int REQUEST_RELATION = 2001;
    public static final int REQUEST_QR = 2002;

    /**
     * The literal text "null" is treated like a missing value by the setters below.
     */
    private String nullValue = "null";

    private String maleUnit;
    private String femalelUnit;
    /**
     * Set only by handleTakePicture; save() sends it as the avatar, so it is null when no new
     * picture was taken.
     */
    private String mCurrentPhotoPath;
    private String deviceType;

    /**
     * Server copy of the profile; null until GET_HOLDER_DETAIL succeeds, which keeps isAdmin()
     * false and makes save() return early.
     */
    private HolderDetailBean holderDetailBean;

    /**
     * 0 means male, 1 female and -1 unknown; used to preselect the sex dialog and to read the sex
     * result.
     */
    private int sexInt;

    @ViewInject(R.id.linear_editext_phone_number)
    private LinearLayout mLinearLayout_PhoneNumber;
    private UseStepDialog mUseStepDialog;
    /**
     * Fixed in initData: true for device types "32" and "37". The sex, height and weight dialogs
     * then open together with a UseStepDialog.
     */
    private boolean isShowDialog = false;
    @ViewInject(R.id.ic_avatar)
    private ImageView ic_avatar;
    @ViewInject(R.id.ic_name)
    private ImageView ic_name;
    @ViewInject(R.id.ic_relationship)
    private ImageView ic_relationship;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_holder_settings, R.string.detail_jbxx, true);
        ViewUtils.inject(this);

        // Views are injected first because initData already changes the phone and sex rows.
        initData();
        // initData has already called finish() here; returning keeps initView from dereferencing
        // the missing holder.
        if (currentHolder == null) {
            return;
        }
        initView();
        // Runs after initView because the detail result calls showCacheViewText, which needs
        // dateWin.
        getHolderDetail();
    }

    private void initView() {
        // Device type sets which rows are visible, then admin status sets which of them can be
        // edited.
        switchParticularDeviceType(deviceType);
        switchToParticularPerssion(deviceType, currentHolder.getIsAdmin());
        etPhoneNumber.addTextChangedListener(this);
        // Created before showCacheViewText, which passes the cached birthday to it.
        dateWin = new DateWindow(this, DateWindow.BIRTHDAY_YEAR_VALUE);

        dateWin.setDataListener(new DateWindow.DataListener() {

            // Rejects an empty value and any date after now; for example, tomorrow's date shows a
            // toast and changes nothing. If parsing fails, the exception is printed and the value
            // is still taken.
            @Override
            public void setData(String value) {
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                //更改生日后，不能选取大于当前的日期
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    long times = sdf.parse(value).getTime();
                    if (times > System.currentTimeMillis()) {
                        ToastUtil.show(ModifyBabyInfoActivity.this, R.string.birthday_after_today);
                        return;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The window opens only when isAdmin() is true, and that already requires
                // holderDetailBean to be non-null.
                holderDetailBean.setBirthday(value);
                tv_birthday.setText(value);
                isChanged = true;
            }
        });
        showCacheViewText(currentHolder);
    }

    /**
     * Reads the holder from the "current_holder" extra and finishes at once if it is absent. It
     * also caches label strings and ids for later steps.
     */
    private void initData() {
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }
        // Types "32" and "37" hide the phone row, which also skips the phone check in the save
        // handler; "37" hides the sex row as well.
        if ("32".equals(currentHolder.getDevicetype()) || "37".equals(currentHolder.getDevicetype())) {
            isShowDialog = true;
            mLinearLayout_PhoneNumber.setVisibility(View.GONE);
            if ("37".equals(currentHolder.getDevicetype())) {
                layout_Sex.setVisibility(View.GONE);
            }
        } else {
            isShowDialog = false;
            mLinearLayout_PhoneNumber.setVisibility(View.VISIBLE);
        }

        setPhoneText(currentHolder.getSim());
        maleUnit = getResources().getString(R.string.add_capsule_m);
        femalelUnit = getResources().getString(R.string.add_capsule_w);
        heightHint = getResources().getString(R.string.hight_hint);
        weightHint = getResources().getString(R.string.weight_hint);

        // Taken after the visibility work; getHolderDetail, save() and onSaveInstanceState use
        // these copies.
        monitorId = currentHolder.getMonitorId();
        holderId = currentHolder.getHolderId();
        deviceType = currentHolder.getDevicetype();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EditTextUtils.limitInput(ed_name,16);
        EditTextUtils.limitInput(etPhoneNumber,16);
    }

    /**
     * Fills the views from the cached HolderBean. Missing values keep whatever text a view already
     * has, except sex, which is cleared.
     */
    private void showCacheViewText(HolderBean bean) {
        if (bean == null) return;
        setSexText(bean.getSex());
        int res;
        // Default avatar order: a BabyK7 device always gets avatar_2_def; otherwise unknown sex
        // gets avatar_1_def and a known sex gets the boy or girl picture. The chosen image is used
        // as placeholder, error and fallback image.
        if (App.isBabyK7(bean.getDevicetype())) {
            res = R.drawable.avatar_2_def;
        } else if (bean.getSex() == null) {
            res = R.drawable.avatar_1_def;
        } else if (bean.isBoy()) {
            res = R.drawable.avatar_1_holder_boy;
        } else {
            res = R.drawable.avatar_1_holder_girl;
        }
        PicassoUtils.LoadImage(this, bean != null ? bean.getFullAvatar() : "", avatarView, res, res, res);
        setHeightText(bean.getHeight());
        setWeightText(bean.getWeight());
        setNameText(bean.getHolderName());
        setGradeText(bean.getGrade());
        setBirthDayText(bean.getBirthday());
        dateWin.setDate(bean.getBirthday());
        setRelationshipText(bean.getRelation());
    }

    /**
     * Same filling as showCacheViewText but from the server bean; the avatar is drawn by the
     * bean's own showHeadOnImageView.
     */
    private void showViewText(HolderDetailBean holderDetailBean) {

        setSexText(holderDetailBean.getGender());
        holderDetailBean.showHeadOnImageView(this, avatarView);
        setHeightText(holderDetailBean.getHeight());
        setWeightText(holderDetailBean.getWeight());
        setNameText(holderDetailBean.getName());
        setGradeText(holderDetailBean.getGrade());
        setBirthDayText(holderDetailBean.getBirthday());
        dateWin.setDate(holderDetailBean.getBirthday());
        setRelationshipText(holderDetailBean.getRelation());
    }

    /**
     * With isAdmin == 1, the title gets a save button in mode 3 wired to onClick; otherwise the
     * right title area is cleared and the row arrows are hidden.
     */
    private void switchToParticularPerssion(String deviceType, int isAdmin) {
        if (isAdmin == 1) {
            setTitleRightMode(3, R.string.save, this);
        } else {
            setTitleRightMode(0, 0, null);
            hideArrowSymbol();
        }
        ed_name.setEnabled(isAdmin == 1);

        ed_name.setClickable(isAdmin == 1);
        // The phone can be edited only by an admin on a Gen2 device; on any other device type it
        // is never editable.
        if (App.isGen2(deviceType)) {
            etPhoneNumber.setEnabled(isAdmin == 1);
            etPhoneNumber.setClickable(isAdmin == 1);
        } else {
            etPhoneNumber.setEnabled(false);
            etPhoneNumber.setClickable(false);
        }
    }

    private void hideArrowSymbol() {//非管理员时隐藏箭头
        ic_avatar.setVisibility(View.INVISIBLE);
        ic_name.setVisibility(View.INVISIBLE);
        icBirthday.setVisibility(View.INVISIBLE);
        icGrade.setVisibility(View.INVISIBLE);
        icHeight.setVisibility(View.INVISIBLE);
        icSex.setVisibility(View.INVISIBLE);
        icWeight.setVisibility(View.INVISIBLE);
    }

    /**
     * The watcher is removed around setText so that loading a name does not raise isChanged. An
     * empty name leaves the field as it was, and both branches end with the watcher attached.
     */
    private void setNameText(String name) {
        if (!TextUtils.isEmpty(name)) {
            ed_name.removeTextChangedListener(this);
            ed_name.setText(name);
            ed_name.addTextChangedListener(this);
        } else {
            ed_name.removeTextChangedListener(this);
            ed_name.addTextChangedListener(this);
        }
    }

    /**
     * Same pattern as setNameText, but "null" also counts as empty.
     */
    private void setPhoneText(String phoneNumber) {
        if (StringUtil.isValid(phoneNumber) && !nullValue.equals(phoneNumber)) {
            etPhoneNumber.removeTextChangedListener(this);
            etPhoneNumber.setText(phoneNumber);
            etPhoneNumber.addTextChangedListener(this);
        } else {
            etPhoneNumber.removeTextChangedListener(this);
            etPhoneNumber.addTextChangedListener(this);
        }
    }

    /**
     * Missing or "null" keeps the current label; otherwise the label is the value plus heightHint,
     * e.g. "120" becomes "120" followed by the hint text.
     */
    private void setHeightText(String height) {
        if (!StringUtil.isValid(height) || nullValue.equals(height)) {
        } else {
            tv_height.setText(height + heightHint);
        }
    }

    private void setWeightText(String weight) {
        if (!StringUtil.isValid(weight) || nullValue.equals(weight)) {
        } else {
            tv_weight.setText(weight + weightHint);
        }
    }

    /**
     * An all-digit grade is an index into add_capsule_grade, e.g. "2" shows the third entry. An
     * index outside the array leaves the label unchanged, and non-digit text is shown as it
     * stands.
     */
    private void setGradeText(String grade) {
        if (!StringUtil.isValid(grade) || nullValue.equals(grade)) {
        } else {
            //如果是int的值，则显示对应文本，否则直接显示文本
            Pattern pattern = Pattern.compile("[\\d]+");
            Matcher matcher = pattern.matcher(grade);
            String[] layouts = getResources().getStringArray(R.array.add_capsule_grade);
            if (matcher.matches()) {
                int index = Integer.valueOf(grade);
                if (index >= 0 && index < layouts.length) {
                    tv_grade.setText(layouts[index]);
                }
            } else {
                if (!TextUtils.isEmpty(grade)) {
                    tv_grade.setText(grade);
                } else {
                    tv_grade.setText(layouts[0]);
                }
            }
        }
    }

    /**
     * Maps the server codes "male" and "woman" to the localized labels; any other value, including
     * a missing one, clears the label.
     */
    private void setSexText(String sex) {
        if (StringUtil.isValid(sex) && !nullValue.equals(sex)) {
            if ("male".equals(sex)) {
                tv_Sex.setText(maleUnit);
            } else if ("woman".equals(sex)) {
                tv_Sex.setText(femalelUnit);
            } else {
                tv_Sex.setText("");
            }
        } else {
            tv_Sex.setText("");
        }
    }

    private void setBirthDayText(String birthDay) {
        if (!StringUtil.isValid(birthDay) || nullValue.equals(birthDay)) {
        } else {
            tv_birthday.setText(birthDay);
        }
    }

    /**
     * Missing or "null" leaves the label unchanged.
     */
    private void setRelationshipText(String relationship) {
        //如果是int的值则显示对应文本，否则直接显示
        if (StringUtil.isValid(relationship) && !nullValue.equals(relationship)) {
            Pattern pattern = Pattern.compile("[\\d]+");
            Matcher matcher = pattern.matcher(relationship);
            if (matcher.matches()) {
                int index = Integer.valueOf(relationship);
                setIndexRelationshipText(index);
            } else {
                tv_relation.setText(relationship);
            }
        }
    }

    /**
     * Indexes into add_capsule_relation; an index outside the array leaves the label unchanged.
     */
    private void setIndexRelationshipText(int index) {
        String[] texts = getResources().getStringArray(R.array.add_capsule_relation);
        if (index >= 0 && index < texts.length) {
            tv_relation.setText(texts[index]);
        }
    }

    /**
     * Reverse lookup of a relation label to its position in add_capsule_relation; returns -1 when
     * no entry matches exactly.
     */
    private int getRelationshipIndex(String relationshipText) {
        String[] texts = getResources().getStringArray(R.array.add_capsule_relation);
        for (int i = 0; i < texts.length; i++) {
            if (texts[i].equals(relationshipText)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Uses the server bean's flag, not currentHolder's isAdmin, so the edit rows ignore taps until
     * the detail has loaded.
     */
    private boolean isAdmin() {
        return holderDetailBean != null && holderDetailBean.isAdmin();
    }

    @Override
    protected void onDestroy() {
        // Closes the date window if it is still open as the activity goes away.
        if (dateWin != null && dateWin.isShowing()) {
            dateWin.dismiss();
        }
        super.onDestroy();
    }

    @Override
    @OnClick({2131231214, 2131230832, 2131231176, 2131231274, 2131231215, 2131231227, 2131231223, 2131231207,
            2131231274})
    public void onClick(View v) {
        // Taps on the sex, height, weight, grade, birthday and avatar rows do nothing without
        // isAdmin(); the relation row always opens.
        switch (v.getId()) {
            case R.id.name_button:
                // Puts the cursor before the last character, e.g. at position 2 for a 3-character
                // name.
                if (ed_name.getText().length() > 0) {
                    ed_name.setSelection(ed_name.getText().length() - 1);
                }
                break;
            case R.id.birthday_button:
                if (isAdmin())
                    dateWin.show(holderDetailBean.getBirthday());
                break;
            case R.id.layout_Sex:

                // On step-dialog devices the step dialog is shown first, then the choose dialog.
                // On other devices mUseStepDialog stays null, since isShowDialog never changes
                // after initData.
                if (isAdmin()) {
                    if (isShowDialog) {
                        mUseStepDialog = new UseStepDialog(this);
                        myChooseDialog = new MyChooseDialog(this, 5, mUseStepDialog);
                    } else {
                        myChooseDialog =new MyChooseDialog(this, 5);
                    }

                    // The preselection is worked out by comparing the shown label with the two
                    // localized sex labels.
                    if (maleUnit.equals(tv_Sex.getText().toString())) {
                        sexInt = 0;
                    } else if (femalelUnit.equals(tv_Sex.getText().toString())) {
                        sexInt = 1;
                    } else {
                        sexInt = -1;
                    }
                    if (null!=mUseStepDialog){
                        mUseStepDialog.show();
                    }
                    myChooseDialog.show();
                    myChooseDialog.setCurrent(sexInt);
                    // On a single back key release, the step dialog is dismissed. Returning false
                    // leaves the choose dialog to handle the back key itself.
                    myChooseDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getRepeatCount() == 0) {
                                if (mUseStepDialog != null) {
                                    mUseStepDialog.dismiss();
                                }
                            }
                            return false;
                        }
                    });
                }
                break;
            case R.id.ll_avatar:
                if (isAdmin())
                    showPopupMenu();
                break;
            case R.id.ll_height:

                // Works like the sex row, with type 1. The preselection is the label text, hint
                // included. The back handler here also dismisses the choose dialog itself.
                if (isAdmin()) {
                    if (isShowDialog) {

                        mUseStepDialog = new UseStepDialog(this);
                        myChooseDialog = new MyChooseDialog(this, 1, mUseStepDialog);

                    } else {

                        myChooseDialog =new MyChooseDialog(this, 1);
                    }
                    if (null!=mUseStepDialog){
                        mUseStepDialog.show();
                    }
                    myChooseDialog.show();
                    myChooseDialog.setCurrent(tv_height.getText().toString());
                    myChooseDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getRepeatCount() == 0) {
                                dialog.dismiss();
                                if (mUseStepDialog != null) {
                                    mUseStepDialog.dismiss();
                                }
                            }
                            return false;
                        }
                    });
                }
                break;
            case R.id.ll_weight:

                // Type 2, the weight row, works like the height row and preselects from the weight
                // label.
                if (isAdmin()) {
                    if (isShowDialog) {
                        mUseStepDialog = new UseStepDialog(this);
                        myChooseDialog = new MyChooseDialog(this, 2, mUseStepDialog);

                    } else {
                        myChooseDialog =new MyChooseDialog(this, 2);
                    }
                    if (null!=mUseStepDialog){
                        mUseStepDialog.show();
                    }
                    myChooseDialog.show();
                    myChooseDialog.setWeightCurrent(tv_weight.getText().toString());
                    myChooseDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getRepeatCount() == 0) {
                                dialog.dismiss();
                                if (mUseStepDialog != null) {
                                    mUseStepDialog.dismiss();
                                }
                            }
                            return false;
                        }
                    });
                }
                break;
            case R.id.ll_grade:
                // Type 4, the grade dialog, never opens a step dialog.
                if (isAdmin()) {
                    myChooseDialog =new MyChooseDialog(this, 4);
                    myChooseDialog.show();
                    myChooseDialog.setGradeCurrent(tv_grade.getText().toString());
                }
                break;
            case R.id.ll_relationship:
                // Both beans go to RelationActivity, and need_save tells it whether the user is an
                // admin. The answer comes back to onActivityResult under REQUEST_RELATION.
                Intent intent = new Intent(this, RelationActivity.class);
                intent.putExtra(EXTRA_HOLDERDETAIL_BEAN, holderDetailBean);
                intent.putExtra(EXTRA_HOLDERBEAN, currentHolder);
                intent.putExtra("need_save", currentHolder != null && currentHolder.getIsAdmin() == 1);
                intent.putExtra("relation", currentHolder.getRelation());
                startActivityForResult(intent, REQUEST_RELATION);
                break;
            case R.id.act_abs_btn_right://保存
                // Nothing is sent unless some edit path has raised isChanged.
                if (!isChanged) return;
                // This phone check runs only while the phone row is visible.
                if (mLinearLayout_PhoneNumber.getVisibility() == View.VISIBLE
                        && StringUtil.isEmpty(etPhoneNumber.getText().toString())) {
                    ToastUtil.show(this, R.string.set_capsuleinfo_sim_hint, Toast.LENGTH_LONG);
                    return;
                }
                // Runs on every device; an empty name stops the save with a toast.
                if (StringUtil.isEmpty(ed_name.getText().toString())) {
                    ToastUtil.show(this, R.string.name_null_value_remide, Toast.LENGTH_LONG);
                    return;
                }


                save();
                break;

        }
    }

    /**
     * Keeps the picture path for upload in save(), previews it in the avatar view with
     * head_iamge_bg as fallback, and marks the screen changed.
     */
    @Override
    public void handleTakePicture(String picturePath) {
        mCurrentPhotoPath = picturePath;
        PicassoUtils.LoadImage(this, mCurrentPhotoPath, avatarView,
                R.drawable.head_iamge_bg, R.drawable.head_iamge_bg, R.drawable.head_iamge_bg);
        isChanged = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //结果不是RESULT_OK时直接返回
        if (resultCode != RESULT_OK) {
            return;
        }
        // Results with any other request code are ignored.
        switch (requestCode) {
            case REQUEST_CHOOSE_SEX:
                if (data == null) {
                    return;
                }
                // Only 0 and 1 update the label and the bean's gender; any other value still marks
                // the screen changed.
                sexInt = data.getIntExtra("sex_result", -1);
                if (sexInt == 0) {
                    tv_Sex.setText(maleUnit);
                    holderDetailBean.setGender("male");
                } else if (sexInt == 1) {
                    tv_Sex.setText(femalelUnit);
                    holderDetailBean.setGender("woman");
                }
                isChanged = true;
                break;
            case REQUEST_RELATION:
                // The chosen index is saved as text in both holders, e.g. index 2 becomes "2",
                // which setRelationshipText maps back to a label. The label changes only if the
                // index is inside add_capsule_relation.
                int relation = data.getIntExtra("relation", -1);
                currentHolder.setRelation(String.valueOf(relation));
                if (holderDetailBean != null) {
                    holderDetailBean.setRelation(currentHolder.getRelation());
                }
                String[] texts = getResources().getStringArray(R.array.add_capsule_relation);
                if (relation >= 0 && relation < texts.length) {
                    tv_relation.setText(texts[relation]);
                }

                isChanged = true;
                break;
        }
    }

    /**
     * Does nothing until the detail bean has loaded. Height and weight exist only as label text,
     * because the choose dialog never writes them to the bean, so every field is read back from
     * the views here. The reply arrives in onApiResult as UPDATE_HOLDER_INFO.
     */
    private void save() {
        if (holderDetailBean == null) {
            return;
        }
        String birthDay = tv_birthday.getText().toString();
        String name = ed_name.getText().toString().trim();
        // 將上傳之用戶輸入數據填入holderDetailBean
        holderDetailBean.setBirthday(birthDay);
        holderDetailBean.setName(name);
        // Strips the display suffix, so a label "120" plus heightHint goes to the server as "120".
        holderDetailBean.setHeight(tv_height.getText().toString().replace(heightHint, ""));
        holderDetailBean.setWeight(tv_weight.getText().toString().replace(weightHint, ""));
        holderDetailBean.setMonitorId(monitorId);
        holderDetailBean.setAvatar(mCurrentPhotoPath);
        holderDetailBean.setSim(etPhoneNumber.getText().toString());
        FileLogger.e("path:" + mCurrentPhotoPath);
        SWHttpApi.updateHolderDetail(this, holderDetailBean);
    }

    private void switchParticularDeviceType(String deviceType) {
        // Candy devices and type "37" hide height, weight, grade, relation and the divider. Gen1
        // shows all four rows; any other type shows all but relation.
        if (App.isCandy(deviceType) || "37".equals(deviceType)) {
            ll_height.setVisibility(View.GONE);
            ll_weight.setVisibility(View.GONE);
            ll_grade.setVisibility(View.GONE);
            ll_relationship.setVisibility(View.GONE);
            findViewById(R.id.holder_detail_line).setVisibility(View.GONE);
        } else if (App.isGen1(deviceType)) {
            ll_height.setVisibility(View.VISIBLE);
            ll_weight.setVisibility(View.VISIBLE);
            ll_grade.setVisibility(View.VISIBLE);
            ll_relationship.setVisibility(View.VISIBLE);
        } else {
            ll_height.setVisibility(View.VISIBLE);
            ll_weight.setVisibility(View.VISIBLE);
            ll_grade.setVisibility(View.VISIBLE);
            ll_relationship.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the two ids and any chosen picture path in the outgoing bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SAVE_INSTANCE_MONITORID, monitorId);
        outState.putLong(SAVE_INSTANCE_HOLDERID, holderId);
        outState.putString(SAVE_INSTANCE_IMAGE_PATH, mCurrentPhotoPath);
    }

    private void getHolderDetail() {
        // With either id at 0 no request is made, so the screen keeps its cached values and
        // isAdmin() stays false.
        if (holderId == 0 || monitorId == 0) {
            return;
        }
        SWHttpApi.getHolderDetail(ModifyBabyInfoActivity.this, monitorId, holderId);
    }

    @Override
    public void onStart(ApiEnum api, Object obj) {
        // The update shows a "processing" message; every other call shows "loading".
        switch (api) {
            case UPDATE_HOLDER_INFO:
                ProgressHUD.showProgress(this, R.string.processing);
                break;
            default:
                ProgressHUD.showProgress(this, R.string.loading);
                break;
        }
    }

    @Override
    public void onApiResult(boolean succeed, String message, ApiEnum api, ReturnBean<?> result, Object obj) {
        // On failure the update reports submit_failure and every other call a default failure
        // text; no state is changed.
        if (!succeed) {
            switch (api) {
                case UPDATE_HOLDER_INFO:
                    ProgressHUD.dismissProgress(this, false, getResources().getString(R.string.submit_failure));
                    break;
                default:
                    ProgressHUD.dismissProgress(this, false, R.string.progress_dialog_msg_failed_default);
                    break;
            }
        } else {
            ProgressHUD.dismissProgress(this);
            switch (api) {
                case UPDATE_HOLDER_INFO:
                    // The returned object is a string; when it is not empty it becomes the
                    // holder's full avatar.
                    String img = (String) result.getObject();
                    // 上傳成功後再存入本地數據庫
                    if (holderDetailBean == null) {
                        return;
                    }
                    holderDetailBean.setDeviceType(deviceType);
                    // The uploaded bean is copied into currentHolder and written to the database
                    // only after the server accepts it, so a failed upload leaves the stored
                    // record unchanged.
                    holderDetailBean.copyTo(currentHolder);
                    if (!TextUtils.isEmpty(img)) {
                        currentHolder.setFullAvatar(img);
                    }
                    DBAdapter.updateHolder(this, currentHolder);
                    ToastUtil.show(this, getResources().getString(R.string.submit_succeed));
                    // Back through MainTab, which reloads the device list, so that its title and
                    // the settings tab show the new profile.
                    startActivity(new Intent(this, MainTabActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", true));
                    finish();
                    break;
                case GET_HOLDER_DETAIL:
                    // The server bean is merged into the stored holder with the same id, and that
                    // record becomes currentHolder. With no stored match, the intent copy stays in
                    // use and nothing is written.
                    holderDetailBean = (HolderDetailBean) result.getObject();
                    if (holderDetailBean == null) {
                        return;
                    }
                    HolderBean holder = DBAdapter.getHolderById(ModifyBabyInfoActivity.this, holderDetailBean.getHolderId());
                    if (holder != null) {
                        holderDetailBean.copyTo(holder);
                        currentHolder = holder;
                        DBAdapter.updateHolder(this, currentHolder);
                    }
                    // Skips the view refresh once the activity is finishing.
                    if (!isFinishing()) {
                        showCacheViewText(currentHolder);
                        setPhoneText(currentHolder.getSim());
                    }
                    break;
                case CANCEL_FOLLOW:
                    // Removes the current holder locally, wipes all data when no holders remain,
                    // then reloads the holder list; the GET_HOLDER_LIST branch picks the next
                    // screen.
                    DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));
                    List<HolderBean> listHolders = DBAdapter.getHolders(this);
                    if (listHolders.size() == 0)
                        DBAdapter.delAllData(this);
                    SWHttpApi.getHolderList(ModifyBabyInfoActivity.this, App.getUser(this).getId());
                    Toast.makeText(ModifyBabyInfoActivity.this, getResources().getString(R.string.cancel_succeed), Toast.LENGTH_SHORT).show();
                    break;
                case UNBOUND_DEVICE:
                    // Same local cleanup and list reload as CANCEL_FOLLOW, without the toast.
                    DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));
                    List<HolderBean> listHoldersu = DBAdapter.getHolders(this);
                    if (listHoldersu.size() == 0)
                        DBAdapter.delAllData(this);
                    SWHttpApi.getHolderList(ModifyBabyInfoActivity.this, App.getUser(this).getId());
                    break;
                case GET_HOLDER_LIST:
                    List<HolderBean> listHolder = (List<HolderBean>) result.getObject();
                    // An empty list leads to AddCapsuleActivity with going back disabled;
                    // otherwise to MainTabActivity. Both branches clear the stack above the target
                    // and finish this screen.
                    if (listHolder.size() == 0) {
                        Intent intent = new Intent(this, AddCapsuleActivity.class);
                        intent.putExtra(AddCapsuleActivity.EXTRA_CAN_GO_BACK, false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, MainTabActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plain dialog in SW_Dialog style that shows the hit_dialog layout; it has no logic of its own
     * and is opened together with the choose dialogs.
     */
    public static class UseStepDialog extends Dialog {

        public UseStepDialog(@NonNull Context context) {
            super(context, R.style.SW_Dialog);
            initDialog(context);
        }

        private void initDialog(Context context) {
            View view = LayoutInflater.from(context).inflate(R.layout.hit_dialog, null);
            setContentView(view);
        }
    }


    /**
     * Inner class, so its results write straight into the activity's views, bean and isChanged.
     * The types used here are 1 height, 2 weight, 4 grade and 5 sex.
     */
    class MyChooseDialog extends ChooseDialog {

        public MyChooseDialog(Context context, int type, UseStepDialog stepDialog) {
            super(context, type, stepDialog);
        }

        public MyChooseDialog(Context context, int type) {
            super(context, type);
        }

        @Override
        protected void onResult(int type, String value, int index) {
            // Every type opens only after an isAdmin() check, so holderDetailBean is non-null when
            // sex or grade writes to it.
            switch (type) {
                case 5:
                    tv_Sex.setText(value);
                    if (maleUnit.equals(value)) {
                        holderDetailBean.setGender("male");
                    } else if (femalelUnit.equals(value)) {
                        holderDetailBean.setGender("woman");
                    } else {
                        holderDetailBean.setGender("male");
                    }
                    isChanged = true;
                    break;
                case 4:
                    tv_grade.setText(value);
                    // The grade is stored as its list index in text form, e.g. "3", which
                    // setGradeText maps back to a label.
                    holderDetailBean.setGrade(String.valueOf(index));
                    isChanged = true;
                    break;

                case 1:
                    // Height and weight only change the label, e.g. "130 cm" becomes "130" plus
                    // heightHint; save() strips the hint again.
                    value = value.replace(" cm", "");
                    tv_height.setText(value + heightHint);
                    isChanged = true;
                    break;
                case 2:
                    value = value.replace(" kg", "");
                    tv_weight.setText(value + weightHint);
                    isChanged = true;
                    break;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit of the name or phone field marks the screen changed.
        isChanged = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
