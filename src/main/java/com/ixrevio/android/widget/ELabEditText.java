/*
 * An AppCompat EditText that reports every cursor or selection move to one optional listener. No
 * positions are passed, so the listener must read the selection from the view itself.
 */
package com.ixrevio.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class ELabEditText extends AppCompatEditText {
    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

    /**
     * Holds at most one listener: setting a new one replaces the old, and null removes it.
     */
    private OnSelectionChangedListener onSelectionChangedListener;

    public ELabEditText(Context context) {
        super(context);
    }

    public ELabEditText(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ELabEditText(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The null check also covers calls made while the base constructor runs, before any
        // listener can have been set.
        if (onSelectionChangedListener != null)
            onSelectionChangedListener.onSelectionChanged();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener aListener) {
        onSelectionChangedListener = aListener;
    }
}
