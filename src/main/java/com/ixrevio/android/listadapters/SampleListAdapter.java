/*
 * Backs a ListView with a list of Sample objects, showing each sample's name in a single TextView
 * per row. A row view is inflated only when the list has no recycled view to pass in. Item ids are
 * simply the positions.
 */
package com.ixrevio.android.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrevio.android.R;
import com.ixrevio.android.inventory.model.Sample;

import java.util.List;

public class SampleListAdapter extends BaseAdapter {
    List<Sample> sampleList;
    LayoutInflater inflater;

    public SampleListAdapter(Context context, List<Sample> sampleList) {
        // Kept by reference, so edits to the list appear once the ListView refreshes.
        this.sampleList = sampleList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return sampleList.size();
    }

    @Override
    public Object getItem(int i) {
        return sampleList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        Sample s = sampleList.get(i);

        // A recycled convertView is reused, and only its title text is overwritten.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_sample, parent, false);
        }

        TextView title = (TextView)convertView.findViewById(R.id.list_item_sample_title);
        title.setText(s.getName());

        return convertView;
    }
}
