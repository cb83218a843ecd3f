/*
 * Shows the locally stored notifications as a list grouped under date headers, and lets the user
 * read, mark as read, delete and filter them by scope. A CursorLoader reads the rows not marked
 * deleted, newest first. onLoadFinished turns them into a mixed list of header Strings and
 * ElabNotification objects, hands it to a new NotificationListAdapter and then applies the scope
 * filters. The filter dialog fragment saves its checkbox states to the "pref_notifications"
 * preferences, and dismissing it makes the activity reread them and refilter. Marking as read and
 * deleting update the content provider, lower the unread counter in "pref_unread_notifications"
 * (never below zero) and broadcast that the counter needs updating, while pull-to-refresh and the
 * batch actions start a notification sync whose finish broadcast stops the refresh spinner.
 */
package com.ixrevio.android.listactivities;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.content.sync.SyncCompleteListener;
import com.ixrevio.android.enums.ElabSyncRequest;
import com.ixrevio.android.interfaces.NotificationFilterCloseListener;
import com.ixrevio.android.inventory.model.ElabNotification;
import com.ixrevio.android.listadapters.NotificationListAdapter;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The activity itself is the loader callback passed to initLoader, and it implements
 * NotificationFilterCloseListener so the filter dialog's onDismiss can call
 * handleFilterDialogConfirm on it.
 */
public class NotificationListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        NotificationFilterCloseListener{

    /**
     * Created anew in every onLoadFinished, so it stays null until the first load has finished.
     * The selection set used by the action-mode methods lives in this adapter.
     */
    private NotificationListAdapter mAdapter;
    /**
     * Display-ordered list of String date headers and ElabNotification rows, where each header
     * sits directly before the first row of its date. It is rebuilt on each load.
     */
    private ArrayList<Object> notificationArray;
    /**
     * Set to this in onCreate so the anonymous listeners and dialogs below can reach a Context
     * without qualifying the outer class.
     */
    Context mCtx;

    private SwipeRefreshLayout mSwipeContainer;
    private ListView mLv;

    /**
     * Toggle state for selectAllNotifications: false means the next call selects everything, and
     * true means it clears. onDestroyActionMode resets it to false.
     */
    private boolean mAllItemsSelected = false;

    /**
     * A true flag means that scope is shown. Each false flag adds its scope keyword to the string
     * that applyNotificationFilters passes to the adapter filter.
     */
    private boolean mDeviceFilter;
    private boolean mJournalFilter;
    private boolean mInventoryFilter;
    private boolean mSupplyFilter;
    private boolean mSystemFilter;

    /**
     * Holds the five filter booleans under the keys read in refreshFilters. The dialog fragment
     * writes them, using the same preference file name.
     */
    SharedPreferences notificationFilterPrefs;

    /**
     * Carries the projection and selection from setUpCursorLoader into onCreateLoader through
     * initLoader.
     */
    private Bundle cursorLoaderArgs;

    /**
     * Matches only the "broadcast_elab_sync_finished" action. The activity uses it together with
     * broadcastReceiver between onResume and onPause.
     */
    private IntentFilter filter;
    private SyncCompleteListener broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.container_notification_listview_refresh);
        mLv = (ListView) findViewById(R.id.listview_notifications);

        // Pull-to-refresh is enabled only while the first row is the first visible item. Elsewhere
        // in the list, a downward swipe scrolls the list instead of starting a refresh.
        mLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0)
                    mSwipeContainer.setEnabled(true);
                else
                    mSwipeContainer.setEnabled(false);
            }
        });
        mCtx = this;
        // A refresh only asks for a notification sync. The spinner keeps turning until the
        // sync-finished broadcast reaches broadcastReceiver, which only listens while the activity
        // is resumed.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh local DB
                ELabAccount.triggerImmediateSync(mCtx,true,new ElabSyncRequest[]{ElabSyncRequest.NOTIFICATIONS});
            }
        });

        notificationFilterPrefs = getSharedPreferences("pref_notifications", 0);
        cursorLoaderArgs = new Bundle();

        filter = new IntentFilter();
        filter.addAction("broadcast_elab_sync_finished");
        // Clears the refreshing state when the sync-finished action arrives. Any other action, or
        // an intent with no action, is ignored.
        broadcastReceiver = new SyncCompleteListener() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action != null){
                    if (action.equals("broadcast_elab_sync_finished")){
                        if (mSwipeContainer != null)
                            mSwipeContainer.setRefreshing(false);
                    }
                }
            }
        };

        // Get filter settings and transfer to variables
        refreshFilters();

        // Fill list with current notifications from local database
        setUpCursorLoader();

        // Tapping a row opens a dialog titled with the scope and showing the message. The position
        // indexes the adapter's current rows, and the row is cast to ElabNotification.
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final ElabNotification notification = (ElabNotification)mAdapter.getItem(position);
                // A scope of exactly "system" is shown as the app name. Every other scope text is
                // used unchanged as the dialog title.
                String scope = notification.getScope().equals("system") ? getString(R.string.app_name) : notification.getScope();

                AlertDialog alertDialog = new AlertDialog.Builder(NotificationListActivity.this)
                        .setTitle(scope)
                        .setMessage(notification.getMessage())
                        .setPositiveButton(R.string.action_mark_as_read, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only an unread notification, one with an empty readDate, is
                                // written, counted and broadcast. Pressing the button on a read
                                // one just closes the dialog.
                                if (notification.getReadDate().isEmpty()){

                                    ContentResolver resolver = getContentResolver();

                                    // Mark current notification as read
                                    DateTime currentDate = new DateTime(DateTimeZone.getDefault());
                                    ContentValues cv = new ContentValues();
                                    // The current time in the default zone goes in as a Joda
                                    // ISO-8601 string. Any non-empty readDate makes the row count
                                    // as read elsewhere in this class.
                                    cv.put("readDate", currentDate.toString());
                                    String where = "notificationID=" + notification.getNotificationID();
                                    // This changes only the local database. Unlike
                                    // markLocalNotificationsAsRead, this path starts no sync.
                                    resolver.update(ELabContract.ELabNotification.getContentUri(), cv, where, null);

                                    // Decrement counter in shared prefs with 1 and broadcast it so the counter can be updated
                                    SharedPreferences prefs =  getSharedPreferences("pref_unread_notifications", 0);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    int notificationCounter = prefs.getInt("unread_notification_counter", 0);
                                    // The counter drops by one only when it is above zero, so it
                                    // never goes negative. At zero, nothing is written, but the
                                    // broadcast below is still sent.
                                    if (notificationCounter > 0){
                                        notificationCounter--;
                                        editor.putInt("unread_notification_counter", notificationCounter);
                                        editor.apply();
                                    }

                                    // Broadcast intent so the counter can be updated
                                    Intent intent = new Intent("broadcast_gcm_notification_counter_needs_update");
                                    sendBroadcast(intent);

                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });

        // Initialize toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_notification_list));

        // In modal multiple-choice mode, a long press starts the ModeCallBack action mode, and
        // checking or unchecking rows updates the adapter's selection set.
        mLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mLv.setMultiChoiceModeListener(new ModeCallBack());

        // The ListView shows this view in place of the rows whenever its adapter is null or empty,
        // which includes the time before the first load finishes.
        View emptyView = findViewById(R.id.container_empty_list_view);

        ImageView emptyImage = (ImageView)emptyView.findViewById(R.id.imageview_empty_list_image);
        TextView emptyTitle = (TextView)emptyView.findViewById(R.id.textview_empty_list_title);
        TextView emptySubtitle = (TextView)emptyView.findViewById(R.id.textview_empty_list_subtitle);

        emptyImage.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_notifications_gray));
        emptyTitle.setText(getResources().getString(R.string.notifications_empty_listview));
        emptySubtitle.setText(getResources().getString(R.string.description_empty_notifications_list));

        mLv.setEmptyView(emptyView);
    }

    /* presses of filter button */
    public void showFilters(View v){
        // The fragment is added with no container and no tag, so it appears only as a dialog. Its
        // onDismiss calls back into handleFilterDialogConfirm.
        DialogFragment filterDialogFragment = new NotificationFilterDialogFragment();
        getSupportFragmentManager().beginTransaction().add(filterDialogFragment,null).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These registration calls must stay paired with the one in onPause, because unregistering
        // a receiver that is not registered throws IllegalArgumentException. A sync that finishes
        // while the activity is paused does not stop the spinner.
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /** ACTIVITY METHODS **/

    // Select or deselect all notifications in the current list of notifications
    public void selectAllNotifications(){
        // Toggles selection. The first call selects every notification in the rows the current
        // filter shows, and skips the String date headers through the
        // cast exception. The next call clears the selection.
        if (!mAllItemsSelected) {
            // The selection is cleared first, so a partial manual selection is replaced rather
            // than added to.
            mAdapter.removeAllSelectedItems();

            // Add all notifications to the selected items set
            for (int i = 0; i < mAdapter.getCount(); i++) {
                Object object = mAdapter.getItem(i);
                try {
                    ElabNotification notification = (ElabNotification) object;
                    mAdapter.addSelectedItem(notification);
                }catch (ClassCastException cce){}
            }
            mAllItemsSelected = true;
        }else{
            mAdapter.removeAllSelectedItems();
            mAllItemsSelected = false;
        }
        // Redraws the rows so they show the adapter's selection. The ListView's own checked
        // positions are not changed here.
        mAdapter.notifyDataSetChanged();
    }

    // Mark all selected notifications as read
    public void markSelectionAsRead(){
        // Works on the adapter's selection set, not the ListView's checked positions. An empty set
        // only shows a toast.
        if (!mAdapter.getSelectedItems().isEmpty()) {
            AlertDialog alertDialog = new AlertDialog.Builder(mCtx)
                    .setMessage(R.string.dialog_mark_all_read)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Retrieve local IDs from selected notifications
                            ArrayList<String> localIds = new ArrayList<>();
                            for (ElabNotification selectedItem : mAdapter.getSelectedItems()) {
                                try {
                                    localIds.add(selectedItem.getNotificationID());
                                } catch (ClassCastException cce) {
                                }
                            }

                            // Unread items are counted from the in-memory objects.
                            // markLocalNotificationsAsRead writes only to the database, so these
                            // readDate values stay as they were loaded.
                            int unreadCount = 0;
                            for (ElabNotification selectedItem : mAdapter.getSelectedItems()) {
                                if (selectedItem.getReadDate().isEmpty())
                                    unreadCount++;
                            }

                            // Update readDate field in db for each selected notification
                            markLocalNotificationsAsRead(localIds);

                            // Decrement counter in shared prefs with amount of read notifications and broadcast update
                            SharedPreferences prefs = getSharedPreferences("pref_unread_notifications", 0);
                            SharedPreferences.Editor editor = prefs.edit();
                            int notificationCounter = prefs.getInt("unread_notification_counter", 0);
                            // Subtracts the number of selected notifications that were unread.
                            // The result is clamped to zero.
                            // Example: counter 3 with 5 unread selected gives a stored 0.
                            notificationCounter = Math.max(0, notificationCounter - unreadCount);
                            editor.putInt("unread_notification_counter", notificationCounter);
                            editor.apply();

                            // Broadcast intent so the counter can be updated
                            Intent intent = new Intent("broadcast_gcm_notification_counter_needs_update");
                            // Any listener can then reread the counter from preferences. The list
                            // itself refreshes through the loader if the provider reports the
                            // change.
                            sendBroadcast(intent);

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        }else{
            // No items to mark as read!
            Toast.makeText(mCtx, "No notifications to mark as read", Toast.LENGTH_SHORT).show();
        }
    }

    // Mark selected notifications as deleted
    public void deleteSelectedNotifications(){
        // Deletion is soft: rows get localDeleted set and are expected to drop out of the loader's
        // selection, and a sync then follows.
        if (!mAdapter.getSelectedItems().isEmpty()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_delete_all_notifications)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentResolver cr = mCtx.getContentResolver();
                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                            // Retrieve local IDs from selected notifications
                            ArrayList<String> localIds = new ArrayList<>();
                            for (ElabNotification selectedItem : mAdapter.getSelectedItems()) {
                                try {
                                    localIds.add(selectedItem.getNotificationID());
                                } catch (ClassCastException cce) {
                                }
                            }

                            int unreadNotificationsCount = 0;
                            // Each selected ID gets one query and one update. The read state comes
                            // from the database row, not from the selected object. For example, 3
                            // selected IDs with 2 unread rows give 3 operations and
                            // unreadNotificationsCount 2.
                            for (int i = 0; i < localIds.size(); i++) {
                                String where = "notificationID=" + localIds.get(i);

                                // Get current notification cursor object to check if it is read or unread
                                Cursor c = cr.query(ELabContract.ELabNotification.getContentUri(), ELabContract.ELabNotification.PROJECTION_ALL, where, null, null);
                                // If the query returns a null cursor, that row is not counted as
                                // unread, but its delete operation is still added.
                                if (c != null){
                                    try {
                                        c.moveToFirst();
                                        ElabNotification notification = ElabNotification.fromCursor(c);

                                        // Update counter if the current notification is unread
                                        if (notification.getReadDate().isEmpty())
                                            unreadNotificationsCount++;
                                    } finally {
                                        c.close();
                                    }
                                }

                                // For every notification: add ContentProviderOperation that will set localDeleted property to true
                                ContentValues cv = new ContentValues();
                                cv.put("localDeleted", true);
                                operations.add(ContentProviderOperation.newUpdate(ELabContract.ELabNotification.getContentUri())
                                        .withSelection(where, null)
                                        .withValues(cv)
                                        .build());
                            }

                            // All updates go to the provider in one applyBatch call. The counter,
                            // the toast and the sync happen only if the batch returns normally. On
                            // either exception the error is only logged, and the dialog still
                            // closes.
                            try {
                                // Execute batch operation
                                ContentProviderResult[] results = cr.applyBatch(ELabContract.AUTHORITY, operations);

                                // Decrement counter in shared prefs with amount of deleted notifications and broadcast update
                                SharedPreferences prefs = getSharedPreferences("pref_unread_notifications", 0);
                                SharedPreferences.Editor editor = prefs.edit();
                                int notificationCounter = prefs.getInt("unread_notification_counter", 0);
                                // Example: a counter of 1 with 2 unread deleted rows gives -1,
                                // which the next line clamps to 0.
                                notificationCounter = notificationCounter - unreadNotificationsCount;
                                notificationCounter = notificationCounter < 0 ? 0 : notificationCounter;
                                editor.putInt("unread_notification_counter", notificationCounter);
                                editor.apply();

                                Intent intent = new Intent("broadcast_gcm_notification_counter_needs_update");
                                mCtx.sendBroadcast(intent);

                                // results has one entry per operation, so the toast shows the
                                // number of selected IDs, not a count of changed rows.
                                Toast.makeText(mCtx, results.length + " notifications deleted", Toast.LENGTH_SHORT).show();

                                // Refresh local DB
                                ELabAccount.triggerImmediateSync(mCtx,true,new ElabSyncRequest[]{ElabSyncRequest.NOTIFICATIONS});
                            } catch (RemoteException e) {
                                Log.e(getClass().getSimpleName(), "RemoteException: " + e.getMessage());
                            } catch (OperationApplicationException e) {
                                Log.e(getClass().getSimpleName(), "OperationApplicationException: " + e.getMessage());
                            }

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        }else{
            // No items to delete!
            Toast.makeText(mCtx, "No notifications to delete", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes a View so it can be wired as a click handler. overridePendingTransition comes after
     * finish, so the activity leaves with the slide-out-bottom animation.
     */
    public void finishActivity(View v){
        finish();
        overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
    }

    /**
     * Finishes directly without calling super, so the back key uses the same exit animation as
     * finishActivity.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
    }

    @Override
    public void handleFilterDialogConfirm(DialogInterface dialogInterface) {
        applyNotificationFilters();
    }

    /** MISCELLANEOUS METHODS **/

    // Get and set device filters from shared preferences and store in local variables
    private void refreshFilters(){
        // Each key defaults to true, so with nothing stored, every scope is shown.
        mDeviceFilter = notificationFilterPrefs.getBoolean("device_notification_filter_preference", true);
        mJournalFilter = notificationFilterPrefs.getBoolean("application_journal_filter_preference", true);
        mInventoryFilter = notificationFilterPrefs.getBoolean("application_inventory_filter_preference", true);
        mSupplyFilter = notificationFilterPrefs.getBoolean("supplies_notification_filter_preference", true);
        mSystemFilter = notificationFilterPrefs.getBoolean("system_notification_filter_preference", true);
    }

    private void setUpCursorLoader(){

        // Put which fields and selection while building the DB query
        cursorLoaderArgs.putStringArray("projection", ELabContract.ELabNotification.PROJECTION_ALL);
        // Only rows whose localDeleted column compares equal to the text 'false' are loaded.
        cursorLoaderArgs.putString("selection", "localDeleted = 'false'");
        // If a loader with this id already exists, initLoader reuses it instead of creating a new
        // one, and any cursor it already has is delivered to onLoadFinished.
        getLoaderManager().initLoader(Constants.LOADER_NOTIFICATIONS, cursorLoaderArgs, this);
    }

    /**
     * Rereads the flags, builds a pipe-joined list of hidden scopes and hands it to the adapter's
     * Filter, whose filtering runs asynchronously.
     */
    private void applyNotificationFilters(){

        // Get saved filter values from shared preferences and set them to their respective variables
        refreshFilters();

        // Compile filter string and apply them to filter the listview adapter
        String filterString = "";
        // Example: device and system off gives "device|system", supplies alone off gives
        // "supplies|" with a trailing pipe, and all on gives an empty string.
        if (!mDeviceFilter)
            filterString += "device|";
        if (!mJournalFilter)
            filterString += "journal|";
        if (!mInventoryFilter)
            filterString += "inventory|";
        if (!mSupplyFilter)
            filterString += "supplies|";
        if (!mSystemFilter)
            filterString += "system";

        mAdapter.getFilter().filter(filterString);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Fill string array with which fields to get
        String[] projection = args.getStringArray("projection");
        String selection = args.getString("selection");

        // Sort DB objects on sendDate in descending order (newest on top)
        return new CursorLoader(
                mCtx,
                ELabContract.ELabNotification.getContentUri(),
                projection,
                selection,
                null,
                "sendDate DESC ");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The list is rebuilt from scratch on every delivered cursor.
        notificationArray = new ArrayList<>();
        // The cursor is moved to the first row once and then advanced getCount times, so an empty
        // cursor leaves an empty list.
        cursor.moveToFirst();
        String lastDate = "";

        for (int i = 0; i < cursor.getCount(); i++) {
            String notificationID = cursor.getString(cursor.getColumnIndex("notificationID"));
            String priority = cursor.getString(cursor.getColumnIndex("priority"));
            String scope = cursor.getString(cursor.getColumnIndex("scope"));
            int senderID = cursor.getInt(cursor.getColumnIndex("senderID"));
            String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
            String sendDate = cursor.getString(cursor.getColumnIndex("sendDate"));
            String reverseDate = cursor.getString(cursor.getColumnIndex("reverseDate"));
            String message = cursor.getString(cursor.getColumnIndex("message"));
            String readDate = cursor.getString(cursor.getColumnIndex("readDate"));
            int remoteRead = cursor.getInt(cursor.getColumnIndex("remoteRead"));
            int localDeleted = cursor.getInt(cursor.getColumnIndex("localDeleted"));

            // reverseDate is not stored in the object. It is used only below, to choose the
            // header.
            ElabNotification notification = new ElabNotification(notificationID, priority, scope, senderID, senderName, sendDate, message, readDate, remoteRead, localDeleted);

            // Create date objects for comparison for today and yesterday
            DateTime currentTime = new DateTime(DateTimeZone.getDefault());
            DateTime yesterdayTime = new DateTime(DateTimeZone.getDefault()).minusDays(1);
            String currentDate = currentTime.getYear() + "-" + currentTime.getMonthOfYear() + "-" + currentTime.getDayOfMonth();
            String yesterday = yesterdayTime.getYear() + "-" + yesterdayTime.getMonthOfYear() + "-" + yesterdayTime.getDayOfMonth();

            // Rows from today and from yesterday each get one header, found with contains. Other
            // dates get a header whenever reverseDate differs from lastDate. Example: dates today,
            // today, D1, D1, D2 give Today, n1, n2, D1, n3, n4, D2, n5.
            if (currentDate.equals(reverseDate)) {
                if (notificationArray.contains("Today"))
                    notificationArray.add(notification);
                else {
                    notificationArray.add("Today");
                    notificationArray.add(notification);
                }
            }else if (yesterday.equals(reverseDate)) {
                if (notificationArray.contains("Yesterday"))
                    notificationArray.add(notification);
                else {
                    notificationArray.add("Yesterday");
                    notificationArray.add(notification);
                }
            } else {
                // Add as new date element only if the previous notification does not have the same date
                if (!lastDate.equals(reverseDate)) {
                    notificationArray.add(reverseDate);
                    notificationArray.add(notification);
                    lastDate = reverseDate;
                } else {
                    notificationArray.add(notification);
                }
            }
            cursor.moveToNext();
        }

        // Instantiate the adapter
        mAdapter = new NotificationListAdapter(mCtx, notificationArray);

        // Add the adapter to the listview
        mLv.setAdapter(mAdapter);

        // Filtering runs right after the adapter is set, so the new list shows only the enabled
        // scopes.
        applyNotificationFilters();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the ListView's adapter is cleared, so the list shows its empty view. mAdapter still
        // refers to the old adapter.
        mLv.setAdapter(null);
    }

    // Batch update read date of all local notifications in local db to updated date per set of IDs
    private void markLocalNotificationsAsRead(ArrayList<String> localIds){

        ContentResolver cr = getContentResolver();
        DateTime currentDate = new DateTime(DateTimeZone.getDefault());
        ContentValues cv = new ContentValues();
        cv.put("readDate", currentDate.toString());
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (int i = 0; i < localIds.size(); i++) {
            String where = "notificationID=" + localIds.get(i);
            operations.add(ContentProviderOperation.newUpdate(ELabContract.ELabNotification.getContentUri())
                    .withValue("readDate", currentDate.toString())
                    .withSelection(where, null)
                    .build());
        }
        try {
            // Failures are logged here and not rethrown, so markSelectionAsRead goes on to lower
            // the counter either way.
            cr.applyBatch(ELabContract.AUTHORITY, operations);

            // Refresh local DB
            ELabAccount.triggerImmediateSync(mCtx,true,new ElabSyncRequest[]{ElabSyncRequest.NOTIFICATIONS});
        } catch (RemoteException e) {
            Log.e(getClass().getSimpleName(), "RemoteException: " + e.getMessage());
        } catch (OperationApplicationException e) {
            Log.e(getClass().getSimpleName(), "OperationApplicationException: " + e.getMessage());
        }
    }

    /* DIALOG FRAGMENT CLASSES */

    public static class NotificationFilterDialogFragment extends DialogFragment{

        /**
         * Copies of the activity's filter flags, loaded in onCreate, changed by Apply and saved by
         * applyNewNotificationFilters. The class is static nested, so the framework can recreate
         * the fragment without an outer instance.
         */
        private boolean mDeviceFilter;
        private boolean mJournalFilter;
        private boolean mInventoryFilter;
        private boolean mSupplyFilter;
        private boolean mSystemFilter;

        /**
         * Rows inflated in onCreateView. Apply reads each row's checkbox and title from these.
         */
        private ArrayList<LinearLayout> filterItemList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity is attached by onCreate, so getActivity can reach the shared
            // preferences here.
            getNotificationFilters();
            filterItemList = new ArrayList<>();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_dialog_notification_filters, container, false);

            LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.container_dialog_notification_filters);
            Button applyButton = (Button)v.findViewById(R.id.button_apply_notification_filter);
            Button dismissButton = (Button)v.findViewById(R.id.button_dismiss_notification_filter_dialog);

            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Set the filter fields equal to the CheckBox isChecked() values of every filter item
                    for (LinearLayout filterItem : filterItemList) {
                        CheckBox checkBox = (CheckBox) filterItem.findViewById(R.id.checkbox_notification_filter);
                        TextView filterItemTitle = (TextView) filterItem.findViewById(R.id.textview_notification_filter_title);

                        String filterName = filterItemTitle.getText().toString();
                        switch (filterName) {
                            case "Devices":
                                mDeviceFilter = checkBox.isChecked();
                                break;
                            case "Inventory":
                                mInventoryFilter = checkBox.isChecked();
                                break;
                            case "Journal":
                                mJournalFilter = checkBox.isChecked();
                                break;
                            case "Supplies":
                                mSupplyFilter = checkBox.isChecked();
                                break;
                            case "System":
                                mSystemFilter = checkBox.isChecked();
                                break;
                        }
                    }

                    // Saving happens before dismiss. SharedPreferences.apply updates memory at
                    // once, so applyNotificationFilters, reached through onDismiss, reads the new
                    // values.
                    applyNewNotificationFilters(); // Save these fields to the SharedPreferences

                    dismiss();
                }
            });

            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing without saving still triggers onDismiss, so the activity refilters
                    // with the unchanged preferences.
                    dismiss();
                }
            });

            // Create filter list from string resources
            ArrayList<String> notificationFilters;
            // The isElabInventory boolean resource selects four scopes, with no Journal. Otherwise
            // all five are listed.
            if(getResources().getBoolean(R.bool.isElabInventory)){
                notificationFilters = new ArrayList<>();
                notificationFilters.add(getResources().getString(R.string.notification_filter_devices));
                notificationFilters.add(getResources().getString(R.string.notification_filter_inventory));
                notificationFilters.add(getResources().getString(R.string.notification_filter_supplies));
                notificationFilters.add(getResources().getString(R.string.notification_filter_system));
            }else{
                notificationFilters = new ArrayList<>();
                notificationFilters.add(getResources().getString(R.string.notification_filter_devices));
                notificationFilters.add(getResources().getString(R.string.notification_filter_inventory));
                notificationFilters.add(getResources().getString(R.string.notification_filter_journal));
                notificationFilters.add(getResources().getString(R.string.notification_filter_supplies));
                notificationFilters.add(getResources().getString(R.string.notification_filter_system));
            }

            for (String filter : notificationFilters) {

                // Inflate notification filter item layout
                LinearLayout filterItem = (LinearLayout) inflater.inflate(R.layout.item_notification_filter, container, false);
                CheckBox checkBox = (CheckBox) filterItem.findViewById(R.id.checkbox_notification_filter);
                TextView filterItemTitle = (TextView) filterItem.findViewById(R.id.textview_notification_filter_title);

                // Set the checkbox state from the stored filter value
                switch (filter) {
                    case "Devices":
                        checkBox.setChecked(mDeviceFilter);
                        break;
                    case "Inventory":
                        checkBox.setChecked(mInventoryFilter);
                        break;
                    case "Journal":
                        checkBox.setChecked(mJournalFilter);
                        break;
                    case "Supplies":
                        checkBox.setChecked(mSupplyFilter);
                        break;
                    case "System":
                        checkBox.setChecked(mSystemFilter);
                        break;
                }

                filterItemTitle.setText(filter);

                // Add notification filter item to filterItemList and to parent layout
                filterItemList.add(filterItem);
                linearLayout.addView(filterItem);
            }

            return v;
        }

        /**
         * Writes all five flags under the keys the activity reads in refreshFilters. apply writes
         * to disk asynchronously.
         */
        private void applyNewNotificationFilters(){
            SharedPreferences sp = getActivity().getSharedPreferences("pref_notifications", 0);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean("device_notification_filter_preference", mDeviceFilter);
            editor.putBoolean("application_journal_filter_preference", mJournalFilter);
            editor.putBoolean("application_inventory_filter_preference", mInventoryFilter);
            editor.putBoolean("supplies_notification_filter_preference", mSupplyFilter);
            editor.putBoolean("system_notification_filter_preference", mSystemFilter);

            editor.apply();
        }

        /**
         * Reads the same five keys, each defaulting to true like refreshFilters.
         */
        private void getNotificationFilters(){
            SharedPreferences sp = getActivity().getSharedPreferences("pref_notifications", 0);

            mDeviceFilter = sp.getBoolean("device_notification_filter_preference", true);
            mJournalFilter = sp.getBoolean("application_journal_filter_preference", true);
            mInventoryFilter = sp.getBoolean("application_inventory_filter_preference", true);
            mSupplyFilter = sp.getBoolean("supplies_notification_filter_preference", true);
            mSystemFilter = sp.getBoolean("system_notification_filter_preference", true);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Apply, Cancel, back and outside touches all reach here. The instanceof check keeps
            // the call inert if the host activity does not implement the listener.
            FragmentActivity activity = getActivity();
            if (activity instanceof NotificationFilterCloseListener) {
                ((NotificationFilterCloseListener)activity).handleFilterDialogConfirm(dialog);
            }
        }
    }

    /**
     * An inner class, so it can reach mSwipeContainer. It reacts only to the sync-finished action
     * and ignores a null action.
     */
    public class SyncCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null){
                if (action.equals("broadcast_elab_sync_finished")){
                    // Stop showing the refresh progress indicator
                    mSwipeContainer.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Keeps the adapter's selection set in step with the ListView's modal check events and routes
     * the action menu items to the activity's methods.
     */
    private class ModeCallBack implements ListView.MultiChoiceModeListener{
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked ) {
            // position is a row of the list shown, the adapter's filtered one.
            if (checked)
                mAdapter.addSelectedItem((ElabNotification) mAdapter.getItem(position));
            else
                mAdapter.removeSelectedItem((ElabNotification) mAdapter.getItem(position));
            // Redraws the rows so the changed selection state is shown right away.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.notifications_selected_actions, menu);
            // The adapter keeps this mode until onDestroyActionMode passes null.
            mAdapter.setActionMode(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_select_all_notifications) {
                selectAllNotifications();
            } else if (itemId == R.id.action_mark_notifications_as_read) {
                markSelectionAsRead();
            } else if (itemId == R.id.action_delete_notifications) {
                deleteSelectedNotifications();
            }
            // Returns false for every item, and the mode is not finished here, so the selection
            // remains while the confirmation dialogs are open.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode drops the adapter's selection and resets the select-all toggle, so
            // the next mode starts with nothing selected.
            mAdapter.setActionMode(null);
            mAdapter.removeAllSelectedItems();
            mAllItemsSelected = false;
        }
    }
}
