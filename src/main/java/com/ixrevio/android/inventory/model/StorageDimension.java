/*
 * Grid shape of a storage layer, stored as row and column Details that each give a labelling
 * scheme and a count; stringForPosition turns a zero-based index into its label.
 */
package com.ixrevio.android.inventory.model;

import com.ixrevio.android.util.RomanNumeral;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageDimension implements Serializable {

    private static final long serialVersionUID = 2066458661984835224L;

    public static class Details implements Serializable {

        private static final long serialVersionUID = 1087246073989031705L;

        private StorageNumbering numbering;
        private int count;

        public Details(JSONObject details) throws JSONException {
            numbering = StorageNumbering.valueOf(details.getString("numbering"));
            count = details.getInt("count");
        }

        public Details(StorageNumbering numbering, int count) {
            this.numbering = numbering;
            this.count = count;
        }

        public StorageNumbering getNumbering() {
            return numbering;
        }

        public int getCount() {
            return count;
        }

        /**
         * pos is zero-based. NUMERIC gives pos+1, so 0 yields "1". ROMAN also starts at pos+1, so
         * 3 yields RomanNumeral(4)'s text. NONE gives null, so callers must handle a missing
         * label.
         */
        public String stringForPosition(int pos) {
            switch (numbering) {
                case NUMERIC:
                    return Integer.toString(pos+1);
                case ALPHA:
                    // Adds pos to character code 65, so 0 gives "A" and 2 gives "C".
                    return Character.toString((char) (65 + pos));
                case ROMAN:
                    return (new RomanNumeral(pos+1)).toString();
                case NONE:
                    return null;
                default:
                    return null;
            }
        }
    }

    /**
     * No code in this class assigns rows or columns, so they stay null unless they are set from
     * outside.
     */
    Details rows;

    Details columns;

    public Details getRows() {
        return rows;
    }

    public Details getColumns() {
        return columns;
    }
}
