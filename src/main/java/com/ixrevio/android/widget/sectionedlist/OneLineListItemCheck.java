/*
 * A one-line row with a check mark. The flag given at construction picks both the checked state
 * and the check drawable, and setChecked changes the flag and the last bound view.
 */
package com.ixrevio.android.widget.sectionedlist;

import android.view.View;
import android.widget.CheckedTextView;

import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter.ItemType;

public class OneLineListItemCheck extends BaseListItem {

    private boolean checked;
    /**
     * The view bound by the most recent setContent; setChecked writes to it, so setContent must
     * run before setChecked is called.
     */
    private CheckedTextView checkedTextView;

    public OneLineListItemCheck(String title, boolean check) {
        super(title);
        checked = check;
    }

    @Override
    protected ItemType getItemType() {
        return ItemType.ONE_LINE_CHECK;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list_item_one_line_checked;
    }

    @Override
    protected void setContent(View view) {
        checkedTextView = (CheckedTextView) view.findViewById(R.id.title);
        checkedTextView.setText(title);
        checkedTextView.setChecked(checked);
        // The drawable is chosen by the same flag as the checked state, and setChecked repeats
        // both steps so the two stay in step.
        checkedTextView.setCheckMarkDrawable(checked ? R.drawable.ic_check : R.drawable.empty);
        if (backgroundColor != null)
            view.setBackgroundColor(backgroundColor);
        if (foregroundColor != null)
            checkedTextView.setTextColor(foregroundColor);
    }
    protected void setChecked(boolean _check){
        checked = _check;
        checkedTextView.setChecked(checked);
        checkedTextView.setCheckMarkDrawable(checked ? R.drawable.ic_check : R.drawable.empty);
    }
    protected boolean getChecked(){
        return checked;
    }

}
