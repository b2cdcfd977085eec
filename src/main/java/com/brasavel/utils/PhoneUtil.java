/*
 * Reads every phone-number row from the contacts provider into PhoneBean objects, pairing each
 * number with its contact's display name.
 */
package com.brasavel.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.brasavel.capsule.bean.PhoneBean;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtil {

    public static final String NUM = ContactsContract.CommonDataKinds.Phone.NUMBER;
    public static final String NAME = ContactsContract.PhoneLookup.DISPLAY_NAME;
    
    public static final Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    
    private Context context;

    public PhoneUtil(Context context) {
        this.context=context;
    }
    /**
     * 获取手机上的所有联系人信息
     * @return list<PhoneBean>
     */
    public List<PhoneBean> getPhone() {
        List<PhoneBean> list = new ArrayList<PhoneBean>();
        // The provider returns one row per phone number, so a contact with two numbers yields two
        // beans.
        Cursor cursor = context.getContentResolver().query(phoneUri,new String[]{NUM,NAME},null, null, null);
        while (cursor.moveToNext()) {
            // PhoneBean takes the name first, then the number.
            PhoneBean phoneBean=new PhoneBean(cursor.getString(cursor.getColumnIndex(NAME)),
            	cursor.getString(cursor.getColumnIndex(NUM)));
            list.add(phoneBean);
        } 
        cursor.close();
        return list;
    }
}
