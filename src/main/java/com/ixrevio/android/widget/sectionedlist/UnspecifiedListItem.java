package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

/**
 * Placeholder row for a section with no data: the given text, or "Not specified" without one,
 * shown dimmed. It shares the one-line view type, and its layout keeps the title id, so a recycled
 * one-line row still binds.
 */
public class UnspecifiedListItem extends BaseListItem {

	public UnspecifiedListItem() {
		super(null);
	}

	public UnspecifiedListItem(String title) {
		super(title);
	}

	@Override
	protected ItemType getItemType() {
		return ItemType.ONE_LINE;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_unspecified;
	}

	@Override
	protected void setContent(View view) {
		TextView titleView = (TextView)view.findViewById(R.id.title);
		if (title != null) {
			titleView.setText(title);
		} else {
			titleView.setText(R.string.list_item_unspecified);
		}
	}
}
