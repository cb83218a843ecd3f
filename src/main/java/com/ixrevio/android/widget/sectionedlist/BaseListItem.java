package com.ixrevio.android.widget.sectionedlist;

import android.view.View;

import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

/**
 * A row of a SectionedListAdapter. Each subclass names its view type and layout and binds its
 * values to the inflated view. Only rows with a click action are enabled in the list.
 */
public abstract class BaseListItem {

	/**
	 * What a row does when tapped.
	 */
	public interface Action {
		void execute();
	}

	protected String title; // title of the list item
	/**
	 * Null until set; subclasses apply a color only when it is set.
	 */
	protected Integer backgroundColor;
	protected Integer foregroundColor;
	private Action clickAction;

	public BaseListItem(String title) {
		this.title = title;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setForegroundColor(int color) {
		foregroundColor = color;
	}

	public void setClickAction(Action action) {
		clickAction = action;
	}

	/**
	 * Does nothing for a row without a click action.
	 */
	public void executeClickAction() {
		if (clickAction != null) {
			clickAction.execute();
		}
	}

	public boolean isClickable() {
		return clickAction != null;
	}

	protected abstract ItemType getItemType();

	protected abstract int getLayoutResource();

	/**
	 * Binds this item to a view inflated from getLayoutResource, or recycled from a row of the
	 * same item type.
	 */
	protected abstract void setContent(View view);
}
