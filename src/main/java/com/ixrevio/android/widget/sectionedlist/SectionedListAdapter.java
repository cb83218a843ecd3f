/*
 * Feeds a list of row items to a ListView. Each item names its view type and layout and fills its
 * own view, while the adapter only inflates views and hands them to the item.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.List;

public class SectionedListAdapter extends BaseAdapter implements ListAdapter {

    public enum ItemType {
        HEADER, HEADER_TWO_LINE, SECTION, ONE_LINE, TWO_LINE, ONE_LINE_ICON, TWO_LINE_ICON, COLOR_CODED_ONE_LINE_ICON, COLOR_CODED_TWO_LINE_ICON, MULTI_LINE, ONE_LINE_CHECK
    }

    /**
     * The list is stored as passed, so changes to it appear after notifyDataSetChanged.
     */
    private List<BaseListItem> items;
    private LayoutInflater inflater;

    public SectionedListAdapter(Context context, List<BaseListItem> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Returning false makes the list ask isEnabled row by row, so only clickable items take taps.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        return items.get(position).isClickable();
    }

    public int getViewTypeCount() {
        // There is one view type per enum constant, eleven in all, and getItemViewType uses each
        // constant's ordinal.
        return ItemType.values().length;
    }

    public int getItemViewType(int position) {
        return items.get(position).getItemType().ordinal();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseListItem item = items.get(position);
        View view = convertView;
        if (view == null) {
            // A reused view comes from a row of the same view type, so items that share a type
            // must share a layout; setContent runs on new and reused views alike.
            view = inflater.inflate(item.getLayoutResource(), null);
        }
        item.setContent(view);
        return view;
    }
}
