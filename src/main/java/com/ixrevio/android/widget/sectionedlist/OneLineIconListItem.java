/*
 * A one-line row whose icon the caller picks through setIcon; OneLineListItem binds the title and
 * colors before the icon is set.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.ImageView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class OneLineIconListItem extends OneLineListItem {

	protected int iconResource; // id to the resource of the icon to display in the list
	public OneLineIconListItem(String title) {
		super(title);
	}
	
	/**
	 * Takes effect on the next setContent; the field stays 0 until this is called.
	 */
	public void setIcon(int iconID) {
		iconResource = iconID;
	}


	@Override
	protected ItemType getItemType() {
		return ItemType.ONE_LINE_ICON;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_one_line_icon;
	}

	@Override
	protected void setContent(View view) {
		
		super.setContent(view);
			
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		icon.setImageResource(iconResource);
	}

}
