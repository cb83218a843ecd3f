package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.ImageView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

/**
 * Two-line row with a caller-chosen icon resource.
 */
public class TwoLineIconListItem extends TwoLineListItem {

	/**
	 * Stays 0, no icon, until setIcon is called. Set it before the adapter binds the row.
	 */
	protected int iconResource; // id to the resource of the icon to display in the list

	public TwoLineIconListItem(String title, String value) {
		super(title, value);
	}

	public void setIcon(int iconID) {
		iconResource = iconID;
	}

	@Override
	protected ItemType getItemType() {
		return ItemType.TWO_LINE_ICON;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_two_line_icon;
	}

	@Override
	protected void setContent(View view) {
		super.setContent(view);

		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		icon.setImageResource(iconResource);
	}
}
