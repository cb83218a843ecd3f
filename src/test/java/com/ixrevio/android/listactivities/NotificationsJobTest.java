/*
 * Robolectric test of pushed notifications from arrival to sync. The push listener service
 * receives two messages built by message; the badge count, the tray and the notification list are
 * then checked. The list's filter dialog turns one scope off, and a long press opens a selection
 * menu whose mark-as-read action is confirmed. The requested sync is run and the read dates are
 * read straight from the server's digest. Coming back to the main screen, the badge must count the
 * one notification still unread.
 */
package com.ixrevio.android.listactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Foreground;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.SyncHost;
import com.ixrevio.android.inventory.model.ElabNotification;
import com.ixrevio.android.net.firebase.ELabFirebaseListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Pushed notifications are stored, shown, listed, filtered, marked read, and the read goes to the server by sync. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class NotificationsJobTest {

    @Test
    public void pushedNotificationsAreListedFilteredMarkedReadAndSynced() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            View bell = main.findViewById(R.id.imageview_notification);
            TextView count = main.findViewById(R.id.textview_notification_count);

            // Google's push service hands the app two messages.
            ELabFirebaseListener push = Robolectric.buildService(ELabFirebaseListener.class).create().get();
            // Message 900 is sent 20 minutes ago and 902 only 10 minutes ago, so 902 is the newer
            // one.
            push.onMessageReceived(message("900", "inventory", "Anti-mouse HRP has expired", 20));
            push.onMessageReceived(message("902", "system", "Maintenance on Sunday", 10));
            // The unread badge must reach "2" once both messages are stored.
            AppSession.waitFor(() -> "2".equals(count.getText().toString()));
            NotificationManager tray = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The tray entry with id 0 must show the text of the second message.
            Notification shown = shadowOf(tray).getNotification(0);
            assertEquals("Maintenance on Sunday", shadowOf(shown).getContentText().toString());

            // The bell opens the list (the main screen goes to the back); it lists both, newest first.
            bell.performClick();
            // The main screen leaves the foreground before the list screen started by the bell is
            // followed.
            Foreground.leave(main);
            NotificationListActivity list = (NotificationListActivity) Host.follow(main);
            ListView listView = list.findViewById(R.id.listview_notifications);
            // Waits until the adapter is set and two notification items are listed.
            AppSession.waitFor(() -> listView.getAdapter() != null && messages(listView).size() == 2);
            // Newest first: 902, sent 10 minutes ago, comes before 900, sent 20 minutes ago.
            assertEquals(List.of("Maintenance on Sunday", "Anti-mouse HRP has expired"), messages(listView));

            // The filter dialog: System off.
            ((ViewGroup) list.findViewById(R.id.toolbar_notification_list)).findViewById(R.id.button_notification_filters)
                    .performClick();
            // The filter button opens a dialog fragment, which must be added before its view is
            // read; the first fragment is taken.
            AppSession.waitFor(() -> list.getSupportFragmentManager().getFragments().size() > 0);
            View dialog = list.getSupportFragmentManager().getFragments().get(0).getView();
            ViewGroup filters = dialog.findViewById(R.id.container_dialog_notification_filters);
            for (int i = 0; i < filters.getChildCount(); i++) {
                View item = filters.getChildAt(i);
                TextView title = item.findViewById(R.id.textview_notification_filter_title);
                // Only the filter titled "System" is clicked, which turns it off; the other
                // filters keep their state.
                if (title.getText().toString().equals("System")) {
                    ((CheckBox) item.findViewById(R.id.checkbox_notification_filter)).performClick();
                }
            }
            dialog.findViewById(R.id.button_apply_notification_filter).performClick();
            // With System off, only the inventory-scoped message 900 remains.
            AppSession.waitFor(() -> messages(listView).equals(List.of("Anti-mouse HRP has expired")));

            // Long press on the one shown, "mark as read" in the selection's menu, confirmed.
            longPress(listView, rowOf(listView, "900"));
            // The adapter keeps the selection's action mode in its mActionMode field.
            ActionMode mode = ReflectionHelpers.getField(listView.getAdapter(), "mActionMode");
            mode.getMenu().performIdentifierAction(R.id.action_mark_notifications_as_read, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The sync the app asked for tells the server, and the server's digest comes back.
            assertTrue(SyncHost.runRequestedSync(session.app));
            Map<Integer, String> readOnServer = serverReadDates(session);
            // 900 has a non-empty read date on the server, and 902 still has an empty one.
            assertFalse(readOnServer.get(900).isEmpty());
            assertEquals("", readOnServer.get(902));

            // Back on the main screen the bell counts the one left unread.
            list.finish();
            // Finishing the list and bringing the main screen back lets it recount; the badge
            // drops to "1".
            Foreground.back(main);
            AppSession.waitFor(() -> "1".equals(count.getText().toString()));
        }
    }

    /** A push message as the push service builds it from the server's data map. */
    private static RemoteMessage message(String id, String scope, String text, int minutesAgo) {
        // The data map holds id, scope, priority, sender, text and a send date set that many
        // minutes before now.
        Bundle data = new Bundle();
        data.putString("notificationID", id);
        data.putString("scope", scope);
        data.putString("priority", "1");
        data.putString("senderName", "Lab");
        data.putString("message", text);
        data.putString("sendDate", DateTime.now().minusMinutes(minutesAgo).toString());
        // The RemoteMessage is built from the bundle, the way the push service delivers it to
        // onMessageReceived.
        return new RemoteMessage(data);
    }

    private static List<String> messages(ListView listView) {
        List<String> texts = new ArrayList<>();
        // The adapter is checked on every pass, so before it is set the result is empty and a
        // polling caller keeps waiting; items that are not notifications are skipped.
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItem(i) instanceof ElabNotification) {
                texts.add(((ElabNotification) listView.getAdapter().getItem(i)).getMessage());
            }
        }
        return texts;
    }

    /** A finger held on the row for the long-press time. */
    private static void longPress(ListView listView, int row) {
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition.
        View rowView = listView.getChildAt(row - listView.getFirstVisiblePosition());
        // The touch lands at the centre of the row.
        float x = rowView.getLeft() + rowView.getWidth() / 2f;
        float y = rowView.getTop() + rowView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles past the tap timeout plus the long-press timeout, with a 100 ms margin, so the
        // long press fires before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // The up event keeps the down event's time, so it ends the same gesture.
        listView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rowOf(ListView listView, String notificationID) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            if (item instanceof ElabNotification && ((ElabNotification) item).getNotificationID().equals(notificationID)) {
                return i;
            }
        }
        // A missing id fails the test with the id in its message.
        throw new AssertionError("not listed: " + notificationID);
    }

    /** The server's read dates of the user's notifications, from its digest. */
    private static Map<Integer, String> serverReadDates(AppSession session) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(session.server.baseUrl() + "api/v1/notifications/digest")
                .openConnection();
        // Unlike the image calls, this digest call sends the token with a Bearer prefix.
        http.setRequestProperty("Authorization", "Bearer " + AppSession.TOKEN);
        JsonObject digest = JsonParser.parseString(new String(http.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Map<Integer, String> read = new HashMap<>();
        for (JsonElement e : digest.getAsJsonArray("notificationDigests")) {
            // Each digest entry maps its numeric notificationID to its readDate as a string.
            read.put(e.getAsJsonObject().get("notificationID").getAsInt(), e.getAsJsonObject().get("readDate").getAsString());
        }
        return read;
    }
}
