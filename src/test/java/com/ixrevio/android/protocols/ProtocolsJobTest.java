/*
 * Exercises the Protocols tab end to end through MainActivity and the test server. The helpers
 * open the tab, select a scope tab and read its RecyclerView by binding each item through the
 * list's own adapter. They also find the SearchView in the window and submit a query. One test
 * checks the synced lists, one the server search per scope, including a search that overtakes an
 * earlier one. The last opens a protocol in the viewer and plays the page script's side through
 * its JavaScript interface.
 */
package com.ixrevio.android.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.SyncHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Protocols tab: the synced protocols by scope, the server search, and the viewer. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class ProtocolsJobTest {

    /**
     * The navigation button is found by its NavigationButtonType tag on the root view. The
     * fragment is then awaited under a tag equal to ProtocolViewPager's class name.
     */
    private static ProtocolViewPager openProtocols(MainActivity main) {
        main.findViewById(android.R.id.content).getRootView()
                .findViewWithTag(NavigationButtonType.PROTOCOLS).performClick();
        AppSession.waitFor(() -> main.getSupportFragmentManager()
                .findFragmentByTag(ProtocolViewPager.class.getName()) != null);
        return (ProtocolViewPager) main.getSupportFragmentManager().findFragmentByTag(ProtocolViewPager.class.getName());
    }

    /** Selects a tab as the user taps it; returns that tab's list. */
    public static RecyclerView tab(ProtocolViewPager pager, int position) {
        ((TabLayout) pager.getView().findViewById(R.id.protocols_tablayout)).getTabAt(position).select();
        // The condition already holds, so only what waitFor does before its first check runs here,
        // and nothing further is awaited.
        AppSession.waitFor(() -> true);
        ViewPager viewPager = pager.getView().findViewById(R.id.viewpager_protocols);
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its page
        // fragments, so this lookup relies on the pager using that adapter.
        return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position)
                .getView().findViewById(R.id.recyclerview_protocols);
    }

    /** The list's rows, each bound by the list's own adapter. */
    private static List<View> rows(RecyclerView list) {
        // A fresh holder is created and bound for every item, not read from the laid-out children.
        // Every item counts, even one off screen, and each call builds new views.
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(((TextView) row.findViewById(R.id.textview_protocol_name)).getText().toString());
        }
        return names;
    }

    private static RecyclerView search(MainActivity main, ProtocolViewPager pager, int scopeTab, String query) {
        RecyclerView list = tab(pager, scopeTab);
        pager.getView().findViewById(R.id.imagebutton_protocol_search).performClick();
        AppSession.waitFor(() -> true);
        // The search field is looked for in the whole window, depth first, and the first
        // SearchView met is used; null is returned if none exists.
        SearchView searchView = findSearchView(main.getWindow().getDecorView());
        // submit true sends the query as if the user pressed search.
        searchView.setQuery(query, true);
        return list;
    }

    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SearchView found = findSearchView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void syncedProtocolsAreListedByScope() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            // as the login screen stores it from the server's answer
            PreferenceManager.getDefaultSharedPreferences(session.app).edit().putInt("userID", 1).commit();
            // True means a sync requested by the sign-in was found and run; the asserts below read
            // what it stored.
            assertTrue("the sign-in's sync", SyncHost.runRequestedSync(session.app));
            try (Cursor units = session.app.getContentResolver().query(ELabContract.MeasurementUnit.getContentUri(),
                    null, null, null, null)) {
                // The sync must have stored exactly 8 measurement units.
                assertEquals(8, units.getCount());
            }
            // A non-empty file shows the attachment was downloaded, not just recorded.
            assertTrue("the figure is fetched", new File(session.app.getFilesDir(), "protAttachments/gel.png").length() > 0);

            ProtocolViewPager pager = openProtocols(main);
            // Waits until the first tab shows one protocol, since the list fills asynchronously
            // after the tab opens.
            AppSession.waitFor(() -> names(tab(pager, 0)).size() == 1);
            assertEquals(Arrays.asList("Western blot"), names(tab(pager, 0)));
            assertEquals(Arrays.asList("Western blot"), names(tab(pager, 1)));
            assertEquals(Arrays.asList("Bacterial transformation"), names(tab(pager, 2)));
        }
    }

    @Test
    public void searchAsksTheServerInTheTabsScope() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            ProtocolViewPager pager = openProtocols(main);
            // "b" matches both protocol names, but in tab 2 only "Bacterial transformation" comes
            // back, per the message public ones only.
            RecyclerView list = search(main, pager, 2, "b");
            AppSession.waitFor(() -> list.getAdapter().getItemCount() > 0);
            assertEquals("public ones only", Arrays.asList("Bacterial transformation"), names(list));

            // The same query in tab 0 lists only "Western blot".
            RecyclerView mine = search(main, pager, 0, "b");
            AppSession.waitFor(() -> mine.getAdapter().getItemCount() > 0);
            assertEquals(Arrays.asList("Western blot"), names(mine));

            // a new search sent before the last one's answer: only the new one's results are listed
            search(main, pager, 2, "b");
            findSearchView(main.getWindow().getDecorView()).setQuery("western", true);
            long settle = System.currentTimeMillis() + 1500;
            AppSession.waitFor(() -> System.currentTimeMillis() > settle);
            assertEquals(Arrays.asList(), names(list));
        }
    }

    @Test
    public void viewerLoadsAVersionNotHeldLocally() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            ProtocolViewPager pager = openProtocols(main);
            // The protocol is found by search only, so its version is not yet stored when the row
            // is clicked.
            RecyclerView list = search(main, pager, 2, "transformation");
            AppSession.waitFor(() -> list.getAdapter().getItemCount() == 1);
            rows(list).get(0).performClick();
            ProtocolViewerActivity viewer = (ProtocolViewerActivity) Host.follow(main);
            WebView page = viewer.findViewById(R.id.webview_protocol);
            String asset = "file:///android_asset/protocolScripts/protocolscript.html";
            AppSession.waitFor(() -> asset.equals(shadowOf(page).getLastLoadedUrl()));
            // Opening the asset throws if the HTML the viewer loads is not among the app's assets.
            session.app.getAssets().open("protocolScripts/protocolscript.html").close();

            // Protocol 601 is stored locally after viewing, with version 6010.
            try (Cursor row = session.app.getContentResolver().query(ELabContract.Protocol.getContentUri(),
                    new String[]{"protVersionID"}, "protID=?", new String[]{"601"}, null)) {
                assertTrue("stored locally", row.moveToFirst());
                assertEquals(6010, row.getInt(0));
            }

            // the page's script: it reads the protocol through the interface, and answers the app's render check
            Object android = shadowOf(page).getJavascriptInterface("android");
            Method getProtocol = android.getClass().getMethod("getProtocol");
            getProtocol.setAccessible(true);
            JSONObject protocol = new JSONObject((String) getProtocol.invoke(android));
            assertEquals("Bacterial transformation", protocol.getString("name"));
            int steps = protocol.getJSONArray("steps").length();
            // Page load and the script's "rendered" answer are played in that order. The page is
            // then expected visible with the step counter at 1 of steps.
            shadowOf(page).getWebViewClient().onPageFinished(page, asset);
            Method rendered = android.getClass().getMethod("protocolRendered", String.class);
            rendered.setAccessible(true);
            rendered.invoke(android, "true");
            AppSession.waitFor(() -> true);

            assertEquals(View.VISIBLE, page.getVisibility());
            assertEquals("Bacterial transformation",
                    ((TextView) viewer.findViewById(R.id.protocol_viewer_name)).getText().toString());
            TextView counter = viewer.findViewById(R.id.textview_protocol_step_counter);
            assertEquals(viewer.getString(R.string.protocol_step_counter, 1, steps), counter.getText().toString());
            // The next-section button advances the counter to step 2 of the same total.
            viewer.findViewById(R.id.button_next_section).performClick();
            assertEquals(viewer.getString(R.string.protocol_step_counter, 2, steps), counter.getText().toString());

            // the page reads no other local file, and a link to another site opens outside the viewer
            assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
            // true means the viewer does not load the link itself; it starts an activity carrying
            // that URL instead.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/manual"));
            assertEquals("https://example.org/manual", shadowOf(viewer).getNextStartedActivity().getDataString());
        }
    }
}
