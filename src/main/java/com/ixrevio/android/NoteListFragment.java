/*
 * Shows the notes stored in the content provider as a list, newest first, leaving out rows whose
 * localDeleted flag is set. A CursorLoader feeds a SimpleCursorAdapter. Tapping a row or the add
 * button starts NoteEditActivity for a result, and an OK result restarts the loader. A long press
 * starts an action mode whose rename and delete items read the remembered row position, write to
 * the provider, restart the loader and request an immediate notes sync. Pull-to-refresh requests a
 * sync when the network is up. The spinner stops on a sync-finished broadcast, received only
 * between onResume and onPause, or when the offline dialog is closed.
 */
package com.ixrevio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.content.sync.SyncCompleteListener;
import com.ixrevio.android.enums.ElabSyncRequest;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.util.NetUtils;

public class NoteListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The hosting activity, captured in onCreate and used as the context for the adapter, the
     * dialogs, the loader and the content resolver.
     */
    private Context mCtx;
    private ListView listView;
    private View mEmptyView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The filter and receiver are built once in onCreate, then registered in onResume and
     * unregistered in onPause so each registration is paired with one removal.
     */
    private IntentFilter filter;
    private SyncCompleteListener broadcastReceiver;
    /**
     * List position of the long-pressed row, or -1 when no action mode is open. The dialog helpers
     * read it synchronously and copy the note id into a final local, because mode.finish() runs
     * right after them and onDestroyActionMode resets this to -1.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();

        filter = new IntentFilter();
        filter.addAction("broadcast_elab_sync_finished");
        // Reacts only to the sync-finished action by stopping the pull-to-refresh spinner. The
        // null check skips the call when no view has been created yet.
        broadcastReceiver = new SyncCompleteListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null && action.equals("broadcast_elab_sync_finished") && swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
            }
        };

        // Create a new Loader for the note list
        LoaderManager.getInstance(this).initLoader(Constants.LOADER_NOTE_LIST, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_note_list, container, false);

        ImageButton listsBackButton = (ImageButton) fragmentView.findViewById(R.id.notes_list_back_button);
        listsBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).removeFragment();
            }
        });

        // Get the Notes cursor adapter and attach it to the lists listview.
        NoteListAdapter adapter = new NoteListAdapter(mCtx);
        // The adapter starts with no cursor. onLoadFinished casts this list's adapter back to
        // SimpleCursorAdapter and swaps the loaded cursor in.
        listView = (ListView) fragmentView.findViewById(R.id.noteList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            // Open Note edit activity for selected note
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long ID) {
                // ID is the row id the cursor adapter reports for the tapped row, so it is passed
                // straight through as the note id.
                openNoteEditActivity(ID);
            }
        });

        // Long click opens the context action bar - we can either rename or delete the note
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long ID) {
                // The mode is kept so onPause can finish it.
                mActionMode = getActivity().startActionMode(actionModeCallback);
                // Remember the long-pressed row for the rename and delete dialogs.
                // onDestroyActionMode sets it back to -1, so this is set after starting the mode,
                // since starting it finishes any open mode first.
                selectedIndex = position;
                view.setSelected(true);

                // Returning true consumes the long press, so the plain item click does not also
                // open the editor.
                return true;
            }
        });

        swipeContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.container_note_listview_refresh);
        swipeContainer.setOnRefreshListener((new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When online, only a sync is requested and the spinner keeps running until the
                // sync-finished broadcast arrives. When offline, both cancelling the dialog and
                // pressing OK stop the spinner, so it is never left running.
                if(NetUtils.isNetworkAvailable(mCtx)){
                    ELabAccount.triggerImmediateSync(mCtx, true, ElabSyncRequest.NOTES);
                }else{
                    new AlertDialog.Builder(mCtx)
                    .setTitle(R.string.error_title_not_connected)
                    .setMessage(R.string.error_message_not_connected)
                    .setIcon(R.drawable.ic_elab)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            swipeContainer.setRefreshing(false);
                        }})
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            swipeContainer.setRefreshing(false);
                        }})
                    .create()
                    .show();
                }
            }
        }));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {  }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only while the first row is the top visible item, so
                // a swipe down in a scrolled list scrolls it instead of starting a sync.
                swipeContainer.setEnabled(firstVisibleItem == 0);
            }
        });

        ImageButton addNoteButton = (ImageButton) fragmentView.findViewById(R.id.imageview_add_note);
        addNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 means a new note. openNoteEditActivity adds no noteID extra for negative ids.
                openNoteEditActivity(-1);
            }
        });

        mEmptyView = fragmentView.findViewById(R.id.container_empty_list_view);
        ImageView emptyImageView = (ImageView) mEmptyView.findViewById(R.id.imageview_empty_list_image);
        TextView emptyTitleTextView = (TextView) mEmptyView.findViewById(R.id.textview_empty_list_title);
        TextView emptySubitleTextView = (TextView) mEmptyView.findViewById(R.id.textview_empty_list_subtitle);

        emptyImageView.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_note_gray));
        emptyTitleTextView.setText(getResources().getString(R.string.header_empty_note_list));
        emptySubitleTextView.setText(getResources().getString(R.string.description_empty_notes_list));
        // With an empty view set, the ListView toggles mEmptyView itself. onLoadFinished also sets
        // its visibility from the row count.
        listView.setEmptyView(mEmptyView);

        return  fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause.
        getActivity().registerReceiver(broadcastReceiver, filter);
        // Reloads on every resume, so changes written while the fragment was paused show up.
        LoaderManager.getInstance(this).restartLoader(Constants.LOADER_NOTE_LIST, null, this);

        FragmentActivity activity = getActivity();
        // An exact class match, so the navigation highlight is set only when the host is
        // MainActivity itself, not a subclass.
        if(activity != null && activity.getClass() == MainActivity.class){
            ((MainActivity)getActivity()).highlightNavigationButton(NavigationButtonType.NOTES);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the mode here runs onDestroyActionMode, which clears selectedIndex before the
        // screen goes to the background.
        if(mActionMode != null){
            mActionMode.finish();
        }
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the note editor with RESULT_OK reload the list. A cancelled edit
        // leaves the current cursor in place.
        if (requestCode == Constants.ACTIVITY_NOTE_EDIT) {
            // check if note has been edited or added
            if (resultCode == Activity.RESULT_OK) {
                LoaderManager.getInstance(this).restartLoader(Constants.LOADER_NOTE_LIST, null, this);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection hides soft-deleted notes, so a note disappears once deleteNote sets
        // localDeleted to 1 and the loader restarts. Sorting by created descending puts the newest
        // note at position 0.
        CursorLoader returnLoader =  new CursorLoader(mCtx,
                ELabContract.Note.getContentUri(),
                ELabContract.Note.PROJECTION_ALL,
                "localDeleted=0",
                null,
                "created desc");


        return returnLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
        // Visibility follows the row count: 0 rows shows the empty view, and any rows hide it.
        if (data.getCount() > 0){
            mEmptyView.setVisibility(View.GONE);
        }else{
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // swapCursor hands over the new cursor without closing the old one, because the
        // CursorLoader owns and closes the cursors it delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
        // Drops the adapter's reference so it never reads a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    /**
     * Binds the title and created columns to the two text views of each row. The cursor starts as
     * null and is supplied through swapCursor, and flags 0 leaves content observing to the loader.
     */
    private static class NoteListAdapter extends SimpleCursorAdapter {
        NoteListAdapter(final Context context) {
            super(context,
                    R.layout.list_item_note,
                    null,
                    new String[]{"title",
                            "created"
                    },
                    new int[]{
                            R.id.textview_note_title,
                            R.id.textview_note_subtitle

                    }, 0);

            setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor,
                                            int columnIndex) {

                    // Only the created column is formatted, as an abbreviated-month date with
                    // time, from a millisecond timestamp. Returning false for other columns lets
                    // SimpleCursorAdapter bind title as plain text.
                    if(columnIndex == cursor.getColumnIndex("created")){
                        long timeStamp = cursor.getLong(columnIndex);

                        String date = DateUtils.formatDateTime(context, timeStamp, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                        ((TextView)view).setText(date);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Stops the refresh spinner on the sync-finished action like the receiver built in onCreate.
     * It reads swipeContainer directly, so it needs the view to exist.
     */
    public class SyncCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals("broadcast_elab_sync_finished")) {
                swipeContainer.setRefreshing(false);
            }
        }
    }

    /**
     * Set on each long press and finished in onPause.
     */
    private ActionMode mActionMode;

    /**
     * Shows rename and delete for the long-pressed row. onPrepareActionMode returns false because
     * the menu never changes after it is inflated.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.ctx_note_list_item, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            // Each action builds its dialog first, capturing the note id while selectedIndex is
            // still valid, and then finishes the mode, which resets selectedIndex.
            if (itemId == R.id.action_rename_note) {
                showRenameNoteDialog();
                mode.finish();
                return true;
            }
            if (itemId == R.id.action_delete_note) {
                showDeleteNoteDialog();
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectedIndex = -1;
        }

        private void showDeleteNoteDialog(){
            // The row id comes from the list. The adapter's cursor is moved to the same position
            // only to read the title for the confirmation message. If the user cancels, nothing is
            // written.
            final long noteId = listView.getItemIdAtPosition(selectedIndex);
            Cursor cursor = ((CursorAdapter) listView.getAdapter()).getCursor();
            cursor.moveToPosition(selectedIndex);
            String noteTitle = cursor.getString(cursor
                    .getColumnIndex("title"));

            new AlertDialog.Builder(mCtx)
            .setTitle(R.string.dialog_title_delete_note)
            .setMessage(String.format(getResources().getString(R.string.dialog_message_delete_note), noteTitle))
            .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Runs only on OK, using the id captured before the action mode reset
                            // selectedIndex.
                            deleteNote(noteId);

                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
            .create().show();
        }
    };

    private void openNoteEditActivity(long noteID){
        Intent intent = new Intent(mCtx, NoteEditActivity.class);

        // Only non-negative ids are sent, so NoteEditActivity receives no noteID extra for a new
        // note.
        if(noteID >= 0){
            intent.putExtra("noteID", noteID);
        }

        // This request code is the one onActivityResult checks before reloading.
        startActivityForResult(intent, Constants.ACTIVITY_NOTE_EDIT);
    }

    private void showRenameNoteDialog(){
        // Same lookup as the delete dialog: the id goes into a final local, and the cursor is
        // moved to the row to prefill the current title.
        final long noteID = listView.getItemIdAtPosition(selectedIndex);
        Cursor cursor = ((CursorAdapter) listView.getAdapter()).getCursor();
        cursor.moveToPosition(selectedIndex);
        String noteTitle = cursor.getString(cursor
                .getColumnIndex("title"));

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(mCtx);
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_rename_note, null);
        final EditText titleText = (EditText) mView.findViewById(R.id.noteTitleText);
        titleText.setText(noteTitle);
        // Selecting the whole text lets typing replace the old title at once.
        titleText.selectAll();

        Dialog d = new AlertDialog.Builder(mCtx)
        .setTitle(R.string.dialog_title_rename_note)
        .setView(mView)
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newTitle = titleText.getText().toString();
                        updateNoteTitle(noteID, newTitle);
                    }
                })
        .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
        .create();

        // The soft keyboard is asked to show with the dialog. The dialog is shown only when it has
        // a window.
        Window w = d.getWindow();
        if(w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            d.show();
        }
    }

    /**
     * Writes the new title, the current time in milliseconds as lastUpdate, and localUpdated=1 to
     * the single note URI built from its id. It then reloads the list and requests a notes sync.
     * The title is stored exactly as typed, even if empty.
     */
    private void updateNoteTitle(long noteId, String newTitle){
        ContentResolver cr = mCtx.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put("title", newTitle);
        cv.put("lastUpdate", System.currentTimeMillis());
        cv.put("localUpdated", 1);
        Uri updateUri = ContentUris.withAppendedId(ELabContract.Note.getContentUri(), noteId);
        cr.update(updateUri, cv, null, null);
        LoaderManager.getInstance(this).restartLoader(Constants.LOADER_NOTE_LIST, null, this);
        ELabAccount.triggerImmediateSync(mCtx, true, ElabSyncRequest.NOTES);
    }

    /**
     * Soft-deletes by setting localDeleted to 1 instead of removing the row, so onCreateLoader's
     * selection hides it after the restart. It then requests a notes sync.
     */
    private void deleteNote(long noteId){
        ContentResolver cr = mCtx.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put("localDeleted", 1);
        Uri updateUri = ContentUris.withAppendedId(ELabContract.Note.getContentUri(), noteId);
        cr.update(updateUri, cv, null, null);
        LoaderManager.getInstance(this).restartLoader(Constants.LOADER_NOTE_LIST, null, this);
        ELabAccount.triggerImmediateSync(mCtx, true, ElabSyncRequest.NOTES);
    }
}
