/*
 * A one-line row with a fixed gray chevron icon; OneLineListItem binds the title and colors, and
 * the icon view type and layout are the same ones OneLineIconListItem uses.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.ImageView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class OneLineDisclosureListItem extends OneLineListItem {

	public OneLineDisclosureListItem(String title) {
		super(title);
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
		// The chevron is set on every bind, so a reused icon row always shows it.
		icon.setImageResource(R.drawable.ic_chevron_right_gray);
	}

}
