/*
 * Adds or edits one entry in the current holder's SOS number list and sends it to the server
 * through SWHttpApi. An intent extra "phonenumber" switches onCreate into edit mode and prefills
 * both fields. The title bar's right button lets the user pick a phone entry from contacts, which
 * fills name and number. The server reply arrives in onApiResult, which finishes with RESULT_OK
 * when the code is "1" and otherwise shows an error over the progress indicator.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

public class AddFamilyNumberActivity extends BaseActivity implements BaseApi.Callback, View.OnClickListener {
    @ViewInject(R.id.et_name)
    private EditText et_name;
    @ViewInject(R.id.et_phone)
    private EditText et_phone;
    /**
     * Non-empty means edit mode; on save the old number is sent together with the new one.
     */
    private String oldMobile = null;

    public static final int PhoneRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int textP = R.string.set_add_number;
        int textM = R.string.set_sos_by_phone;
        // Registers this activity as the listener for the title bar's right text button, which
        // onClick handles as act_abs_btn_right.
        setContentViewWithRightText(R.layout.act_add_emergency_contact, textP, textM, this, true);
        ViewUtils.inject(this);

        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            oldMobile = mBundle.getString("phonenumber");
            et_name.setText(mBundle.getString("name"));
            et_phone.setText(mBundle.getString("phonenumber"));
        }
    }

    @Override
    @OnClick(R.id.btn_ok)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // An empty "phonenumber" extra counts as add mode, the same as no extra.
                if (oldMobile != null && !oldMobile.equals("")) {
                    if (et_name.getText().toString().equals("")) {
                        ToastUtil.show(this, R.string.add_sos_input_name);
                        return;
                    }
                    if (et_phone.getText().toString().equals("")) {
                        ToastUtil.show(this, R.string.add_sos_input_number);
                        return;
                    }
                    HolderBean holder = DBAdapter.getCurrentHolder(this);
                    if (holder != null) {
                        ProgressHUD.showProgress(this, getString(R.string.security_update_editor) + "...");
                        // The edit path trims the name and sends the phone as typed; the add path
                        // below rewrites the phone with replaceStringByIndex.
                        SWHttpApi.editorSOSAdmin(this, holder.getHolderId() + "", et_name
                                .getText().toString().trim(), oldMobile
                                , et_phone.getText().toString());
                    }
                } else {
                    if (et_name.getText().toString().equals("")) {
                        ToastUtil.show(this, R.string.add_sos_input_name);
                        return;
                    }
                    if (et_phone.getText().toString().equals("")) {
                        ToastUtil.show(this, R.string.add_sos_input_number);
                        return;
                    }
                    HolderBean holder = DBAdapter.getCurrentHolder(this);
                    // If there is no current holder, nothing is sent and no progress is shown.
                    if (holder != null) {
                        ProgressHUD.showProgress(this, R.string.loading);
                        SWHttpApi.addSOSNumber(this, holder.getHolderId() + "", et_name
                                .getText().toString(), replaceStringByIndex(et_phone.getText
                                ().toString()));
                    }
                }
                break;
            case R.id.act_abs_btn_right:
                // Asks for a single phone entry rather than a contact; the picker's absence is
                // caught so the tap just does nothing.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                try {
                    startActivityForResult(intent, PhoneRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes go straight to the superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PhoneRequestCode:
                    if (data == null) {
                        return;
                    }
                    //处理返回的data,获取选择的联系人信息
                    Uri uri = data.getData();
                    String number = null;
                    String name = null;
                    String idResult = null;
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(uri,
                                null, null, null, null);
                        // The picked URI points at a phone row, so the name and that row's _ID are
                        // read from it.
                        if (cursor.moveToFirst()) {
                            //获得联系人名称
                            name = cursor
                                    .getString(cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            //获得ID，此ID用于查询电话号码
                            idResult = cursor
                                    .getString(cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    //判断是否为空
                    if (idResult == null) {
                        return;
                    }
                    //查询电话号码，取第一个
                    Cursor phone = null;
                    try {
                        // Looks the phone row up again by its own _id to read NUMBER; only the
                        // first match is used.
                        phone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                "_id" + " = ?",
                                new String[]{idResult},
                                null);
                        if (phone.moveToNext()) {
                            number = phone
                                    .getString(phone
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                    } finally {
                        if (phone != null) {
                            phone.close();
                        }
                    }
                    if (number != null) {
                        // Removes dashes and spaces, e.g. "12-34 56" becomes "123456".
                        number = number.replace("-", "");
                        number = number.replace(" ", "");
                        et_phone.setText(number);
                    }
                    if (name != null) {
                            et_name.setText(name);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 第一位保留，其后的非数字字符替换为 "p"
    private String replaceStringByIndex(String str){
        // Builds the result one character at a time: the first character is copied as is and any
        // later one that CommonUtils.isNumeric rejects becomes "p". Null or empty input gives "".
        String newStr = "";
        if (str == null){
            return "";
        }
        for (int i = 0; i < str.length(); i++){
            if (i == 0){
                newStr = newStr + str.substring(i, i + 1);
            } else {
                if (!CommonUtils.isNumeric(str.substring(i, i + 1))){
                    newStr = newStr + "p";
                }else {
                    newStr = newStr + str.substring(i, i + 1);
                }
            }
        }
        return newStr;
    }

    @Override
    public void onApiResult(boolean success, String tips, ApiEnum api, ReturnBean<?> result, Object extra) {
        // A null result is treated as a request failure; otherwise only result.getCode() decides
        // success.
        if (result != null) {
            if (api == ApiEnum.EDITOR_SOS_ADMIN) {
                // Success returns the launching Intent unchanged with RESULT_OK and finishes; the
                // progress indicator is dismissed only on the failure branches.
                if ("1".equals(result.getCode())) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    ProgressHUD.dismissProgress(this, false, R.string.message_operation_failed);
                }
            } else {
                if ("1".equals(result.getCode())) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else if("40004".equals(result.getCode())){
                    ProgressHUD.dismissProgress(this, false, "您的设备属于定制版，只能添加移动号码作为亲情号");
                } else {
                    ProgressHUD.dismissProgress(this, false, result.getMessage());
                }

            }
        } else {
            ProgressHUD.dismissProgress(this, false, R.string.request_failure);
        }
    }
}
