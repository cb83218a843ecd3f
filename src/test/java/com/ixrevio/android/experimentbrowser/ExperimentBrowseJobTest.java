/*
 * Drives the Experiments tab against the test server. The first test opens an experiment through
 * ExperimentViews and brings each named section into view. For each section it checks which holder
 * class the adapter picked and what that holder shows: authorised web pages for text sections,
 * thumbnails, file and sample names, table cells, and one loaded bitmap each for sheet, canvas and
 * structure sections. It also feeds link URLs to the text page's WebViewClient and checks which
 * activity each one starts. The second test filters the top level and a nested level of the
 * browser list through the toolbar search.
 */
package com.ixrevio.android.experimentbrowser;

import static com.ixrevio.android.experimentbrowser.ExperimentViews.openExperiment;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.showSection;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.texts;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.experimentbrowser.sections.BaseSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.CanvasSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.DataTableSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.ExcelSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.FileSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.ImageSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.MarvinJSSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.SampleSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.TextSectionViewHolder;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.protocols.ProtocolViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The Experiments tab: project → study → experiment, its sections each in their own holder, and the search. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class ExperimentBrowseJobTest {

    @Test
    public void walksToAnExperimentAndShowsEachSectionInItsHolder() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            // openExperiment must land on experiment 300; the links checked below lead to a
            // different experiment, 301.
            assertEquals(300, browser.getExperimentID());

            String v1 = session.server.baseUrl() + "api/v1/";
            // The three text sections are served from URLs sharing one prefix, and each page is
            // loaded with the bare session token, without a scheme word, as its Authorization
            // header.
            for (String text : new String[]{"Aim", "Procedure", "Remarks"}) {
                BaseSectionViewHolder holder = showSection(browser, text);
                assertTrue(holder instanceof TextSectionViewHolder);
                WebView page = views(holder.itemView, WebView.class).get(0);
                assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(v1 + "experiments/sections/40"));
                assertEquals(AppSession.TOKEN, shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
            }
            // the page's links: a tap on one is the WebView's, which asks the app's client
            WebView aim = views(showSection(browser, "Aim").itemView, WebView.class).get(0);
            // Calling the client's override directly plays the part of a tap on a link: a members
            // experiment link with nodeID 301 must open another ExperimentBrowserActivity with
            // experimentID 301, and a protocol link with protID 600 must open a
            // ProtocolViewerActivity with protocolID 600.
            shadowOf(aim).getWebViewClient().shouldOverrideUrlLoading(aim,
                    session.server.baseUrl() + "members/?view=experiment&nodeID=301");
            // getNextStartedActivity takes the intent off the shadow's queue, so the second check
            // sees only the protocol link's start.
            Intent linked = shadowOf(browser).getNextStartedActivity();
            assertEquals(ExperimentBrowserActivity.class.getName(), linked.getComponent().getClassName());
            assertEquals(301, linked.getIntExtra("experimentID", -1));
            shadowOf(aim).getWebViewClient().shouldOverrideUrlLoading(aim,
                    session.server.baseUrl() + "members/protocol/?protID=600");
            linked = shadowOf(browser).getNextStartedActivity();
            assertEquals(ProtocolViewerActivity.class.getName(), linked.getComponent().getClassName());
            assertEquals(600, linked.getIntExtra("protocolID", -1));

            BaseSectionViewHolder images = showSection(browser, "Blot images");
            assertTrue(images instanceof ImageSectionViewHolder);
            // a thumbnail for each of the section's images
            AppSession.waitFor(() -> thumbnails(images) == 2);

            BaseSectionViewHolder files = showSection(browser, "Attachments");
            assertTrue(files instanceof FileSectionViewHolder);
            // File and sample lists fill after the holder binds, so the first name is waited for
            // and the second is then expected in the same list.
            AppSession.waitFor(() -> texts(files.itemView).contains("raw-scan.tif"));
            assertTrue(texts(files.itemView).contains("primers.csv"));

            BaseSectionViewHolder used = showSection(browser, "Samples used");
            assertTrue(used instanceof SampleSectionViewHolder);
            AppSession.waitFor(() -> texts(used.itemView).contains("Anti-mouse HRP"));
            assertTrue(texts(used.itemView).contains("Anti-HSP70 antibody"));
            BaseSectionViewHolder made = showSection(browser, "Samples made");
            assertTrue(made instanceof SampleSectionViewHolder);
            AppSession.waitFor(() -> texts(made.itemView).contains("pHSP70-GFP prep 2"));

            BaseSectionViewHolder table = showSection(browser, "Band intensities");
            assertTrue(table instanceof DataTableSectionViewHolder);
            // Waits for a cell value and then checks a column header text, so both the table's
            // body and its header were drawn.
            AppSession.waitFor(() -> texts(table.itemView).contains("8400"));
            assertTrue(texts(table.itemView).contains("Condition"));

            BaseSectionViewHolder excel = showSection(browser, "Quantification sheet");
            assertTrue(excel instanceof ExcelSectionViewHolder);
            // Sheet, canvas and structure sections must each end with exactly one image view
            // holding a bitmap; more than one fails as well as none.
            AppSession.waitFor(() -> loadedBitmaps(excel) == 1);
            BaseSectionViewHolder canvas = showSection(browser, "Sketch");
            assertTrue(canvas instanceof CanvasSectionViewHolder);
            AppSession.waitFor(() -> loadedBitmaps(canvas) == 1);
            BaseSectionViewHolder marvin = showSection(browser, "Inhibitor structure");
            assertTrue(marvin instanceof MarvinJSSectionViewHolder);
            AppSession.waitFor(() -> loadedBitmaps(marvin) == 1);
        }
    }

    @Test
    public void searchFiltersEachLevel() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            // The tab button is found by its tag, the NavigationButtonType value, not by an id.
            main.getWindow().getDecorView().findViewWithTag(NavigationButtonType.EXPERIMENTS).performClick();
            AppSession.waitFor(() -> main.findViewById(R.id.recyclerview_experiment_browser) != null);
            RecyclerView list = main.findViewById(R.id.recyclerview_experiment_browser);
            AppSession.waitFor(() -> ExperimentViews.row(list, "Ligand Synthesis") != null);

            // The lower-case query still keeps the "Ligand Synthesis" row, so the filter ignores
            // case, while "Stress Response" must drop out; the search runs in an action mode, so
            // appcompat's action-mode close button ends it and brings the full list back.
            search(main, "ligand");
            AppSession.waitFor(() -> ExperimentViews.row(list, "Stress Response") == null
                    && ExperimentViews.row(list, "Ligand Synthesis") != null);
            // closing the search gives back the whole list
            main.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
            AppSession.waitFor(() -> ExperimentViews.row(list, "Stress Response") != null);

            // Two taps go down from the project list to a study's experiments, where the search is
            // checked again: "qpcr" keeps "qPCR HSP104" and hides "Western blot HSP70".
            ExperimentViews.tapRow(list, "Stress Response");
            ExperimentViews.tapRow(list, "HSP expression");
            AppSession.waitFor(() -> ExperimentViews.row(list, "Western blot HSP70") != null);
            search(main, "qpcr");
            AppSession.waitFor(() -> ExperimentViews.row(list, "Western blot HSP70") == null
                    && ExperimentViews.row(list, "qPCR HSP104") != null);
        }
    }

    /**
     * Opens the search and submits a query as a user pressing search would: setQuery with submit
     * true fires the query listener. The SearchView is looked up after a waitFor pass following
     * the click, and the first SearchView in the decor view is the one that gets the query.
     */
    private static void search(MainActivity main, String query) {
        main.findViewById(R.id.imagebutton_experiment_search).performClick();
        AppSession.waitFor(() -> true);
        androidx.appcompat.widget.SearchView field = views(main.getWindow().getDecorView(),
                androidx.appcompat.widget.SearchView.class).get(0);
        field.setQuery(query, true);
        AppSession.waitFor(() -> true);
    }

    /**
     * Counts only image views with the experiment-image id, so header image buttons, which are
     * image views too, are left out.
     */
    private static int thumbnails(BaseSectionViewHolder holder) {
        int n = 0;
        for (ImageView image : views(holder.itemView, ImageView.class)) {
            n += image.getId() == R.id.imageview_experiment_image ? 1 : 0;
        }
        return n;
    }

    /** How many of a holder's image views show a picture loaded from the server. */
    private static int loadedBitmaps(BaseSectionViewHolder holder) {
        // Picasso hands its pictures over in batches, after a delay on the clock
        ExperimentViews.frames();
        int n = 0;
        for (ImageView image : views(holder.itemView, ImageView.class)) {
            // Only a BitmapDrawable counts; a drawable of any other type, or none, is not counted.
            if (image.getDrawable() instanceof BitmapDrawable) {
                n++;
            }
        }
        return n;
    }
}
