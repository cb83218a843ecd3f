/*
 * Runs one two-way note sync, pushing local changes first and then pulling remote ones. sync()
 * calls six steps in a fixed order: upload edited notes with their texts, and delete removed notes
 * remotely and then locally. It then sorts remote IDs into new, deleted and updated lists, and
 * inserts, deletes or refreshes local rows from those lists. The three list fields are the only
 * state passed between steps: categorizeRemoteItems fills them and the last three handlers read
 * them. Inserts, updates, deletes and HTTP errors are counted in the shared SyncResult stats.
 */
package com.ixrevio.android.content.sync;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.dao.Note;
import com.ixrevio.android.dao.NoteDigest;
import com.ixrevio.android.dao.NoteText;
import com.ixrevio.android.inventory.model.RecentAction;
import com.ixrevio.android.net.SyncELabRestClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.ixrevio.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

class NoteSync extends AbstractSync {
    /**
     * A separate reference to the context, used by saveNoteAsAction for a ContentResolver instead
     * of the sync's provider client.
     */
    private Context mCtx;

    /**
     * These stay null until categorizeRemoteItems runs, so the handlers that read them must come
     * after it, as sync() orders them.
     */
    private List<Long> newRemoteItems;
    private List<Long> deletedRemoteItems;
    private List<Long> updatedRemoteItems;

    NoteSync(Context context, String authToken, ContentProviderClient provider,
             SyncResult syncResult) {
        super(context, authToken, provider, syncResult);
        mCtx = context;
    }

    @Override
    void sync() throws Exception {
        Log.i("NoteSync", "Attempting sync");

        // Local pushes run before categorizing. Once a note's returned remoteID is written,
        // categorizeRemoteItems matches it to its remote digest instead of listing it as new and
        // inserting a duplicate row.
        handleNewAndUpdatedLocalItems();
        handleDeletedLocalItems();
        categorizeRemoteItems();
        handleNewRemoteItems();
        handleDeletedRemoteItems();
        handleUpdatedRemoteItems();
    }

    private void handleNewAndUpdatedLocalItems() throws Exception {
        // Notes flagged for deletion are excluded here and left to handleDeletedLocalItems.
        Cursor notes = getProvider().query(ELabContract.Note.getContentUri(),
            ELabContract.Note.PROJECTION_ALL, "localUpdated<>0 and localDeleted=0", null, null);
        if (notes != null) {
            try {
            while (notes.moveToNext()) {
                Note note = Note.fromCursor(notes);

                // Add notetexts
                String[] noteID = { Long.toString(note.getId()) };
                // Texts are loaded by the note's local _id and attached, so saveNote sends the
                // note and its texts in one call.
                Cursor noteTexts = getProvider().query(ELabContract.NoteText.getContentUri(),
                    ELabContract.NoteText.PROJECTION_ALL, "noteID=?", noteID, null);
                if (noteTexts != null) {
                    while (noteTexts.moveToNext()) {
                        NoteText noteText = NoteText.fromCursor(noteTexts);
                        note.addNoteText(noteText);
                    }

                    noteTexts.close();
                }

                try {
                    long remoteID = SyncELabRestClient.saveNote(getAuthToken(), note);

                    // Update remoteID and "local updated" status
                    Uri uri = ContentUris.withAppendedId(
                        ELabContract.Note.getContentUri(), note.getId());
                    // Storing the remoteID links the row to the server copy. Clearing localUpdated
                    // keeps the note from being sent again next pass.
                    ContentValues values = new ContentValues();
                    values.put("remoteID", remoteID);
                    values.put("localUpdated", 0);
                    getProvider().update(uri, values, null, null);

                    getSyncResult().stats.numUpdates++;
                } catch (HttpResponseException e) {
                    Log.e(getClass().getName(), "HTTP error", e);
                    getSyncResult().stats.numIoExceptions++;
                }

            }
            } finally {
                notes.close();
            }
        }
    }

    private void handleDeletedLocalItems() throws Exception {
        List<Long> remoteIDsToDelete = new ArrayList<Long>();
        String[] projection = { "remoteID" };
        // Only notes that were uploaded have a remoteID to delete on the server. Notes deleted
        // before their first upload need no remote call.
        Cursor notes = getProvider().query(ELabContract.Note.getContentUri(),
            projection, "localDeleted<>0 and remoteID is not null", null, null);
        if (notes != null) {
            while (notes.moveToNext()) {
                remoteIDsToDelete.add(notes.getLong(0));
            }
            notes.close();
        }

        // All remote IDs go out in one batch. If that throws an HTTP error the local delete is
        // skipped, and the flagged rows wait for the next sync.
        try {
            // If applicable, delete from remote
            if (!remoteIDsToDelete.isEmpty()) {
                SyncELabRestClient.deleteNotes(getAuthToken(), remoteIDsToDelete);
            }

            // Delete the models locally if the remote deletion succeeded
            // TODO: Make it transaction-safe?
            getProvider().delete(ELabContract.Note.getContentUri(), "localDeleted<>0", null);
            // numDeletes rises by one per pass here, whatever number of rows the delete removed.
            getSyncResult().stats.numDeletes++;

        } catch (HttpResponseException e) {
            Log.e(getClass().getName(), "HTTP error", e);
            getSyncResult().stats.numIoExceptions++;
        }
    }

    private void categorizeRemoteItems() throws Exception {
        // The lists are created before the try, so if fetching digests fails, the later handlers
        // see empty lists and change nothing.
        newRemoteItems = new ArrayList<Long>();
        deletedRemoteItems = new ArrayList<Long>();
        updatedRemoteItems = new ArrayList<Long>();

        try {
            NoteDigest[] remoteNoteDigests = SyncELabRestClient.getNoteDigests(getAuthToken());

            // Map remote ID to note digest
            LongSparseArray<NoteDigest> notesMap = new LongSparseArray<NoteDigest>(remoteNoteDigests.length);
            // Local notes remove their entry as they match, so what remains exists only remotely.
            // Example: digests 5, 7, 9 and local remoteIDs 5, 8 give 8 as deleted, 5 checked for
            // changes, and 7 and 9 as new.
            for (NoteDigest noteDigest : remoteNoteDigests) {
                notesMap.put(noteDigest.getRemoteID(), noteDigest);
            }

            // Walk through local notes, looking for remote ones
            String[] projection = new String[]{ "remoteID", "lastUpdate", "title" };
            Cursor localNotes = getProvider().query(ELabContract.Note.getContentUri(),
                projection, "remoteID is not null", null, null);
            if (localNotes != null) {
                while (localNotes.moveToNext()) {
                    long remoteID = localNotes.getLong(0);
                    NoteDigest remoteNote = notesMap.get(remoteID);

                    // If there is no remote note for this local note,
                    // it means that the note was deleted remotely,
                    // so we should delete it locally.
                    if (remoteNote == null) {
                        deletedRemoteItems.add(remoteID);
                    } else {
                        // Local lastUpdate is read as epoch milliseconds. A remote note that is
                        // newer, or whose title differs, is queued for a full refresh.
                        Date localLastUpdate = new Date(localNotes.getLong(1));
                        String localTitle = localNotes.getString(2);

                        // If the remote note is updated, or if the title was different,
                        // we need to update the local note
                        if (remoteNote.getLastUpdate().after(localLastUpdate)
                            || !remoteNote.getTitle().equals(localTitle)) {
                            updatedRemoteItems.add(remoteID);
                        }
                    }

                    // Remove item from map, now that we know it exists locally
                    notesMap.remove(remoteID);
                }

                localNotes.close();
            }

            // Now that we've accounted for the updated notes,
            // we need to process the notes that exist only remotely.
            for (int x = 0; x < notesMap.size(); x++) {
                newRemoteItems.add(notesMap.valueAt(x).getRemoteID());
            }

        } catch (HttpResponseException e) {
            Log.e(getClass().getName(), "HTTP error", e);
            getSyncResult().stats.numIoExceptions++;
        }
    }

    private void handleNewRemoteItems() throws Exception {
        // Are there any new to handle?
        if (!newRemoteItems.isEmpty()) {
            // Full notes for all new IDs come in one request. No HttpResponseException is caught
            // in this step, so a failure leaves sync() and skips the two remaining steps.
            Note[] newItems = SyncELabRestClient.getNotes(getAuthToken(), newRemoteItems);

            if (newItems != null) {
                for (Note newNote : newItems) {
                    // Save note
                    ContentValues values = newNote.getContentValues();
                    Uri newNoteUri = getProvider().insert(ELabContract.Note.getContentUri(), values);
                    // The new local _id is parsed from the returned URI, set on the note and used
                    // in the recent-action entry.
                    long newNoteID = ContentUris.parseId(newNoteUri);
                    newNote.setId(newNoteID);
                    saveNoteAsAction(newNoteID, newNote.getTitle());
                    getSyncResult().stats.numInserts++;

                    // Save texts
                    for (NoteText noteText : newNote.getNoteTexts()) {
                        values = noteText.getContentValues();
                        getProvider().insert(ELabContract.NoteText.getContentUri(), values);
                        getSyncResult().stats.numInserts++;
                    }

                }
            }
        }
    }

    private void handleDeletedRemoteItems() throws Exception {
        // Are there any items to remove?
        if (!deletedRemoteItems.isEmpty()) {
            // Deletes all remotely removed notes with one IN clause. Both the clause and whereArgs
            // are built from deletedRemoteItems so their counts agree, e.g. IDs 8 and 12 bind "8"
            // and "12".
            String sqlClause = "remoteID in ("
                + StringUtils.makeSQLPlaceholders(deletedRemoteItems.size()) + ")";
            String[] whereArgs = StringUtils.toStringArray(deletedRemoteItems);
            int deletions = getProvider().delete(ELabContract.Note.getContentUri(), sqlClause, whereArgs);
            // Adds the real number of rows removed.
            getSyncResult().stats.numDeletes += deletions;
        }
    }

    private void handleUpdatedRemoteItems() throws Exception {
        // Are there any items to update?
        if (!updatedRemoteItems.isEmpty()) {
            Note[] updatedItems = SyncELabRestClient.getNotes(getAuthToken(), updatedRemoteItems);
            if (updatedItems != null) {
                for (Note remoteNote : updatedItems) {
                    // Determine local ID
                    String localIDCol = "_id";
                    // Remote notes carry no local _id, so it is looked up by remoteID and set on
                    // the note before its content values are built.
                    String[] remoteIDArg = { Long.toString(remoteNote.getRemoteID()) };
                    Cursor c = getProvider().query(ELabContract.Note.getContentUri(),
                        new String[] {localIDCol}, "remoteID=?", remoteIDArg, null);

                    long localNoteID = -1;
                    if (c != null) {
                        c.moveToFirst();
                        localNoteID = c.getLong(0);
                        remoteNote.setId(localNoteID);
                        c.close();
                    }

                    // Save note
                    ContentValues values = remoteNote.getContentValues();
                    Uri localNoteUri = ContentUris.withAppendedId(
                        ELabContract.Note.getContentUri(), localNoteID);
                    getProvider().update(localNoteUri, values, null, null);
                    getSyncResult().stats.numUpdates++;

                    // Update notetexts
                    // 1. Delete existing records
                    String[] noteID = { Long.toString(localNoteID) };
                    getProvider().delete(ELabContract.NoteText.getContentUri(), "noteID=?", noteID);
                    getSyncResult().stats.numDeletes++;

                    // 2. Add notetext records
                    for (NoteText noteText : remoteNote.getNoteTexts()) {
                        values = noteText.getContentValues();
                        getProvider().insert(ELabContract.NoteText.getContentUri(), values);
                        getSyncResult().stats.numInserts++;
                    }
                }
            }
        }
    }

    /**
     * Records a NOTE_ADDED_SYNC action only for notes pulled as new. itemContent joins ID and
     * title with a semicolon, e.g. note 42 titled Assay gives "42;Assay". The time is the current
     * Joda DateTime's ISO-8601 string.
     */
    private void saveNoteAsAction(long noteID, String noteTitle){
        ContentResolver resolver = this.mCtx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("actionType", RecentAction.ActionType.NOTE_ADDED_SYNC.toString());
        values.put("timeOfAction", new DateTime().toString());
        values.put("itemContent", String.valueOf(noteID) + ";" + noteTitle);
        resolver.insert(ELabContract.RecentAction.getContentUri(), values);
    }
}
