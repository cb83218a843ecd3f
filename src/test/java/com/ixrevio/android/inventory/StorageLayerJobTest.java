/*
 * Robolectric tests that reach storage from a sample's location row. sampleLocation opens a
 * sample, taps its location row and returns the storage screen that tap starts. The first test
 * checks a shelf's child layers, samples and detail rows, opens a box from it and then a sample
 * from the box. The second opens the box grid view, reads each cell label in order, and checks
 * that a filled cell opens its sample while an empty one starts nothing.
 */
package com.ixrevio.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.R;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Storage reached from a sample's location row: a layer's child layers and samples, and a grid box's cells. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class StorageLayerJobTest {

    /** The layer a sample is stored in, opened from its location row. */
    private static Activity sampleLocation(AppSession session, String sampleName) throws Exception {
        Activity sample = SampleJobTest.openFromList(session, sampleName);
        // Tapping the location row starts the storage screen, which is followed and waited for.
        Rows.tap(sample.findViewById(R.id.listview_sample_sheet), sample.getString(R.string.row_location));
        return SampleJobTest.loaded(Host.follow(sample));
    }

    @Test
    public void layerShowsItsChildLayersAndSamples() throws Exception {
        try (AppSession session = new AppSession()) {
            Activity shelf = sampleLocation(session, "HeLa stock");
            ListView list = shelf.findViewById(R.id.listview_sample_sheet);
            List<String> rows = Rows.of(list);
            // The first six rows hold two section headers; the filter drops them, leaving the four
            // names. Passing the full row list as the message shows every row when the assertion
            // fails.
            assertEquals(rows.toString(), Arrays.asList("Shelf 1", "Box A", "Box B", "HeLa stock"), rows.subList(0, 6)
                    .stream().filter(r -> !r.equals(shelf.getString(R.string.section_storage_compartments))
                            && !r.equals(shelf.getString(R.string.section_storage_samples, "Shelf 1"))).toList());
            // The location row reads the storage path, here the freezer and the shelf joined by "
            // - ".
            assertTrue(rows.toString(), rows.contains(shelf.getString(R.string.row_location) + " | Freezer -80 °C - Shelf 1"));
            assertTrue(rows.toString(), rows.contains(shelf.getString(R.string.row_room) + " | 1.14"));
            // The box-view button is hidden on a shelf, and later checked to be visible on a box.
            assertEquals(View.GONE, shelf.findViewById(R.id.imagebutton_box_view).getVisibility());

            Rows.tap(list, "Box A");
            Activity box = SampleJobTest.loaded(Host.follow(shelf));
            List<String> boxRows = Rows.of(box.findViewById(R.id.listview_sample_sheet));
            // Sample rows in a box show a position label followed by a colon and the cell, e.g.
            // "Anti-HSP70 antibody | Position: 1.A" when the position string is "Position".
            String position = box.getString(R.string.position) + ": ";
            assertTrue(boxRows.toString(), boxRows.containsAll(Arrays.asList("Anti-HSP70 antibody | " + position + "1.A",
                    "Anti-mouse HRP | " + position + "2.A", "pHSP70-GFP prep 1 | " + position + "1.B")));
            assertEquals(View.VISIBLE, box.findViewById(R.id.imagebutton_box_view).getVisibility());

            Rows.tap(box.findViewById(R.id.listview_sample_sheet), "pHSP70-GFP prep 2");
            Activity sample = SampleJobTest.loaded(Host.follow(box));
            assertTrue(Rows.of(sample.findViewById(R.id.listview_sample_sheet)).contains("pHSP70-GFP prep 2"));
        }
    }

    @Test
    public void boxViewLabelsItsCellsAndOpensTheirSamples() throws Exception {
        try (AppSession session = new AppSession()) {
            // Anti-HSP70 antibody is stored in a box, so its location screen offers the box-view
            // button.
            Activity layer = sampleLocation(session, "Anti-HSP70 antibody");
            layer.findViewById(R.id.imagebutton_box_view).performClick();
            Activity boxView = Host.follow(layer);
            GridLayout grid = boxView.findViewById(R.id.grid_sample_collection);
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Each cell's label is read from the text view inside its circle view.
                cells.add(((TextView) grid.getChildAt(i).findViewById(R.id.circleview_textview)).getText().toString());
            }
            // 3 rows A-C, 4 numbered columns, row by row
            assertEquals(Arrays.asList("1.A", "2.A", "3.A", "4.A", "1.B", "2.B", "3.B", "4.B", "1.C", "2.C", "3.C", "4.C"), cells);

            // Child 1 is cell 2.A, which holds Anti-mouse HRP.
            grid.getChildAt(1).performClick();
            Activity sample = SampleJobTest.loaded(Host.follow(boxView));
            assertTrue(Rows.of(sample.findViewById(R.id.listview_sample_sheet)).contains("Anti-mouse HRP"));
            // Child 2 is cell 3.A, which is empty, so the click must not start another screen.
            grid.getChildAt(2).performClick();
            assertEquals("an empty cell opens nothing", null, org.robolectric.Shadows.shadowOf(boxView).getNextStartedActivity());
        }
    }
}
