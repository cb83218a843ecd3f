package com.ixrevio.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A device's planner (seed device layer 710): reservations added, edited, deleted and refused, tapped in the week view. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class PlannerJobTest {
    /** The week view's geometry, in dp: the time column, the date header, one hour; it opens at 9:00, 7 days wide. */
    private static final float TIME_COLUMN = 64, HEADER = 32, HOUR = 48, FIRST_HOUR = 9, DAYS = 7;

    @Test
    public void reservationsAreAddedEditedDeletedAndConflictsRefused() throws Exception {
        try (AppSession session = new AppSession()) {
            PlannerActivity planner = openPlanner(session);
            View week = planner.findViewById(R.id.planner_weekview);
            scrollTo(week, new LocalDate(2026, 12, 24)); // no reservations on that day

            AddReservationActivity add = (AddReservationActivity) tap(planner, week, 10.5f, 20);
            ((EditText) add.findViewById(R.id.editText_reservation_description)).setText("Calibration");
            save(planner, add, 3);

            // the whole day overlaps the first one; the same slot without it does not
            add = (AddReservationActivity) tap(planner, week, 13.5f, 20);
            add.findViewById(R.id.togglebutton_whole_day).performClick();
            clickSave(add);
            AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(add.getString(R.string.dialog_error_reservation_conflict),
                    ((TextView) conflict.findViewById(android.R.id.message)).getText().toString());
            conflict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            add.findViewById(R.id.togglebutton_whole_day).performClick();
            save(planner, add, 4);

            // the first one opens for editing, 10:00 to 12:00 as added
            add = (AddReservationActivity) tap(planner, week, 11, 120);
            assertEquals(10, DateTime.parse(add.getIntent().getStringExtra("startDateTimeString")).getHourOfDay());
            assertEquals(12, DateTime.parse(add.getIntent().getStringExtra("endDateTimeString")).getHourOfDay());
            ((EditText) add.findViewById(R.id.editText_reservation_description)).setText("Calibration, 2nd run");
            save(planner, add, 4);

            add = (AddReservationActivity) tap(planner, week, 11, 120);
            assertEquals("Calibration, 2nd run",
                    ((EditText) add.findViewById(R.id.editText_reservation_description)).getText().toString());
            add.findViewById(R.id.button_edit_reservation).performClick();
            finish(planner, add, 3);
            assertTrue("the slot is free again", tap(planner, week, 11, 20) instanceof AddReservationActivity);
        }
    }

    @Test
    public void anotherUsersReservationOnlyShowsThatItIsNotOwned() throws Exception {
        try (AppSession session = new AppSession()) {
            PlannerActivity planner = openPlanner(session);
            View week = planner.findViewById(R.id.planner_weekview);
            // seed reservation 800 of the other user, 2026-12-21 09:00 to 11:00 UTC
            DateTime start = new DateTime("2026-12-21T09:00:00Z").toDateTime(org.joda.time.DateTimeZone.getDefault());
            scrollTo(week, start.toLocalDate());

            assertNull(tap(planner, week, start.getHourOfDay() + start.getMinuteOfHour() / 60f + 1, 120));
            assertEquals(planner.getString(R.string.toast_message_edit_reservation_not_owned), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Signs in, opens the device's storage layer and its planner, and waits for the reservations. */
    private static PlannerActivity openPlanner(AppSession session) throws Exception {
        // through the login form: it stores the user's ID, which tells own reservations from others'
        Intent launch = session.app.getPackageManager().getLaunchIntentForPackage(session.app.getPackageName());
        Activity login = Host.follow(Host.start(launch));
        ((EditText) login.findViewById(R.id.emailTxt)).setText(AppSession.EMAIL);
        ((EditText) login.findViewById(R.id.passwordTxt)).setText(AppSession.PASSWORD);
        login.findViewById(R.id.button_login_button).performClick();
        AppSession.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(session.app).getInt("userID", -1) == 1
                && !ELabAccount.getAuthToken(session.app).isEmpty());
        Activity layer = Host.start(new Intent(session.app, StorageLayerActivity.class).putExtra("storageLayerID", 710));
        View plannerButton = layer.findViewById(R.id.imagebutton_planner);
        AppSession.waitFor(() -> plannerButton.getVisibility() == View.VISIBLE && plannerButton.isEnabled());
        plannerButton.performClick();
        PlannerActivity planner = (PlannerActivity) Host.follow(layer);
        AppSession.waitFor(() -> events(planner) == 2);
        return planner;
    }

    private static int events(PlannerActivity planner) {
        return ((List<?>) ReflectionHelpers.getField(planner, "mWeekEvents")).size();
    }

    /** The reservations of the planner's last load. */
    private static List<?> loaded(PlannerActivity planner) {
        return (List<?>) ReflectionHelpers.getField(planner, "mReservationArray");
    }

    private static float dp(View view, float value) {
        return value * view.getResources().getDisplayMetrics().density;
    }

    /** Drags the week view sideways until the given day is its first. */
    private static void scrollTo(View week, LocalDate day) {
        int days = Days.daysBetween(LocalDate.now(), day).getDays();
        float dx = -days * (week.getWidth() - dp(week, TIME_COLUMN)) / DAYS;
        float x = week.getWidth() / 2f;
        float y = week.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Taps the first day shown at the given hour and starts the reservation screen the planner asks for with
     * that request code; null if it asks for none.
     */
    private static Activity tap(PlannerActivity planner, View week, float hour, int requestCode) throws Exception {
        float x = dp(week, TIME_COLUMN) + (week.getWidth() - dp(week, TIME_COLUMN)) / DAYS / 2;
        float y = dp(week, HEADER) + (hour - FIRST_HOUR) * dp(week, HOUR);
        while (shadowOf(planner).getNextStartedActivityForResult() != null) {
            // what was started before this tap
        }
        long t = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(planner).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        assertEquals(requestCode, started.requestCode);
        return Host.start(started.intent);
    }

    private static void clickSave(Activity add) {
        ArrayList<View> found = new ArrayList<>();
        add.getWindow().getDecorView().findViewsWithText(found, add.getString(R.string.layout_save), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void save(PlannerActivity planner, Activity add, int reservations) {
        clickSave(add);
        finish(planner, add, reservations);
    }

    /** Waits for the reservation screen to close, hands its result to the planner and waits for it to reload. */
    private static void finish(PlannerActivity planner, Activity add, int reservations) {
        AppSession.waitFor(add::isFinishing);
        Object before = loaded(planner).get(0);
        shadowOf(planner).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // each load reads the reservations anew
        AppSession.waitFor(() -> loaded(planner).size() == reservations && loaded(planner).get(0) != before
                && events(planner) == reservations);
    }
}
