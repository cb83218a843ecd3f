/*
 * A two-line row with a gray chevron: TwoLineListItem binds its content first, then this class
 * rewrites the value text and sets the icon.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class TwoLineDisclosureListItem extends TwoLineListItem {
	
	public TwoLineDisclosureListItem(String title, String value) {
		super(title, value);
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

		TextView valueView = (TextView)view.findViewById(R.id.value);
		// A null or empty value clears whatever text the view already holds.
		if(value != null && !value.isEmpty()) {
			valueView.setText(value);
		} else {
			valueView.setText("");
		}


		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		// The icon is set on every bind, so a reused view always carries the chevron.
		icon.setImageResource(R.drawable.ic_chevron_right_gray);
	}
}
