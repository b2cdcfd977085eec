package com.brasavel.utils;

import android.text.InputFilter;
import android.widget.EditText;

public class EditTextUtils {

    /** Refuses typed or pasted emoji, which the watch can't show. */
    public static void limitInput(EditText editText) {
        editText.setFilters(new InputFilter[]{EMOJI_FILTER});
    }

    /** Refuses emoji and keeps the text to maxLength characters. */
    public static void limitInput(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{EMOJI_FILTER, new InputFilter.LengthFilter(maxLength)});
    }

    private static final InputFilter EMOJI_FILTER = (source, start, end, dest, dstart, dend) ->
            EmojiFilter.containsEmoji(source.subSequence(start, end).toString()) ? "" : null;
}
