package com.ixrevio.android.experimentbrowser;

import static com.ixrevio.android.experimentbrowser.ExperimentViews.openExperiment;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.row;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.showSection;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.tapRow;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.R;
import com.ixrevio.android.experimentbrowser.sections.BaseSectionViewHolder;
import com.ixrevio.android.experimentbrowser.sections.TextSectionViewHolder;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Working on an experiment's sections in ExperimentBrowserActivity. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class ExperimentSectionsJobTest {

    @Test
    public void addsASectionAndRefusesUnsupportedTypes() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            RecyclerView drawer = browser.findViewById(R.id.recyclerview_section_list);
            tapRow(drawer, browser.getString(R.string.layout_add_section));
            DialogFragment add = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("AddSection");
            View form = add.requireView();
            ((EditText) form.findViewById(R.id.edittext_section_name)).setText("Western result");

            // EXCEL is marked unsupported: its alert, and nothing sent
            ((Spinner) form.findViewById(R.id.spinner_section_types)).setSelection(5);
            form.findViewById(R.id.button_add_section).performClick();
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(texts(alert.getWindow().getDecorView())
                    .contains(browser.getString(R.string.alert_message_section_type_unsupported)));
            alert.dismiss();
            AppSession.waitFor(() -> true);
            assertNull(row(drawer, "Western result"));

            ((Spinner) form.findViewById(R.id.spinner_section_types)).setSelection(2);
            form.findViewById(R.id.button_add_section).performClick();
            AppSession.waitFor(() -> row(drawer, "Western result") != null);
            assertFalse(add.isAdded());
            assertTrue(showSection(browser, "Western result") instanceof TextSectionViewHolder);
        }
    }

    @Test
    public void renamesAndDeletesASection() throws Exception {
        try (AppSession session = new AppSession()) {
            ExperimentBrowserActivity browser = openExperiment(session);
            BaseSectionViewHolder remarks = showSection(browser, "Remarks");
            menu(remarks, R.id.action_rename_section);
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) rename.findViewById(R.id.editText_section_name)).setText("Loading control");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TextView header = remarks.itemView.findViewById(R.id.textview_section_header);
            AppSession.waitFor(() -> "Loading control".contentEquals(header.getText()));

            // the server kept the new name: a new visit shows it
            browser.finish();
            RecyclerView drawer = Host.start(browser.getIntent()).findViewById(R.id.recyclerview_section_list);
            AppSession.waitFor(() -> row(drawer, "Loading control") != null);
            ExperimentBrowserActivity again = (ExperimentBrowserActivity) drawer.getContext();
            BaseSectionViewHolder renamed = showSection(again, "Loading control");

            menu(renamed, R.id.action_delete_section);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppSession.waitFor(() -> row(drawer, "Loading control") == null);
            assertTrue(row(drawer, "Aim") != null);
        }
    }

    /** Picks an item of a section's menu, as the popup shown by its menu button reports it. */
    private static void menu(BaseSectionViewHolder holder, int item) {
        holder.itemView.findViewById(R.id.imageButton_section_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppSession.waitFor(() -> true);
    }
}
