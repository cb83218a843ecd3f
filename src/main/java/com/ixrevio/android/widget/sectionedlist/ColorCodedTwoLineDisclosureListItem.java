/*
 * A two-line row that adds a colored circle to the content that TwoLineListItem binds; the circle
 * color comes from a hex string passed to the constructor.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;

import com.ixrevio.android.AttributedCircleView;
import com.ixrevio.android.R;
import com.ixrevio.android.util.ColorUtils;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class ColorCodedTwoLineDisclosureListItem extends TwoLineListItem {

	private String colorCoding;
	
	public ColorCodedTwoLineDisclosureListItem(String title, String value, String colorCoding) {
		super(title, value);
		this.colorCoding = colorCoding;
	}
	

	@Override
	protected ItemType getItemType() {
		return ItemType.COLOR_CODED_TWO_LINE_ICON;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_item_color_coded_two_line_icon;
	}


	@Override
	protected void setContent(View view) {
		super.setContent(view);
		

		// A null color leaves the circle as it was in the inflated or reused view; otherwise
		// ColorUtils turns the string into the color that is applied.
		if(colorCoding != null) {
			AttributedCircleView circle = (AttributedCircleView)view.findViewById(R.id.sample_type_color);
			circle.setCircleColor(ColorUtils.colorFromHexString(colorCoding));
		}

	}
}
