/*
 * Robolectric tests that drive the quantity editor of one sample screen and read the result back
 * from the sample sheet. openQuantity presses the bottom toolbar's quantity action and waits for
 * the unit list. save clicks a mode button, types an amount and presses save. quantityRow reads
 * the displayed quantity, and dialogMessage reads and dismisses the latest alert. The first test
 * subtracts, then sets a value in another unit, and counts the recorded quantity-change actions;
 * the second enters refused amounts and checks each message and the unchanged quantity.
 */
package com.ixrevio.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.R;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

/** The quantity of a sample: changed by subtracting and by setting it in another unit, and the amounts refused. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class SampleQuantityJobTest {

    /** Opens the quantity editor from the sample screen, with the stored quantity and units loaded. */
    private static Activity openQuantity(Activity sample) {
        Rows.press(sample.findViewById(R.id.toolbar_bottom), sample.getString(R.string.layout_quantity));
        // Polls until the unit spinner exists and holds more than one entry, so later reads of the
        // spinner or calls to setSelection do not meet an empty or unbound adapter.
        AppSession.waitFor(() -> {
            Spinner units = sample.findViewById(R.id.spinner_quantity_unit);
            return units != null && units.getAdapter().getCount() > 1;
        });
        return sample;
    }

    /**
     * The mode is the view id of a mode button such as quantity_subtract, quantity_set or
     * quantity_add; it is clicked before the amount is typed and before save is pressed.
     */
    private static void save(Activity sample, int mode, String amount) {
        sample.findViewById(mode).performClick();
        ((EditText) sample.findViewById(R.id.edittext_quantity_amount)).setText(amount);
        sample.findViewById(R.id.button_save_quantity).performClick();
    }

    private static String quantityRow(Activity sample) {
        for (String row : Rows.of((ListView) sample.findViewById(R.id.listview_sample_sheet))) {
            // Matches rows such as "Quantity | 2.5 mL": the label is followed by a space, a bar
            // and a space, so a row whose label only begins with the same word is not taken.
            if (row.startsWith(sample.getString(R.string.row_quantity) + " | ")) {
                // Skips the bar and the space after it: "Quantity | 2.5 mL" gives "2.5 mL".
                return row.substring(row.indexOf('|') + 2);
            }
        }
        // An empty result, as while the sheet is reloading, lets the waitFor loops keep polling
        // instead of failing.
        return "";
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Pressing the positive button dismisses the dialog, so the next refused save leaves its
        // own dialog as the latest one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void subtractThenSetInAnotherUnit() throws Exception {
        try (AppSession session = new AppSession()) {
            Activity sample = SampleJobTest.openFromList(session, "Anti-HSP70 antibody");
            assertEquals("2.5 mL", quantityRow(sample));

            // subtract is the mode offered first, in the stored unit
            ViewGroup toolbar = sample.findViewById(R.id.toolbar_bottom);
            // Toolbar child count before the edit, compared after the sheet reloads to catch
            // actions being added a second time.
            int actionBars = toolbar.getChildCount();
            openQuantity(sample);
            assertEquals("milliliter | mL", ((Spinner) sample.findViewById(R.id.spinner_quantity_unit)).getSelectedItem());
            // Subtracts 0.5 from the stored 2.5 mL, which the sheet must then show as "2 mL".
            save(sample, R.id.quantity_subtract, "0.5");
            AppSession.waitFor(() -> quantityRow(sample).equals("2 mL"));
            // the sheet shown again holds its actions once
            assertEquals(actionBars, toolbar.getChildCount());

            openQuantity(sample);
            sample.findViewById(R.id.quantity_set).performClick();
            Spinner units = sample.findViewById(R.id.spinner_quantity_unit);
            // Index of the microliter entry in the listed order, which is 1; this relies on the
            // spinner holding its units in that order.
            units.setSelection(java.util.Arrays.asList("liter | L", "microliter | µL", "milliliter | mL").indexOf("microliter | µL"));
            assertEquals("microliter | µL", units.getSelectedItem());
            save(sample, R.id.quantity_set, "750");
            AppSession.waitFor(() -> quantityRow(sample).equals("750 µL"));

            try (Cursor actions = sample.getContentResolver().query(ELabContract.RecentAction.getContentUri(), null,
                    "actionType = ?", new String[]{"SAMPLE_QUANTITY_CHANGED"}, null)) {
                // The two saves, one subtract and one set, must each leave one
                // SAMPLE_QUANTITY_CHANGED row in the recent actions.
                assertEquals(2, actions.getCount());
            }
        }
    }

    @Test
    public void amountsThatCannotBeTakenAreRefusedWithTheirMessage() throws Exception {
        try (AppSession session = new AppSession()) {
            Activity sample = SampleJobTest.openFromList(session, "Anti-HSP70 antibody");
            openQuantity(sample);

            // "two" is not a number, so the save is refused with the invalid-amount message.
            save(sample, R.id.quantity_add, "two");
            assertEquals(sample.getString(R.string.dialog_msg_quantity_invalid_amount), dialogMessage());
            // A negative amount to add is refused as too low.
            save(sample, R.id.quantity_add, "-1");
            assertEquals(sample.getString(R.string.dialog_msg_quantity_amount_too_low), dialogMessage());
            // Subtracting 3 from 2.5 mL would leave -0.5 mL; unlike the two refusals before it,
            // the check waits until a dialog is actually showing before reading it.
            save(sample, R.id.quantity_subtract, "3");
            AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(sample.getString(R.string.dialog_msg_quantity_amount_below_zero), dialogMessage());
            // After the three refusals the stored quantity is still the original 2.5 mL.
            assertEquals("2.5 mL", quantityRow(sample));
        }
    }
}
