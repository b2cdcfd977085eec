/*
 * Collects the profile of a just-bound holder (name, birthday, phone, sex, grade, height, weight,
 * relation and avatar) and uploads it with SWHttpApi.addHolderInfo, then polls the holder list
 * until the new holder shows up. onCreate reads holderId and deviceType from the launching intent
 * and shows or hides rows to suit the device type. The click handler opens pickers whose results
 * are written back into the row TextViews and into the fields sex, gradeflag and relationflag.
 * uploadInfo validates those values and builds the request. On success a timer calls getHolderOne
 * every 15 seconds, and initHolder stores the list and moves to the main screen once the holder is
 * found or after more than eight polls.
 */
package com.brasavel.capsule.ui.friend;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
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
import com.brasavel.capsule.ui.SexChooseActivity;
import com.brasavel.capsule.ui.setting.watch.RelationActivity;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.DateWindow;
import com.brasavel.widget.ProgressHUD;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Overrides the inherited hooks handleTakePicture and onApiResult, and calls the inherited
 * showPopupMenu to let the user pick an avatar.
 */
public class FirstTimeBindBabyInfoActivity extends PictureActivity {

    @ViewInject(R.id.birthday)
    private TextView tvBirthday;
    @ViewInject(R.id.name)
    private EditText etName;
    @ViewInject(R.id.phone)
    private EditText etPhone;
    @ViewInject(R.id.avatar)
    private ImageView headImage;
    @ViewInject(R.id.tv_grade)
    private TextView tv_grade;
    /**
     * Despite its name this is a TextView: it shows the picked number followed by heightHint, and
     * uploadInfo strips that suffix off again.
     */
    @ViewInject(R.id.tv_height)
    private TextView ed_height;
    @ViewInject(R.id.tv_weight)
    private TextView ed_weight;
    @ViewInject(R.id.ll_grade)
    private LinearLayout ll_grade;
    @ViewInject(R.id.ll_height)
    private LinearLayout ll_height;
    @ViewInject(R.id.ll_weight)
    private LinearLayout ll_weight;
    @ViewInject(R.id.tv_sex)
    private TextView sexTV;
    private File headFile;

    /**
     * Absolute path of the chosen avatar, set by handleTakePicture and passed to addHolderInfo; it
     * stays null when no picture was taken.
     */
    private String mCurrentPhotoPath;

    private MyChooseDialog gradeDialog;
    private DateWindow dateWin;
    @ViewInject(R.id.ll_relationship)
    private LinearLayout rl_relation;
    @ViewInject(R.id.tv_relation)
    private TextView tv_relation;


    /**
     * Set when a polled holder list contains holderId; reset right before leaving for the main
     * screen.
     */
    private boolean isAddSuccess = false;
    private long holderId;
    /**
     * Gender value sent to the server; the code here only ever assigns "male" or "woman".
     */
    private String sex = "male";
    /**
     * Index into the grade array, sent as its decimal string, for example 3 becomes "3".
     */
    private int gradeflag = 0;
    /**
     * Hint strings that the pickers append to the shown height and weight, and that uploadInfo
     * removes before sending.
     */
    private String heightHint, weightHint;
    private TimerTask getHolderTask;
    private Timer getHolderTimer;
    /**
     * Number of polls made so far, incremented on the UI thread before each getHolderOne call;
     * once it passes 8 the polling gives up and the activity goes to the main screen anyway.
     */
    private int timeCount = 0;
    @ViewInject(R.id.layout_Sex)
    private LinearLayout layout_Sex;
    private UseStepDialog mSexDialog;
    private MyChooseDialog sexDialog;
    /**
     * Request code for a sex chooser result that carries "sex_result" as 0 (male) or 1 (woman).
     */
    private static final int REQUEST_SEX = 1000;
    private int sexInt;
    private String maleUnit;
    private String femalelUnit;

    private UseStepDialog mHeightDialog;
    private MyChooseDialog heightDialog;

    private UseStepDialog mWeightDialog;

    private MyChooseDialog weightDialog;

    /**
     * Compared as text via deviceType + "", so type 32 is matched against "32".
     */
    int deviceType = 0;

    /**
     * Phone row, shown only for Gen2 devices other than type 37.
     */
    @ViewInject(R.id.phone_button)
    private LinearLayout ll_phone, mLinearLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_capsule_info, R.string.add_capsule_info, true);
        ViewUtils.inject(this);
        hideLeftBtn();
        // Assumes the intent carries extras; a missing "holderId" reads as 0, which the polling
        // could never match to a real holder.
        Bundle b = getIntent().getExtras();
        holderId = b.getLong("holderId");
        deviceType = b.getInt("deviceType");
        Resources res = getResources();
        // The arrays must be loaded here, before tv_grade.setText(grade[0]) and before any picker
        // reads them.
        relation = res.getStringArray(R.array.add_capsule_relation);
        grade = res.getStringArray(R.array.add_capsule_grade);
        maleUnit = getResources().getString(R.string.add_capsule_m);
        femalelUnit = getResources().getString(R.string.add_capsule_w);
        heightHint = res.getString(R.string.hight_hint);
        weightHint = res.getString(R.string.weight_hint);
        initDialog();
        // Candy devices and type 37 keep only the basic rows and hide height, weight, grade,
        // relation and sex. Gen1 devices show the relation row, and every other type hides it.
        if (App.isCandy(deviceType + "") || "37".equals(deviceType + "")) {
            ll_height.setVisibility(View.GONE);
            ll_weight.setVisibility(View.GONE);
            ll_grade.setVisibility(View.GONE);
            rl_relation.setVisibility(View.GONE);
            layout_Sex.setVisibility(View.GONE);

        } else {
            if (App.isGen1(deviceType + "")) {
                ll_height.setVisibility(View.VISIBLE);
                ll_weight.setVisibility(View.VISIBLE);
                ll_grade.setVisibility(View.VISIBLE);
                rl_relation.setVisibility(View.VISIBLE);

            } else {
                ll_height.setVisibility(View.VISIBLE);
                ll_weight.setVisibility(View.VISIBLE);
                ll_grade.setVisibility(View.VISIBLE);
                rl_relation.setVisibility(View.GONE);
            }
        }

        // These defaults match the field values gradeflag 0 and sex "male", so what is shown is
        // what gets sent if the user never opens a picker.
        tv_grade.setText(grade[0]);
        //性别
        sexTV.setText(maleUnit);


        if (App.isGen2(deviceType + "") && !"37".equals(deviceType + "")) {
            ll_phone.setVisibility(View.VISIBLE);
        } else {
            ll_phone.setVisibility(View.GONE);
        }
        // Type 32 pairs each height, weight and sex picker with a UseStepDialog shown beneath it.
        if ("32".equals(deviceType + "")) {
            isShowDialog = true;
        }

    }

    // whether the picker dialogs are shown together with a UseStepDialog
    private boolean isShowDialog;
    /**
     * Index into the relation array, returned by RelationActivity; it stays 0 until the user picks
     * one.
     */
    private int relationflag;
    private static final int BABY_RELATION = 115;
    String[] relation, grade;

    /**
     * The grade picker and the date window are built once here, while the height, weight and sex
     * pickers are rebuilt on every click.
     */
    private void initDialog() {
        // type 4: grade
        gradeDialog = new MyChooseDialog(this, 4, null);
        dateWin = new DateWindow(this, DateWindow.BIRTHDAY_YEAR_VALUE);
        dateWin.setDataListener(new DateWindow.DataListener() {

            @Override
            public void setData(String date) {
                // A date after the current time is rejected with a toast and the shown birthday is
                // kept. Because parse gives local midnight, today's date passes. If parsing fails,
                // the date is still shown.
                if (!TextUtils.isEmpty(date)) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        long millis = simpleDateFormat.parse(date).getTime();
                        if (millis > System.currentTimeMillis()) {
                            ToastUtil.show(FirstTimeBindBabyInfoActivity.this, R.string.birthday_after_today);
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    tvBirthday.setText(date);
                }
            }
        });
    }

    /**
     * Offers the grade list in a plain AlertDialog and writes the same tv_grade and gradeflag as
     * MyChooseDialog type 4.
     */
    private void ShowGradeDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.add_capsule_grade)
                .setItems(grade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tv_grade.setText(grade[which]);
                        gradeflag = which;
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Caps the nickname at 16 and applies the utility's default limit to the phone field; this
        // is reapplied on every resume.
        EditTextUtils.limitInput(etName, 16);
        EditTextUtils.limitInput(etPhone);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling so no timer tick posts getHolderOne to an activity that is gone.
        if (getHolderTask != null) {
            getHolderTask.cancel();
            getHolderTask = null;
        }
        if (getHolderTimer != null) {
            getHolderTimer.cancel();
            getHolderTimer = null;
        }
    }

    /**
     * Click handlers bound to these ids by xUtils ViewUtils.inject in onCreate.
     */
    @OnClick({R.id.AddInfo_FinishBtn, R.id.birthday_button, 2131230728, R.id.ll_relationship, R.id.ll_weight,
            R.id.ll_avatar, R.id.ll_grade, R.id.ll_height, R.id.layout_Sex})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_grade:
                // Preselects index 0 when no grade is shown, and otherwise preselects by the shown
                // text.
                if (StringUtil.isEmpty(tv_grade.getText().toString())) {
                    gradeDialog.setCurrent(0);
                } else {
                    gradeDialog.setCurrent(tv_grade.getText().toString());
                }
                gradeDialog.show();
                break;
            case R.id.ll_avatar:
                showPopupMenu();
                break;
            case R.id.AddInfo_FinishBtn:
                uploadInfo();
                break;
            case R.id.birthday_button:
                dateWin.show(tvBirthday.getText().toString());
                break;
            case R.id.layout_Sex://设置性别
                // type 5: sex
                if (isShowDialog) {
                    mSexDialog = new UseStepDialog(this);
                    sexDialog = new MyChooseDialog(this, 5, mSexDialog);
                } else {
                    sexDialog = new MyChooseDialog(this, 5);
                }

                Intent mIntent = new Intent(this, SexChooseActivity.class);

                // Maps the current gender to the picker index: "woman" gives 1, and anything else
                // gives 0.
                if ("male".equals(sex)) {
                    sexInt = 0;
                } else if ("woman".equals(sex)) {
                    sexInt = 1;
                } else {
                    sexInt = 0;
                }

                // The helper dialog is shown first, so the picker opens on top of it.
                if (mSexDialog != null) {
                    mSexDialog.show();
                }
                sexDialog.show();
                sexDialog.setCurrent(sexInt);
                // On a single back-key release both dialogs are dismissed. Returning false still
                // lets the dialog's default back handling run.
                sexDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            dialog.dismiss();
                            if (mSexDialog != null) {
                                mSexDialog.dismiss();
                            }
                        }
                        return false;
                    }
                });

                break;

            case R.id.ll_relationship://亲人关系
                // Passes the current relation index, and need_save false, so RelationActivity only
                // returns the pick; it comes back under BABY_RELATION.
                Intent i = new Intent(this, RelationActivity.class);
                i.putExtra("relation", relationflag);
                i.putExtra("need_save", false);
                startActivityForResult(i, BABY_RELATION);
                break;

            case R.id.ll_height://身高
                // type 1: height
                if (isShowDialog) {
                    mHeightDialog = new UseStepDialog(this);
                    heightDialog = new MyChooseDialog(this, 1, mHeightDialog);
                } else {
                    heightDialog = new MyChooseDialog(this, 1);
                }
                // Preselects from the shown text, which may still carry the heightHint suffix.
                heightDialog.setCurrent(ed_height.getText().toString());

                if (mHeightDialog != null) {
                    mHeightDialog.show();
                }
                heightDialog.show();

                heightDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            dialog.dismiss();
                            if (mHeightDialog != null) {
                                mHeightDialog.dismiss();
                            }
                        }
                        return false;
                    }
                });

                break;

            case R.id.ll_weight:
                // type 2: weight
                if (isShowDialog) {
                    mWeightDialog = new UseStepDialog(this);
                    weightDialog = new MyChooseDialog(this, 2, mWeightDialog);
                } else {
                    weightDialog = new MyChooseDialog(this, 2);
                }

                // Preselects from the shown text, which may still carry the weightHint suffix.
                weightDialog.setCurrent(ed_weight.getText().toString());

                if (mWeightDialog != null) {
                    mWeightDialog.show();
                }
                weightDialog.show();

                weightDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            dialog.dismiss();
                            if (mWeightDialog != null) {
                                mWeightDialog.dismiss();
                            }
                        }
                        return false;
                    }
                });

                break;
            default:
                break;
        }
    }


    /**
     * Checks are made in order: phone (Gen2 only), name, birthday, height and weight. The first
     * one that fails shows a toast and returns before any progress is shown or any request is
     * made.
     */
    private void uploadInfo() {
        String name = etName.getText().toString();
        String birthday = tvBirthday.getText().toString();
        String phone;
        LogUtils.e("phone == deviceType" + deviceType);
        // Types 32 and 37 send a fixed phone value instead of the field, so the Gen2 empty check
        // below always passes for them.
        if ("32".equals(deviceType + "") || "37".equals(deviceType + "")) {
            phone = "10000000000";
            LogUtils.e("phone == " + phone);
        } else {
            phone = etPhone.getText().toString();
            LogUtils.e("phone == " + phone);
        }
        if (App.isGen2(deviceType + "") && phone.trim().length() <= 0) {
            ToastUtil.show(this, getResources().getString(R.string.set_capsuleinfo_sim_hint));
            return;
        }
        if (name.trim().length() <= 0) {
            ToastUtil.show(this, getResources().getString(R.string.add_capsule_nickname_hint));
            return;
        }
        if (birthday.trim().length() <= 0) {
            ToastUtil.show(this, getResources().getString(R.string.add_capsule_birthday_hint));
            return;
        }

        // Height and weight are required only for isBabyWei types other than 37.
        if (ed_height.getText().toString().equals("") && App.isBabyWei(deviceType + "") && !"37".equals(deviceType + "")) {
            ToastUtil.show(this, getResources().getString(R.string.add_capsule_height_hint));
            return;
        }
        if (ed_weight.getText().toString().equals("") && App.isBabyWei(deviceType + "") && !"37".equals(deviceType + "")) {
            ToastUtil.show(this, getResources().getString(R.string.add_capsule_weight_hint));
            return;
        }

        // This progress indicator stays up through the polling, until onApiResult reports a
        // failure or initHolder and getHolderOne leave the screen.
        ProgressHUD.showProgress(this, R.string.add_capsule_adding);
        // Undoes the suffix added by MyChooseDialog, for example "120" + heightHint becomes "120";
        // an unpicked row sends an empty string.
        String hight = ed_height.getText().toString().replace(heightHint, "");
        String weight = ed_weight.getText().toString().replace(weightHint, "");
        HolderDetailBean h = new HolderDetailBean();
        h.setHolderId(holderId);
        h.setName(name);
        h.setBirthday(birthday);
        h.setHeight(hight);
        LogUtils.e("phone == " + phone);
        h.setSim(phone);
        h.setWeight(weight);
        h.setGender(sex);
        h.setGrade(gradeflag + "");
        h.setRelation(relationflag + "");
        // The outcome arrives asynchronously in onApiResult.
        SWHttpApi.addHolderInfo(this, h, mCurrentPhotoPath);
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> data, Object extra) {
        // Success only starts polling; the holder counts as added once it appears in the fetched
        // holder list.
        if (success) {
            StartTimer();
        } else {
            ProgressHUD.dismissProgress(this, false, getString(R.string.add_capsule_info_failure));
        }
    }

    /**
     * Runs on the UI thread from the getHolderOne callback. A failure on one entry is printed and
     * the loop moves on to the next entry.
     */
    private void initHolder(List<HolderBean> holders) {
        for (int i = 0; i < holders.size(); i++) {
            try {
                if (holders.get(i).getHolderId() == holderId) {//如果现在管理设备列表中有刚刚添加的设备  那么可以跳转到关注胶囊界面
                    isAddSuccess = true;
                    if (getHolderTask != null) {
                        getHolderTask.cancel();
                        getHolderTask = null;
                    }
                }
                // The whole list is saved and the stored current holder re-applied once per entry,
                // not once per call.
                DBAdapter.saveHolders(this, holders);
                List<HolderBean> washolders = DBAdapter.getHolders(this);
                if (washolders.size() != 0) {
                    DBAdapter.setCurrentHolder(this,
                            DBAdapter.getCurrentHolder(this));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }

        // When the new holder was found, the last entry of the list becomes the current holder
        // before the main screen is opened.
        if (isAddSuccess) {
            ProgressHUD.dismissProgress(this);
            if (holders.size() > 0) {
                DBAdapter.setCurrentHolder(this, holders.get(holders.size() - 1));
            }
            isAddSuccess = false;
            LogUtils.i("添加设备成功");
            App.startMain(this, true);
            return;
        }


        LogUtils.d("第" + timeCount + "次刷新");
        // The holder was not found and the poll limit has passed, so polling stops and the main
        // screen opens anyway.
        if (timeCount > 8) {
            if (getHolderTask != null) {
                getHolderTask.cancel();
                getHolderTask = null;
            }
            ProgressHUD.dismissProgress(this);
            App.startMain(this, true);
        }
    }

    /**
     * Writes the picked date as year-month-day with two-digit month and day. monthOfYear is
     * zero-based, so index 2 gives "03", and day 7 gives "07".
     */
    private void showStartTimeDialog(TextView textView) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                            int year, int monthOfYear, int dayOfMonth) {
                        String smonth;
                        String sday;
                        if (monthOfYear + 1 < 10) {
                            smonth = String.format("0%d", (monthOfYear + 1));
                        } else {
                            smonth = String.format("%d", (monthOfYear + 1));
                        }

                        if (dayOfMonth < 10) {
                            sday = String.format("0%d", dayOfMonth);
                        } else {
                            sday = String.valueOf(dayOfMonth);
                        }
                        textView.setText(String.format("%d-%s-%s", year, smonth, sday));
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BABY_RELATION results index the relation array directly, so the returned "relation" must
        // be within its range.
        switch (requestCode) {
            case BABY_RELATION:
                if (data != null) {
                    Bundle b = data.getExtras(); //data为B中回传的Intent
                    relationflag = b.getInt("relation");
                    tv_relation.setText(relation[relationflag]);
                }
                break;

            case REQUEST_SEX:
                if (data == null) {
                    return;
                }

                // A missing extra yields -1, which matches neither branch and leaves the gender
                // unchanged.
                sexInt = data.getIntExtra("sex_result", -1);
                if (sexInt == 0) {
                    sexTV.setText(getResources().getString(R.string.add_capsule_m));
                    sex = "male";
                } else if (sexInt == 1) {
                    sexTV.setText(getResources().getString(R.string.add_capsule_w));
                    sex = "woman";
                }
                break;
        }
        // The avatar is redrawn after any result, so it is still shown after returning from
        // another activity.
        if (mCurrentPhotoPath != null) {
            ImageUtils.displayImage(this, headImage, mCurrentPhotoPath);
        }
    }

    @Override
    public void handleTakePicture(String absolutePath) {
        mCurrentPhotoPath = absolutePath;
        if (mCurrentPhotoPath != null) {
            ImageUtils.displayImage(this, headImage, mCurrentPhotoPath);
        }
    }


    /**
     * Left empty so the back key cannot leave this screen; the user has to finish through the
     * upload flow.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Replaces the progress message and cancels any earlier timer and task, so repeated successes
     * do not stack polls. Timer(true) runs on a daemon thread, and each tick posts to the UI
     * thread so timeCount and views are only touched there.
     */
    private void StartTimer() {
        ProgressHUD.showProgress(this, R.string.get_holder_capsule);
        if (getHolderTimer != null) {
            getHolderTimer.cancel();
        }
        getHolderTimer = new Timer(true);
        if (getHolderTask != null) {
            getHolderTask.cancel();
        }
        getHolderTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        LogUtils.i("刷新设备" + timeCount + "次");
                        timeCount++;
                        getHolderOne(FirstTimeBindBabyInfoActivity.this);

                    }
                });
            }
        };
        LogUtils.i("15s后刷新设备");
        // Delay 0 and period 15000 ms, so the first poll is immediate and the ninth, where
        // timeCount reaches 9, comes 120 seconds later.
        getHolderTimer.schedule(getHolderTask, 0, 15000);
    }


    /**
     * 刷新所有设备
     *
     * @param context
     */
    public void getHolderOne(final Context context) {

        // Cancelling happens before the request, so the request that crosses the limit is still
        // sent and its callback decides where to go.
        if (timeCount > 8) {
            if (getHolderTask != null) {
                getHolderTask.cancel();
                getHolderTask = null;
            }
        }

        BaseApi.Callback lc = new BaseApi.Callback() {
            @Override
            public void onSuccess(Object data, ApiEnum api, Object extra) {
                @SuppressWarnings("unchecked")
                ReturnBean<List<HolderBean>> re = (ReturnBean<List<HolderBean>>) data;
                // Code "1" carries the holder list for initHolder. Other codes and failures are
                // ignored until the limit passes, then the main screen opens.
                if ("1".equals(re.getCode())) {
                    List<HolderBean> holders = (List<HolderBean>) re.getObject();
                    initHolder(holders);
                } else {
                    if (timeCount > 8) {
                        ProgressHUD.dismissProgress(FirstTimeBindBabyInfoActivity.this);
                        Intent intent = new Intent(FirstTimeBindBabyInfoActivity.this, MainTabActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Exception ex, ApiEnum api, Object extra) {
                if (timeCount > 8) {
                    ProgressHUD.dismissProgress(FirstTimeBindBabyInfoActivity.this);
                    App.startMain(FirstTimeBindBabyInfoActivity.this, true);
                }
            }
        };
        // Fetches the holders of the signed-in user, whose id comes from App.getUser.
        SWHttpApi.getHolderList(lc, App.getUser(context).getId());

    }

    /**
     * Non-static so that onResult can write this activity's views and fields. The type codes are 1
     * for height, 2 for weight, 4 for grade and 5 for sex.
     */
    class MyChooseDialog extends ChooseDialog {

        public MyChooseDialog(Context context, int type, UseStepDialog mUseStepDialog) {
            super(context, type, mUseStepDialog);
        }

        public MyChooseDialog(Context context, int type) {
            super(context, type);
        }

        @Override
        protected void onResult(int type, String result, int position) {
            switch (type) {
                case 4: // grade
                    tv_grade.setText(result);
                    gradeflag = position;
                    break;
                case 1: // height
                    // Strips "cm" and re-appends heightHint, for example " 120cm" becomes "120" +
                    // heightHint.
                    String str = result.trim().replace("cm", "");
                    ed_height.setText(str + heightHint);
                    break;
                case 2: // weight
                    String str2 = result.trim().replace("kg", "");
                    ed_weight.setText(str2 + weightHint);
                    break;
                case 5: // sex

                    sexTV.setText(result);
                    // Matches the localized labels loaded in onCreate; an unmatched label falls
                    // back to "male".
                    if (maleUnit.equals(result)) {
                        sex = "male";
                    } else if (femalelUnit.equals(result)) {
                        sex = "woman";
                    } else {
                        sex = "male";
                    }
                    break;
            }
        }
    }


    /**
     * A plain styled dialog with the hit_dialog layout. For device type 32 it is shown beneath a
     * picker and passed into the ChooseDialog constructor.
     */
    public static class UseStepDialog extends Dialog {
        public UseStepDialog(@NonNull Context context) {
            super(context, R.style.SW_Dialog);
            initDialog(context);
        }

        private void initDialog(Context context) {
            View mView = LayoutInflater.from(context).inflate(R.layout.hit_dialog, null);

            setContentView(mView);
        }
    }
}
