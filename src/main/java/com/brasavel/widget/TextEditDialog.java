/*
 * Shows one editable line with a title, hint, optional note and optional contacts button. A
 * Builder collects the settings, and create passes it to the private constructor, which applies
 * them to the views once. bind wires each button: with a listener, the listener receives the
 * dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE and decides whether to close it; without one, the
 * button just closes the dialog. The contacts button only calls GoContacts; the text can then be
 * pushed in with setCurrentText and read back with getCurrentText.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * One line of text to edit, with an optional note and an optional button that fetches the text
 * from the contacts. Built through builder(context).
 */
public class TextEditDialog extends Dialog {
    private final EditText editText;

    private TextEditDialog(final Builder builder) {
        super(builder.context);
        // Must come before any findViewById, since it sets the content view.
        CustomAlertDialog.setUp(this, R.layout.widget_text_edit_dialog);
        ((TextView) findViewById(R.id.edit_title)).setText(builder.title);
        editText = (EditText) findViewById(R.id.edit_text);
        editText.setHint(builder.hint);
        editText.setInputType(builder.inputType);
        editText.setGravity(builder.gravity);
        // A maxLength of 0 or less adds no filter. setFilters replaces any filters the layout gave
        // the field.
        if (builder.maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.maxLength)});
        }
        // Runs after the filter is set, so a default text longer than maxLength is cut.
        setCurrentText(builder.defaultText);
        TextView limit = (TextView) findViewById(R.id.edit_limit);
        limit.setText(builder.limit);
        // The note is hidden when it is null or empty.
        limit.setVisibility(TextUtils.isEmpty(builder.limit) ? View.GONE : View.VISIBLE);
        View contacts = findViewById(R.id.edit_contacts);
        contacts.setVisibility(builder.contactsVisible ? View.VISIBLE : View.GONE);
        // The click listener is set even when the button is hidden; without a GoContacts a tap
        // does nothing.
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.goContacts != null) {
                    builder.goContacts.ContactsOnclickListener();
                }
            }
        });
        bind(R.id.edit_positive, builder.positiveText, builder.positiveListener, BUTTON_POSITIVE);
        bind(R.id.edit_negative, builder.negativeText, builder.negativeListener, BUTTON_NEGATIVE);
    }

    /** A button without a listener just closes the dialog. */
    private void bind(int id, int text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) findViewById(id);
        // 0 keeps the layout's label; any other value is used as a string resource id.
        if (text != 0) {
            button.setText(text);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the dialog stays open until the listener dismisses it, for
                // example to keep it up while the input is invalid.
                if (listener != null) {
                    listener.onClick(TextEditDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public String getCurrentText() {
        return editText.getText().toString();
    }

    public void setCurrentText(String text) {
        editText.setText(text);
        // Moves the cursor to the end of the text; with no text the length is 0.
        editText.setSelection(editText.getText().length());
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String defaultText;
        private String hint;
        private String limit;
        private int maxLength;
        private int inputType = android.text.InputType.TYPE_CLASS_TEXT;
        /**
         * START rather than LEFT, so right-to-left layouts align to their own side.
         */
        private int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        /**
         * 0 means the layout's own label is kept; see bind.
         */
        private int positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private GoContacts goContacts;
        /**
         * False by default, so the contacts button starts hidden.
         */
        private boolean contactsVisible;

        public interface GoContacts {
            void ContactsOnclickListener();
        }

        /**
         * Package-private; other code gets a Builder through TextEditDialog.builder.
         */
        Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDefaultText(String text) {
            this.defaultText = text;
            return this;
        }

        public Builder setHintText(String hint) {
            this.hint = hint;
            return this;
        }

        /** A note shown under the text, such as the allowed length; empty hides it. */
        public Builder setLimit(String limit) {
            this.limit = limit;
            return this;
        }

        public Builder setMaxlength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setContactsOnclickListener(GoContacts goContacts) {
            this.goContacts = goContacts;
            return this;
        }

        /** Shows the contacts button. */
        public Builder setVisiblity(boolean visible) {
            this.contactsVisible = visible;
            return this;
        }

        /**
         * Each call builds a new dialog from the builder's current settings, and the listeners are
         * shared between such dialogs.
         */
        public TextEditDialog create() {
            return new TextEditDialog(this);
        }
    }
}
