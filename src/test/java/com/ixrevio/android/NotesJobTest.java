/*
 * Runs notes end to end against the session's server. Two notes are written through the list's
 * editor, a sync runs, and the server's titles are read back through its form API. A note is then
 * added on the server through that same API, and one is deleted in the list by long press, action
 * mode and confirmation. A second sync must then leave both sides with the same titles. The
 * helpers share main-looper idling, use the list's cursor as the source of row titles, and use
 * legacy as the only path to the server that bypasses the app.
 */
package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.SyncHost;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Notes written in the app reach the server, one written elsewhere arrives by sync, a deleted one goes on both sides. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class NotesJobTest {

    @Test
    public void notesRoundTripThroughTheListAndSync() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            MoreJobTest.openMore(main).getView().findViewById(R.id.notes_button).performClick();
            idle();
            Fragment notes = fragment(main, NoteListFragment.class);

            // The expected titles below show how a title is derived: the first line of text, with
            // the second note's leading newline and spaces skipped, giving "Gel run".
            writeNote(main, notes, "Buffer prep\nTris 50 mM");
            writeNote(main, notes, "\n  Gel run\n120 V");
            // The notes reach the server only through this sync, and the assertion requires it to
            // report true.
            assertTrue(SyncHost.runRequestedSync(session.app));
            // "Order list" is on the server before the test, so three titles are expected.
            assertEquals(new TreeSet<>(List.of("Order list", "Buffer prep", "Gel run")), serverTitles(session));

            // Another client adds a note on the server; the user deletes "Buffer prep", which syncs both ways.
            legacy(session, "saveNote", "note", "{\"noteID\":-1,\"title\":\"Plate map\",\"textblocks\":"
                    + "[{\"x\":0,\"y\":0,\"contents\":\"<p>Plate map</p>\"}]}");
            // The list's rows come from a cursor adapter, so titles are matched by cursor position
            // and not by visible text.
            ListView list = notes.getView().findViewById(R.id.noteList);
            longPress(list, "Gel run");
            // a second long press while the first one's action bar is open: the action is the second row's
            longPress(list, "Buffer prep");
            // The fragment keeps its action mode in a private field, read here to reach the delete
            // item in its menu.
            ActionMode mode = ReflectionHelpers.getField(notes, "mActionMode");
            // Delete acts on the row of the last long press, "Buffer prep", and the dialog's
            // positive button confirms it.
            mode.getMenu().performIdentifierAction(R.id.action_delete_note, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The second sync has to push the deletion and pull "Plate map" from the server.
            assertTrue(SyncHost.runRequestedSync(session.app));

            assertEquals(new TreeSet<>(List.of("Order list", "Gel run", "Plate map")), serverTitles(session));
            // The list may refill only after the sync, so this polls its cursor until it holds the
            // three titles; sets compare them regardless of order.
            AppSession.waitFor(() -> new TreeSet<>(listTitles(list)).equals(new TreeSet<>(List.of("Order list", "Gel run", "Plate map"))));
        }
    }

    /** The add button, the editor it opens, its text and save, and the result handed back to the list. */
    private static void writeNote(MainActivity main, Fragment notes, String text) throws Exception {
        // The add button starts the editor for a result, and the intent captured next is the
        // request that the result is matched to below.
        notes.getView().findViewById(R.id.imageview_add_note).performClick();
        android.content.Intent request = shadowOf(main).getNextStartedActivity();
        NoteEditActivity editor = (NoteEditActivity) Host.start(request);
        ((EditText) editor.findViewById(R.id.noteText)).setText(text);
        editor.findViewById(R.id.button_save_note).performClick();
        assertTrue(editor.isFinishing());
        // The editor's result code and intent are passed to the main activity explicitly, against
        // the original request, so the list receives the save.
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    private static void longPress(ListView list, String title) {
        // The position is found by title in the cursor, so it depends on the cursor's order and
        // not on what is on screen.
        int row = listTitles(list).indexOf(title);
        // The listener is called directly with a freshly built row view and the adapter's id for
        // that position, the arguments a real long press passes.
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
    }

    private static List<String> listTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        Cursor cursor = ((SimpleCursorAdapter) list.getAdapter()).getCursor();
        // A null cursor, before the first load, yields an empty list instead of an exception.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            // The column is looked up by name on each row; getColumnIndex gives -1 if the cursor
            // has no title column.
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return titles;
    }

    private static TreeSet<String> serverTitles(AppSession session) throws Exception {
        TreeSet<String> titles = new TreeSet<>();
        // The response lists notes under notesList, each with a title; a sorted set ignores order,
        // so duplicate titles count once.
        for (JsonElement note : legacy(session, "getNoteList").getAsJsonArray("notesList")) {
            titles.add(note.getAsJsonObject().get("title").getAsString());
        }
        return titles;
    }

    /** A call to the server's form API as another client of the same user makes it. */
    private static JsonObject legacy(AppSession session, String action, String... fields) throws Exception {
        // fields come as name, value pairs; with an odd count the last name has no value and
        // fields[i + 1] throws.
        StringBuilder form = new StringBuilder("action=" + action + "&token=" + AppSession.TOKEN);
        for (int i = 0; i < fields.length; i += 2) {
            // Only values are URL-encoded, and names are appended as given: the saveNote call
            // becomes action=saveNote&token=…&note= followed by the encoded JSON.
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // The same endpoint that the version label's long press shows.
        HttpURLConnection c = (HttpURLConnection) new URL(session.server.baseUrl() + "API/api.ashx").openConnection();
        // setDoOutput makes the request a POST that carries the form as its body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole body is read as UTF-8 and must be one JSON object; an error status makes
        // getInputStream throw an IOException.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Fragments are tagged with their class name; the cast is unchecked, so a different
        // fragment under that tag fails only where it is used.
        return (T) main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work posted by clicks is done before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
