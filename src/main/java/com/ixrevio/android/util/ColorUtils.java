/*
 * Turns a hex color string such as "#F80" or "#80FF8800" into an Android packed ARGB int.
 * colorFromHexString removes a '#', picks the channel layout from the length that is left, and
 * reads each channel through colorComponentFrom, which widens one-digit channels by doubling them
 * before parsing them as base 16.
 */
package com.ixrevio.android.util;

import android.graphics.Color;

/**
 * Class that provides colors support.
 */
public class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Lengths 3 and 6 get alpha 255; any length other than 3, 4, 6 or 8 throws
     * IllegalArgumentException, and a non-hex digit makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int colorFromHexString(final String hexColor) {

        String hexCode = hexColor.replaceFirst("#", "");

        int r, g, b, a;
        int componentLength;

        switch (hexCode.length()) {
            case 3: // "RGB"
                // componentLength is set inside this first call and then used as the stride, so
                // for "F80" r reads index 0, g reads index 1 and b reads index 2.
                r = colorComponentFrom(hexCode, 0, componentLength = 1);
                g = colorComponentFrom(hexCode, componentLength, 1);
                b = colorComponentFrom(hexCode, componentLength * 2, 1);
                a = 255;
                break;
            case 4: // "ARGB"
                a = colorComponentFrom(hexCode, 0, componentLength = 1);
                r = colorComponentFrom(hexCode, componentLength, 1);
                g = colorComponentFrom(hexCode, componentLength * 2, 1);
                b = colorComponentFrom(hexCode, componentLength * 3, 1);
                break;
            case 6: // "RRGGBB"
                r = colorComponentFrom(hexCode, 0, componentLength = 2);
                g = colorComponentFrom(hexCode, componentLength, 2);
                b = colorComponentFrom(hexCode, componentLength * 2, 2);
                a = 255;
                break;
            case 8: // "AARRGGBB"
                a = colorComponentFrom(hexCode, 0, componentLength = 2);
                r = colorComponentFrom(hexCode, componentLength, 2);
                g = colorComponentFrom(hexCode, componentLength * 2, 2);
                b = colorComponentFrom(hexCode, componentLength * 3, 2);
                break;
            default:
                throw new IllegalArgumentException("Unknown color: " + hexColor);
        }

        return Color.argb(a, r, g, b);
    }

    private static int colorComponentFrom(final String colorString, final int start, final int length) {

        String component = colorString.substring(start, start + length);

        // A one-digit component is repeated, so "F" becomes "FF" (255) and "8" becomes "88" (136).
        if (length != 2) {
            component += component;
        }

        return Integer.parseInt(component, 16);
    }
}
