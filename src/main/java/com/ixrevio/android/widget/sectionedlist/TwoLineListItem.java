package com.ixrevio.android.widget.sectionedlist;

/**
 * Row with a title line and a value line below it. The colors apply to the whole row background
 * and to both lines of text: the row ScanHistoryListItem already draws.
 */
public class TwoLineListItem extends ScanHistoryListItem {

	public TwoLineListItem(String title, String value) {
		super(title, value);
	}
}
