package com.ixrevio.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.R;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** A series opened from the inventory list: its samples, one opened, and the series archived. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class SampleSeriesJobTest {

    @Test
    public void seriesShowsItsSamplesAndIsArchived() throws Exception {
        try (AppSession session = new AppSession()) {
            Activity series = SampleJobTest.openFromList(session, "pHSP70-GFP preps (2)");
            ListView list = series.findViewById(R.id.listview_sample_sheet);
            assertEquals(Arrays.asList(series.getString(R.string.header_series, "pHSP70-GFP preps"),
                    "pHSP70-GFP prep 1 | Plasmid", "pHSP70-GFP prep 2 | Plasmid"), Rows.of(list));

            Rows.tap(list, "pHSP70-GFP prep 2");
            Activity sample = SampleJobTest.loaded(Host.follow(series));
            assertTrue(Rows.of(sample.findViewById(R.id.listview_sample_sheet)).contains("Description | Miniprep"));

            Rows.press(series.findViewById(android.R.id.content), series.getString(R.string.layout_archive));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppSession.waitFor(series::isFinishing);
            assertEquals(55, shadowOf(series).getResultCode());
            assertEquals(series.getString(R.string.toast_message_series_archived), ShadowToast.getTextOfLatestToast());
        }
    }
}
