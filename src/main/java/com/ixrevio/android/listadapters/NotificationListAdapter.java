/*
 * Backs a ListView of notifications mixed with String divider rows and filters them by scope. It
 * keeps two lists: the full list given at construction and the filtered list that getCount,
 * getItem and getView read. Both start as the same list, and the filter later swaps in a new
 * filtered one. While an ActionMode is set, each notification row shows a checkbox that reflects
 * the selectedItems list, which the caller fills through the add and remove methods. Divider rows
 * use their own layout and cannot be clicked.
 */
package com.ixrevio.android.listadapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrevio.android.R;
import com.ixrevio.android.inventory.model.ElabNotification;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class NotificationListAdapter extends BaseAdapter implements Filterable {

    private static final int TYPE_NOTIFICATION_ITEM = 0;
    private static final int TYPE_DIVIDER = 1;

    private Context mCtx;

    private Filter mFilter = new NotificationFilter();

    /**
     * The full, unfiltered list. Each filter pass starts from it, so an earlier result never
     * narrows a later one.
     */
    private ArrayList<Object> notificationArray = null;
    private ArrayList<Object> filteredNotificationArray = null;

    private ActionMode mActionMode;
    /**
     * contains and remove compare by ElabNotification.equals. Adding the same notification twice
     * keeps two entries, and one remove call takes out only one of them.
     */
    private ArrayList<ElabNotification> selectedItems = null;

    private LayoutInflater inflater;

    public NotificationListAdapter(Context ctx, ArrayList<Object> notificationArray) {
        mCtx = ctx;
        filteredNotificationArray = notificationArray;
        selectedItems = new ArrayList<>();
        this.notificationArray = notificationArray;
        inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filteredNotificationArray.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredNotificationArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns, so ListView recycles notification and
        // divider rows separately and convertView always has the right layout for its type.
        return 2;
    }

    public void addSelectedItem(ElabNotification notification) {
        selectedItems.add(notification);
    }

    public void removeSelectedItem(ElabNotification notification) {
        selectedItems.remove(notification);
    }

    public void removeAllSelectedItems() {
        selectedItems.clear();
    }

    public ArrayList<ElabNotification> getSelectedItems() {
        return selectedItems;
    }

    /**
     * A non-null value shows the checkboxes on the next redraw, and null hides them. Nothing is
     * redrawn here.
     */
    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    @Override
    public int getItemViewType(int position) {
        if(getItem(position) instanceof ElabNotification) {
            return TYPE_NOTIFICATION_ITEM;
        } else {
            // item is a string (divider)
            return TYPE_DIVIDER;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Disable clicks on divider items
        return (getItemViewType(position) == TYPE_NOTIFICATION_ITEM);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        if(convertView == null) {
            switch (type) {

                case TYPE_NOTIFICATION_ITEM:
                    convertView = inflater.inflate(R.layout.list_item_notification, parent, false);
                    break;
                case TYPE_DIVIDER:
                    convertView = inflater.inflate(R.layout.list_header_notification, parent, false);
                    break;

            }
        }

        switch (type) {
            case TYPE_NOTIFICATION_ITEM:
                CheckBox selectCheckBox = convertView.findViewById(R.id.notification_checkbox);
                ElabNotification notification = (ElabNotification) getItem(position);

                // The checked state is set in both branches because a recycled row keeps the state
                // of its previous item.
                if(mActionMode != null) {
                    // Display checkboxes
                    selectCheckBox.setVisibility(View.VISIBLE);

                    if(selectedItems.contains(notification)) {
                        selectCheckBox.setChecked(true);
                    } else {
                        selectCheckBox.setChecked(false);
                    }

                } else {
                    // Hide checkboxes
                    selectCheckBox.setVisibility(View.INVISIBLE);
                }

                View unreadMarker = convertView.findViewById(R.id.view_unread_marker);
                TextView timeView = convertView.findViewById(R.id.textview_notification_time);
                TextView messageView = convertView.findViewById(R.id.textview_notification_name);

                // The marker's background must be a GradientDrawable, such as a shape drawable, or
                // this cast throws. It is recoloured with the accent colour on every bind.
                GradientDrawable unreadMarkerBackground = (GradientDrawable) unreadMarker.getBackground();
                unreadMarkerBackground.setColor(ContextCompat.getColor(mCtx, R.color.app_color_accent));

                // An empty read date marks the notification as unread.
                if(notification.getReadDate().isEmpty()) {
                    unreadMarker.setVisibility(View.VISIBLE);
                } else {
                    unreadMarker.setVisibility(View.INVISIBLE);
                }

                messageView.setText(notification.getMessage());
                DateTime creationDate = new DateTime(notification.getSendDate());
                // The send date is parsed by Joda's DateTime and shown relative to now with
                // one-minute resolution, so something sent 90 seconds ago shows as one minute ago
                // and seconds are never shown.
                timeView.setText(DateUtils.getRelativeTimeSpanString(creationDate.getMillis(), new DateTime().getMillis(), 60000));

                break;

            case TYPE_DIVIDER:
                TextView headerTextView = convertView.findViewById(R.id.textview_header_notification);
                String dividerText = (String) getItem(position);
                headerTextView.setText(dividerText);
                break;

        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class NotificationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching tests whether each notification's scope is a substring of the lower-cased
            // constraint. A constraint of "project,study" hides notifications scoped "project" or
            // "study", and a scope containing upper-case letters is never matched.
            String filterSeq = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            int number = notificationArray.size();
            ArrayList<Object> newList = new ArrayList<>(number);

            for (int i=0; i < number; i++) {

                // Dividers are recognised by the failed cast and always kept, so a divider can
                // remain with no notifications under it.
                try {
                    ElabNotification notification = (ElabNotification) notificationArray.get(i);

                    // keep notifications whose scope is not excluded by the constraint
                    if(!filterSeq.contains(notification.getScope())) {
                        newList.add(notification);
                    }

                } catch (ClassCastException e) {
                    // divider items are always kept
                    newList.add(notificationArray.get(i));
                }


            }

            result.values = newList;
            result.count = newList.size();
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the visible list. The full list is left as it was for the next filter
            // pass.
            filteredNotificationArray = (ArrayList<Object>) results.values;
            notifyDataSetChanged();
        }
    }

}
