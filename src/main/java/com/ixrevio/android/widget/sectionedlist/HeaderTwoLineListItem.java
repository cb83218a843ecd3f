/*
 * A header row with a title and a subtitle. It replaces the parent's setContent entirely, filling
 * both text views and coloring the optional circle.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.AttributedCircleView;
import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class HeaderTwoLineListItem extends HeaderListItem {
    protected String subTitle; // subTitle of the list item

    public HeaderTwoLineListItem(String title, String subTitle) {
        super(title);
        this.subTitle = subTitle;
    }

    @Override
    protected ItemType getItemType() {
        return ItemType.HEADER_TWO_LINE;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list_item_header_two_line;
    }

    @Override
    protected void setContent(View view) {
        final TextView titleView = (TextView) view.findViewById(R.id.title);
        final TextView subTitleView = (TextView) view.findViewById(R.id.subTitle);
        final AttributedCircleView circle = (AttributedCircleView) view.findViewById(R.id.circleView_sample_type);
        titleView.setText(title);
        subTitleView.setText(subTitle);
        // Unlike HeaderListItem, the circle is only recolored here and never made visible, so its
        // visibility comes from the layout or the reused view; a null circle or color skips this
        // step.
        if (backgroundColor != null && circle != null) {
            circle.setCircleColor(backgroundColor);
        }
    }
}
