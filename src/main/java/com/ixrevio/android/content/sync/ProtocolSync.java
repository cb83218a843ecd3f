/*
 * Brings the local protocol table and a one-time measurement unit table in line with the server. A
 * run first fills the measurement unit table if a preference flag shows it was never filled. It
 * then snapshots local protocols, sorts the server digest into new, outdated and deleted entries
 * against that snapshot, and deletes the deleted rows. Finally it fetches full records for new and
 * outdated IDs, downloads their embedded figure images, rewrites the figure sources to local file
 * URIs, and writes batched updates and inserts. Counts go into the SyncResult held by the base
 * class.
 */
package com.ixrevio.android.content.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.ElabProtocol;
import com.ixrevio.android.inventory.model.MeasurementUnit;
import com.ixrevio.android.inventory.model.ProtocolDigest;
import com.ixrevio.android.net.SyncELabRestClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-run state in list fields that are filled but never cleared, so reusing an instance
 * would carry entries over; SyncAdapter builds a new one for each protocol request.
 */
class ProtocolSync extends AbstractSync {

    private static final String TAG = "ProtocolSync";

    private Context                        mCtx;
    /**
     * Snapshot of the protocol table taken by retrieveLocalProtocols; getProtocolDigest and
     * retrieveNewAndOutdatedProtocols both compare server data against it, so it must be filled
     * first.
     */
    private List<ElabProtocol>             mLocalProtocols   = new ArrayList<>();
    /**
     * The three digest lists are written only by getProtocolDigest: new and outdated IDs are later
     * fetched in full, and deleted IDs drive local row deletion.
     */
    private List<ProtocolDigest>           mNewProtIDList    = new ArrayList<>();
    private List<ProtocolDigest>           mOutdatedProtIDList    = new ArrayList<>();
    private List<ProtocolDigest>           mDeletedProtIDList    = new ArrayList<>();

    ProtocolSync(Context ctx, String authToken, ContentProviderClient provider, SyncResult result) {
        super(ctx, authToken, provider, result);

        mCtx = ctx;
    }

    /**
     * Each step reads what the earlier ones produced: the digest split needs mLocalProtocols,
     * deletion needs the deleted list, and the fetch needs the new and outdated lists. Errors from
     * the digest and fetch requests propagate to SyncAdapter, while batch write failures are only
     * logged.
     */
    @Override
    void sync() throws Exception{
        Log.i(TAG, "Attempting sync");

        downloadMeasurementUnits();
        retrieveLocalProtocols();
        getProtocolDigest();
        handleDeletedProtocols();
        retrieveNewAndOutdatedProtocols();
    }

    /**
     * Skips the request once the flag is set. Otherwise the reply goes to storeMeasurementUnits,
     * which sets the flag only after a successful write, so a failed or empty download is retried
     * on the next sync.
     */
    private void downloadMeasurementUnits() {
        // Check if download is necessary
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        if (prefs.getBoolean("pref_measurement_units_retrieved", false))
            return;

        // Download
        SyncELabRestClient.getMeasurementUnits(mCtx, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An element that fails to parse is logged and skipped, so the rest of the array
                // is still stored.
                List<MeasurementUnit> muList = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        muList.add(new MeasurementUnit(response.getJSONObject(i)));
                    } catch (JSONException e) {
                        Log.w(TAG, "Parse error during measurement unit sync", e);
                    }
                }
                storeMeasurementUnits(muList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Only counted; the flag stays unset, so the next sync tries again.
                getSyncResult().stats.numIoExceptions++;
            }
        });
    }

    private void storeMeasurementUnits(List<MeasurementUnit> muList) {
        // Returning here leaves both the existing rows and the unset flag in place.
        if (muList.isEmpty())
            return;

        // Build operations list for insertion
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        for (MeasurementUnit mu : muList) {
            operationList.add(createMeasurementUnitInsertOperation(mu));
        }
        ContentResolver resolver = mCtx.getContentResolver();
        // The old rows are removed outside the batch, so if applyBatch then throws, the table
        // stays empty and the flag unset until a later sync refills it.
        resolver.delete(ELabContract.MeasurementUnit.getContentUri(), null, null);

        // Run operations
        try {
            ContentProviderResult[] results = resolver.applyBatch(ELabContract.AUTHORITY, operationList);
            Log.i(TAG, Integer.toString(results.length) + " new measurement units inserted");
            getSyncResult().stats.numInserts += results.length;

            // Flip the switch in the settings
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mCtx).edit();
            // Reached only when applyBatch returned, and from then on later syncs skip the
            // download.
            editor.putBoolean("pref_measurement_units_retrieved", true);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while inserting new measurement units", e);
        }
    }

    private ContentProviderOperation createMeasurementUnitInsertOperation(MeasurementUnit mu) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ELabContract.MeasurementUnit.getContentUri());

        ContentValues values = new ContentValues();
        values.put("quantityID", mu.quantityID);
        values.put("quantityName", mu.quantityName);
        values.put("unitName", mu.unitName);
        values.put("unitShort", mu.unitShort);
        values.put("calculationFactor", mu.calculationFactor);

        builder.withValues(values);

        return builder.build();
    }

    /**
     * A null cursor leaves the list empty, and then every digest entry that is not remotely
     * deleted is treated as new.
     */
    private void retrieveLocalProtocols() {
        ContentResolver resolver = mCtx.getContentResolver();
        String[] projection = ELabContract.Protocol.PROJECTION_ALL;
        Cursor cursor = resolver.query(ELabContract.Protocol.getContentUri(), projection, null, null, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ElabProtocol protocol = ElabProtocol.fromCursor(cursor);
                mLocalProtocols.add(protocol);
            }
            cursor.close();
        }
    }

    /**
     * Splits the server digest by protocol ID against the local list. Remotely deleted entries go
     * to the delete list, a different version goes to the outdated list, and an equal version is
     * dropped. Whatever is left matched no local protocol and, unless remotely deleted, becomes the
     * new list.
     */
    private void getProtocolDigest() throws Exception{
        List<ProtocolDigest> protDigest;
            // Errors from this request are not caught here and end the whole protocol sync.
            protDigest = SyncELabRestClient.getProtocolDigestForAllScopes(mCtx);

        for (ElabProtocol localProt: mLocalProtocols) {
            // Matched entries are removed through the iterator, so whatever remains after the
            // outer loop matched no local protocol.
            ListIterator<ProtocolDigest> iterator = protDigest.listIterator(protDigest.size());
            while (iterator.hasPrevious()) {
                ProtocolDigest fromServer = iterator.previous();
                if (localProt.getProtID() == fromServer.getProtID()) {
                    // The deletion flag is checked before the version, so a remotely deleted
                    // protocol is deleted even when its version matches.
                    if (fromServer.isRemotelyDeleted()) {
                        mDeletedProtIDList.add(fromServer);
                        iterator.remove();
                    }
                    else if (localProt.getProtVersionID() != fromServer.getProtVersionID()) {
                        mOutdatedProtIDList.add(fromServer);
                        iterator.remove();
                    } else if (localProt.getProtVersionID() == fromServer.getProtVersionID()) {
                        iterator.remove();
                    }
                }
            }
        }
        // Example: local protocols 5 at version 2 and 7 at version 3 meet digest entries 5 v2, 7
        // v4, 9 v1 and 11 marked deleted. 5 is dropped and 7 becomes outdated, which leaves 9 and
        // 11. Here 9 is added as new, while 11 is skipped because no local row exists to delete.
        for (ProtocolDigest fromServer : protDigest) {
            if (!fromServer.isRemotelyDeleted())
                mNewProtIDList.add(fromServer);
        }
    }

    /**
     * Fetches full records for all new and outdated IDs in one request and rewrites their figure
     * links. It then decides for each record whether it updates an existing row or becomes an
     * insert.
     */
    private void retrieveNewAndOutdatedProtocols() throws Exception{
        // New IDs fill the front and outdated IDs follow; with new [9] and outdated [7] the array
        // is [9, 7].
        int[] protocols = new int[mNewProtIDList.size() + mOutdatedProtIDList.size()];
        for (int i = 0; i < mNewProtIDList.size(); ++i) {
            protocols[i] = mNewProtIDList.get(i).getProtID();
        }
        for (int i = 0; i < mOutdatedProtIDList.size(); ++i) {
            protocols[mNewProtIDList.size() + i] = mOutdatedProtIDList.get(i).getProtID();
        }

        // With nothing to fetch, no request is made and no batches run.
        if (protocols.length == 0)
            return;

        List<ElabProtocol> elabProtocols =
                    SyncELabRestClient.getProtocolsByIDs(mCtx, protocols);

        // Runs before the split below, so both updates and inserts store the rewritten JSON.
        parseProtImageLinks(elabProtocols);

        List<ElabProtocol> newList = new ArrayList<>();
        List<ElabProtocol> outdatedList = new ArrayList<>();

        // Records are sorted again against the local snapshot rather than the digest lists. A
        // record whose protID matches a local row with a different version moves to outdatedList.
        // Every record still left in elabProtocols becomes an insert.
        ListIterator<ElabProtocol> iterator = elabProtocols.listIterator(elabProtocols.size());
        while (iterator.hasPrevious()) {
            ElabProtocol fromServer = iterator.previous();
            for (ElabProtocol localProt : mLocalProtocols) {
                if (localProt.getProtID() == fromServer.getProtID())
                    if (localProt.getProtVersionID() != fromServer.getProtVersionID()) {
                        outdatedList.add(fromServer);
                        iterator.remove();
                    }
            }
        }
        newList.addAll(elabProtocols);
        // Updates run before inserts, and each batch catches its own failure, so a failed update
        // batch does not stop the inserts.
        prepareToStoreOutdatedProtocols(outdatedList);
        prepareToStoreNewProtocols(newList);

    }

    /**
     * Failures are logged and not rethrown, and numInserts grows only by the number of results the
     * batch returned.
     */
    private void prepareToStoreNewProtocols(List<ElabProtocol> elabProtocols) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        for (ElabProtocol protocol: elabProtocols) {
            operationList.add(createProtocolInsertOperation(protocol));
        }
        ContentResolver resolver = mCtx.getContentResolver();
        try {
            ContentProviderResult[] results = resolver.applyBatch(ELabContract.AUTHORITY, operationList);
            Log.i(TAG, Integer.toString(results.length) + " new protocols inserted");
            getSyncResult().stats.numInserts += results.length;
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while inserting new protcols", e);
        }
    }

    /**
     * Failures are logged and not rethrown, and numUpdates grows only by the number of results the
     * batch returned.
     */
    private void prepareToStoreOutdatedProtocols(List<ElabProtocol> elabProtocols) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        for (ElabProtocol protocol: elabProtocols) {
            operationList.add(createProtocolUpdateOperation(protocol));
        }
        ContentResolver resolver = mCtx.getContentResolver();
        try {
            ContentProviderResult[] results = resolver.applyBatch(ELabContract.AUTHORITY, operationList);
            Log.i(TAG, Integer.toString(results.length) + " protocols updated");
            getSyncResult().stats.numUpdates += results.length;
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while updating protcols", e);
        }
    }

    /**
     * Builds one delete for each remotely deleted protID. As in the other batches, an exception is
     * logged and the sync carries on with the fetch step.
     */
    private void handleDeletedProtocols() {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        for (ProtocolDigest protocol: mDeletedProtIDList) {
            operationList.add(createProtocolDeleteOperation(protocol.getProtID()));
        }
        ContentResolver resolver = mCtx.getContentResolver();
        try {
            ContentProviderResult[] results = resolver.applyBatch(ELabContract.AUTHORITY, operationList);
            Log.i(TAG, Integer.toString(results.length) + " protocols deleted locally");
            getSyncResult().stats.numDeletes += results.length;
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while deleting local protocols", e);
        }
    }

    /**
     * Downloads each figure referenced in a protocol's JSON text and swaps its source for the
     * local file URI, updating the protocol in place. A figure that fails to download keeps its
     * server source.
     */
    private void parseProtImageLinks(List<ElabProtocol> elabProtocols){
        // Download and parse the protocol files
        for(ElabProtocol protocol : elabProtocols){
            // Get json string
            String jsonString = protocol.getProtocolJsonString();
            // Matches escaped figure tags: group 1 is the figure ID, group 2 the image source, group 3 the caption
            Pattern p = Pattern.compile("<figure class=\\\\\"image\\\\\".+?id=\\\\\".+?\\D+(\\d+?)\\\\\"\\ssrc=\\\\\"(.+?)\\\\\">.+?<figcaption>(.+?)<\\\\/figcaption>.+?<\\\\/figure>");
            // The pattern matches figure markup as it sits inside JSON text, where quotes appear
            // as backslash-quote and closing slashes as backslash-slash. The matcher scans the
            // string as it was before any replacement, so its groups keep the original figure
            // sources.
            Matcher m = p.matcher(jsonString);

            while (m.find()) {
                String figID = m.group(1);
                String description = m.group(3);
                // The tablet flag picks the larger width constant, and the same width is used for
                // every figure.
                int size = (mCtx.getResources().getBoolean(R.bool.isTab)) ? Constants.PROTOCOL_IMAGE_WIDTH_LARGE_DISPLAY : Constants.PROTOCOL_IMAGE_WIDTH_SMALL_DISPLAY;
                // Downloads the file and returns the fileURI
                Uri fileUri = downloadProtocolFile(Integer.parseInt(figID), description, size);
                // Replace the file name with local file uri
                if(fileUri != null) {
                    // String.replace swaps every occurrence, so a source shared by several figures
                    // is rewritten on its first match, and later replacements of it find nothing
                    // to change.
                    jsonString = jsonString.replace(m.group(2), fileUri.toString());
                    protocol.setProtocolJsonString(jsonString);
                }
            }
            m.reset();
        }
    }

    /**
     * Returns null instead of throwing when the server request fails, and the NullPointerException
     * branch covers Uri.fromFile receiving a null file. On null the caller leaves that figure
     * unchanged.
     */
    private Uri downloadProtocolFile(int figureID, String figName, int maxDimension){
        try {
            return Uri.fromFile(SyncELabRestClient.downloadProtocolImage(mCtx, figureID, figName, maxDimension));
        } catch (HttpResponseException e){
            Log.w(TAG, "Failed to download protocol file with ID" + figureID, e );
        } catch (NullPointerException e){
            Log.w(TAG, "Tried to create a URI but given file was null", e );
        }
        return null;
    }

    private ContentProviderOperation createProtocolInsertOperation(ElabProtocol protocol) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ELabContract.Protocol.getContentUri());

        ContentValues values = new ContentValues();
        values.put("protID", protocol.getProtID());
        values.put("protVersionID", protocol.getProtVersionID());
        values.put("created", protocol.getCreated());
        values.put("version", protocol.getVersion());
        values.put("draft", protocol.isDraft());
        values.put("isPublic", protocol.isPublic());
        values.put("name", protocol.getName());
        values.put("protDescription", protocol.getDescription());
        values.put("userID", protocol.getUserID());
        values.put("authorID", protocol.getAuthorID());
        values.put("authorName", protocol.getAuthor());
        values.put("groupID", protocol.getGroupID());
        values.put("subGroupID", protocol.getSubGroupID());
        values.put("categoryID", protocol.getCategoryID());
        values.put("categoryName", protocol.getCategory());
        values.put("viewCount", protocol.getViewCount());
        values.put("rating", protocol.getRating());
        values.put("numOfSteps", protocol.getNumSteps());
        values.put("protocolJSON", protocol.getProtocolJsonString());

        builder.withValues(values);

        return builder.build();
    }

    private ContentProviderOperation createProtocolUpdateOperation(ElabProtocol protocol) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(ELabContract.Protocol.getContentUri());

        ContentValues values = new ContentValues();
        values.put("protID", protocol.getProtID());
        values.put("protVersionID", protocol.getProtVersionID());
        values.put("created", protocol.getCreated());
        values.put("version", protocol.getVersion());
        values.put("draft", protocol.isDraft());
        values.put("isPublic", protocol.isPublic());
        values.put("name", protocol.getName());
        values.put("protDescription", protocol.getDescription());
        values.put("userID", protocol.getUserID());
        values.put("authorID", protocol.getAuthorID());
        values.put("authorName", protocol.getAuthor());
        values.put("groupID", protocol.getGroupID());
        values.put("subGroupID", protocol.getSubGroupID());
        values.put("categoryID", protocol.getCategoryID());
        values.put("categoryName", protocol.getCategory());
        values.put("viewCount", protocol.getViewCount());
        values.put("rating", protocol.getRating());
        values.put("numOfSteps", protocol.getNumSteps());
        values.put("protocolJSON", protocol.getProtocolJsonString());

        builder.withValues(values);

        // Add selection
        String selection = "protID=?";
        String[] args = { String.valueOf(protocol.getProtID()) };
        // The selection targets every row with this protID, so the update overwrites those rows
        // whatever version they hold.
        builder.withSelection(selection, args);

        return builder.build();
    }

    private ContentProviderOperation createProtocolDeleteOperation(int protocolID) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(ELabContract.Protocol.getContentUri());

        // Add selection
        String selection = "protID=?";
        String[] args = { String.valueOf(protocolID) };
        builder.withSelection(selection, args);

        return builder.build();
    }

}
