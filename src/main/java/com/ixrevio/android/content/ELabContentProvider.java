/*
 * Exposes the app's SQLite tables through content URIs. A static UriMatcher, filled by init from a
 * string resource, maps each path to a code, and every data method switches on that code to pick a
 * table and a row filter. List codes cover a whole table, and each ID code, the list code plus
 * one, covers the single row whose _id is the URI's last segment. Queries, deletes and updates go
 * through a SelectionBuilder run on the helper's database, while inserts call SQLiteDatabase
 * directly. Each write then notifies the request URI, and each query cursor watches its URI.
 */
package com.ixrevio.android.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ixrevio.android.R;
import com.ixrevio.android.content.db.ELabSQLiteHelper;
import com.ixrevio.android.content.db.SelectionBuilder;

import java.io.FileNotFoundException;

public class ELabContentProvider extends ContentProvider {

    /*
     * Constants used by the Uri matcher to choose an action based on the pattern
     * of the incoming URI
     */
    // The incoming URI matches the Notes URI pattern
    public static final int NOTE_LIST = 10;

    // The incoming URI matches the Note ID URI pattern
    public static final int NOTE_ID = 11;

    // The incoming URI matches the Note text URI pattern
    public static final int NOTE_TEXT_LIST = 20;

    // The incoming URI matches the Note text ID URI pattern
    public static final int NOTE_TEXT_ID = 21;

    // The incoming URI matches the Note entities URI pattern
    public static final int NOTE_ENTITIES_LIST = 30;

    // The incoming URI matches the Note entities ID URI pattern
    public static final int NOTE_ENTITIES_ID = 31;
    
    // The incoming URI matches the Pictures URI pattern
    public static final int PICTURE_LIST = 40;

    // The incoming URI matches the Pictures ID URI pattern
    public static final int PICTURE_ID = 41;
    
    // The incoming URI matches the ScannedBarcodes URI pattern
    public static final int SCANNED_BARCODE_LIST = 50;

    // The incoming URI matches the ScannedBarcodes ID URI pattern
    public static final int SCANNED_BARCODE_ID = 51;
    
    // The incoming URI matches the Notifications URI pattern
    public static final int NOTIFICATION_LIST = 60;

    // The incoming URI matches the Notifications ID URI pattern
    public static final int NOTIFICATION_ID = 61;
    
    // The incoming URI matches the RecentActions URI pattern
    public static final int RECENT_ACTION_LIST = 70;
    
    // The incoming URI matches the RecentActions ID URI pattern
    public static final int RECENT_ACTION_ID = 71;

    // The incoming URI matches the protocols URI pattern
    public static final int PROTOCOL_LIST = 80;
    
    // The incoming URI matches the protocols ID URI pattern
    public static final int PROTOCOL_ID = 81;

    // The incoming URI matches the MeasurementUnits URI pattern
    public static final int MEASUREMENT_UNIT_LIST = 90;

    // The incoming URI matches the MeasurementUnits ID URI pattern
    public static final int MEASUREMENT_UNIT_ID = 91;
    
    /**
     * A UriMatcher instance
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate and shared by every data method: queries ask it for a readable database,
     * and inserts, deletes and updates ask for a writable one.
     */
    private ELabSQLiteHelper dbHelper;
    
    /**
     * Set by init from the content_provider_name resource and used as the host of every registered
     * pattern; it stays null until init has run.
     */
    public static String AUTHORITY;

    /**
     * The table contents provider needs to be initialized before it can be used.
     * 
     * @param context of the application
     */
    public static void init(Context context) {
        // The authority is read before the addURI calls because each pattern is registered under
        // it. Until this method runs, the matcher holds no patterns, so every provider method
        // falls to its default branch and throws UnsupportedOperationException for an unknown URI.
        AUTHORITY = context.getResources().getString(R.string.content_provider_name);
        // Create and initialize URI matcher.
        URI_MATCHER.addURI(AUTHORITY, "notes", NOTE_LIST);
        URI_MATCHER.addURI(AUTHORITY, "notes/#", NOTE_ID);
        // This does not clash with notes/#: the # wildcard matches only a segment of digits, so
        // notes/text reaches NOTE_TEXT_LIST while notes/42 reaches NOTE_ID, and notes/text/42
        // resolves to NOTE_TEXT_ID.
        URI_MATCHER.addURI(AUTHORITY, "notes/text", NOTE_TEXT_LIST);
        URI_MATCHER.addURI(AUTHORITY, "notes/text/#", NOTE_TEXT_ID);
        URI_MATCHER.addURI(AUTHORITY, "noteEntities", NOTE_ENTITIES_LIST);
        URI_MATCHER.addURI(AUTHORITY, "noteEntities/#", NOTE_ENTITIES_ID);
        URI_MATCHER.addURI(AUTHORITY, "pictures", PICTURE_LIST);
        URI_MATCHER.addURI(AUTHORITY, "pictures/#", PICTURE_ID);
        URI_MATCHER.addURI(AUTHORITY, "scanned_barcodes", SCANNED_BARCODE_LIST);
        URI_MATCHER.addURI(AUTHORITY, "scanned_barcodes/#", SCANNED_BARCODE_ID);
        URI_MATCHER.addURI(AUTHORITY, "notifications", NOTIFICATION_LIST);
        URI_MATCHER.addURI(AUTHORITY, "notifications/#", NOTIFICATION_ID);
        URI_MATCHER.addURI(AUTHORITY, "recent_actions", RECENT_ACTION_LIST);
        URI_MATCHER.addURI(AUTHORITY, "recent_actions/#", RECENT_ACTION_ID);
        URI_MATCHER.addURI(AUTHORITY, "protocols", PROTOCOL_LIST);
        URI_MATCHER.addURI(AUTHORITY, "protocols/#", PROTOCOL_ID);
        URI_MATCHER.addURI(AUTHORITY, "measurementUnits", MEASUREMENT_UNIT_LIST);
        URI_MATCHER.addURI(AUTHORITY, "measurementUnits/#", MEASUREMENT_UNIT_ID);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database itself is requested inside each data method.
        // Returning true tells the system the provider has loaded.
        dbHelper = new ELabSQLiteHelper(getContext());
        return true;
    }

    /**
     * List codes get a vnd.android.cursor.dir type and ID codes a vnd.android.cursor.item type, so
     * notes/3 gives vnd.android.cursor.item/vnd.elab.note. Unmatched URIs throw rather than
     * returning null.
     */
    @Override
    public String getType(Uri uri) {
        // Choose the MIME based on incoming URI pattern
        switch (URI_MATCHER.match(uri)) {
            case NOTE_LIST:
                return "vnd.android.cursor.dir/vnd.elab.notes";
            case NOTE_ID:
                return "vnd.android.cursor.item/vnd.elab.note";
            case NOTE_TEXT_LIST:
                return "vnd.android.cursor.dir/vnd.elab.notes.texts";
            case NOTE_TEXT_ID:
                return "vnd.android.cursor.item/vnd.elab.notes.text";
            case NOTE_ENTITIES_LIST:
                return "vnd.android.cursor.dir/vnd.elab.noteEntities";
            case NOTE_ENTITIES_ID:
                return "vnd.android.cursor.item/vnd.elab.noteEntity";
            case PICTURE_LIST:
                return "vnd.android.cursor.dir/vnd.elab.pictures";
            case PICTURE_ID:
                return "vnd.android.cursor.item/vnd.elab.picture";
            case SCANNED_BARCODE_LIST:
                return "vnd.android.cursor.dir/vnd.elab.scanned_barcodes";
            case SCANNED_BARCODE_ID:
                // From here on, item types reuse the plural name, so a list type and its item type
                // differ only in the dir or item prefix.
                return "vnd.android.cursor.item/vnd.elab.scanned_barcodes";
            case NOTIFICATION_LIST:
                return "vnd.android.cursor.dir/vnd.elab.notifications";
            case NOTIFICATION_ID:
                return "vnd.android.cursor.item/vnd.elab.notifications";
            case RECENT_ACTION_LIST:
                return "vnd.android.cursor.dir/vnd.elab.recent_actions";
            case RECENT_ACTION_ID:
                return "vnd.android.cursor.item/vnd.elab.recent_actions";
            case PROTOCOL_LIST:
                return "vnd.android.cursor.dir/vnd.elab.protocols";
            case PROTOCOL_ID:
                return "vnd.android.cursor.item/vnd.elab.protocols";
            case MEASUREMENT_UNIT_LIST:
                return "vnd.android.cursor.dir/vnd.elab.measurementUnits";
            case MEASUREMENT_UNIT_ID:
                return "vnd.android.cursor.item/vnd.elab.measurementUnits";
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
    }

    /**
     * Picks a table by URI code and passes the caller's projection and sort order to the builder.
     * List URIs use the caller's selection as given. ID URIs filter only by _id and drop the
     * caller's selection and arguments, unlike delete and update, which keep both.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        String id;

        switch (URI_MATCHER.match(uri)) {
        case NOTE_LIST:
            builder.table("ejm_note").where(selection, selectionArgs);
            break;
        case NOTE_ID:
            // The segment is all digits because the # pattern matched. It is bound as an argument,
            // so notes/7 becomes _id=? with "7" on ejm_note.
            id = uri.getLastPathSegment();
            builder.table("ejm_note").where("_id=?", id);
            break;
        case NOTE_TEXT_LIST:
            builder.table("ejm_note_text").where(selection, selectionArgs);
            break;
        case NOTE_TEXT_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_note_text").where("_id=?", id);
            break;
        case NOTE_ENTITIES_LIST:
            // The outer join keeps notes that have no text row, with null text columns. A note
            // with several text rows comes back once per text row.
            builder.table("ejm_note left outer join ejm_note_text on ejm_note._id=ejm_note_text.noteID")
                    .where(selection, selectionArgs);
            break;
        case NOTE_ENTITIES_ID:
            id = uri.getLastPathSegment();
            // The filter names ejm_note._id because both joined tables have an _id column, and a
            // bare _id would be ambiguous to SQLite.
            builder.table("ejm_note left outer join ejm_note_text on ejm_note._id=ejm_note_text.noteID")
                    .where("ejm_note._id=?", id);
            break;
        case PICTURE_LIST:
            builder.table("ejm_picture").where(selection, selectionArgs);
            break;
        case PICTURE_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_picture").where("_id=?", id);
            break;
        case SCANNED_BARCODE_LIST:
            builder.table("ejm_scanned_barcodes").where(selection, selectionArgs);
            break;
        case SCANNED_BARCODE_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_scanned_barcodes")
                    .where("_id=?", id);
            break;
        case NOTIFICATION_LIST:
            builder.table("ejm_notifications").where(selection, selectionArgs);
            break;
        case NOTIFICATION_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_notifications")
                    .where("_id=?", id);
            break;
        case RECENT_ACTION_LIST:
            builder.table("ejm_recent_actions").where(selection, selectionArgs);
            break;
        case RECENT_ACTION_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_recent_actions")
                    .where("_id=?", id);
            break;
        case PROTOCOL_LIST:
            builder.table("ejm_protocols").where(selection, selectionArgs);
            break;
        case PROTOCOL_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_protocols")
                    .where("_id=?", id);
            break;
        case MEASUREMENT_UNIT_LIST:
            builder.table("ejm_measurementUnits").where(selection, selectionArgs);
            break;
        case MEASUREMENT_UNIT_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_measurementUnits")
                    .where("_id=?", id);
            break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        Cursor c = builder.query(db, projection, sortOrder);
        // Registers the cursor on the request URI, so its observers can be told when insert,
        // delete or update later call notifyChange for this data.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only list URIs accept inserts. ID URIs and the joined note entities throw with an
        // insert-specific message, which keeps an unsupported operation apart from an unknown URI.
        long row;
        Uri inserted;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
        case NOTE_LIST:
            // insertOrThrow raises SQLException on failure instead of returning -1, so no URI
            // ending in /-1 is ever built. The new row id is appended to the contract's content
            // URI; row 12 in ejm_note gives the Note content URI followed by /12.
            row = db.insertOrThrow("ejm_note", null, values);
            inserted = Uri.parse(ELabContract.Note.getContentUri() + "/" + row);
            break;
        case NOTE_TEXT_LIST:
            row = db.insertOrThrow("ejm_note_text", null, values);
            inserted = Uri.parse(ELabContract.NoteText.getContentUri() + "/" + row);
            break;
        case PICTURE_LIST:
            row = db.insertOrThrow("ejm_picture", null, values);
            inserted = Uri.parse(ELabContract.Picture.getContentUri() + "/" + row);
            break;
        case SCANNED_BARCODE_LIST:
            row = db.insertOrThrow("ejm_scanned_barcodes", null, values);
            inserted = Uri.parse(ELabContract.ScannedBarcode.getContentUri() + "/" + row);
            break;
        case NOTIFICATION_LIST:
            row = db.insertOrThrow("ejm_notifications", null, values);
            inserted = Uri.parse(ELabContract.ELabNotification.getContentUri() + "/" + row);
            break;
        case RECENT_ACTION_LIST:
            row = db.insertOrThrow("ejm_recent_actions", null, values);
            inserted = Uri.parse(ELabContract.RecentAction.getContentUri() + "/" + row);
            break;
        case PROTOCOL_LIST:
            row = db.insertOrThrow("ejm_protocols", null, values);
            inserted = Uri.parse(ELabContract.Protocol.getContentUri() + "/" + row);
            break;
        case MEASUREMENT_UNIT_LIST:
            row = db.insertOrThrow("ejm_measurementUnits", null, values);
            inserted = Uri.parse(ELabContract.MeasurementUnit.getContentUri() + "/" + row);
            break;
        case NOTE_ID:
        case NOTE_TEXT_ID:
        case NOTE_ENTITIES_LIST:
        case NOTE_ENTITIES_ID:
        case PICTURE_ID:
        case SCANNED_BARCODE_ID:
        case NOTIFICATION_ID:
        case RECENT_ACTION_ID:
        case PROTOCOL_ID:
        case MEASUREMENT_UNIT_ID:
            throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
        default:
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        // Send broadcast to registered ContentObservers, to refresh UI.
        getContext().getContentResolver().notifyChange(uri, null, false);
        // Reached only after a successful insert, since every other branch throws. The returned
        // row URI comes from the contract class, while the notification goes to the request URI.
        return inserted;
    }

    /**
     * Deletes rows from the table the URI names and returns how many went. On ID URIs the caller's
     * selection is added as a second where call after the _id filter. On list URIs the selection
     * alone decides which rows go.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        int count;
        String id;

        switch (URI_MATCHER.match(uri)) {
        case NOTE_LIST:
            builder.table("ejm_note").where(selection, selectionArgs);
            break;
        case NOTE_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_note")
                    .where("_id=?", id).where(selection, selectionArgs);
            break;
        case NOTE_TEXT_LIST:
            builder.table("ejm_note_text").where(selection, selectionArgs);
            break;
        case NOTE_TEXT_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_note_text").where("_id=?", id).where(selection, selectionArgs);
            break;
        case PICTURE_LIST:
            builder.table("ejm_picture").where(selection, selectionArgs);
            break;
        case PICTURE_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_picture").where("_id=?", id).where(selection, selectionArgs);
            break;
        case SCANNED_BARCODE_LIST:
            builder.table("ejm_scanned_barcodes").where(selection, selectionArgs);
            break;
        case SCANNED_BARCODE_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_scanned_barcodes").where("_id=?", id).where(selection, selectionArgs);
            break;
        case NOTIFICATION_LIST:
            builder.table("ejm_notifications").where(selection, selectionArgs);
            break;
        case NOTIFICATION_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_notifications").where("_id=?", id).where(selection, selectionArgs);
            break;
        case RECENT_ACTION_LIST:
            builder.table("ejm_recent_actions").where(selection, selectionArgs);
            break;
        case RECENT_ACTION_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_recent_actions").where("_id=?", id).where(selection, selectionArgs);
            break;
        case PROTOCOL_LIST:
            builder.table("ejm_protocols").where(selection, selectionArgs);
            break;
        case PROTOCOL_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_protocols").where("_id=?", id).where(selection, selectionArgs);
            break;
        case MEASUREMENT_UNIT_LIST:
            builder.table("ejm_measurementUnits").where(selection, selectionArgs);
            break;
        case MEASUREMENT_UNIT_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_measurementUnits").where("_id=?", id).where(selection, selectionArgs);
            break;
        case NOTE_ENTITIES_LIST:
        case NOTE_ENTITIES_ID:
            // Joined note entities can only be queried; deletes have to target notes or notes/text
            // directly.
            throw new UnsupportedOperationException("Delete not supported on URI: " + uri);
        default:
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        // The builder reports the count. Observers are notified afterwards even when it is 0.
        count = builder.delete(db);

        // Send broadcast to registered ContentObservers, to refresh UI.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Uses the same routing as delete, writing values into every matching row and returning the
     * count the builder reports.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        int count;
        String id;

        switch (URI_MATCHER.match(uri)) {
        case NOTE_LIST:
            builder.table("ejm_note").where(selection, selectionArgs);
            break;
        case NOTE_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_note")
                    .where("_id=?", id).where(selection, selectionArgs);
            break;
        case NOTE_TEXT_LIST:
            builder.table("ejm_note_text").where(selection, selectionArgs);
            break;
        case NOTE_TEXT_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_note_text").where("_id=?", id).where(selection, selectionArgs);
            break;
        case PICTURE_LIST:
            builder.table("ejm_picture").where(selection, selectionArgs);
            break;
        case PICTURE_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_picture").where("_id=?", id).where(selection, selectionArgs);
            break;
        case SCANNED_BARCODE_LIST:
            builder.table("ejm_scanned_barcodes").where(selection, selectionArgs);
            break;
        case SCANNED_BARCODE_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_scanned_barcodes").where("_id=?", id).where(selection, selectionArgs);
            break;
        case NOTIFICATION_LIST:
            builder.table("ejm_notifications").where(selection, selectionArgs);
            break;
        case NOTIFICATION_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_notifications").where("_id=?", id).where(selection, selectionArgs);
            break;
        case PROTOCOL_LIST:
            builder.table("ejm_protocols").where(selection, selectionArgs);
            break;
        case PROTOCOL_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_protocols").where("_id=?", id).where(selection, selectionArgs);
            break;
        case MEASUREMENT_UNIT_LIST:
            builder.table("ejm_measurementUnits").where(selection, selectionArgs);
            break;
        case MEASUREMENT_UNIT_ID:
            id = uri.getLastPathSegment();
            builder.table("ejm_measurementUnits").where("_id=?", id).where(selection, selectionArgs);
            break;
        case NOTE_ENTITIES_LIST:
        case NOTE_ENTITIES_ID:
        // Recent actions accept insert and delete but not update. Like the join URIs, they throw
        // with an update-specific message rather than the unknown-URI one.
        case RECENT_ACTION_LIST:
        case RECENT_ACTION_ID:
            throw new UnsupportedOperationException("Update not supported on URI: " + uri);
        default:
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        // Notification follows regardless of the count, so observers re-query even when no row
        // changed.
        count = builder.update(db, values);

        // Send broadcast to registered ContentObservers, to refresh UI.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Only single pictures can be opened. openFileHelper queries this same URI for its _data
     * column and opens the path stored there. It throws FileNotFoundException when there is not
     * exactly one row or the path is null, so the picture row must hold its file path in _data.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (URI_MATCHER.match(uri)) {
            case PICTURE_ID:
                return openFileHelper(uri, mode);
            default:
                // Every other URI, including unmatched ones, throws UnsupportedOperationException
                // rather than FileNotFoundException.
                throw new UnsupportedOperationException("Invalid URI.");
        }
    }
}
