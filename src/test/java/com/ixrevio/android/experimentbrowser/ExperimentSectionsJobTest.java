/*
 * Exercises work on an experiment's sections in ExperimentBrowserActivity against the test server:
 * adding, renaming and deleting sections, editing a text section under its edit lock, inserting a
 * protocol template, adding and removing images, downloading an attachment, and adding, removing
 * and archiving samples. Each test opens the browser through ExperimentViews and acts on views,
 * dialogs, popup menus and started activities through Robolectric shadows. It then reads the
 * server's state back through get, or uses request to act as another user or as the page's own
 * script. The Page shadow lets a test answer the JavaScript the app evaluates in a WebView.
 */
package com.ixrevio.android.experimentbrowser;

import static com.ixrevio.android.experimentbrowser.ExperimentViews.openExperiment;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.row;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.showSection;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.tapRow;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.texts;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.webkit.ValueCallback;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.content.DialogInterface;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.R;
import com.ixrevio.android.host.SyncHost;
import com.ixrevio.android.listactivities.NoteImagesFragment;
import com.ixrevio.android.ScanDevice;
import com.ixrevio.android.ScannerFragment;
import com.ixrevio.android.scanner.CaptureFragment;
import com.ixrevio.android.experimentbrowser.sections.BaseSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.TextSectionViewHolder;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.ResultHost;
import com.ixrevio.android.protocols.ProtocolViewPager;
import com.ixrevio.android.protocols.ProtocolsJobTest;
import com.ixrevio.android.inventory.InventoryListFragment;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;

import java.io.File;
import java.io.IOException;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Working on an experiment's sections in ExperimentBrowserActivity. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class ExperimentSectionsJobTest {

    @Test
    public void addsASectionAndRefusesUnsupportedTypes() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            RecyclerView drawer = browser.findViewById(R.id.recyclerview_section_list);
            // Adding goes through the drawer's add row, which shows the AddSection dialog
            // fragment; the form fields are read from that fragment's view.
            tapRow(drawer, browser.getString(R.string.layout_add_section));
            DialogFragment add = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("AddSection");
            View form = add.requireView();
            ((EditText) form.findViewById(R.id.edittext_section_name)).setText("Western result");

            // EXCEL is marked unsupported: its alert, and nothing sent
            ((Spinner) form.findViewById(R.id.spinner_section_types)).setSelection(5);
            // With the unsupported type the click only raises an alert; the drawer has no row of
            // that name afterwards, so no section was created.
            form.findViewById(R.id.button_add_section).performClick();
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(texts(alert.getWindow().getDecorView())
                    .contains(browser.getString(R.string.alert_message_section_type_unsupported)));
            alert.dismiss();
            AppSession.waitFor(() -> true);
            assertNull(row(drawer, "Western result"));

            // a date picked in the date picker, which the field shows in the user's date format, is the one sent
            PreferenceManager.getDefaultSharedPreferences(browser).edit().putString("dateFormat", "dd-MM-yyyy").apply();
            ((AddSectionDialog) add).onDateSet(null, 2026, 10, 24);
            ((Spinner) form.findViewById(R.id.spinner_section_types)).setSelection(2);
            // onDateSet's month is zero-based, so 10 means November; the field shows the date in
            // the dd-MM-yyyy format just stored, while the server's section list must hold it in
            // year-month-day form, which the check below matches by its leading part.
            form.findViewById(R.id.button_add_section).performClick();
            AppSession.waitFor(() -> row(drawer, "Western result") != null);
            // A successful add dismisses the dialog fragment, so it is no longer added.
            assertFalse(add.isAdded());
            assertTrue(get(session, "experiments/" + browser.getExperimentID() + "/sections").contains("2026-11-2"));
            // Spinner position 2 yields a text section, shown in a TextSectionViewHolder.
            assertTrue(showSection(browser, "Western result") instanceof TextSectionViewHolder);
        }
    }

    @Test
    public void renamesAndDeletesASection() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            BaseSectionViewHolder remarks = showSection(browser, "Remarks");
            // menu picks the rename item from the section's popup, and the rename dialog is then
            // the latest dialog shown.
            menu(remarks, R.id.action_rename_section);
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) rename.findViewById(R.id.editText_section_name)).setText("Loading control");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TextView header = remarks.itemView.findViewById(R.id.textview_section_header);
            // The header changes only once the rename has gone through; contentEquals compares
            // against the CharSequence the TextView holds.
            AppSession.waitFor(() -> "Loading control".contentEquals(header.getText()));

            // the server kept the new name: a new visit shows it
            browser.finish();
            // The browser is started again from its own intent so the section list is fetched
            // anew; the drawer's context is that new activity, used below as again.
            RecyclerView drawer = Host.start(browser.getIntent()).findViewById(R.id.recyclerview_section_list);
            AppSession.waitFor(() -> row(drawer, "Loading control") != null);
            ExperimentBrowserActivity again = (ExperimentBrowserActivity) drawer.getContext();
            BaseSectionViewHolder renamed = showSection(again, "Loading control");

            menu(renamed, R.id.action_delete_section);
            // Delete asks for confirmation; after it the renamed row leaves the drawer while other
            // sections such as Aim stay.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppSession.waitFor(() -> row(drawer, "Loading control") == null);
            assertTrue(row(drawer, "Aim") != null);
        }
    }

    @Test
    public void editsATextSectionAndSavesThroughItsPage() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            BaseSectionViewHolder aim = showSection(browser, "Aim");
            WebView shown = views(aim.itemView, WebView.class).get(0);

            // another user holds the lock: the editor says so and closes
            assertEquals(200, request(session, "PUT", "experiments/sections/400/lock", OTHER_TOKEN));
            // The first header button opens the editor for a result; the editor is started by hand
            // from that intent, and with another user's lock on section 400 it shows the in-use
            // alert and finishes once the alert is acknowledged.
            views(aim.itemView.findViewById(R.id.container_section_buttons), ImageButton.class).get(0).performClick();
            Activity refused = Host.start(shadowOf(browser).getNextStartedActivityForResult().intent);
            AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog inUse = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(texts(inUse.getWindow().getDecorView()).contains(browser.getString(R.string.alert_message_edit_lock_in_use)));
            inUse.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppSession.waitFor(refused::isFinishing);
            // The other user's lock is released so the second attempt can take it.
            assertEquals(200, request(session, "DELETE", "experiments/sections/400/lock", OTHER_TOKEN));

            views(aim.itemView.findViewById(R.id.container_section_buttons), ImageButton.class).get(0).performClick();
            Intent open = shadowOf(browser).getNextStartedActivityForResult().intent;
            Activity editor = Host.start(open);
            WebView page = editor.findViewById(R.id.webview_texteditor);
            String url = session.server.baseUrl() + "members/experiments/mobile/EditTextSection.aspx?experimentID=300&expJournalID=400";
            // The editor loads the mobile edit page for experiment 300 and section 400, with the
            // session token as its Authorization header.
            AppSession.waitFor(() -> url.equals(shadowOf(page).getLastLoadedUrl()));
            assertEquals(AppSession.TOKEN, shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
            // While the editor is open the app holds section 400's lock, so another user's lock
            // request gets 409 instead of the 200 seen earlier.
            assertEquals("the lock is held", 409, request(session, "PUT", "experiments/sections/400/lock", OTHER_TOKEN));

            Toolbar bar = editor.findViewById(R.id.toolbar_texteditor);
            // Save only asks the page's script to save the section; the test then plays the page's
            // part, writing the content with the session token and reporting success as a JSON
            // console message that the chrome client receives.
            bar.getMenu().performIdentifierAction(R.id.action_save_text_section, 0);
            assertEquals("javascript:window.Mobile.Experiment.EditTextSection.saveSection(400);",
                    shadowOf(page).getLastEvaluatedJavascript());
            // the page's script: it saves the edited text and reports on the console
            assertEquals(204, request(session, "PUT", "experiments/sections/400/content", AppSession.TOKEN));
            shadowOf(page).getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage("{\"action\":\"save_content\",\"success\":true}", url, 1, ConsoleMessage.MessageLevel.LOG));
            AppSession.waitFor(() -> true);
            assertTrue(texts(editor.getWindow().getDecorView())
                    .contains(editor.getString(R.string.snackbar_text_text_editor_changes_saved)));

            // Leaving the editor sets its result; handing that result back to the browser must
            // reload the shown section's page exactly once, counted against the reloads before.
            int reloads = shadowOf(shown).getReloadInvocations();
            editor.onBackPressed();
            assertTrue(editor.isFinishing());
            shadowOf(browser).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            assertEquals(reloads + 1, shadowOf(shown).getReloadInvocations());
            // Leaving the editor frees section 400's lock, and another user's lock request is
            // retried until it gets 200.
            AppSession.waitFor(() -> request(session, "PUT", "experiments/sections/400/lock", OTHER_TOKEN) == 200);
        }
    }

    @Test
    @Config(shadows = {AccountHost.class, Page.class})
    public void insertsAProtocolTemplateIntoAnEmptyProcedure() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            // The protocols the picker lists come from the sync the sign-in requested, so it runs
            // before the picker opens.
            assertTrue("the sign-in's sync brings the protocols", SyncHost.runRequestedSync(session.app));
            tapRow(browser.findViewById(R.id.recyclerview_section_list), browser.getString(R.string.layout_add_section));
            View form = ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("AddSection")).requireView();
            ((EditText) form.findViewById(R.id.edittext_section_name)).setText("Staining");
            ((Spinner) form.findViewById(R.id.spinner_section_types)).setSelection(1);
            // Type position 1 gives a section whose holder shows a web page, found as the first
            // WebView below.
            form.findViewById(R.id.button_add_section).performClick();
            BaseSectionViewHolder staining = showSection(browser, "Staining");

            // the section's page: loaded, its body empty, so the add-template button shows
            WebView page = views(staining.itemView, WebView.class).get(0);
            AppSession.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
            String url = shadowOf(page).getLastLoadedUrl();
            // The test finishes the page load itself and then answers the app's body query with an
            // empty JSON string; the Page map is looked up by the exact script text, and with an
            // empty body the add-template button must be visible.
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
            ((Page) Shadow.extract(page)).answers.get("document.body.innerHTML").onReceiveValue("\"\"");
            View add = AppSession.withText(staining.itemView, browser.getString(R.string.button_text_add_protocol_template));
            assertEquals(View.VISIBLE, add.getVisibility());
            add.performClick();

            // The protocol picker is a fragment tagged with its class name; the tapped protocol is
            // in its third tab, index 2.
            String pickerTag = ProtocolViewPager.class.getName();
            AppSession.waitFor(() -> browser.getSupportFragmentManager().findFragmentByTag(pickerTag) != null);
            ProtocolViewPager picker = (ProtocolViewPager) browser.getSupportFragmentManager().findFragmentByTag(pickerTag);
            tapRow(ProtocolsJobTest.tab(picker, 2), "Bacterial transformation");

            // the viewer in select mode: its page renders, then hands back the steps' HTML and variables
            Intent select = shadowOf(browser).getNextStartedActivityForResult().intent;
            // The viewer is started from the intent the tap left; its page is marked rendered by
            // calling the JavaScript interface named android as the page's script would.
            Activity viewer = Host.start(select);
            WebView protocol = viewer.findViewById(R.id.webview_protocol);
            Object android = shadowOf(protocol).getJavascriptInterface("android");
            // getMethod finds the public method, and setAccessible lets the reflective call
            // through even when the interface's class is not public.
            Method rendered = android.getClass().getMethod("protocolRendered", String.class);
            rendered.setAccessible(true);
            rendered.invoke(android, "true");
            viewer.findViewById(R.id.button_add_protocol_to_section).performClick();
            // The callback is fetched anew for each answer, so the first answer, the steps' HTML
            // as a JSON string, goes to the first script, and the empty JSON object for the
            // variables goes to whatever script the app evaluated last.
            shadowOf(protocol).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<p>Thaw competent cells on ice.</p>\"");
            shadowOf(protocol).getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
            assertTrue(viewer.isFinishing());
            int reloads = shadowOf(page).getReloadInvocations();
            // Once the viewer's result reaches the browser, the section's page must reload once,
            // the picker must be gone and the HTML must be stored on the server.
            ResultHost.deliver(viewer, browser, select);

            AppSession.waitFor(() -> shadowOf(page).getReloadInvocations() == reloads + 1);
            assertNull(browser.getSupportFragmentManager().findFragmentByTag(pickerTag));
            // The page URL's part from experiments/ onward is used as the API path to read the
            // section back.
            assertTrue(get(session, url.substring(url.indexOf("experiments/"))).contains("<p>Thaw competent cells on ice.</p>"));
        }
    }

    /** WebView's shadow that keeps the callback of each script the app evaluates, for the test to answer as the page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Keyed by script text, so a later script with the same text replaces the earlier
         * callback, and a lookup needs the exact script the app sent.
         */
        final Map<String, ValueCallback<String>> answers = new HashMap<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The parent records the script and callback first, so the shadow's last-evaluated
            // accessors keep working alongside the map.
            super.evaluateJavascript(script, callback);
            answers.put(script, callback);
        }
    }

    @Test
    public void addsImagesFromTheGalleryAndTheCameraAndRemovesOne() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            BaseSectionViewHolder section = showSection(browser, "Blot images");
            // Section 403 starts with two pictures, each drawn to its cell's width.
            showPictures(section, 2);

            // the gallery hands back a picture the user picked (the header's buttons: remove, add)
            views(section.itemView.findViewById(R.id.container_section_buttons), ImageButton.class).get(1).performClick();
            // The add button's popup is answered through its shadow's click listener, as a tap on
            // the gallery item would be.
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_image_list));
            Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // The picked file is an 8 by 8 PNG written under the cache directory, since
            // getUriForFile below needs a path the app's provider serves.
            File picked = new File(browser.getCacheDir(), "tempElabFiles/membrane.png");
            picked.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picked);
            Uri uri = FileProvider.getUriForFile(browser, browser.getString(R.string.file_provider_name), picked);
            shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            // Splitting on experimentFileID gives one piece more than the entries listed, so 4
            // pieces means three images on the server.
            AppSession.waitFor(() -> images(section).size() == 3);
            // uploaded: the server lists three
            AppSession.waitFor(() -> get(session, "experiments/sections/403/images").split("experimentFileID").length == 4);

            // the camera writes its photo where the app asked
            shadowOf(session.app).grantPermissions(Manifest.permission.CAMERA);
            views(section.itemView.findViewById(R.id.container_section_buttons), ImageButton.class).get(1).performClick();
            popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_image_camera));
            Intent camera = shadowOf(browser).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The capture intent carries the output URI in EXTRA_OUTPUT; the test writes a JPEG
            // there and returns RESULT_OK with no data, as a camera app does.
            try (java.io.OutputStream photo = browser.getContentResolver().openOutputStream(
                    camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            }
            shadowOf(browser).receiveResult(camera, Activity.RESULT_OK, null);
            // Five pieces means the camera photo is the fourth image on the server, and the view
            // must then show four.
            AppSession.waitFor(() -> get(session, "experiments/sections/403/images").split("experimentFileID").length == 5);
            showPictures(section, 4);

            // a long press selects an image; the delete button removes it after confirming; then the image that
            // moved up into the first cell is selected and removed in the same way
            for (String fileID : new String[]{":9001", ":9002"}) {
                // Each pass long-presses the first cell to select it, taps the first header button
                // to delete, confirms, and waits until the server's listing no longer holds that
                // pass's file text.
                images(section).get(0).performLongClick();
                views(section.itemView.findViewById(R.id.container_section_buttons), ImageButton.class).get(0).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                AppSession.waitFor(() -> !get(session, "experiments/sections/403/images").contains(fileID));
            }
            // Removing two of four images leaves two cells and three pieces, that is two entries,
            // in the server's listing.
            AppSession.waitFor(() -> images(section).size() == 2);
            assertEquals(3, get(session, "experiments/sections/403/images").split("experimentFileID").length);

            // the note images picker: the user's note image 970 arrives by the picker's pull-to-refresh sync
            views(section.itemView.findViewById(R.id.container_section_buttons), ImageButton.class).get(1).performClick();
            popup = ShadowPopupMenu.getLatestPopupMenu();
            // The note-images picker is a fragment found by type; its refresh is started by
            // calling the layout's private listener, as a pull gesture would.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_image_elab));
            AppSession.waitFor(() -> noteImages(browser) != null && noteImages(browser).getView() != null);
            View picker = noteImages(browser).getView();
            SwipeRefreshLayout swipe = picker.findViewById(R.id.container_picture_gridview_refresh);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            // The refresh requests a sync, which this runs; one note image then fills the grid.
            assertTrue(SyncHost.runRequestedSync(session.app));
            RecyclerView grid = picker.findViewById(R.id.recyclerview_pictures);
            AppSession.waitFor(() -> grid.getAdapter().getItemCount() == 1);
            ExperimentViews.frames();
            // The grid gets a phone-sized measure and layout so RecyclerView binds a holder for
            // position 0; without a layout, findViewHolderForAdapterPosition finds no holder.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageview_note_image).performClick();
            // After adding, the listing is back to three images, shown as four pieces, the picker
            // fragment is gone, and three pictures show.
            picker.findViewById(R.id.button_add_images_to_section).performClick();
            AppSession.waitFor(() -> get(session, "experiments/sections/403/images").split("experimentFileID").length == 4);
            assertNull(noteImages(browser));
            showPictures(section, 3);
        }
    }

    @Test
    public void downloadsATappedFileAndOffersItThroughTheFileProvider() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            shadowOf(session.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            BaseSectionViewHolder files = showSection(browser, "Attachments");
            tapRow(views(files.itemView, RecyclerView.class).get(0), "primers.csv");

            NotificationManager notifications = browser.getSystemService(NotificationManager.class);
            // The wait needs the notification with id 1 to exist and carry a content intent; its
            // text must then read as download completed.
            AppSession.waitFor(() -> shadowOf(notifications).getNotification(1) != null && shadowOf(notifications)
                    .getNotification(1).contentIntent != null);
            Notification done = shadowOf(notifications).getNotification(1);
            assertEquals(browser.getString(R.string.download_completed),
                    done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The saved intent views the file as text/csv through a content URI, which is read
            // back through the resolver and checked against the start of the CSV body.
            Intent view = shadowOf(done.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("text/csv", view.getType());
            try (java.io.InputStream in = browser.getContentResolver().openInputStream(view.getData())) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("name,sequence\nfwd,"));
            }
        }
    }

    @Test
    public void addsASampleFromTheInventoryAndRemovesOrArchivesSamples() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            BaseSectionViewHolder section = showSection(browser, "Samples made");
            AppSession.waitFor(() -> texts(section.itemView).contains("pHSP70-GFP prep 2"));
            // the header's buttons: remove, delete (archive), add
            List<ImageButton> buttons = views(section.itemView.findViewById(R.id.container_section_buttons), ImageButton.class);

            // The header buttons are listed once and reused; index 2 adds, through a popup whose
            // inventory item opens InventoryListFragment.
            buttons.get(2).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_sample_list));
            AppSession.waitFor(() -> browser.getSupportFragmentManager().findFragmentByTag(InventoryListFragment.class.getName()) != null);
            View inventory = browser.getSupportFragmentManager().findFragmentByTag(InventoryListFragment.class.getName()).requireView();
            tapRow(views(inventory, RecyclerView.class).get(0), "HeLa stock");
            // Tapping HeLa stock starts a sample activity for a result; its select button finishes
            // it, and the result is passed back by hand, after which the server's list for section
            // 406 must hold sampleID 504.
            Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
            Activity sheet = Host.start(pick);
            AppSession.waitFor(() -> sheet.findViewById(R.id.button_select_sample_section) != null);
            sheet.findViewById(R.id.button_select_sample_section).performClick();
            assertTrue(sheet.isFinishing());
            shadowOf(browser).receiveResult(pick, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
            AppSession.waitFor(() -> texts(section.itemView).contains("HeLa stock"));
            assertTrue(get(session, "experiments/sections/406/samples").contains("\"sampleID\":504"));

            // scanning: the camera shows the sample's barcode
            ScanDevice.install();
            // After ScanDevice.install, the scan item opens a ScannerFragment, and the wait needs
            // its view as well, since the scan acts on the live fragment.
            buttons.get(2).performClick();
            popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_sample_scan));
            String scannerTag = ScannerFragment.class.getName();
            AppSession.waitFor(() -> browser.getSupportFragmentManager().findFragmentByTag(scannerTag) != null
                    && browser.getSupportFragmentManager().findFragmentByTag(scannerTag).getView() != null);
            // scan is given the capture fragment, the barcode text and a condition on the
            // section's list; afterwards the scanner fragment must be gone and sample 501 must be
            // on the server.
            ScanDevice.scan((CaptureFragment) browser.getSupportFragmentManager().findFragmentByTag(scannerTag), "SMP-0501",
                    () -> row(views(section.itemView, RecyclerView.class).get(0), "Anti-mouse HRP") != null);
            assertNull(browser.getSupportFragmentManager().findFragmentByTag(scannerTag));
            assertTrue(get(session, "experiments/sections/406/samples").contains("\"sampleID\":501"));

            // a long press selects; remove takes the sample off the section, delete also archives it (the row
            // selected then has moved up in place of the removed one)
            row(views(section.itemView, RecyclerView.class).get(0), "HeLa stock").performLongClick();
            // Index 0 removes the long-pressed sample after confirmation; index 1, used next,
            // deletes, which the server records as archiving, so sample 504 stays unarchived and
            // 501 becomes archived.
            buttons.get(0).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppSession.waitFor(() -> !texts(section.itemView).contains("HeLa stock"));
            row(views(section.itemView, RecyclerView.class).get(0), "Anti-mouse HRP").performLongClick();
            buttons.get(1).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppSession.waitFor(() -> !texts(section.itemView).contains("Anti-mouse HRP"));
            // The sample present from the start stays, so each action took only the selected row.
            assertTrue(texts(section.itemView).contains("pHSP70-GFP prep 2"));
            assertTrue(get(session, "samples/504").contains("\"archived\":false"));
            assertTrue(get(session, "samples/501").contains("\"archived\":true"));
        }
    }

    /**
     * Returns the first NoteImagesFragment the activity's fragment manager holds, or null when
     * none is attached; the images test uses null to see that the picker closed.
     */
    private static NoteImagesFragment noteImages(ExperimentBrowserActivity browser) {
        for (androidx.fragment.app.Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoteImagesFragment) {
                return (NoteImagesFragment) f;
            }
        }
        return null;
    }

    /**
     * Collects only image views with the experiment-image id, so header image buttons, which are
     * image views too, are left out and the list's first entry is taken as the first cell.
     */
    private static List<ImageView> images(BaseSectionViewHolder holder) {
        List<ImageView> out = new ArrayList<>();
        for (ImageView image : views(holder.itemView, ImageView.class)) {
            if (image.getId() == R.id.imageview_experiment_image) {
                out.add(image);
            }
        }
        return out;
    }

    /** Waits until the section shows count images, each drawn by Picasso fitted to its cell's (non-zero) size. */
    private static void showPictures(BaseSectionViewHolder holder, int count) {
        // The check reruns on each wait pass after frames(): the count must match, and each cell
        // must be wider than zero with a bitmap exactly that wide, so a cell not yet laid out or a
        // bitmap not yet resized keeps the wait going.
        AppSession.waitFor(() -> {
            ExperimentViews.frames();
            List<ImageView> cells = images(holder);
            return cells.size() == count && cells.stream().allMatch(cell -> cell.getWidth() > 0
                    && cell.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() == cell.getWidth());
        });
    }

    /** What the server holds now, as the user's v1 API answers it. */
    private static String get(AppSession session, String path) {
        try {
            // Any I/O failure, including an error status thrown by getInputStream, becomes an
            // AssertionError, so the test fails at the read instead of handling a checked
            // exception.
            HttpURLConnection c = (HttpURLConnection) new URL(session.server.baseUrl() + "api/v1/" + path).openConnection();
            c.setRequestProperty("Authorization", AppSession.TOKEN);
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Token of a second user, used to take and release section locks as someone other than the
     * signed-in session.
     */
    private static final String OTHER_TOKEN = "seed-token-jonas";

    /** A request of the page's (or another user's) to the server's v1 API; answers the status. */
    private static int request(AppSession session, String method, String path, String token) {
        try {
            // Each request sends the same JSON body with edited text, whatever the method; lock
            // requests carry it too, and the content PUT uses it as the section's new text.
            HttpURLConnection c = (HttpURLConnection) new URL(session.server.baseUrl() + "api/v1/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", token);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setDoOutput(true);
            c.getOutputStream().write("{\"contents\":\"<p>Edited aim</p>\"}".getBytes(StandardCharsets.UTF_8));
            // getResponseCode returns error statuses without throwing, so a 409 comes back as a
            // value for the caller to compare.
            int status = c.getResponseCode();
            c.disconnect();
            return status;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks an item of a section's menu, as the popup shown by its menu button reports it. */
    private static void menu(BaseSectionViewHolder holder, int item) {
        // After the popup's listener handles the item, a waitFor pass lets the resulting dialog or
        // change appear before the caller looks for it.
        holder.itemView.findViewById(R.id.imageButton_section_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppSession.waitFor(() -> true);
    }
}
