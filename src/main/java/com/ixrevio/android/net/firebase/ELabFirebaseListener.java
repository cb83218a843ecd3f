/*
 * Receives Firebase data messages, sorts each one by its "scope" value and either applies it
 * silently or turns it into a user-visible notification. onMessageReceived maps the scope string
 * to NotificationScope and dispatches on it. Protocol messages trigger a protocol sync, deleting
 * the local row first when visibility changed. User-settings messages write account settings.
 * Device, inventory, journal, supplies and system messages are gated by per-scope switches in the
 * "pref_notifications" file; when shown, they increment a shared unread counter and raise a tray
 * notification, and all four are then stored in the local notification table. Auth messages bypass
 * the filters and either open the two-factor approval screen or post a notification.
 */
package com.ixrevio.android.net.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixrevio.android.R;
import com.ixrevio.android.TwoFactorApprovalActivity;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.application.ELabApplication;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.enums.ElabSyncRequest;
import com.ixrevio.android.enums.ProtocolStatusUpdate;
import com.ixrevio.android.enums.UserSettings;
import com.ixrevio.android.listactivities.NotificationListActivity;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.util.CustomLifecycleHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Firebase creates and calls this service; the raw Map type from getData is why rawtypes warnings
 * are suppressed and why values are cast to String.
 */
@SuppressWarnings("rawtypes")
public class ELabFirebaseListener extends FirebaseMessagingService {

    private static final String TAG = "FirebaseListener";

    /**
     * The kinds of notification scopes the server can send
     */
    private enum NotificationScope {
        /**
         * UNKNOWN stands for any scope string that none of the cases below matches exactly,
         * including case differences such as "Protocol".
         */
        PROTOCOL, USERSETTINGS, DEVICE, INVENTORY, JOURNAL, SUPPLIES, SYSTEM, AUTH, UNKNOWN
    }

    /**
     * Entry point for every data message. A ClassCastException from any String cast in this method
     * is caught at the end, so a malformed message is logged and dropped without being saved.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Map data = remoteMessage.getData();
        try {
            String scope = (String) data.get("scope");
            // A message without a scope is dropped entirely: nothing is shown, counted or stored.
            if (scope == null) {
                Log.w(getClass().getName(), "Received notification with no scope");
                return;
            }
            String senderName = (String) data.get("senderName");
            String message = (String) data.get("message");
            final NotificationScope notificationScope;
            // Each filter key defaults to true, so a scope the user never configured is shown.
            final SharedPreferences notificationSettings =
                    getSharedPreferences("pref_notifications", Context.MODE_PRIVATE);
            switch (scope) {
                case "protocol":
                    notificationScope = NotificationScope.PROTOCOL;
                    break;
                case "usersettings":
                    notificationScope = NotificationScope.USERSETTINGS;
                    break;
                case "device":
                    notificationScope = NotificationScope.DEVICE;
                    break;
                case "inventory":
                    notificationScope = NotificationScope.INVENTORY;
                    break;
                case "journal":
                    notificationScope = NotificationScope.JOURNAL;
                    break;
                case "supplies":
                    notificationScope = NotificationScope.SUPPLIES;
                    break;
                case "system":
                    notificationScope = NotificationScope.SYSTEM;
                    break;
                case "auth":
                    notificationScope = NotificationScope.AUTH;
                    break;
                default:
                    notificationScope = NotificationScope.UNKNOWN;
            }

            // PROTOCOL, USERSETTINGS, AUTH and UNKNOWN return here and are never stored; the other
            // four break out and always reach saveNotification.
            switch (notificationScope) {
                case PROTOCOL:
                    handleProtocolUpdateMessage(data);
                    return;
                case USERSETTINGS:
                    handleUserSettingsUpdateMessage(data);
                    return;
                case DEVICE:
                    // When the filter is off, the counter and tray notification are skipped, but
                    // the break still leads to saveNotification, so the message is kept in the
                    // local list.
                    if (notificationSettings.getBoolean("device_notification_filter_preference", true)) {
                        updateUnreadNotificationCounter();
                        createNotification(scope, senderName, message);
                    }
                    break;
                case INVENTORY:
                    if (notificationSettings.getBoolean("application_inventory_filter_preference", true)) {
                        updateUnreadNotificationCounter();
                        createNotification(scope, senderName, message);
                    }
                    break;
                case JOURNAL:
                    // In the inventory variant, journal messages return early and are not even
                    // stored.
                    if (ELabApplication.isElabInventory(this)) {
                        return;
                    }
                    if (notificationSettings.getBoolean("application_journal_filter_preference", true)) {
                        updateUnreadNotificationCounter();
                        createNotification(scope, senderName, message);
                    }
                    break;
                case SUPPLIES:
                    if (notificationSettings.getBoolean("supplies_notification_filter_preference", true)) {
                        updateUnreadNotificationCounter();
                        createNotification(scope, senderName, message);
                    }
                    break;
                case SYSTEM:
                    if (notificationSettings.getBoolean("system_notification_filter_preference", true)) {
                        updateUnreadNotificationCounter();
                        // System messages carry the app variant's name as their title instead of
                        // the sender's name.
                        if (ELabApplication.isElabInventory(this)) {
                            createNotification(scope, "eLABInventory", message);
                        } else {
                            createNotification(scope, "ixreVio", message);
                        }
                    }
                    break;
                case AUTH:
                    // No filter preference applies here; createNotification itself checks whether
                    // two-factor auth is enabled.
                    createNotification(scope, getResources().getString(R.string.text_title_2fa_login_notification), message);
                    return;
                case UNKNOWN:
                    return;
            }
            // Reached only through a break from DEVICE, INVENTORY, JOURNAL, SUPPLIES or SYSTEM.
            saveNotification(data);
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "Error while parsing notification contents", e);
        }
    }

    /**
     * Checks for message contents and takes the appropriate action in response
     *
     * @param messageContents the message contents
     */
    private void handleProtocolUpdateMessage(Map messageContents) {
        // Turns a protocol change into local work. A missing or empty ID, a non-numeric ID such as
        // "12a", or an unrecognized status ends the method without syncing.
        try {
            String strProtID = (String) messageContents.get("protocolID");
            if (strProtID == null || strProtID.isEmpty()) {
                return;
            }
            // A NumberFormatException here is caught below and only logged.
            int protocolID = Integer.parseInt(strProtID);
            final String strProtocolStatus = (String) messageContents.get("protocolStatus");
            // If fromString returns null, the enum switch below throws a NullPointerException,
            // which the catch at the end also absorbs.
            ProtocolStatusUpdate protocolStatusUpdate =
                    ProtocolStatusUpdate.fromString(strProtocolStatus);
            // UPDATED and DELETED go straight to the sync. VISIBILITY_CHANGED removes the local
            // copy first, so a protocol the user can no longer see does not linger if the sync
            // never returns it.
            switch (protocolStatusUpdate) {
                case UPDATED:
                    // Fall-through
                case DELETED:
                    // trigger immediate sync
                    break;
                case VISIBILITY_CHANGED:
                    deleteLocalProtocol(protocolID);
                    break;
                default:
                    Log.w(TAG,
                            "Tried to parse protocolUpdate message but format was incorrect");
                    return;
            }
            // Only the protocol data set is requested, not a full sync.
            ELabAccount.triggerImmediateSync(getApplicationContext(), true,
                    new ElabSyncRequest[]{ElabSyncRequest.PROTOCOLS});
        } catch (NullPointerException | NumberFormatException e) {
            Log.w(TAG,
                    "Tried to parse protocolUpdate message but format was incorrect");
        }
    }

    /**
     * Deletes the protocol referenced in the message from the local DB
     *
     * @param protocolID the ID of the protocol to delete
     */
    private void deleteLocalProtocol(int protocolID) {
        // The integer ID is concatenated straight into the selection, so no selection arguments
        // are needed.
        final ContentResolver contentResolver = getApplicationContext().getContentResolver();
        final int deleted = contentResolver.delete(ELabContract.Protocol.getContentUri(),
                "protID" +
                        " = " + protocolID, null);
        // Exactly one deleted row counts as success; zero rows, for example when the protocol was
        // never stored locally, is logged as a failure.
        if (deleted == 1) {
            Log.i(TAG, "Deleted protocol with ID " + protocolID);
        } else {
            Log.w(TAG, "Failed to delete protocol with ID " + protocolID);
        }
    }

    /**
     * Handles user settings update messages from server and actually update user settings
     *
     * @param messageContent The contents of the update notification
     */
    private synchronized void handleUserSettingsUpdateMessage(Map messageContent) {
        // Applies one setting pushed from the server. It is synchronized on the service instance,
        // so two settings messages handled at the same time cannot interleave their writes.
        String setting = (String) messageContent.get("userSettingsKey");
        String newValue = (String) messageContent.get("newValue");
        // Both the key and the new value must be present; otherwise the message is ignored.
        if (setting == null || newValue == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        UserSettings settingEnum = UserSettings.fromString(setting);

        switch (settingEnum) {
            case PRIMARY_GROUP_ID:
                // The old group is read before the new one is stored so the subscription call can
                // move from the old group to the new one; -1 means no group was stored.
                int oldGroupId = settings.getInt("primaryGroupID", -1);
                try {
                    // Parsing comes first, so a bad value leaves both the stored group and the
                    // subscription untouched.
                    int groupID = Integer.parseInt(newValue);
                    ELabAccount.setUserGroupID(this, groupID);
                    ELabRestClient.subscribeToProtocolUpdatesForGroup(getApplicationContext(),
                            oldGroupId, groupID);
                } catch (NumberFormatException e) {
                    Log.w(getClass().getName(),
                            "Invalid groupID specified in notification");
                }
                break;
            case PRIMARY_SUBGROUP_ID:
                try {
                    int groupID = Integer.parseInt(newValue);
                    ELabAccount.setUserSubGroupID(this, groupID);
                } catch (NumberFormatException e) {
                    Log.w(getClass().getName(),
                            "Invalid subGroupID specified in notification");
                }
                break;
            // Date and time format strings are stored exactly as received.
            case DATE_FORMAT:
                ELabAccount.setDateFormat(this, newValue);
                break;
            case TIME_FORMAT:
                ELabAccount.setTimeFormat(this, newValue);
                break;
            // Any other setting key is ignored.
            default:
                // Do nothing
        }
    }

    /**
     * Saves a received notification message in the local database.
     *
     * @param notificationData The message contents
     */
    private void saveNotification(Map notificationData) {
        // Copies the message fields into one row of the local notification table; a missing
        // readDate is stored as an empty string.
        try {
            String id = (String) notificationData.get("notificationID");
            String priority = (String) notificationData.get("priority");
            String scope = (String) notificationData.get("scope");
            String senderName = (String) notificationData.get("senderName");
            String sendDate = (String) notificationData.get("sendDate");
            String message = (String) notificationData.get("message");
            String readDateStr = (String) notificationData.get("readDate");
            readDateStr = (readDateStr == null) ? "" : readDateStr;
            ContentResolver contentResolver = getContentResolver();
            ContentValues dropValues = new ContentValues();
            dropValues.put("notificationID", id);
            dropValues.put("priority", priority);
            dropValues.put("scope", scope);
            // Messages carry only a sender name, so the sender ID is always stored as -1.
            dropValues.put("senderID", -1);
            dropValues.put("senderName", senderName);
            dropValues.put("sendDate", sendDate);
            // Without a sendDate, the current time is used so reverseDate is always filled. Its
            // month and day are not zero-padded, so single-digit values stay one digit.
            final DateTime dt = (sendDate != null && !sendDate.isEmpty()) ?
                    DateTime.parse(sendDate) : DateTime.now();
            dropValues.put("reverseDate",
                    dt.getYear() + "-" + dt.getMonthOfYear() + "-" + dt.getDayOfMonth());
            dropValues.put("message", message);
            dropValues.put("readDate", readDateStr);
            Uri result = contentResolver.insert(ELabContract.ELabNotification.getContentUri(),
                    dropValues);
            // A null URI means the insert did not store the row; only a successful insert is
            // logged.
            if (result != null) {
                Log.i(TAG, "Notification received and stored in local database");
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Error occurred while trying to save notification in local DB", e);
        }
    }

    /**
     * Increments the unread count with a read-then-write, synchronized on this instance so
     * concurrent messages do not lose an increment. apply() writes asynchronously.
     */
    private synchronized void updateUnreadNotificationCounter() {
        SharedPreferences notificationNotReadPreferences =
                getSharedPreferences(
                        "pref_unread_notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor notificationCounterEditor = notificationNotReadPreferences.edit();
        int counter =
                notificationNotReadPreferences.getInt("unread_notification_counter", 0);
        counter++;
        notificationCounterEditor.putInt("unread_notification_counter", counter);
        notificationCounterEditor.apply();
        Intent intent = new Intent("broadcast_gcm_notification_received");
        // setPackage limits the broadcast to this app's own receivers.
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Checks if the user has enabled two-factor authentication for the account.
     *
     * @return <code>true</code> iff two factor authentication has been enabled.
     */
    private boolean getTwoFactorEnabled() {
        // Two-factor auth counts as disabled until the preference is set.
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean(
                "pref_two_factor_auth", false);
    }

    /**
     * Create a notification to be displayed in the notification tray or show the appropriate
     * activity if the notification type requires special handling
     *
     * @param scope   The scope of the notification
     * @param title   The title of the notification
     * @param message The contents of the notification
     */
    private void createNotification(final String scope, final String title,
                                    final String message) {
        // The channel ID is needed on newer Android versions; PRIORITY_MAX is what older versions
        // use to rank the notification.
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"notification_channel_elab");
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        // With two-factor auth disabled, an auth message shows nothing at all. In the foreground,
        // the approval screen opens directly and no notification is posted; in the background,
        // tapping the notification opens it.
        if (scope.equals("auth")) {
            if (!getTwoFactorEnabled()) {
                return;
            }
            Intent authIntent = new Intent(this, TwoFactorApprovalActivity.class);
            // NEW_TASK is required to start an activity from a service context.
            authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (CustomLifecycleHandler.isApplicationInForeground()) {
                startActivity(authIntent);
                return;
            } else {
                final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, authIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(true);
            }
        } else {
            final Intent intent = new Intent(this, NotificationListActivity.class);
            // REORDER_TO_FRONT brings an existing notification list to the front instead of
            // stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            final PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pi);
        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.app_color_accent));
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_elab);
        notificationBuilder.setAutoCancel(true);
        // The group key follows the app variant, so notifications from the two variants are not
        // bundled together.
        if (ELabApplication.isElabInventory(this)) {
            notificationBuilder.setGroup("elabinventory");
        } else {
            notificationBuilder.setGroup("ixrevio");
        }
        notificationBuilder.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        final Notification notification = notificationBuilder.build();
        final NotificationManager notificationManager =
                (NotificationManager)
                        getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed ID 0 makes each new notification replace the one this service posted
            // before.
            notificationManager.notify(0, notification);
        }
    }
}
