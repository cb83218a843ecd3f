/*
 * A section divider row that shows only its title and ignores any background or text color set on
 * the item.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class SectionListItem extends BaseListItem {
	
	public SectionListItem(String title) {
		super(title);
	}

	@Override
	protected ItemType getItemType() {
		return ItemType.SECTION;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_section;
	}

	@Override
	protected void setContent(View view) {
		// Only the text is set, so every other property of the view stays as the layout or the
		// reused view left it.
		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setText(title);
	}

}
