/*
 * Drives a RecyclerView from one of two sources: a Cursor of rows, or, while search mode is on, a
 * list of ElabProtocol objects supplied from outside. The search flag decides the item count, the
 * item ids and which of the two abstract bind methods a subclass receives. A DataSetObserver stays
 * registered on whichever cursor is current. When that cursor's data changes or is invalidated,
 * the observer updates mDataValid and refreshes the whole list. changeCursor replaces the cursor,
 * moves the observer across and closes the cursor it replaced.
 */
package com.ixrevio.android.listadapters;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.inventory.model.ElabProtocol;

import java.util.ArrayList;
import java.util.List;

public abstract class ProtocolAdapter <VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    private boolean mSearchActive = false;
    private DataSetObserver mDataSetObserver;
    private List<ElabProtocol> filteredProtocolList = new ArrayList<>();

    /**
     * Index of the "_id" column in the current cursor, or -1 when there is no cursor.
     */
    private int mRowIdColumn;
    /**
     * False when there is no cursor or the observer has seen the cursor invalidated; cursor-mode
     * count and ids fall back to 0 while false.
     */
    private boolean mDataValid;

    public ProtocolAdapter(Cursor c) {
        this.mCursor = c;
        this.mDataValid = c != null;
        // getColumnIndex yields -1 if the cursor lacks an "_id" column, whereas swapCursor uses
        // getColumnIndexOrThrow and throws in that case.
        this.mRowIdColumn = this.mDataValid ? this.mCursor.getColumnIndex("_id") : -1;
        this.mDataSetObserver = new RecyclerNotifyingDataSetObserver();
        if(this.mCursor != null) {
            this.mCursor.registerDataSetObserver(this.mDataSetObserver);
        }

    }

    public Cursor getCursor() {
        return this.mCursor;
    }

    /**
     * Neither this setter nor setSearchData calls notifyDataSetChanged, so the caller must refresh
     * the list after switching mode or data.
     */
    public void setSearchActive(boolean active) {
        this.mSearchActive = active;
    }

    /**
     * The list is kept by reference and is read only while search mode is on; changes the caller
     * makes to it later show up on the next refresh.
     */
    public void setSearchData(List<ElabProtocol> protocols) {
        this.filteredProtocolList = protocols;
    }

    public int getItemCount() {
        if (this.mSearchActive) {
            return this.filteredProtocolList.size();
        } else {
            return this.mDataValid && this.mCursor != null?this.mCursor.getCount():0;
        }
    }

    public long getItemId(int position) {
        // In search mode the ids follow the positions of the filtered list.
        if (this.mSearchActive) {
            return position;
        }
        // moveToPosition moves the one shared cursor; an invalid cursor or an unreachable position
        // gives id 0.
        return this.mDataValid && this.mCursor != null && this.mCursor.moveToPosition(position)?this.mCursor.getLong(this.mRowIdColumn):0L;
    }

    /**
     * Stable ids are always requested from the superclass, whatever value is passed in.
     */
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    /**
     * In cursor mode the cursor is first moved to the row, so the subclass's bind method reads
     * that row's columns directly from the cursor it receives.
     */
    public void onBindViewHolder(VH holder, int position) {
        if (this.mSearchActive) {
            ElabProtocol protocol = this.filteredProtocolList.get(position);
            this.onBindViewHolder(holder, protocol);
        } else {
            if (!this.mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            if (!this.mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + String.valueOf(position));
            }

            this.onBindViewHolder(holder, this.mCursor);
        }
    }


    /**
     * If the new cursor is the current one, swapCursor returns null and nothing is closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = this.swapCursor(cursor);
        if(old != null) {
            old.close();
        }
    }

    /**
     * Returns the cursor it replaced so that changeCursor can close it, or null when the argument
     * is already current.
     */
    private Cursor swapCursor(Cursor newCursor) {
        if(newCursor == this.mCursor) {
            return null;
        } else {
            Cursor oldCursor = this.mCursor;
            if(oldCursor != null && this.mDataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(this.mDataSetObserver);
            }

            this.mCursor = newCursor;
            if(this.mCursor != null) {
                if(this.mDataSetObserver != null) {
                    this.mCursor.registerDataSetObserver(this.mDataSetObserver);
                }

                // Throws IllegalArgumentException if the new cursor has no "_id" column; in that
                // case the observer has already been registered and mCursor already replaced.
                this.mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                this.mDataValid = true;
                this.notifyDataSetChanged();
            } else {
                this.mRowIdColumn = -1;
                this.mDataValid = false;
                this.notifyDataSetChanged();
            }

            return oldCursor;
        }
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    public abstract void onBindViewHolder(VH holder, ElabProtocol protocol);

    /**
     * Lets the cursor's own change and invalidation events reach the RecyclerView.
     */
    private class RecyclerNotifyingDataSetObserver extends DataSetObserver {
        private RecyclerNotifyingDataSetObserver() {
        }

        public void onChanged() {
            super.onChanged();
            ProtocolAdapter.this.mDataValid = true;
            ProtocolAdapter.this.notifyDataSetChanged();
        }

        public void onInvalidated() {
            super.onInvalidated();
            ProtocolAdapter.this.mDataValid = false;
            ProtocolAdapter.this.notifyDataSetChanged();
        }
    }
}
