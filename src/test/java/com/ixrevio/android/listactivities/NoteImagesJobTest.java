/*
 * Robolectric test of the note image screen, opened from the More screen of a signed-in session.
 * Two solid-color JPEGs are handed back through the gallery picker and must both upload, which is
 * counted as local picture rows with a remote id and no pending local update. Direct v1 calls,
 * made as another client, add two images with one name; the test then deletes one local picture
 * through the multi-select action bar and runs the sync that a pull-to-refresh requests. It
 * compares the server's name set, the on-screen list and the local files with what it expects. A
 * last sync with a token the server rejects must leave the uploaded rows as they are.
 */
package com.ixrevio.android.listactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.MoreJobTest;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.SyncHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Two pictures picked from the gallery upload at once; one is deleted, and two of one name added on the server arrive by sync. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class NoteImagesJobTest {

    @Test
    public void picturesUploadDeleteAndSync() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            MoreJobTest.openMore(main).getView().findViewById(R.id.images_button).performClick();
            // Runs the main looper for 100 ms so the image fragment is attached before it is
            // looked up by tag.
            idle();
            NoteImagesFragment images = (NoteImagesFragment) main.getSupportFragmentManager()
                    .findFragmentByTag(NoteImagesFragment.class.getName());
            // the user allowed storage access earlier
            shadowOf(session.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Names already on the server before the test adds anything, so new names can be told
            // apart.
            TreeSet<String> seeded = serverImages(session);
            pickPicture(session, main, images, Color.RED);
            pickPicture(session, main, images, Color.BLUE);
            // Both picks are uploaded once two local rows have a remote id and no pending local
            // change.
            AppSession.waitFor(() -> uploaded(session) == 2);
            TreeSet<String> picked = serverImages(session);
            // Removing the earlier names leaves only the new ones; a size of 2 means the two picks
            // reached the server under distinct names.
            picked.removeAll(seeded);
            assertEquals(2, picked.size());

            // Another client adds two images of one name; the user deletes the first one with the multi-select action bar.
            v1(session, "POST", "noteImages?fileName=plate.png", picture(session, Color.GREEN));
            v1(session, "POST", "noteImages?fileName=plate.png", picture(session, Color.YELLOW));
            RecyclerView grid = images.getView().findViewById(R.id.recyclerview_pictures);
            // A long click on the first grid item starts multi-select, whose action mode the
            // fragment keeps in its mActionMode field.
            grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageview_note_image).performLongClick();
            ((android.view.ActionMode) ReflectionHelpers.getField(images, "mActionMode")).getMenu().performIdentifierAction(R.id.action_delete_picture, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The expected server names are the earlier ones, the name of the picture still kept
            // locally, and plate.png once, because a TreeSet holds each name only once.
            TreeSet<String> expected = new TreeSet<>(seeded);
            expected.add(kept(session));
            expected.add("plate.png");
            SwipeRefreshLayout swipe = images.getView().findViewById(R.id.container_picture_gridview_refresh);
            // the end of the user's pull on the grid
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            // The refresh must have requested a sync, and that sync is run here.
            assertTrue(SyncHost.runRequestedSync(session.app));

            assertEquals(expected, serverImages(session));
            // The list holds one more entry than the name set because both plate.png images are
            // listed although their name counts once.
            AppSession.waitFor(() -> ((java.util.List<?>) ReflectionHelpers.getField(images, "mNoteImageShortList")).size()
                    == expected.size() + 1);
            // each of the two has its own file
            try (Cursor c = session.app.getContentResolver().query(ELabContract.Picture.getContentUri(),
                    new String[]{"count(distinct _data)"}, "localDeleted=0", null, null)) {
                c.moveToFirst();
                assertEquals(expected.size() + 1, c.getInt(0));
            }

            // a sync whose token the server no longer takes leaves the pictures here as they are
            AccountManager.get(session.app).setAuthToken(ELabAccount.getAccount(session.app), "eLab_API", "expired-token");
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            assertTrue(SyncHost.runRequestedSync(session.app));
            // After the rejected sync the number of uploaded rows is the same as before it.
            assertEquals(expected.size() + 1, uploaded(session));
        }
    }

    /** The gallery's part: the picker returns a picture file the test made. */
    private static void pickPicture(AppSession session, MainActivity main, NoteImagesFragment images, int color)
            throws Exception {
        ((Toolbar) images.getView().findViewById(R.id.toolbar_note_images)).getMenu()
                .performIdentifierAction(R.id.action_add_note_image_device, 0);
        Intent picker = shadowOf(main).getNextStartedActivity();
        // The add-from-device menu action must start an ACTION_GET_CONTENT picker.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The hex color in the file name keeps picks apart: Color.RED gives "gallery-ffff0000.jpg"
        // and Color.BLUE gives "gallery-ff0000ff.jpg".
        File file = new File(session.app.getCacheDir(), "gallery-" + Integer.toHexString(color) + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(picture(session, color));
        }
        // Returns the file's Uri to the main activity as the picker's successful result.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static byte[] picture(AppSession session, int color) {
        // A 16 by 16 bitmap filled with one color and compressed to JPEG at quality 90, so each
        // color yields its own bytes.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    private static int uploaded(AppSession session) {
        try (Cursor c = session.app.getContentResolver().query(ELabContract.Picture.getContentUri(),
                new String[]{"_id"}, "remoteID is not null and localUpdated=0", null, null)) {
            return c.getCount();
        }
    }

    /** The file name of the one picture left in the list. */
    private static String kept(AppSession session) {
        try (Cursor c = session.app.getContentResolver().query(ELabContract.Picture.getContentUri(),
                new String[]{"_data"}, "localDeleted=0", null, null)) {
            // Exactly one picture must be left that is not marked deleted.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The file name is the last segment of the stored _data path.
            return Uri.parse(c.getString(0)).getLastPathSegment();
        }
    }

    private static TreeSet<String> serverImages(AppSession session) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        // The digest is a JSON object whose "data" array lists each image with its "realName".
        String page = new String(v1(session, "GET", "noteImages/digest", null), StandardCharsets.UTF_8);
        for (JsonElement image : JsonParser.parseString(page).getAsJsonObject().getAsJsonArray("data")) {
            names.add(image.getAsJsonObject().get("realName").getAsString());
        }
        return names;
    }

    /** A call to the server's v1 API as another client of the same user makes it. */
    private static byte[] v1(AppSession session, String method, String path, byte[] body) throws Exception {
        // The request goes straight to the server's v1 API with the session token, bypassing the
        // app.
        HttpURLConnection c = (HttpURLConnection) new URL(session.server.baseUrl() + "api/v1/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", AppSession.TOKEN);
        // Only calls with a body, here the POSTs, send output, and they send it as image/jpeg.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "image/jpeg");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Reading the response sends the request; HttpURLConnection throws an IOException here on
        // an error status.
        return c.getInputStream().readAllBytes();
    }

    private static void idle() {
        // Advances the main looper by 100 ms, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
