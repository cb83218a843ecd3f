package com.ixrevio.android.experimentbrowser;

import static com.ixrevio.android.experimentbrowser.ExperimentViews.openExperiment;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.row;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.showSection;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.tapRow;
import static com.ixrevio.android.experimentbrowser.ExperimentViews.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.R;
import com.ixrevio.android.experimentbrowser.sections.TextSectionViewHolder;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
}
