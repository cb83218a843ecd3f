/*
 * A header row that shows the title and, when a background color is set, a colored circle that it
 * also makes visible.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.AttributedCircleView;
import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class HeaderListItem extends BaseListItem {
	
	public HeaderListItem(String title) {
		super(title);
	}

	@Override
	protected ItemType getItemType() {
		return ItemType.HEADER;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_header;
	}

	@Override
	protected void setContent(View view) {
		TextView titleView = (TextView)view.findViewById(R.id.title);
		final AttributedCircleView circle = (AttributedCircleView)view.findViewById(R.id.circleView_sample_type);
		titleView.setText(title);
		// The circle lookup returns null when the layout lacks that view; with no color, the
		// circle's color and visibility stay as the view already had them.
		if(backgroundColor != null && circle != null) {
			circle.setCircleColor(backgroundColor);
			circle.setVisibility(View.VISIBLE);
		} 
	}

}
