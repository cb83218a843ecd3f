/*
 * A header row showing only a title; a set background color goes on the title text view, not on
 * the whole row.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class NoteHeaderListItem extends BaseListItem {
	
	public NoteHeaderListItem(String title) {
		super(title);
	}

	@Override
	protected ItemType getItemType() {
		return ItemType.HEADER;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_noteheader;
	}

	@Override
	protected void setContent(View view) {
		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setText(title);
		// With no color the title's background is left as the view already has it.
		if (backgroundColor != null)
			titleView.setBackgroundColor(backgroundColor);
	}

}
