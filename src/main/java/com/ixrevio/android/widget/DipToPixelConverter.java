/*
 * Turns density-independent pixels into screen pixels using the context's display density.
 */
package com.ixrevio.android.widget;

import android.content.Context;
import android.util.TypedValue;

public class DipToPixelConverter {

    private DipToPixelConverter() {

    }

    /**
     * Example: 16 dip at density 2.0 gives 32.0 px.
     */
    public static float convertDipToPixel(Context context, int dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue
                , context.getResources().getDisplayMetrics());
    }
}
