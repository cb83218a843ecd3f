/*
 * A Fragment subclass that builds no view of its own: onCreateView passes straight to the base
 * Fragment, so the base class decides what is shown.
 */
package com.ixrevio.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class CalendarView extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void expandCalendarView() {

    }

}
