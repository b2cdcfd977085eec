/*
 * Null-tolerant string checks, date formatting in the default locale, lenient conversion of
 * loosely typed values to numbers, and a format test for device identifiers.
 */
package com.brasavel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty, so isValid("  ") is false.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isValid(String s) {
        return !isEmpty(s);
    }

    /** The current time in format. */
    public static String getFormatDate(String format) {
        return getFormatDate(System.currentTimeMillis(), format);
    }

    public static String getFormatDate(long millis, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
    }

    /** value as a long (a number, or text of one); def when it is neither. */
    public static long toLong(Object value, long def) {
        // A Number is narrowed directly, so 3.9 becomes 3 with no rounding.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // A null value becomes the text "null" here and so yields def, as does "12.5".
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int toInt(Object value, int def) {
        // intValue of a larger Number wraps silently: 3000000000L becomes -1294967296.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double toDouble(Object value, double def) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** text without any whitespace; "" for null. */
    public static String replaceBlank(String text) {
        return text == null ? "" : text.replaceAll("\\s", "");
    }

    /** A 15-digit IMEI or a 16-character bind code of letters and digits. */
    public static boolean isIMEIOrBindCode(String text) {
        // The two patterns are alternatives, so a 16-digit number also passes as a bind code.
        return text != null && (text.matches("[0-9]{15}") || text.matches("[0-9a-zA-Z]{16}"));
    }
}
