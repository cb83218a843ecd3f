/*
 * Fills a ListView from one mixed list in which scanned barcodes are rows and every other element
 * is a section header shown as a String. getItemViewType tells the two kinds apart with an
 * instanceof test. getView uses that type to inflate the matching layout and to bind the element.
 * Reporting two view types makes the ListView recycle each kind only into rows of the same kind.
 * Header rows are disabled, so only barcode rows respond to clicks.
 */
package com.ixrevio.android.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.inventory.model.ScannedBarcode;

import java.util.List;

public class ScanHistoryAdapter extends BaseAdapter {

    /**
     * Each element must be either a ScannedBarcode or a String, since anything that is not a
     * ScannedBarcode is cast to String in getView.
     */
    private List<Object> historyArray;
    private LayoutInflater inflater;
    private static final int TYPE_HISTORY_ITEM = 0;
    private static final int TYPE_DIVIDER = 1;

    public ScanHistoryAdapter(Context context, List<Object> items) {
        historyArray = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return historyArray.size();
    }

    @Override
    public Object getItem(int i) {
        return historyArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the id.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of codes getItemViewType can return (0 and 1), or the ListView's
        // recycling by type breaks.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof ScannedBarcode) {
            return TYPE_HISTORY_ITEM;
        } else {
            return TYPE_DIVIDER;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report disabled, so the ListView does not let them be clicked or selected.
        int type = getItemViewType(position);
        return (type == TYPE_HISTORY_ITEM);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(i);

        // Inflate only when nothing is recycled; thanks to getViewTypeCount, a convertView passed
        // in already has this row type's layout.
        if (view == null) {
            switch (type) {
                case TYPE_HISTORY_ITEM:
                    view = inflater.inflate(R.layout.list_item_scanhistory, parent, false);
                    break;
                case TYPE_DIVIDER:
                    view = inflater.inflate(R.layout.list_section_header, parent, false);
                    break;
            }

        }

        switch (type) {
            case TYPE_HISTORY_ITEM:
                ScannedBarcode scanObj = (ScannedBarcode)getItem(i);

                TextView devicename = (TextView) view.findViewById(R.id.textview_scanhistory_devicename);
                TextView devicetype = (TextView) view.findViewById(R.id.textview_scanhistory_device_type);
                ImageView scannedImage = (ImageView) view.findViewById(R.id.imageview_scanned_history_image);

                // Picks the icon by barcode type.
                switch ((scanObj.getBarcodeType())) {
                    case SAMPLE:
                        scannedImage.setImageResource(R.drawable.ic_sample);
                        break;
                    case SAMPLESERIES:
                        scannedImage.setImageResource(R.drawable.ic_sampleseries);
                        break;
                    case STORAGELAYER:
                        scannedImage.setImageResource(R.drawable.ic_storage);
                        break;
                }


                devicename.setText(scanObj.getDeviceName());
                devicetype.setText(scanObj.getDeviceType());
                break;
            case TYPE_DIVIDER:

                // Header elements are Strings and are shown as they are.
                String divider = (String)getItem(i);
                TextView header = (TextView)view.findViewById(R.id.textview_section_header);
                header.setText(divider);

        }

        return view;
    }


}
