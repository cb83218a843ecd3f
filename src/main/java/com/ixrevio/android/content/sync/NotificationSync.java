package com.ixrevio.android.content.sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.util.Log;

import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.ElabNotification;
import com.ixrevio.android.inventory.model.ElabNotificationDigest;
import com.ixrevio.android.net.SyncELabRestClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;

import java.util.List;

/**
 * Pushes local deletions and reads of notifications to the server, then applies the server's
 * deletions and reads locally and updates the stored unread counter.
 */
class NotificationSync extends AbstractSync {
    private Context mCtx;

    NotificationSync(Context context, String authToken, ContentProviderClient provider,
                     SyncResult syncResult) {
        super(context, authToken, provider, syncResult);
        mCtx = context;
    }

    @Override
    void sync() throws Exception {
        Log.i("NotificationSync", "Attempting sync");

        // The first two steps catch HTTP errors themselves, but the last one does not, so a
        // failure there ends the run.
        handleLocallyDeletedItems();
        handleLocallyReadItems();
        handleRemotelyReadAndDeletedItems();
    }

    private void handleLocallyDeletedItems() throws Exception {
        // localDeleted is compared with the text 'false', so any other stored value counts as
        // deleted. The same clause is reused for the local delete below.
        String sqlClause = "localDeleted<>'false'";

        Cursor nDeletedNotifications = getProvider().query(ELabContract.ELabNotification.getContentUri(),
            ELabContract.ELabNotification.PROJECTION_ALL, sqlClause, null, null);

        if(nDeletedNotifications != null) {
            // The array is sized from the cursor count and filled by cursor position, so each row
            // lands in its own slot.
            int[] nDeletedNotificationsID = new int[nDeletedNotifications.getCount()];

            while (nDeletedNotifications.moveToNext()) {
                ElabNotification notification = ElabNotification.fromCursor(nDeletedNotifications);
                nDeletedNotificationsID[nDeletedNotifications.getPosition()] = Integer.valueOf(notification.getNotificationID());
            }
            nDeletedNotifications.close();

            try {
                // If applicable, delete from remote
                if (nDeletedNotificationsID.length > 0)
                    SyncELabRestClient.deleteNotifications(mCtx, nDeletedNotificationsID);

                // Delete the models locally if the remote deletion succeeded
                // TODO: Make it transaction-safe?
                getProvider().delete(ELabContract.ELabNotification.getContentUri(), sqlClause, null);
                // Counted once per run. Local rows are removed only if the server call above did
                // not throw an HTTP error.
                getSyncResult().stats.numDeletes++;

            } catch (HttpResponseException e) {
                Log.e(getClass().getName(), "HTTP error", e);
                getSyncResult().stats.numIoExceptions++;
            }
        }
    }

    private void handleLocallyReadItems() throws Exception {
        // Selects notifications read locally (readDate present and non-empty) whose read the
        // server has not yet confirmed.
        String sqlClause = "readDate NOT null AND "
                + "readDate!= \"\"" + " AND "
                + "remoteRead = 'false'";

        Cursor nLocallyReadNotifications = getProvider().query(ELabContract.ELabNotification.getContentUri(),
                ELabContract.ELabNotification.PROJECTION_ALL, sqlClause, null, null);

        if(nLocallyReadNotifications != null) {
            int[] nLocallyReadNotificationsID = new int[nLocallyReadNotifications.getCount()];

            while (nLocallyReadNotifications.moveToNext()) {
                ElabNotification notification = ElabNotification.fromCursor(nLocallyReadNotifications);
                nLocallyReadNotificationsID[nLocallyReadNotifications
                    .getPosition()] = Integer.valueOf(notification.getNotificationID());
            }
            nLocallyReadNotifications.close();

            // Only the server is told here. remoteRead is set locally later, when the digest step
            // sees the server's read date.
            try {
                // If applicable, mark as read from remote
                if (nLocallyReadNotificationsID.length > 0)
                    SyncELabRestClient.markNotificationsAsRead(mCtx,nLocallyReadNotificationsID);

                getSyncResult().stats.numUpdates++;


            } catch (HttpResponseException e) {
                Log.e(getClass().getName(), "HTTP error", e);
                getSyncResult().stats.numIoExceptions++;
            }
        }
    }

    private void handleRemotelyReadAndDeletedItems() throws Exception {
        // HTTP errors from this call are not caught here and end the run.
        List<ElabNotificationDigest> temp = SyncELabRestClient.getNotificationDigest(mCtx);

        SharedPreferences settings = mCtx.getSharedPreferences("pref_unread_notifications", Context.MODE_PRIVATE);
        // The counter is adjusted only for notifications that are unread locally and then deleted
        // or read on the server. It is written back once, at the end.
        int numUnreadNofications = settings.getInt("unread_notification_counter", 0);

        for(ElabNotificationDigest notificationDigest: temp) {
             // Check if notification exist in local database
            String sqlClause = "notificationID=?";
            String[] whereArgs = { String.valueOf(notificationDigest.getNotificationID()) };
            Cursor c = getProvider().query(ELabContract.ELabNotification.getContentUri(),
                    ELabContract.ELabNotification.PROJECTION_ALL, sqlClause, whereArgs, null);

            // Digests for notifications not stored locally are skipped.
            if ((c != null) && (c.moveToNext())) {
                ElabNotification notification = ElabNotification.fromCursor(c);

                String localReadDate = notification.getReadDate();

                // Notification is deleted in the server -> delete it in the client
                if (!notificationDigest.getDeleteDate().isEmpty()) {
                    if (localReadDate.isEmpty()) // the notification is unread
                        numUnreadNofications--;

                    // Delete the notification
                    getProvider().delete(ELabContract.ELabNotification.getContentUri(), sqlClause, whereArgs);
                    getSyncResult().stats.numDeletes++;
                }
                // Notification is read in the server -> read it in the client
                else if (!notificationDigest.getReadDate().isEmpty()) {
                    // Only an unread local row takes the server's read date. A row already read
                    // keeps its own date and just gets remoteRead.
                    if (localReadDate.isEmpty()) { // the notification is unread
                        ContentValues values = new ContentValues();
                        values.put("remoteRead", Boolean.TRUE);
                        values.put("readDate", notificationDigest.getReadDate());
                        getProvider().update(ELabContract.ELabNotification.getContentUri(), values, sqlClause, whereArgs);

                        numUnreadNofications--;
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("remoteRead", Boolean.TRUE);
                        getProvider().update(ELabContract.ELabNotification.getContentUri(), values, sqlClause, whereArgs);
                    }

                    getSyncResult().stats.numUpdates++;
                }

                c.close();
            } else if (c != null) {
                c.close();
            }
        }
        updateNotificationCounter(numUnreadNofications);
    }

    private void updateNotificationCounter(int numUnreadNofications) {
        // Uses the same preferences file and key that handleRemotelyReadAndDeletedItems reads.
        // apply() saves asynchronously.
        SharedPreferences settings = this.mCtx.getSharedPreferences("pref_unread_notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("unread_notification_counter", numUnreadNofications);

        editor.apply();
    }

}
