/*
 * Keeps picture records in the local content provider in step with the server's note images in one
 * pass. sync runs five steps in a fixed order: upload locally changed pictures, push local
 * deletions, compare the server digest with local remote IDs, download pictures that are new on
 * the server, and drop pictures the server no longer lists. categorizeRemoteItems fills the two
 * list fields that the last two steps read, so it must run before them. Row state lives in the
 * localUpdated, localDeleted and remoteID columns. Per-item failures are counted in the SyncResult
 * stats, while RemoteException and IOException that escape a step end the pass.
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
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.ixrevio.android.R;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.NoteImageDigest;
import com.ixrevio.android.inventory.model.RecentAction;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.net.exceptions.FileExistsOnServerException;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.ixrevio.android.net.model.PagedResponse;
import com.ixrevio.android.util.FileUtils;
import com.ixrevio.android.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Response;

class PictureSync extends AbstractSync
{
    private static final String TAG = "PictureSync";
    /**
     * The same context handed to the superclass, used here for content resolver deletes and
     * inserts and for resource lookups.
     */
    private Context mCtx;

    /**
     * Remote IDs the server digest lists that no local row has. Rebuilt by categorizeRemoteItems
     * on every pass and read by handleNewRemoteItems.
     */
    private List<Integer> newRemoteItems;
    /**
     * Remote IDs held by local rows that the server digest no longer lists. Rebuilt by
     * categorizeRemoteItems and read by handleDeletedRemoteItems.
     */
    private List<Integer> deletedRemoteItems;

    PictureSync(Context context, String authToken, ContentProviderClient provider, SyncResult syncResult)
    {
        super(context, authToken, provider, syncResult);
        mCtx = context;
    }

    @Override
    void sync() throws Exception
    {
        Log.i(TAG, "Attempting sync");
        // Uploads run before the comparison so freshly uploaded rows already carry their remoteID.
        // Otherwise those IDs would show up only in the server digest and the pictures would be
        // downloaded again as new.
        handleNewAndUpdatedLocalItems();
        handleDeletedLocalItems();
        categorizeRemoteItems();
        handleNewRemoteItems();
        handleDeletedRemoteItems();
    }

    private void handleNewAndUpdatedLocalItems() throws RemoteException
    {
        // Selects rows flagged as changed that are not flagged for deletion. A row keeps
        // localUpdated set until its upload or an exists-on-server reply records a remote ID, so
        // any skipped row is tried again on the next sync.
        Cursor cursor = getProvider().query(ELabContract.Picture.getContentUri(), ELabContract.Picture.PROJECTION_ALL, "localUpdated<>0 and localDeleted=0", null, null);

        // Nothing to do
        if (cursor == null)
            return;

        while (cursor.moveToNext())
        {
            // save the current local DB id
            long localId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

            // choose a single file URI
            String picUrl = cursor.getString(cursor.getColumnIndex("_data"));
            if (picUrl.startsWith("file://")){
                String[] picUrlParts = picUrl.split("/");
                if (picUrlParts.length > 0) {
                    // get the file name from the path
                    String fileName = picUrlParts[picUrlParts.length - 1];
                    // Create the new URL we can use with our file provider
                    picUrl = "content://" + getContext().getApplicationContext().getPackageName() + ".fileprovider" +  "/content/" + fileName;
                } else {
                    // continue with the next image
                    continue;
                }
            }

            // Temporary copy of the picture in the cache directory. It is null when the source
            // stream could not be opened.
            File locFile = createFileForUpload(Uri.parse(picUrl));

            try
            {
                // Handle faulty local DB entries
                if (locFile == null){
                    // Thrown so the IOException handler below counts the row and moves on to the
                    // next one.
                    throw new IOException(this.getClass().getName() + ": Attempted to upload a nonexistent file, skipping");
                }

                // The MIME type comes only from the file extension, so photo.jpg maps to
                // image/jpeg. A name with an unknown extension gets no type, and the row is
                // skipped.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(locFile.getName()));
                if (mimeType == null)
                    throw new IOException("File with local ID " + localId + " has unknown MIME type");

                byte[] fileBytes = FileUtils.convertFileToBytes(locFile);
                final MediaType MEDIA_TYPE = MediaType.parse(mimeType);

                // Do the upload!
                RequestBody requestNoteImg = RequestBody.create(MEDIA_TYPE, fileBytes);
                // Synchronous Retrofit call. The response body is the integer ID the server
                // assigned to the uploaded image.
                Response<Integer> response = NetworkClient.getNoteService().uploadNoteImage(getAuthToken(), mimeType, locFile.getName(), requestNoteImg).execute();
                int respCode = response.code();

                // The temp file is no longer needed
                final boolean deleted = locFile.delete();
                Log.d(TAG, "Temp file for uploaded image deleted: " + deleted);

                // handle failed upload
                if (!response.isSuccessful()){
                    String errorMsg = "Picture upload failed, error code: " + respCode;
                    Log.e(TAG,errorMsg);
                    // skip this picture, continue with the next one
                    throw new IOException(errorMsg);
                }

                // Update local DB with new remote ID
                Integer remoteId = response.body();
                // The row is addressed by its local _ID. Clearing localUpdated keeps the picture
                // from being uploaded again.
                Uri uri = ContentUris.withAppendedId(ELabContract.Picture.getContentUri(), localId);
                final ContentValues values = new ContentValues();
                values.put("remoteID", remoteId);
                values.put("localUpdated", 0);
                getProvider().update(uri, values, null, null);

                // notify system
                getSyncResult().stats.numUpdates++;

                Log.i(TAG, "Picture with local ID " + localId + " successfully uploaded");
            }
            catch (FileExistsOnServerException ex)
            {
                // This is actually OK, we just have to update the local DB with the right remote ID
                long remoteId = ex.getRemoteID();
                // The server already holds this file. Its existing remote ID is stored exactly as
                // on success, so the row counts as synced.
                Uri existsUri = ContentUris.withAppendedId(ELabContract.Picture.getContentUri(), localId);
                final ContentValues existsValues = new ContentValues();
                existsValues.put("remoteID", remoteId);
                existsValues.put("localUpdated", 0);
                getProvider().update(existsUri, existsValues, null, null);

                // notify system
                getSyncResult().stats.numUpdates++;
            }
            catch (HttpResponseException ex) {
                Log.e(TAG, "HttpResponseException occurred: ", ex);
                // Counted as an I/O error. The row stays flagged for the next sync.
                getSyncResult().stats.numIoExceptions++;
            }
            catch (IOException ex)
            {
                Log.e(TAG, "IOException occurred: ", ex);
                getSyncResult().stats.numIoExceptions++;
            }
        }

        // cleanup
        cursor.close();
    }

    /**
     * Creates a copy of the file located at the given URI in the internal storage.
     * @param fileURI URI pointing to a file with read permissions
     * @return File object pointing to the file in internal storage, or null if the source could not be read
     */
    private File createFileForUpload(Uri fileURI) {
        // If the query returns no cursor, name stays empty. new File(cacheDir, "") then points at
        // the cache directory itself, and opening it for writing fails, so the method returns
        // null.
        String name = "";
        File newFile = null;
        Cursor returnCursor = getContext().getContentResolver().query(fileURI, null, null, null, null);
        /*
         * Get the column index of the display name in the Cursor,
         * move to the first row in the Cursor and get the name.
         */
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // Only the first row is read for the display name.
            returnCursor.moveToFirst();

            name = returnCursor.getString(nameIndex);

            returnCursor.close();
        }
        InputStream input = null;
        try {
            // A failure to open is only logged. input stays null, so no bytes are copied, an empty
            // target file may still be created, and the method returns null.
            input = getContext().getContentResolver().openInputStream(fileURI);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "Failed to create file for uploading, url: " + fileURI.toString());
        }
        OutputStream output;

        try {
            // getName() strips any directory parts from the display name so the copy lands
            // directly in the cache directory. For example, a/b/pic.jpg becomes pic.jpg, and a
            // later copy with the same name overwrites it.
            newFile = new File(getContext().getCacheDir(), new File(name).getName());
            output = new FileOutputStream(newFile);

            try {
                // Copies in 4 KiB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[4 * 1024]; // or other buffer size
                int read;
                if (input != null)
                {
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }

                    output.flush();
                }

            } finally {
                try {
                    // Closing errors are logged but not rethrown, so a copy that has finished
                    // writing is still returned.
                    output.close();
                }
                catch (IOException e)
                {
                    Log.e(this.getClass().getName(), "Failed to close outputstream", e);
                }
            }
        } catch (IOException e) {
            Log.e(this.getClass().getName(), "Failed to open outputstream", e);
            return null;
        }
        finally {
            if (input != null)
            {
                try {
                    input.close();
                }
                catch (IOException e)
                {
                    Log.e(this.getClass().getName(), "Failed to close inputstream", e);
                }
            }
        }

        // The result is null when the source could not be opened, even if an empty file exists in
        // the cache.
        return input != null ? newFile : null;
    }

    private void handleDeletedLocalItems() throws RemoteException, IOException
    {
        // Column 0 is remoteID and column 1 is the file URI stored in _data.
        String[] projection = {"remoteID", "_data"};
        String where = "localDeleted<>0";
        Cursor cursor = getProvider().query(ELabContract.Picture.getContentUri(), projection, where, null, null);

        List<String> successfullyDeleted = new ArrayList<>();
        if (cursor != null)
        {
            try {
            while (cursor.moveToNext())
            {
                // A null remoteID means the picture never reached the server. Only its local file
                // is removed, and the row is caught by the first clause of the final delete.
                if (cursor.getType(0) != Cursor.FIELD_TYPE_NULL)
                {
                    int remoteId = cursor.getInt(0);
                    // Delete from server
                    Response<ResponseBody> response = NetworkClient
                            .getNoteService().deleteNoteImageByID(getAuthToken(), remoteId).execute();
                    // The local file is deleted only after the server confirms, so a failed
                    // request leaves both the file and the row for a retry.
                    if (response.isSuccessful())
                    {
                        // Delete from device
                        Uri fileUri = Uri.parse(cursor.getString(1));
                        mCtx.getContentResolver().delete(fileUri, null, null);
                        successfullyDeleted.add(String.valueOf(remoteId));
                    }
                    else
                    {
                        // A 304 reply means the server will not delete the item. It is still
                        // treated as deleted here so the row does not stay flagged and trigger the
                        // same refused request on every sync.
                        if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED)
                        {
                            // Not modified = the server could not delete the item. In this case we also want to specify it as deleted
                            // as otherwise it will always be flagged as deleted, and we can't just do a new delete request because
                            // the server wouldn't let us.
                            Log.w(TAG, "Failed to delete picture remotely, server refused request");

                            Uri fileUri = Uri.parse(cursor.getString(1));
                            mCtx.getContentResolver().delete(fileUri, null, null);
                            successfullyDeleted.add(String.valueOf(remoteId));
                        }
                        else
                        {
                            // Any other failure is counted. The row keeps localDeleted and its
                            // file, and the delete is retried on the next sync.
                            getSyncResult().stats.numIoExceptions++;
                        }
                    }
                }
                else
                {
                    mCtx.getContentResolver().delete(Uri.parse(cursor.getString(1)), null, null);
                }
            }
            } finally {
                cursor.close();
            }
        }

        // Delete from local DB
        where = "(localDeleted<>0 and remoteID is null) or remoteID in (" + StringUtils.makeSQLPlaceholders(successfullyDeleted.size()) + ")";
                String[] whereArgs = successfullyDeleted.toArray(new String[successfullyDeleted.size()]);
        getSyncResult().stats.numDeletes += getProvider().delete(ELabContract.Picture.getContentUri(), where, whereArgs);
    }

    /**
     * Iterate through the remote server's pictures and compare them with the local list. Any new pictures
     * are marked as new remote items, and any pictures missing remotely will be marked as deleted.
     * @throws IOException If contacting the remote server fails
     * @throws RemoteException If retrieving the local pictures fails
     */
    private void categorizeRemoteItems() throws IOException, RemoteException
    {
        // Both lists are reset before the network call. If the digest fails, the later steps see
        // empty lists and do nothing, rather than acting on results from an earlier pass.
        newRemoteItems = new ArrayList<>();
        deletedRemoteItems = new ArrayList<>();

        try {
            List<Integer> remoteItemsList = new ArrayList<>();
            Response<PagedResponse<List<NoteImageDigest>>> response = NetworkClient.getNoteService().getNoteImageDigest(getAuthToken(), "").execute();
            PagedResponse<List<NoteImageDigest>> responseBody = response.body();

            // A failed or empty digest ends the comparison early. Without the server's list, every
            // local picture would otherwise look deleted remotely.
            if (response.isSuccessful() && responseBody != null)
            {
                for (NoteImageDigest item : responseBody.data)
                {
                    remoteItemsList.add(item.getNoteImageID());
                }
            }
            else {
                Log.e(TAG, "Failed to retrieve Note image digest");
                return;
            }

            // Get all local pictures and query against list from API
            String[] projection = {"remoteID"};
            String where = "remoteID is not null";
            // Only rows that already have a server ID take part, so pictures not yet uploaded are
            // never treated as remotely deleted.
            Cursor cursor = getProvider().query(ELabContract.Picture.getContentUri(), projection, where, null, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // Kept as Integer so that remove on the next lines calls remove(Object) and
                    // drops the value; remove(int) would drop by index instead. For example, with
                    // server IDs [3,5,8] and local IDs 5 and 9, ID 9 is marked deleted and [3,8]
                    // are left as new.
                    Integer remoteItem = cursor.getInt(0);
                    if (!remoteItemsList.contains(remoteItem))
                    {
                        // The server does not know about this item, delete it locally
                        deletedRemoteItems.add(remoteItem);
                    }
                    remoteItemsList.remove(remoteItem);
                }
                cursor.close();
            }

            // Whatever is left was never matched by a local row, so it counts as new on the
            // server.
            newRemoteItems.addAll(remoteItemsList);
        }
        catch (HttpResponseException ex)
        {
            Log.e(this.getClass().getName(), "HTTP error", ex);
            getSyncResult().stats.numIoExceptions++;
        }
    }

    private void handleNewRemoteItems() throws IOException, RemoteException
    {
        if (newRemoteItems.isEmpty())
        {
            return;
        }

        for (int remoteId : newRemoteItems)
        {
            try {
                // The target file is allocated before the download. It is kept under this
                // generated name unless the server supplies a usable, unused file name.
                File imageFile = FileUtils.getNewPictureFile(getContext());

                Response<ResponseBody> response = NetworkClient.getNoteService().downloadNoteImageByID(getAuthToken(), remoteId).execute();
                String contentDisp = response.headers().get("Content-Disposition");
                String filename = "";

                ResponseBody body = response.body();
                // A missing Content-Disposition header also counts as failure. The body is closed
                // before throwing to release the connection.
                if (!response.isSuccessful() || contentDisp == null || body == null)
                {
                    // Abort
                    if (body != null)
                        body.close();
                    Log.w(TAG, "Downloading of image with ID " + remoteId + " failed");
                    throw new HttpResponseException(response.code());
                }

                // The header text after filename= is taken, quotes are removed and directory parts
                // are dropped. For example, attachment; filename="../scan.png" yields scan.png. A
                // bare . or .. is cleared so the name cannot point at a directory.
                String[] split = contentDisp.split("filename=");
                if (split.length > 1) {
                    filename = new File(split[1].replaceAll("\"", "")).getName();
                    if (filename.equals(".") || filename.equals(".."))
                        filename = "";
                }

                try {
                    imageFile = FileUtils.writeResponseBodyToFile(body, imageFile);
                } finally {
                    body.close();
                }

                // If writing the body produced no file, this ID is skipped without being counted,
                // and it reappears as new on the next sync.
                if (imageFile == null) {
                    continue;
                }

                Uri imageUri;
                String authority;
                // The authority depends on the isElabInventory resource.
                // FileProvider.getUriForFile only accepts the authority of a declared provider
                // whose paths cover the file.
                if (mCtx.getResources().getBoolean(R.bool.isElabInventory))
                    authority = "com.ixrevio.elabinventory.fileprovider";
                else
                    authority = "com.ixrevio.elab.fileprovider";

                // A name that another picture's file already has is not taken: the download keeps
                // its generated name, so each row has its own file.
                if (filename == null || filename.isEmpty() || new File(imageFile.getParent(), filename).exists()) {
                    imageUri = FileProvider.getUriForFile(
                            mCtx,
                            authority,
                            imageFile);
                } else {
                    File file = new File(imageFile.getParent(), filename);
                    // If the rename fails, the ID is counted as an error and no row is inserted,
                    // so the download is tried again next time.
                    if (!imageFile.renameTo(file)) {
                        Log.d(TAG, "Failed to rename download picture to " + filename);
                        getSyncResult().stats.numIoExceptions++;
                        continue;
                    }
                    imageUri = FileProvider.getUriForFile(
                            mCtx,
                            authority,
                            file);
                }

                // Update local DB
                ContentValues values = new ContentValues();
                // created holds the current time in epoch milliseconds. remoteID ties the row to
                // the server image so the next comparison matches it.
                values.put("created", System.currentTimeMillis());
                values.put("remoteID", remoteId);
                values.put("_data", imageUri.toString());

                // save action if the picture record was stored
                if (getProvider().insert(ELabContract.Picture.getContentUri(), values) != null)
                    savePictureAsAction(imageUri.toString());

                Log.d(TAG, "Picture with ID " + remoteId + " stored");
                getSyncResult().stats.numInserts++;
            }
            catch (HttpResponseException ex)
            {
                Log.e(this.getClass().getName(), "HTTP error", ex);
                getSyncResult().stats.numIoExceptions++;
            }
        }
    }

    private void handleDeletedRemoteItems()
    {
        if (deletedRemoteItems.isEmpty())
        {
            return;
        }

        // Get pic file paths from local DB
        String[] projection = {"_data"};
        // One placeholder per removed ID, with the IDs passed as strings in whereArgs. The same
        // clause is reused for the file query and the row delete, so both cover the same records.
        String where = "remoteID in (" + StringUtils.makeSQLPlaceholders(deletedRemoteItems.size()) + ")";
        String[] whereArgs = StringUtils.toStringArray(deletedRemoteItems);

        Cursor cursor;
        try {
            // A failed query is only logged. The rows below are still deleted, but their files are
            // not.
            cursor = getProvider().query(ELabContract.Picture.getContentUri(), projection, where, whereArgs, null);
        }
        catch (RemoteException ex)
        {
            Log.w(TAG, "Failed to retrieve deleted picture records", ex);
            cursor = null;
        }

        // Delete local files
        if (cursor != null)
        {
            // Files must go before the rows, because their URIs are read from the _data column of
            // those rows.
            while (cursor.moveToNext())
            {
                mCtx.getContentResolver().delete(Uri.parse(cursor.getString(0)), null, null);
            }
            cursor.close();
        }

        int deleted = 0;
        try {
            // Delete pictures from local DB
            deleted = getProvider().delete(ELabContract.Picture.getContentUri(), where, whereArgs);
        } catch (RemoteException e) {
            getSyncResult().stats.numIoExceptions++;
        }
        getSyncResult().stats.numDeletes += deleted;
    }

    /**
     * Logs a synced image as a recent action of type IMAGE_ADDED_SYNC, with the current time as a
     * Joda ISO-8601 string and the picture's content URI as its content.
     */
    private void savePictureAsAction(String uriString)
    {
        ContentResolver contentResolver = mCtx.getContentResolver();
        ContentValues newAction = new ContentValues();
        newAction.put("actionType", RecentAction.ActionType.IMAGE_ADDED_SYNC.toString());
        newAction.put("timeOfAction", DateTime.now().toString());
        newAction.put("itemContent", uriString);

        // Save action to database
        contentResolver.insert(ELabContract.RecentAction.getContentUri(), newAction);
    }
}
