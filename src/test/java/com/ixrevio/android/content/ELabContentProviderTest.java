/*
 * Exercises the app's ContentProvider against its real SQLite schema through a ContentResolver, as
 * app code reaches it. setUp initialises ELabContract and ELabContentProvider on a bare
 * Application before any resolver call. The first test takes each table in turn through insert,
 * query, update and delete, asserting row counts at each step and leaving every table empty before
 * the next part. The second writes a version-9 database file by hand and expects the provider to
 * upgrade it on first use. count and single are the query helpers both tests share.
 */
package com.ixrevio.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ixrevio.android.content.db.ELabSQLiteHelper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every provider path against the real schema, as the screens and syncs call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ELabContentProviderTest {
    /**
     * Set in setUp before every test and shared by both tests and the helpers.
     */
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // as ELabApplication.onCreate does
        app = RuntimeEnvironment.getApplication();
        // The test runs on a plain Application, whose onCreate does none of this, so both inits
        // must happen here before the first resolver call.
        ELabContract.init(app);
        ELabContentProvider.init(app);
        resolver = app.getContentResolver();
    }

    @Test
    public void eachPathInsertsQueriesUpdatesAndDeletes() throws Exception {
        // notes, notes/text, noteEntities (NoteEditActivity, NoteListFragment, NoteSync)
        ContentValues note = new ContentValues();
        note.put("title", "Buffer");
        note.put("created", 1000L);
        note.put("lastUpdate", 1000L);
        note.put("localUpdated", 1);
        // insert returns the new row's URI; parseId reads the id from its last segment, and the
        // text row points back at the note through noteID.
        Uri noteUri = resolver.insert(ELabContract.Note.getContentUri(), note);
        long noteID = ContentUris.parseId(noteUri);
        ContentValues text = new ContentValues();
        text.put("noteID", noteID);
        text.put("created", 1000L);
        text.put("x", 0);
        text.put("y", 0);
        text.put("contents", "<p>PBS</p>");
        Uri textUri = resolver.insert(ELabContract.NoteText.getContentUri(), text);
        // The selection matches notes changed locally, not deleted and without a remoteID; the new
        // note is the only such row.
        assertEquals(1, count(ELabContract.Note.getContentUri(), "localUpdated<>0 and localDeleted=0 and remoteID is null", null));
        text.put("contents", "<p>TBS</p>");
        // An update on the collection URI with a noteID selection returns the number of rows
        // changed, here the one text row.
        assertEquals(1, resolver.update(ELabContract.NoteText.getContentUri(), text, "noteID=?", new String[]{Long.toString(noteID)}));
        assertEquals("<p>TBS</p>", single(textUri, "contents"));
        // noteEntities is addressed by the note's id, not the text's id, and its title column
        // comes from the note.
        Uri entity = Uri.parse("content://" + ELabContract.AUTHORITY + "/noteEntities/" + noteID);
        assertEquals("Buffer", single(entity, "title"));
        ContentValues deleted = new ContentValues();
        deleted.put("localDeleted", 1);
        // Setting localDeleted is a soft delete: the next count with localDeleted=0 finds nothing,
        // yet the hard delete after it still removes one row.
        assertEquals(1, resolver.update(noteUri, deleted, null, null));
        assertEquals(0, count(ELabContract.Note.getContentUri(), "localDeleted=0", null));
        assertEquals(1, resolver.delete(ELabContract.Note.getContentUri(), "localDeleted<>0", null));
        // The text row is deleted through its own item URI, so no selection is needed.
        assertEquals(1, resolver.delete(textUri, null, null));

        // pictures (NoteImagesFragment, PictureSync)
        ContentValues picture = new ContentValues();
        picture.put("created", 2000L);
        picture.put("_data", "content://files/IMG_1.jpg");
        picture.put("localUpdated", 1);
        Uri pictureUri = resolver.insert(ELabContract.Picture.getContentUri(), picture);
        assertEquals(1, count(ELabContract.Picture.getContentUri(), "localUpdated<>0 and localDeleted=0", null));
        ContentValues uploaded = new ContentValues();
        uploaded.put("remoteID", 77);
        uploaded.put("localUpdated", 0);
        // A partial update on the item URI changes only the given columns; _data reads back
        // unchanged below.
        assertEquals(1, resolver.update(pictureUri, uploaded, null, null));
        assertEquals("content://files/IMG_1.jpg", single(pictureUri, "_data"));
        // The uploaded picture is then found by its remoteID through an IN selection with one
        // bound argument.
        assertEquals(1, resolver.delete(ELabContract.Picture.getContentUri(), "remoteID in (?)", new String[]{"77"}));

        // scanned_barcodes (SampleActivity, ScanHistoryFragment): no update path
        ContentValues scan = new ContentValues();
        scan.put("barcode_ID", 5);
        scan.put("barcode_type", "SAMPLE");
        scan.put("name", "S5");
        scan.put("barcode", "");
        scan.put("date_added", "2026-01-02 10:00");
        resolver.insert(ELabContract.ScannedBarcode.getContentUri(), scan);
        // The sort order carries a LIMIT clause, so this query relies on sortOrder reaching the
        // SQL as written; the newest ten scans come back, here only one.
        try (Cursor c = resolver.query(ELabContract.ScannedBarcode.getContentUri(), ELabContract.ScannedBarcode.PROJECTION_ALL, null, null, "date_added DESC LIMIT 0, 10")) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getInt(c.getColumnIndex("barcode_ID")));
        }
        assertEquals(1, resolver.delete(ELabContract.ScannedBarcode.getContentUri(), "barcode_ID=?", new String[]{"5"}));

        // notifications (ELabFirebaseListener, NotificationListActivity, NotificationSync): the flags start as 'false'
        ContentValues push = new ContentValues();
        push.put("notificationID", "31");
        push.put("scope", "inventory");
        push.put("senderID", -1);
        push.put("sendDate", "2026-01-02T10:00:00");
        push.put("message", "Low stock");
        push.put("readDate", "");
        resolver.insert(ELabContract.ELabNotification.getContentUri(), push);
        // localDeleted and remoteRead start as the text 'false', so selections compare with that
        // string rather than with 0.
        assertEquals(1, count(ELabContract.ELabNotification.getContentUri(), "localDeleted = 'false'", null));
        ContentValues read = new ContentValues();
        read.put("readDate", "2026-01-03T10:00:00");
        // This update picks the row by an inline selection and the one below by a bound argument;
        // both must reach the same notification.
        assertEquals(1, resolver.update(ELabContract.ELabNotification.getContentUri(), read, "notificationID=31", null));
        // After the local read the row counts as read but not yet reported, since remoteRead is
        // still 'false'.
        assertEquals(1, count(ELabContract.ELabNotification.getContentUri(), "readDate NOT null AND readDate!= \"\" AND remoteRead = 'false'", null));
        ContentValues gone = new ContentValues();
        // However SQLite stores a boolean true, the delete below only needs it to differ from
        // 'false'.
        gone.put("localDeleted", true);
        resolver.update(ELabContract.ELabNotification.getContentUri(), gone, "notificationID=?", new String[]{"31"});
        assertEquals(1, resolver.delete(ELabContract.ELabNotification.getContentUri(), "localDeleted<>'false'", null));

        // recent_actions (RecentActionsFragment and every screen that logs one): no update path
        ContentValues action = new ContentValues();
        action.put("actionType", "NOTE_ADDED");
        action.put("timeOfAction", "2026-01-02T10:00:00.000Z");
        action.put("itemContent", "1;Buffer");
        resolver.insert(ELabContract.RecentAction.getContentUri(), action);
        assertEquals("1;Buffer", single(ELabContract.RecentAction.getContentUri(), "itemContent"));
        try {
            // This path throws UnsupportedOperationException on update; reaching fail means an
            // update was accepted.
            resolver.update(ELabContract.RecentAction.getContentUri(), action, null, null);
            fail("recent actions are never updated");
        } catch (UnsupportedOperationException expected) {
        }
        // A null selection deletes every row, and the count of one shows the table held nothing
        // else.
        assertEquals(1, resolver.delete(ELabContract.RecentAction.getContentUri(), null, null));

        // protocols (ProtocolSync, ProtocolViewerActivity, ProtocolListFragment)
        ContentValues protocol = new ContentValues();
        protocol.put("protID", 9);
        protocol.put("protVersionID", 90);
        protocol.put("created", "2026-01-01");
        protocol.put("version", 1);
        protocol.put("draft", false);
        protocol.put("isPublic", true);
        protocol.put("name", "Lysis");
        protocol.put("protDescription", "");
        protocol.put("userID", 1);
        protocol.put("authorID", 1);
        protocol.put("authorName", "A");
        protocol.put("groupID", 2);
        protocol.put("subGroupID", 0);
        protocol.put("categoryID", 0);
        protocol.put("categoryName", "");
        protocol.put("viewCount", 0);
        protocol.put("rating", 0);
        protocol.put("numOfSteps", 3);
        protocol.put("protocolJSON", "{}");
        resolver.insert(ELabContract.Protocol.getContentUri(), protocol);
        // Only protVersionID changes before the update, which finds the row by protID.
        protocol.put("protVersionID", 91);
        assertEquals(1, resolver.update(ELabContract.Protocol.getContentUri(), protocol, "protID=?", new String[]{"9"}));
        // isPublic was put as true and is matched here as 1; the integer column comes back through
        // getString as the text 91.
        assertEquals("91", single(ELabContract.Protocol.getContentUri(), "protVersionID", "isPublic=1"));
        assertEquals(1, resolver.delete(ELabContract.Protocol.getContentUri(), "protID=?", new String[]{"9"}));

        // measurementUnits (ProtocolSync's batch, QuantityUnitFragment)
        ArrayList<ContentProviderOperation> units = new ArrayList<>();
        for (String name : new String[]{"liter", "milliliter", "gram"}) {
            ContentValues unit = new ContentValues();
            // Names ending in gram get quantity 2, Mass, the rest quantity 1, Volume, so liter and
            // milliliter count as volumes and gram does not; the count of 2 below checks that.
            unit.put("quantityID", name.endsWith("gram") ? 2 : 1);
            unit.put("quantityName", name.endsWith("gram") ? "Mass" : "Volume");
            unit.put("unitName", name);
            unit.put("unitShort", name.substring(0, 1));
            unit.put("calculationFactor", 0.001f);
            units.add(ContentProviderOperation.newInsert(ELabContract.MeasurementUnit.getContentUri()).withValues(unit).build());
        }
        // applyBatch returns one result per operation, so three results mean all three inserts
        // ran.
        assertEquals(3, resolver.applyBatch(ELabContract.AUTHORITY, units).length);
        assertEquals(2, count(ELabContract.MeasurementUnit.getContentUri(), "unitName in (?,?,?) AND quantityName = 'Volume'", new String[]{"liter", "milliliter", "gram"}));
        ContentValues factor = new ContentValues();
        factor.put("calculationFactor", 1f);
        // Only the liter row matches, so exactly one row changes.
        assertEquals(1, resolver.update(ELabContract.MeasurementUnit.getContentUri(), factor, "unitName = ?", new String[]{"liter"}));
        // A null selection removes all three units, leaving the table empty.
        assertEquals(3, resolver.delete(ELabContract.MeasurementUnit.getContentUri(), null, null));
    }

    /** A database from before version 10 gains barcode_ID, and its scans read as legacy rows (-1). */
    @Test
    public void olderDatabaseGainsLaterColumnsAndTables() {
        // The file is written under the helper's own name before the provider opens it, holding
        // only a scans table without barcode_ID and no protocols table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(ELabSQLiteHelper.DATABASE_NAME), null);
        old.execSQL("create table ejm_scanned_barcodes (_id integer primary key autoincrement, date_added text not null,"
                + " barcode text not null, barcode_type text not null, name text, device_type text)");
        old.execSQL("insert into ejm_scanned_barcodes (date_added, barcode, barcode_type) values (?, ?, ?)",
                new Object[]{"2015-01-02 10:00", "SMP0042", "0"});
        // Setting version 9 and closing the file make the provider's next open see the old schema,
        // so the test expects the upgrade to run before the queries below.
        old.setVersion(9);
        old.close();

        // The upgrade must give the existing scan a barcode_ID of -1, read back as text.
        assertEquals("-1", single(ELabContract.ScannedBarcode.getContentUri(), "barcode_ID"));
        // A protocols query that succeeds shows the upgrade also created that table, still empty.
        assertEquals(0, count(ELabContract.Protocol.getContentUri(), null, null));
    }

    /**
     * A null projection asks for every column; only the row count is used.
     */
    private int count(Uri uri, String selection, String[] args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    private String single(Uri uri, String column) {
        return single(uri, column, null);
    }

    /**
     * Fails the test unless exactly one row matches, then returns the requested column as a
     * string, so numbers come back as text such as 91.
     */
    private String single(Uri uri, String column, String selection) {
        try (Cursor c = resolver.query(uri, new String[]{column}, selection, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
