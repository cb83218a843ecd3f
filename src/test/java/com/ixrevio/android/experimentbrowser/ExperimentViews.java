/*
 * Helpers that drive the experiment browser screens in Robolectric tests by laying out a
 * RecyclerView at a fixed size and then searching its attached children for text. The row and
 * holder lookups each advance the main looper, then measure and lay out the list by hand before
 * reading its children, because a list with no real window has no children until it is laid out.
 * tapRow and showSection repeat those lookups inside AppSession.waitFor until they find something.
 * openExperiment drills through one list with three taps, and showSection works on the browser
 * screen that this returns.
 */
package com.ixrevio.android.experimentbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.experimentbrowser.sections.BaseSectionViewHolder;
import com.ixrevio.android.host.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: finding and tapping rows and views on the experiment screens. */
final class ExperimentViews {
    private ExperimentViews() {
    }

    /** Taps the row of a RecyclerView whose text includes the given text. */
    static void tapRow(RecyclerView list, String text) {
        // The wait only yields a boolean, so the row is looked up again once it exists.
        AppSession.waitFor(() -> row(list, text) != null);
        row(list, text).performClick();
        AppSession.waitFor(() -> true);
    }

    /**
     * Returns the first attached child that has one TextView whose text equals text exactly, since
     * List.contains is used. Returns null if there is none. Only children laid out inside the 4000
     * px box are searched.
     */
    static View row(RecyclerView list, String text) {
        frames();
        // Exact specs force the RecyclerView to create and place children even though no window
        // lays it out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Lets the screen draw its next frames (layout, pre-draw), as the display's clock would. */
    static void frames() {
        // The main looper is paused in these tests, so this runs queued messages and any delayed
        // ones that fall due within 50 ms of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** All texts shown under a view. */
    static List<String> texts(View root) {
        // Depth-first: a parent's text comes before its children's texts, in child order. Buttons
        // and EditTexts count as well, because they extend TextView.
        List<String> out = new ArrayList<>();
        for (View v : views(root, TextView.class)) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /**
     * Pre-order walk that includes root itself. isInstance also matches subclasses of type.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    /** Signs in, opens the Experiments tab and walks to experiment 300 ("Western blot HSP70"). */
    static ExperimentBrowserActivity openExperiment(AppSession session) throws Exception {
        MainActivity main = session.signIn();
        // The button is found by its tag object, the enum constant, searched from the decor view
        // so any part of the window can match.
        main.getWindow().getDecorView().findViewWithTag(NavigationButtonType.EXPERIMENTS).performClick();
        AppSession.waitFor(() -> main.findViewById(R.id.recyclerview_experiment_browser) != null);
        RecyclerView list = main.findViewById(R.id.recyclerview_experiment_browser);
        // All three taps use the same list, so each tap must replace the list's rows with the next
        // level, where the following text appears.
        tapRow(list, "Stress Response");
        tapRow(list, "HSP expression");
        tapRow(list, "Western blot HSP70");
        Activity next = Host.follow(main);
        // Throws ClassCastException if the last tap started some other screen.
        return (ExperimentBrowserActivity) next;
    }

    /** Picks a section in the drawer's list and returns its holder in the section container. */
    static BaseSectionViewHolder showSection(ExperimentBrowserActivity browser, String header) {
        RecyclerView drawer = browser.findViewById(R.id.recyclerview_section_list);
        tapRow(drawer, header);
        RecyclerView pager = browser.findViewById(R.id.recyclerview_section_container);
        AppSession.waitFor(() -> holder(pager, header) != null);
        return holder(pager, header);
    }

    /**
     * Works like row but with a 1920 px tall box, and it also fires pre-draw listeners. Compares
     * header with each child's section header view using contentEquals, so styled text compares by
     * its characters. Children without that view are skipped.
     */
    private static BaseSectionViewHolder holder(RecyclerView pager, String header) {
        frames();
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        // With no display, nothing draws, so pre-draw listeners only run when dispatched by hand
        // here.
        pager.getViewTreeObserver().dispatchOnPreDraw();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            TextView title = child.findViewById(R.id.textview_section_header);
            if (title != null && header.contentEquals(title.getText())) {
                return (BaseSectionViewHolder) pager.getChildViewHolder(child);
            }
        }
        return null;
    }
}
