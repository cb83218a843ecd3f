/*
 * The basic row: a title, with an optional background color on the whole row and an optional text
 * color on the title. Several other rows call this setContent before adding their own views.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class OneLineListItem extends BaseListItem {
	
	public OneLineListItem(String title) {
		super(title);
	}

	@Override
	protected ItemType getItemType() {
		return ItemType.ONE_LINE;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_one_line;
	}

	@Override
	protected void setContent(View view) {
		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setText(title);
		// A null color leaves that property as the view already has it.
		if (backgroundColor != null)
			view.setBackgroundColor(backgroundColor);
		if (foregroundColor != null)
			titleView.setTextColor(foregroundColor);
	}

}
