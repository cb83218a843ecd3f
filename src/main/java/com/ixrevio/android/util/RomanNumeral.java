package com.ixrevio.android.util;

/**
 * A positive number as a Roman numeral, used for storage grid headers: 4 gives "IV", 14 "XIV".
 */
public class RomanNumeral {

    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private final int number;

    public RomanNumeral(int number) {
        this.number = number;
    }

    /**
     * Numbers below 1 have no Roman form and give "".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        int rest = number;
        for (int i = 0; i < VALUES.length; i++) {
            while (rest >= VALUES[i]) {
                result.append(SYMBOLS[i]);
                rest -= VALUES[i];
            }
        }
        return result.toString();
    }
}
