/*
 * Shows a list of File objects in a ListView, one simple text row per file, labelled with the
 * file's name only.
 */
package com.ixrevio.android.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {

    Context mCtx;
    ArrayList<File> fileArrayList;

    public FileListAdapter(Context ctx, ArrayList<File> fileArrayList) {
        mCtx = ctx;
        this.fileArrayList = fileArrayList;
    }

    @Override
    public int getCount() {
        return fileArrayList.size();
    }

    @Override
    public File getItem(int position) {
        return fileArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, and the row is assumed to be a bare TextView. Recycled
            // rows are reused as they are, and only their text is replaced.
            view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        }

        // getName gives the last path segment, so two files with the same name in different
        // folders look identical.
        view.setText(fileArrayList.get(position).getName());
        return view;
    }
}
