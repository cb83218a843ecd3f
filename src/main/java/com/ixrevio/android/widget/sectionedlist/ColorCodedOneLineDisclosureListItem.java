/*
 * A one-line disclosure row with a colored circle. The base class fills the title and chevron,
 * then the circle takes its color from a hex string given at construction.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;

import com.ixrevio.android.AttributedCircleView;
import com.ixrevio.android.R;
import com.ixrevio.android.util.ColorUtils;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class ColorCodedOneLineDisclosureListItem extends OneLineDisclosureListItem {

	private String colorCoding;
	
	public ColorCodedOneLineDisclosureListItem(String title, String colorCoding) {
		super(title);
		
		this.colorCoding = colorCoding;
		
	}
	

	@Override
	protected ItemType getItemType() {
		return ItemType.COLOR_CODED_ONE_LINE_ICON;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_color_coded_one_line_icon;
	}


	@Override
	protected void setContent(View view) {
		super.setContent(view);

		
		// With a null color the circle is not touched, so it keeps whatever color the inflated or
		// reused view already had.
		if(colorCoding != null) {
			AttributedCircleView circle = (AttributedCircleView)view.findViewById(R.id.sample_type_color);
			circle.setCircleColor(ColorUtils.colorFromHexString(colorCoding));
		}

	}
}
