package com.selbera.android.util;

import android.widget.TextView;

/**
 * The app's own text helpers (not android.text.TextUtils).
 */
public class TextUtils {

    private static final String SEPARATOR = "#";

    /**
     * Joins parts into one key, e.g. an album id and a user id into the member cache key; split
     * gives the parts back.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String[] split(String key) {
        // Limit -1 keeps trailing empty parts, so concat("a", "") splits back into two parts. A
        // part that contains '#' splits apart.
        return key.split(SEPARATOR, -1);
    }

    /**
     * A count in short form: up to 9999 as it is, then thousands ("12.3k") and millions ("1.2m"),
     * one decimal, ".0" dropped.
     */
    public static String parseNickNum(int num) {
        // 9999 stays "9999" and 10000 becomes "10k"; negative counts are shown as they are.
        if (num < 10000) {
            return String.valueOf(num);
        } else if (num < 1000000) {
            return oneDecimal(num / 1000f) + "k";
        }
        return oneDecimal(num / 1000000f) + "m";
    }

    private static String oneDecimal(float value) {
        // Rounded down, never up: 12399 gives 12.3k, and 999999 gives "999.9k", not "1000k". The
        // English locale keeps '.' as the decimal point.
        String s = String.format(java.util.Locale.ENGLISH, "%.1f", Math.floor(value * 10) / 10);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    public static void adjustSizeText(TextView textView, int num) {
        adjustSizeText(textView, num, null);
    }

    /**
     * Shows the count in short form, followed by the unit when one is given ("12 photos").
     */
    public static void adjustSizeText(TextView textView, int num, String unit) {
        String text = parseNickNum(num);
        if (!android.text.TextUtils.isEmpty(unit)) {
            text = text + " " + unit;
        }
        textView.setText(text);
    }
}
