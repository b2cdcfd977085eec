/*
 * Shows a bottom-anchored, full-width wheel picker for height, weight, grade, sex or time zone,
 * and hands the confirmed choice to the subclass through onResult. The constructor picks the wheel
 * adapter, title and starting index from the data type, and the typed setters can then move the
 * wheel to an existing value before the dialog is shown. Numeric types use one adapter, grade and
 * sex share a string adapter, and time zone has its own inner adapter. The OK handler reads from
 * whichever of these the data type created. A second dialog can be passed in so that both close
 * together on OK or cancel.
 */
package com.brasavel.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.NumericWheelAdapter;
import com.brasavel.widget.wheel.OnWheelClickedListener;
import com.brasavel.widget.wheel.WheelAdapter;
import com.brasavel.widget.wheel.WheelView;

import java.util.List;

/**
 * Abstract so each caller supplies onResult; the dataType passed to the constructor fixes which
 * adapter field is filled, and every later method assumes that type.
 */
public abstract class ChooseDialog extends Dialog implements android.view.View.OnClickListener {
    public static final int TYPE_HEIGHT = 1;// 选择身高
    public static final int TYPE_WEIGHT = 2;// 选择体重
    public static final int TYPE_TIMEZONE = 3;// 选择时区
    public static final int TYPE_GRADE = 4;// 选择年级
    public static final int TYPE_SEX = 5;// 选择性别

    public static final int DEF_CUR_TEXTSIZE = 40;
    public static final int DEF_ITEM_TEXTSIZE = 35;
    /**
     * Height and weight bounds passed to NumericWheelAdapter; the matching minimum is copied into
     * minValue so setCurrent can turn a value into a wheel index.
     */
    private static final int HEIGHT_MIN = 30;
    private static final int HEIGHT_MAX = 220;
    private static final int WEIGHT_MIN = 2;
    private static final int WEIGHT_MAX = 157;

    private WheelView chooseWV;
    private TextView tvCancel, tvOk;
    private NumericWheelAdapter adapter;
    private int dataType;
    private TextView tvTitle;
    private String[] gradeList;
    /**
     * Offset between a numeric value and its wheel index, set only for height and weight and left
     * at 0 for the other types.
     */
    private int minValue;
    private String hightUnit;
    private String weightUnit;
    private TimeZoneAdapter mTimeZoneAdapter;
    private ArrayWheelAdapter<String> stringAdapter;

    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    private Context context;

	/**
	 * Optional outer dialog that is dismissed together with this one on both OK and cancel; null
	 * when the two-argument constructor is used.
	 */
	private Dialog mUseStepDialog;

    public ChooseDialog(Context context, int dataType) {
        super(context, R.style.SW_Dialog);
        this.context = context;
        this.dataType = dataType;

        // Unit hint texts are loaded here because setCurrent strips the height hint and
        // setWeightCurrent strips the weight hint before parsing a number.
        hightUnit = context.getResources().getString(R.string.hight_hint);
        weightUnit = context.getResources().getString(R.string.weight_hint);

        initDialog();
    }

    /**
     * Uses an undimmed style; the given dialog is dismissed together with this one.
     */
    public ChooseDialog(Context context, int dataType, Dialog dialog) {
        super(context, R.style.SW_Dialog_undim);
        this.context = context;
        this.dataType = dataType;
        mUseStepDialog = dialog;
        hightUnit = context.getResources().getString(R.string.hight_hint);
        weightUnit = context.getResources().getString(R.string.weight_hint);
        initDialog();
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than in the constructor, so a touch outside never closes the picker; the
        // user must press OK or cancel.
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Inflates the layout, wires both buttons to onClick, and then configures the wheel per data
     * type before placing the window at the bottom of the screen.
     */
    private void initDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_choose, null);
        chooseWV = (WheelView) dialogView.findViewById(R.id.wv_choose);
        tvCancel = (TextView) dialogView.findViewById(R.id.setting_cancel);
        tvOk = (TextView) dialogView.findViewById(R.id.setting_ok);
        tvTitle = (TextView) dialogView.findViewById(R.id.setting_title);
        tvOk.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        chooseWV.setCyclic(true);// 是否循环滚动
        setContentView(dialogView);
        int ql;
        int qm;
        int qs;
        // The current-item and other-item sizes come from ScreenUtils scaling the two default
        // sizes; they are the same for every type except time zone, which overrides them below.
        ql = ScreenUtils.getfontsize(context, DEF_CUR_TEXTSIZE);
        qs = ScreenUtils.getfontsize(context, DEF_ITEM_TEXTSIZE);
        qm = ql;
        chooseWV.setTextSize(qm, qs);
        chooseWV.setOnClickListener(this);
        switch (dataType) {
        case TYPE_HEIGHT:
            tvTitle.setText(R.string.choose_dialog_title_hight);
            minValue = HEIGHT_MIN;
            adapter = new NumericWheelAdapter(HEIGHT_MIN, HEIGHT_MAX, "%1s cm");
            chooseWV.setAdapter(adapter);
            chooseWV.setCurrentItem(50);// default
            chooseWV.setVisibleItems(5);
            break;
        case TYPE_WEIGHT:
            tvTitle.setText(R.string.choose_dialog_title_weight);
            minValue = WEIGHT_MIN;
            // Weight is the only numeric adapter built with the extra argument 11;
            // setWeightCurrent's index formula goes with this adapter, not with the minValue
            // offset.
            adapter = new NumericWheelAdapter(WEIGHT_MIN, WEIGHT_MAX, "%1s kg", 11);
            chooseWV.setAdapter(adapter);
            chooseWV.setCurrentItem(20);// default
            chooseWV.setVisibleItems(5);
            break;
        case TYPE_GRADE:
            tvTitle.setText(R.string.add_capsule_grade);
            stringAdapter = new ArrayWheelAdapter<>(context.getResources().getStringArray(R.array.add_capsule_grade));
            chooseWV.setAdapter(stringAdapter);
            chooseWV.setCurrentItem(0);// default
            chooseWV.setVisibleItems(5);
            break;
        case TYPE_SEX:
            tvTitle.setText(R.string.add_capsule_sex);
            stringAdapter = new ArrayWheelAdapter<>(new String[]{
                    context.getString(R.string.add_capsule_m),
                    context.getString(R.string.add_capsule_w)});
            chooseWV.setAdapter(stringAdapter);
            chooseWV.setCurrentItem(0);// default
            chooseWV.setVisibleItems(3);
            // Sex has just two entries, so cyclic scrolling, turned on for all types above, is
            // switched off again and only three rows are shown.
            chooseWV.setCyclic(false);// 是否循环滚动
            break;
        case TYPE_TIMEZONE:
            tvTitle.setText(R.string.holderdetail_time_zone_title);
            mTimeZoneAdapter = new TimeZoneAdapter(context.getResources().getStringArray(R.array.time_zone_value));
            chooseWV.setAdapter(mTimeZoneAdapter);
            chooseWV.setCurrentItem(0);// default
            chooseWV.setVisibleItems(9);// 时区设置的 设为9
            // Nine visible rows need smaller text, so both sizes are cut from the item size, for
            // example by 5 and 10 below it.
            chooseWV.setTextSize(qs - 5, qs - 10);
            break;
        }
        // Listener to the scroll, click on the non-selected item, automatically
        // scroll to the center of the selected item
        chooseWV.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        });
        // choosedDialog show effect of the bottom
        Window dialogWindow = this.getWindow();
        // Transparent window background, bottom gravity, width of the whole display and height
        // that wraps the layout make the picker a bottom sheet.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.setGravity(Gravity.BOTTOM);
        Display d = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.width = d.getWidth();
        dialogWindow.setAttributes(p);
    }

    /**
     * Accepts text such as "175.5" or "175" plus the height hint; the decimal part or the hint is
     * cut off, then minValue is subtracted, so 175 with HEIGHT_MIN 30 gives index 145. Blank
     * input, or a result below zero, leaves the wheel where it is.
     */
    public void setCurrent(String currentValue) {
        if (!StringUtil.isValid(currentValue)) {
            return;
        }
        if (currentValue.contains(".")) {
            currentValue = currentValue.split("\\.")[0];
        } else if (currentValue.contains(hightUnit)) {
            currentValue = currentValue.split(hightUnit)[0];
        }

        int current = StringUtil.toInt(currentValue.trim(), minValue) - minValue;
        if (current >= 0) {
            chooseWV.setCurrentItem(current);
        }
    }

    public void setCurrent(int current) {
        if (current >= 0) {
            chooseWV.setCurrentItem(current);
        }
    }

    /**
     * Maps a weight to an index in two ranges: up to 10, (f - 2) / 0.5 - 1, so 5 gives 5; above
     * 10, f - 10 + 15, so 20 gives 25. Blank input selects index 25. The text must parse as a
     * float once the weight hint is removed.
     */
    public void setWeightCurrent(String currentValue) {
        if (StringUtil.isValid(currentValue)) {
            String cV = currentValue.replace(weightUnit, "");
            Float f = Float.valueOf(cV);
            int pisition;
            if (f <= 10) {
                pisition = (int) ((f - 2) / .5) - 1;
            } else {
                pisition = (int) ((f - 10) + 15);
            }
            chooseWV.setCurrentItem(pisition);
        } else {
            chooseWV.setCurrentItem(25);
        }
    }

    /**
     * Selects the grade whose text equals the given value, or the first grade when none matches;
     * blank input leaves the wheel unchanged.
     */
    public void setGradeCurrent(String currentValue) {
        if (StringUtil.isValid(currentValue)) {
            gradeList = context.getResources().getStringArray(R.array.add_capsule_grade);
            for (int i = 0; i < gradeList.length; i++) {
                if (currentValue.equals(gradeList[i])) {
                    chooseWV.setCurrentItem(i);
                    return;
                }
            }
            chooseWV.setCurrentItem(0);
        }
    }

    /**
     * Reads the numeric adapter and keeps only the text before the first space, so an item shown
     * as "170 cm" returns "170"; unlike the OK handler, the unit is dropped.
     */
    public String getCurrent() {
        int current = chooseWV.getCurrentItem();
        String value = "";
        if (current >= 0) {
            value = adapter.getItem(chooseWV.getCurrentItem()).split(" ")[0];
        }
        return value;
    }
    

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_cancel:
                if (null != mUseStepDialog) {
                    mUseStepDialog.dismiss();
                }
                dismiss();
                break;

            // The full item text of the adapter that belongs to dataType, unit or time-zone suffix
            // included, is passed to onResult together with the index before both dialogs close.
            case R.id.setting_ok:
                int current = chooseWV.getCurrentItem();
                String value = "";
                if (dataType == TYPE_TIMEZONE) {
                    value = mTimeZoneAdapter.getItem(current);
                } else if (dataType == TYPE_GRADE || dataType == TYPE_SEX) {
                    value = stringAdapter.getItem(current);
                } else {
                    value = adapter.getItem(current);
                }
                onResult(dataType, value, current);
                if (null != mUseStepDialog) {
                    mUseStepDialog.dismiss();
                }
                dismiss();
                break;
        }
    }

    /**
     * Time-zone entry point. A non-null list replaces the resource array as the adapter's source,
     * and the adapter is set again so the wheel reads the new count. The first entry equal to or
     * containing the default is selected, otherwise index 0. This needs TYPE_TIMEZONE, the only
     * case that creates mTimeZoneAdapter.
     */
    public void show(String defaultTimeZone, List<TimeZone> timeZoneList) {
        if (timeZoneList != null) {
            mTimeZoneAdapter.mTimeZoneList = timeZoneList;
            chooseWV.setAdapter(mTimeZoneAdapter);
        }
        // set the default position
        if (!TextUtils.isEmpty(defaultTimeZone)) {
            int position = 0;
            for (int i = 0; i < mTimeZoneAdapter.getItemsCount(); i++) {
                String tmp = mTimeZoneAdapter.getItem(i);
                if (tmp.equals(defaultTimeZone) || tmp.contains(defaultTimeZone)) {
                    position = i;
                    break;
                }
            }
            chooseWV.setCurrentItem(position, false);
        }


        super.show();
    }

    protected abstract void onResult(int dataType, String value, int current);

    /**
     * Two data sources: once mTimeZoneList is set it wins over the resource array for both count
     * and item text.
     */
    class TimeZoneAdapter implements WheelAdapter {
        private String[] mTimeZoneArray;
        private List<TimeZone> mTimeZoneList;

        public TimeZoneAdapter(String[] array) {
            if (array == null) {
                throw new NullPointerException("TimeZoneArray cannot be null");
            }
            mTimeZoneArray = array;
        }

        public int getItemsCount() {
            if (mTimeZoneList != null) {
                return mTimeZoneList.size();
            }
            return mTimeZoneArray.length;
        }

        public String getItem(int index) {
            if (mTimeZoneList != null) {
                TimeZone tmp = mTimeZoneList.get(index);
                // A list entry is shown as its name followed by its GMT text in brackets, and the
                // show method matches the default zone against this same text.
                return String.format("%s(%s)", tmp.getName(), tmp.getGmt());
            }
            return mTimeZoneArray[index];
        }

        public int getMaximumLength() {
            return -1;
        }
    }
}
