/*
 * A two-line row built on the one-line row: the parent binds the title and colors, then this class
 * fills a second value text view.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class ScanHistoryListItem extends OneLineListItem {
	protected String value; // value of the list item
	
	public ScanHistoryListItem(String title, String value) {
		super(title);
		
		this.value = value;
	}

	@Override
	protected ItemType getItemType() {
		return ItemType.TWO_LINE;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_two_line;
	}

	@Override
	protected void setContent(View view) {
		super.setContent(view);

		TextView valueView = (TextView)view.findViewById(R.id.value);
		
		valueView.setText(value);
		
        // The text color goes on the value as well as on the title, which OneLineListItem has
        // already colored.
        if (foregroundColor != null)
        	valueView.setTextColor(foregroundColor);
	}
}
