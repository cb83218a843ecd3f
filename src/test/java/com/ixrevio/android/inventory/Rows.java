/*
 * Reads a ListView's rows by asking its adapter to build a fresh view for each position, so rows
 * that are not on screen are included too. Each row becomes its visible, non-empty TextView texts
 * joined in tree order. tap and press throw an AssertionError when nothing matches.
 */
package com.ixrevio.android.inventory;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a list screen's rows as the user reads them, and a tap on one. */
final class Rows {
    private Rows() {
    }

    /** Each row's texts, joined with " | ". */
    static List<String> of(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder texts = new StringBuilder();
            // A null convertView makes the adapter inflate a new row view rather than reuse one.
            collect(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts.toString());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden or empty texts are skipped. The separator goes only between texts, so a row with
        // one text has none.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.append(texts.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the first row whose texts start with start. */
    static void tap(ListView list, String start) {
        List<String> rows = of(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                // The listener gets the row view, its position and the adapter's id, as with a
                // real click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + start + " in " + rows);
    }

    /** Taps the shown button labelled text under root. */
    static void press(View root, String text) {
        List<View> found = new ArrayList<>();
        // findViewsWithText matches labels that contain text, ignoring case, anywhere under root.
        root.findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // isShown is false if the view or any ancestor is not visible, so hidden buttons with
            // the same label are passed over.
            if (v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
