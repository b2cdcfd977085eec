package com.brasavel.utils;

public class EmojiFilter {

    /** True when the text is only the app's own emoji codes, each three digits and a comma ("101,102,"). */
    public static boolean isWherecomEmoji(String text) {
        return text != null && text.matches("([0-9]{3},)+");
    }

    /** True when the text holds a Unicode emoji or pictograph, which the watch can't show. */
    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            if (c >= 0x1F000 || (c >= 0x2600 && c <= 0x27BF) || (c >= 0x2300 && c <= 0x23FF)
                    || (c >= 0x2B00 && c <= 0x2BFF) || c == 0x200D || c == 0xFE0F) {
                return true;
            }
            i += Character.charCount(c);
        }
        return false;
    }
}
