/*
 * A header row showing a title, with an optional background color applied to the title text view;
 * it reports the HEADER view type, as HeaderListItem and NoteHeaderListItem do.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class SampleSeriesHeaderListItem extends BaseListItem {

	public SampleSeriesHeaderListItem(String title) {
		super(title);
	}
	
	@Override
	protected ItemType getItemType() {
		return ItemType.HEADER;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_sampleseriesheader;
	}

	@Override
	protected void setContent(View view) {
        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(title);
        // Skipped when no color is set, leaving the title's background unchanged.
        if (backgroundColor != null)
        	titleView.setBackgroundColor(backgroundColor);
	}

}
