/*
 * Builds labels for storage positions from zero-based indices, in numeric, letter or Roman style.
 * stringForGridPosition maps a flat index to row and column in row-major order and labels it
 * column first, then row, joined by a dot. An unknown style or an index outside the grid gives
 * null.
 */
package com.ixrevio.android.util;

import com.ixrevio.android.inventory.model.StorageNumbering;

public class StorageLayerHeaderConverter {

    private StorageLayerHeaderConverter() {
    }

    public static String stringForPosition(int position, StorageNumbering numbering) {
        switch (numbering) {
            case NUMERIC:
                // Zero-based in, one-based out: position 0 gives "1".
                return Integer.toString(position + 1);
            case ALPHA:
                // Position 0 gives "A" and 2 gives "C"; nothing limits the range to Z.
                return Character.toString((char) ('A' + position));
            case ROMAN:
                return new RomanNumeral(position + 1).toString();
            default:
                return null;
        }
    }

    public static String stringForGridPosition(int position, int max_row, int max_col,
                                               StorageNumbering rowNumbering, StorageNumbering columnNumbering) {
        // With both axes numeric the grid label is just the one-based flat index, so position 4
        // gives "5".
        if (rowNumbering == StorageNumbering.NUMERIC && columnNumbering == StorageNumbering.NUMERIC) {
            return String.valueOf(position + 1);
        }

        int currentPosition = 0;

        // Walks cells row by row, so position equals row * max_col + col; with max_col 3, position
        // 4 is row 1, column 1, and letter columns with numeric rows give "B.2".
        for (int row = 0; row < max_row; row++) {
            for (int col = 0; col < max_col; col++) {

                if (currentPosition == position) {
                    return stringForPosition(col, columnNumbering) + "."
                            + stringForPosition(row, rowNumbering);
                }

                currentPosition++;
            }
        }

        // Reached when position is negative or at least max_row * max_col.
        return null;
    }
}
