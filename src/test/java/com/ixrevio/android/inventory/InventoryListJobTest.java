/*
 * Tests the inventory tab's paged list against the stub server. openInventory signs in, relaunches
 * the app, waits for a stored primary group ID, then opens the tab and waits for a first page.
 * title lays out the list and reads one row's title. The test adds 25 samples, checks the first
 * page of 20, scrolls to load the rest up to 29 rows, checks that a further scroll adds nothing,
 * and then runs a search that narrows the list to two rows. SampleJobTest reuses openInventory and
 * title.
 */
package com.ixrevio.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.stubserver.InventoryRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The inventory tab: the newest samples and series page by page while there are more, and a search. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class InventoryListJobTest {

    static MainActivity openInventory(AppSession session) throws Exception {
        session.signIn();
        // the app started again, signed in: it fills in the user's details (the primary group file links name)
        MainActivity main = (MainActivity) Host.start(session.app.getPackageManager()
                .getLaunchIntentForPackage(session.app.getPackageName()));
        // Pops every queued started intent, so the screens offered on this launch are discarded
        // rather than opened.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the intro it offers on this start is left unopened
        }
        // 0 is the fallback when the key is absent, so this waits until a real group ID has been
        // stored.
        AppSession.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getInt("primaryGroupID", 0) > 0);
        main.findViewById(R.id.container_main_bottom_toolbar).findViewWithTag(NavigationButtonType.INVENTORY).performClick();
        AppSession.waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.recyclerview_inventory_list);
            // The null check comes first because the list view only appears after the tab switch
            // is processed.
            return list != null && list.getAdapter().getItemCount() > 0;
        });
        return main;
    }

    /**
     * Scrolling first makes the position get a view holder once the list is laid out. If it still
     * has none, the lookup returns null and this throws.
     */
    static String title(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listPagesWhileThereAreMoreAndSearches() throws Exception {
        try (AppSession session = new AppSession()) {
            // 25 newer samples besides the seed's three free samples and one series: 29 rows, 20 a page
            InventoryRows.addSamples(session.server, 504, "Stock", 25);
            MainActivity main = openInventory(session);
            RecyclerView list = main.findViewById(R.id.recyclerview_inventory_list);
            // 25 added plus 4 seeded rows make 29, but only one page of 20 is loaded at first.
            assertEquals(20, list.getAdapter().getItemCount());
            assertEquals("Stock 25", title(list, 0));

            // Scrolling far past the end reaches the last row, which loads the second page: 20 + 9
            // = 29.
            list.scrollBy(0, 5000);
            AppSession.waitFor(() -> list.getAdapter().getItemCount() == 29);
            assertEquals("Anti-HSP70 antibody", title(list, 28));
            list.scrollBy(0, 5000);
            AppSession.waitFor(() -> true);
            // A second scroll to the end must not request another page once all 29 rows are in.
            assertEquals("no page after the last", 29, list.getAdapter().getItemCount());

            main.findViewById(R.id.imagebutton_inventory_search).performClick();
            SearchView search = main.findViewById(R.id.action_search_inventory);
            // true submits the query, which is what starts the search.
            search.setQuery("hsp70", true);
            AppSession.waitFor(() -> list.getAdapter().getItemCount() == 2);
            assertEquals("pHSP70-GFP preps (2)", title(list, 0));
            assertEquals("Anti-HSP70 antibody", title(list, 1));
        }
    }
}
