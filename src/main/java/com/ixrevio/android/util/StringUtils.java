package com.ixrevio.android.util;

import java.util.Collection;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * Each item's String.valueOf, separated by separator: join(",", [1, 2, 3]) gives "1,2,3".
     */
    public static String join(String separator, Collection<?> items) {
        StringBuilder result = new StringBuilder();
        for (Object item : items) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }

    /**
     * count comma-separated SQL placeholders for an "in (...)" clause: 3 gives "?,?,?".
     */
    public static String makeSQLPlaceholders(int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append('?');
        }
        return result.toString();
    }

    /**
     * The items as selection arguments, in iteration order.
     */
    public static String[] toStringArray(Collection<?> items) {
        String[] result = new String[items.size()];
        int i = 0;
        for (Object item : items) {
            result[i++] = String.valueOf(item);
        }
        return result;
    }
}
