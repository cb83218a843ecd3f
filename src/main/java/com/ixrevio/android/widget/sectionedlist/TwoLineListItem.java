package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

/**
 * Row with a title line and a value line below it. The colors apply to the whole row background
 * and to both lines of text.
 */
public class TwoLineListItem extends BaseListItem {
	protected String value; // value of the list item

	public TwoLineListItem(String title, String value) {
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
		TextView titleView = (TextView)view.findViewById(R.id.title);
		TextView valueView = (TextView)view.findViewById(R.id.value);
		titleView.setText(title);
		valueView.setText(value);
		// Colors are applied only when set.
		if (backgroundColor != null)
			view.setBackgroundColor(backgroundColor);
		if (foregroundColor != null) {
			titleView.setTextColor(foregroundColor);
			valueView.setTextColor(foregroundColor);
		}
	}
}
