/*
 * Builds a horizontal row in code: a single-line EditText that takes all the width the button
 * leaves, then a Button that starts gone. The constructor reads the XML attributes once and passes
 * them to the EditText, and a cet_rightText shows the button through getRightButton. Text, input
 * type, watchers and enabled state set on the row go to the inner EditText. getRightButton makes
 * the button visible on every call, including when only a click listener is set.
 */
package com.brasavel.widget.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brasavel.capsule.R;

/**
 * An input row: an EditText and, on its right, a button (show password, get a code). The button
 * stays hidden until it gets a text from the layout (cet_rightText) or the code asks for it.
 * From XML it takes android:text, android:hint, android:inputType and android:maxLength for the
 * EditText.
 */
public class CommonEditText extends LinearLayout {

    /** A TextWatcher for this row's text. */
    public interface CommonTextWatcher extends TextWatcher {
    }

    public interface OnCommonRightViewClickListener {
        void onClick(View view);
    }

    private final EditText mEditText;
    private final Button mRightButton;

    public CommonEditText(Context context) {
        this(context, null);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        // Width 0 with weight 1 lets the EditText fill whatever the wrap-content button does not
        // use.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mRightButton = new Button(context);
        // GONE, not INVISIBLE, so the hidden button takes no room and the EditText spans the whole
        // row.
        mRightButton.setVisibility(GONE);
        addView(mRightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonEditText);
        if (a.hasValue(R.styleable.CommonEditText_android_inputType)) {
            mEditText.setInputType(a.getInt(R.styleable.CommonEditText_android_inputType, 0));
        }
        if (a.hasValue(R.styleable.CommonEditText_android_maxLength)) {
            // setFilters replaces the EditText's filter list, so the length limit is its only
            // filter.
            mEditText.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(a.getInt(R.styleable.CommonEditText_android_maxLength, 0)) });
        }
        // With no hint in XML, getText gives null and the hint is left empty.
        mEditText.setHint(a.getText(R.styleable.CommonEditText_android_hint));
        CharSequence text = a.getText(R.styleable.CommonEditText_android_text);
        if (text != null) {
            mEditText.setText(text);
        }
        CharSequence rightText = a.getText(R.styleable.CommonEditText_cet_rightText);
        if (rightText != null) {
            getRightButton().setText(rightText);
        }
        a.recycle();
    }

    public EditText getEditText() {
        return mEditText;
    }

    /** The right button, shown from the first call on. */
    public Button getRightButton() {
        mRightButton.setVisibility(VISIBLE);
        return mRightButton;
    }

    /**
     * Goes through getRightButton, so even a null listener shows the button; null only removes the
     * click handler.
     */
    public void setOnRightViewClickListener(final OnCommonRightViewClickListener listener) {
        getRightButton().setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public Editable getText() {
        return mEditText.getText();
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    public void addTextChangedListener(CommonTextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the EditText follows the row's enabled state; the right button keeps its own.
        super.setEnabled(enabled);
        mEditText.setEnabled(enabled);
    }
}
