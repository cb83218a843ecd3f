/*
 * Adds spacing around the items of a RecyclerView grid with spanCount columns. It divides the
 * horizontal gaps so that every column gets the same total inset, and it either keeps or leaves
 * out the outer edges.
 */
package com.ixrevio.android.recyclerviewitemdecorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PictureListItemDecorations extends RecyclerView.ItemDecoration {

    private int spanCount, spacing;
    private boolean includeEdge;

    public PictureListItemDecorations(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Assumes items fill the columns in adapter order, one row at a time.
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Example with spanCount 3 and spacing 12: the left and right insets are 12 and 4,
            // then 8 and 8, then 4 and 12. Each gap between columns adds up to 12, and the integer
            // division truncates.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // Example with spanCount 3 and spacing 12: the left and right insets are 0 and 8, then
            // 4 and 4, then 8 and 0, so the outer edges stay flush.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
