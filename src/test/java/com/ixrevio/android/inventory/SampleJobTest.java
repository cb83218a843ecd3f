/*
 * Opens a sample from the inventory list and checks its sheet rows, then follows three kinds of
 * row. A truncated text row opens a screen with the full value, a file row downloads and shows a
 * toast, and a linked sample row opens another sheet that is marked expired. openFromList builds
 * on InventoryListJobTest's helpers, and loaded waits for a sheet's rows before a test reads them.
 */
package com.ixrevio.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A sample opened from the inventory list: its rows and metadata of each kind, and where each leads. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class SampleJobTest {

    /** Opens the inventory tab and taps the row titled name; returns the screen it opens, loaded. */
    static Activity openFromList(AppSession session, String name) throws Exception {
        MainActivity main = InventoryListJobTest.openInventory(session);
        RecyclerView list = main.findViewById(R.id.recyclerview_inventory_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // title scrolls to each position in turn and lays out the list, and the match must be
            // exact.
            if (InventoryListJobTest.title(list, i).equals(name)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return loaded(Host.follow(main));
            }
        }
        throw new AssertionError("no " + name + " in the list");
    }

    /**
     * Waits for more than one row, then returns the same screen so calls can be chained.
     */
    static Activity loaded(Activity screen) {
        ListView rows = screen.findViewById(R.id.listview_sample_sheet);
        AppSession.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        return screen;
    }

    @Test
    public void sampleShowsItsRowsAndMetaOfEachKind() throws Exception {
        try (AppSession session = new AppSession()) {
            Activity sample = openFromList(session, "Anti-HSP70 antibody");
            ListView list = sample.findViewById(R.id.listview_sample_sheet);
            // Rows.of joins a row's texts with " | ", so a label and its value form one entry such
            // as "Quantity | 2.5 mL".
            List<String> rows = Rows.of(list);
            String all = String.join("\n", rows);
            for (String row : new String[]{"Anti-HSP70 antibody", "Owner | Amara Lind", "Description | Mouse monoclonal",
                    "Note | Keep on ice", "Quantity | 2.5 mL", "Location | Freezer -80 °C - Shelf 1 - Box A - A1",
                    "Supplier | Acme Bio", "Handling", "Dilution | 1000", "Opened | 2026-09-02",
                    "Datasheet | plasmid-map.pdf", "Secondary antibody | Anti-mouse HRP"}) {
                // Each expected entry must equal a whole row, not just part of one.
                assertTrue(row + " in\n" + all, rows.contains(row));
            }
            // Only the year and month of the expiration are fixed here. The label comes from the
            // string resource, so the check does not depend on the label's wording.
            assertTrue(all, all.contains(sample.getString(R.string.row_expiration) + " | 2027-6-"));

            // a truncated text: its full value is fetched
            Rows.tap(list, "Handling");
            // The screen that the truncated row starts is where its full value appears.
            Activity full = Host.follow(sample);
            ListView value = full.findViewById(R.id.listview_sample_sheet);
            AppSession.waitFor(() -> value.getAdapter() != null);
            assertTrue(Rows.of(value).toString(), Rows.of(value).contains("Aliquot on arrival into 50 µL portions, avoid "
                    + "repeated freeze-thaw cycles, and record each thaw on the tube label."));

            // the file downloads
            Rows.tap(list, "Datasheet");
            // Finishing is shown only by the download toast, so the test waits for that text.
            AppSession.waitFor(() -> sample.getString(R.string.download_finished).equals(ShadowToast.getTextOfLatestToast()));

            // the linked sample opens, an expired one
            Rows.tap(list, "Secondary antibody");
            Activity linked = loaded(Host.follow(sample));
            assertTrue(Rows.of(linked.findViewById(R.id.listview_sample_sheet)).contains("Anti-mouse HRP"));
            // The linked sample's sheet shows its expired header.
            assertEquals(View.VISIBLE, linked.findViewById(R.id.textview_expired_sample_header).getVisibility());
        }
    }
}
