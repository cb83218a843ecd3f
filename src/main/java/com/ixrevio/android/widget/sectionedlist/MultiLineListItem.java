/*
 * Binds the title and colors exactly as the one-line row does, but with a multi-line layout and
 * its own view type.
 */
package com.ixrevio.android.widget.sectionedlist;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class MultiLineListItem extends OneLineListItem {

	public MultiLineListItem(String title) {
		super(title);
	}

	@Override
	protected SectionedListAdapter.ItemType getItemType() {
		return ItemType.MULTI_LINE;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_multi_line;
	}

}
