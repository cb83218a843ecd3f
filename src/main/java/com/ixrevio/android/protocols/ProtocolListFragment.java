/*
 * Shows the protocols of one scope (user, group or public) from the local content provider through
 * a cursor loader, and switches to server search results when the parent pager submits a query.
 * The scope comes from the fragment arguments in onCreateView and drives both the loader's
 * selection and the search request. Pulling to refresh starts a protocol sync, and the receiver
 * registered in onResume and removed in onPause reloads the local list when the sync-finished
 * broadcast arrives. Search pages are collected into one shared list and given to the adapter once
 * complete. Tapping a row opens the protocol viewer, and in section-selection mode its result goes
 * to a weakly held listener.
 */
package com.ixrevio.android.protocols;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrevio.android.Constants;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.content.sync.SyncCompleteListener;
import com.ixrevio.android.enums.ElabSyncRequest;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.enums.ProtocolScope;
import com.ixrevio.android.inventory.model.ElabProtocol;
import com.ixrevio.android.inventory.model.MeasurementUnit;
import com.ixrevio.android.listadapters.ProtocolAdapter;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.ixrevio.android.protocols.interfaces.ProtocolSelectionListener;
import com.ixrevio.android.util.ELabUtils;
import com.ixrevio.android.util.NetUtils;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, so the protocols loader started in retrieveLocalProtocols
 * reports back to onCreateLoader and onLoadFinished here.
 */
public class ProtocolListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ProtocolListFragment";

    /**
     * Page size for server searches; page 0 and every follow-up page request this many records.
     */
    private static final int PROTOCOL_RECORD_LIMIT = 500;
    /**
     * Read only in onActivityResult; if it is null or its referent has been collected, a selected
     * protocol is dropped and the back stack is left alone.
     */
    WeakReference<ProtocolSelectionListener> mSelectionListener;
    private View mEmptyView;
    private Context mCtx;
    private SwipeRefreshLayout mSwipeContainer;
    private ProtocolListAdapter mProtocolListAdapter;
    /**
     * Set true by a non-empty query and false by an empty query or a refresh; it reaches the
     * adapter only when a query is submitted.
     */
    private boolean searchActive = false;
    /**
     * Stays -1 when no ID is stored until retrieveUserData stores one, so a USER-scope load
     * created before that response filters on userID -1.
     */
    private int userID = 0;
    /**
     * Accumulates search results across pages; cleared only when a page-0 request starts.
     */
    private ArrayList<ElabProtocol> mFilteredProtocolListArray = new ArrayList<ElabProtocol>();
    /**
     * The latest query searched for. Pages of an earlier query that arrive later are dropped.
     */
    private String mSearchQuery;
    private IntentFilter mFilter;
    private SyncCompleteListener broadcastReceiver;
    private ProtocolScope mActiveProtocolScope;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();

        // -1 is the default for a missing preference and triggers a fetch of the user record from
        // the server.
        userID = PreferenceManager.getDefaultSharedPreferences(mCtx).getInt("userID", -1);
        if (userID == -1) {
            retrieveUserData();
        }

        // Add a listener to the ProtocolViewPager (if it exists), so that the
        // query text triggers a protocol search.
        if (getParentFragment() instanceof ProtocolViewPager) {
            ((ProtocolViewPager) getParentFragment()).setProtocolSearchQueryListener(new ProtocolViewPager.ProtocolSearchQueryListener() {
                // Each submit carries the scope of the tab it came from, so only the fragment
                // showing that scope runs the search.
                @Override
                public void onQueryTextSubmit(String query, ProtocolScope scope) {
                    // ensure we're handling the correct tab
                    if(scope.equals(mActiveProtocolScope)) {
                        // An empty query leaves search mode without sending any request.
                        if (!query.isEmpty()) {
                            searchActive = true;
                            // Stored before the request goes out so that the response handlers can
                            // compare against it and drop pages of older queries.
                            mSearchQuery = query;
                            // Starting at page 0 makes onStart clear the results of any earlier
                            // search.
                            searchProtocols(query, 0, PROTOCOL_RECORD_LIMIT);
                        } else searchActive = false;
                        mProtocolListAdapter.setSearchActive(searchActive);
                    }
                }
            });
        }

        // register for onSync completed events
        mFilter = new IntentFilter();
        // Only this action is registered, and onReceive checks it again before reloading.
        mFilter.addAction("broadcast_elab_sync_finished");
        broadcastReceiver = new SyncCompleteListener() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {

                    // Without inflated views there is no spinner to stop and no list to reload, so
                    // the broadcast is ignored.
                    if (mSwipeContainer == null) {
                        return;
                    }

                    // The spinner is stopped for any intent that has an action, before the action
                    // itself is compared.
                    mSwipeContainer.setRefreshing(false);

                    if (intent.getAction().equals("broadcast_elab_sync_finished")) {
                        // Reloads the local list for the scope this fragment shows, so protocols
                        // fetched by the sync appear.
                        retrieveLocalProtocols(mActiveProtocolScope);
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_protocol_list, container, false);

        // Must run before the first load, because onLoadFinished uses the adapter, the empty view
        // and the swipe container created there.
        setUpViews(view);

        Bundle args = getArguments();
        if(args != null)  {
            // The scope has to be known before retrieveLocalProtocols below, since the loader
            // selection and later searches both read it.
            String protString = args.getString("activeProtocolFilter");
            if(protString != null) mActiveProtocolScope = ProtocolScope.fromString(protString);
        }

        retrieveLocalProtocols(mActiveProtocolScope);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity act = getActivity();
        if (act != null) {
            // Paired with the unregister in onPause, so a sync that finishes while the fragment is
            // paused does not trigger a reload.
            act.registerReceiver(broadcastReceiver, mFilter);
            // Compares the exact class, so a subclass of MainActivity does not get the navigation
            // highlight.
            if (act.getClass() == MainActivity.class) {
                ((MainActivity) getActivity()).highlightNavigationButton(NavigationButtonType.PROTOCOLS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity act = getActivity();
        if (act != null) {
            act.unregisterReceiver(broadcastReceiver);
        }
    }

    private void setUpViews(View view) {
        // Find and setup the swipecontainer
        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.container_protocol_listview_refresh);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A sync is only requested with a network; otherwise the dialog explains why and
                // its OK button stops the spinner.
                if (NetUtils.isNetworkAvailable(mCtx)) {
                    // Leaves search mode; the sync-finished broadcast then reloads the local list.
                    searchActive = false;
                    triggerProtocolSync();
                } else {
                    new AlertDialog.Builder(mCtx)
                            .setTitle(R.string.error_title_not_connected)
                            .setMessage(R.string.error_message_not_connected)
                            .setIcon(R.drawable.ic_elab)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    mSwipeContainer.setRefreshing(false);
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_protocols);
        mEmptyView = view.findViewById(R.id.container_empty_list_view);

        // Starts without a cursor; the first onLoadFinished supplies one.
        mProtocolListAdapter = new ProtocolListAdapter(mCtx, null);
        recyclerView.setAdapter(mProtocolListAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(mCtx);
        recyclerView.setLayoutManager(llm);
        // Dividers follow the layout manager's orientation, which is vertical by default.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation()));

        // The empty view's image and text are set once here; onLoadFinished only toggles its
        // visibility.
        ImageView iV = (ImageView) mEmptyView.findViewById(R.id.imageview_empty_list_image);
        TextView tvTitle = (TextView) mEmptyView.findViewById(R.id.textview_empty_list_title);
        TextView tvSubTitle = (TextView) mEmptyView.findViewById(R.id.textview_empty_list_subtitle);

        iV.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_protocols_gray));
        tvTitle.setText(getResources().getString(R.string.listview_protocols_empty));
        tvSubTitle.setText(getResources().getString(R.string.listview_protocols_empty_subtitle));
    }


    /**
     * Searches the server for protocols on and including the given page of results, and adds the results to this fragment's array of protocols.
     *
     * @param query       The query to search for
     * @param page        The page of results to include in the search
     * @param recordCount The maximum amount of records to fetch
     */
    private void searchProtocols(final String query, final int page, final int recordCount) {
        // The scope is read at call time, so follow-up pages use whatever tab scope is current
        // when they are requested.
        ELabRestClient.searchProtocols(mCtx, mActiveProtocolScope, query, page, recordCount, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onStart() {
                // If a new search is started reset the array
                if (page == 0) {
                    // Only page 0 clears, so later pages of the same query append to what is
                    // already collected.
                    mFilteredProtocolListArray.clear();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // For example, if "ab" is submitted while pages for "a" are still arriving, the
                // "a" pages are ignored here.
                if (!query.equals(mSearchQuery)) {
                    return;
                }
                try {
                    // A plain array response carries no paging fields, so its items are appended
                    // and shown at once with no follow-up request.
                    handleRemoteProtocols(response);
                    mProtocolListAdapter.setSearchData(mFilteredProtocolListArray);
                    mProtocolListAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    // Parsing failures in the array form are reported to the user, unlike the
                    // object form below, which only logs them.
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.error_message_json_parsing_failed));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!query.equals(mSearchQuery)) {
                    return;
                }
                try {
                    // Any missing paging field throws JSONException, which is only logged, so the
                    // adapter keeps its previous search data.
                    int currentPage = response.getInt("currentPage");
                    int totalRecords = response.getInt("totalRecords");
                    JSONArray responseData = response.getJSONArray("data");
                    handleRemoteProtocols(responseData);
                    // Paging rule: keep requesting the next page while fewer items have been
                    // collected than the server's totalRecords and the last page was not empty,
                    // and refresh the adapter only once everything has arrived. For example, with
                    // 1200 records and pages of 500, pages 0, 1 and 2 are fetched, and the list
                    // updates once at 1200 items.
                    if (responseData.length() > 0 && mFilteredProtocolListArray.size() < totalRecords) {
                        // The next page number comes from the server's currentPage rather than the
                        // local page argument.
                        searchProtocols(query, currentPage + 1, PROTOCOL_RECORD_LIMIT);
                    } else {
                        mProtocolListAdapter.setSearchData(mFilteredProtocolListArray);
                        mProtocolListAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data", e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A 403 gets its own permission dialog; every other failure is left to the base
                // handler.
                if (statusCode == 403) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_permission_denied), getResources().getString(R.string.dialog_message_permission_denied));
                } else {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    private void handleRemoteProtocols(JSONArray protArray) throws JSONException {
        // Units are loaded once per page and shared by every protocol parsed from that page.
        List<MeasurementUnit> measurementUnits = ELabUtils.getMeasurementUnits(mCtx);
        ElabProtocol protocol;
        for (int i = 0; i < protArray.length(); i++) {
            protocol = ElabProtocol.fromJSON((JSONObject) protArray.get(i), measurementUnits);
            // Items are appended without checking for duplicates, so the list order matches the
            // order pages arrive.
            mFilteredProtocolListArray.add(protocol);
        }
    }

    private void retrieveLocalProtocols(ProtocolScope protocolScope) {
        Bundle loadBundle = new Bundle();
        // The scope travels as a string; onCreateLoader parses it back with
        // ProtocolScope.fromString.
        loadBundle.putString("protocolScope", protocolScope.toString());
        // initLoader reuses an existing loader with this id instead of restarting it, so the
        // bundle only takes effect when the loader is first created.
        getLoaderManager().initLoader(Constants.LOADER_PROTOCOLS, loadBundle, this);
    }

    private void triggerProtocolSync() {
        // Requests only the protocol part of the sync; completion is reported through the
        // broadcast handled in onCreate.
        ELabAccount.triggerImmediateSync(mCtx, true, new ElabSyncRequest[]{ElabSyncRequest.PROTOCOLS});
    }

    private void retrieveUserData() {
        ELabRestClient.getUserInfo(mCtx, ELabAccount.getAuthToken(mCtx), false, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A bad status throws HttpResponseException, which is logged, leaving userID
                    // and the stored preference unchanged.
                    ELabRestClient.checkStatusCode(statusCode);
                    SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(mCtx).edit();
                    JSONObject jsonUser = response.getJSONObject("user");
                    // Updating the field and the preference means the next onCreate finds the ID
                    // and skips this request.
                    userID = jsonUser.getInt("userID");
                    preferences.putInt("userID", userID);
                    // apply writes the preference asynchronously, while the in-memory userID is
                    // already updated.
                    preferences.apply();
                } catch (HttpResponseException e) {
                    Log.e(this.getClass().getName(), e.getMessage());
                } catch (Exception e) {
                    Log.e(this.getClass().toString(), e.getMessage());
                }
            }
        });
    }

    private void showFailureDialog(String title, String message) {
        // Uses the activity captured in onCreate; the OK button only dismisses the dialog.
        new AlertDialog.Builder(mCtx)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_elab)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the section-selection request code is handled; other results are ignored.
        switch (requestCode) {
            case Constants.ACTIVITY_REQUEST_SELECT_PROTOCOL_FOR_SECTION:
                // The result data is read only on RESULT_OK, so a cancelled viewer changes
                // nothing.
                if (resultCode == Activity.RESULT_OK && mSelectionListener != null) {
                    String cFormHTML = data.getStringExtra("protHTML");
                    HashMap protVars = (HashMap) data.getSerializableExtra("protVars");
                    try {
                        // mCtx is the hosting activity; if it is not an AppCompatActivity the cast
                        // fails and the selection is only logged.
                        FragmentManager fm = ((AppCompatActivity) mCtx).getSupportFragmentManager();

                        // Both the listener and the fragment manager must be present, otherwise
                        // the selection is skipped and no screen is closed.
                        if (mSelectionListener.get() != null && fm != null) {
                            mSelectionListener.get().onSelectProtocol(cFormHTML, protVars);
                            // Pops every back stack entry up to and including the one named
                            // selectProtForSection, which closes the selection flow.
                            fm.popBackStack("selectProtForSection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    } catch (ClassCastException ex) {
                        Log.e(TAG, "Failed to cast context to AppCompatActivity", ex);
                    }
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        Uri baseUri = ELabContract.Protocol.getContentUri();
        // -1 is used when no primary group is stored, so a GROUP load then filters on groupID -1.
        int primaryGroupId = PreferenceManager.getDefaultSharedPreferences(mCtx).getInt("primaryGroupID", -1);

        String protocolScopeString = args.getString("protocolScope");
        // A missing scope is replaced by an empty string, and that is passed to fromString.
        if (protocolScopeString == null) {
            Log.w(TAG, "Attempted to create loader but no protocolScope was supplied");
            protocolScopeString = "";
        }

        ProtocolScope protocolScope = ProtocolScope.fromString(protocolScopeString);


        // A scope not listed here leaves selection null, so the query returns every protocol row.
        switch (protocolScope) {
            case USER:
                selection = "userID=?";
                selectionArgs = new String[]{String.valueOf(userID)};
                break;
            case GROUP:
                selection = "groupID=?";
                selectionArgs = new String[]{String.valueOf(primaryGroupId)};
                break;
            case PUBLIC:
                // Show public protocols.
                selection = "isPublic=1";
                break;
        }

        // Rows are sorted by name regardless of letter case.
        return new CursorLoader(mCtx, baseUri, ELabContract.Protocol.PROJECTION_ALL, selection, selectionArgs, "name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The cursor is always handed to the adapter. An empty result also shows the empty view.
        if (cursor.moveToFirst()) {
            // Hides the empty view only when the cursor has at least one row.
            mEmptyView.setVisibility(View.GONE);
            mProtocolListAdapter.changeCursor(cursor);

            // The refresh is posted to the UI thread only while the fragment is attached to an
            // activity.
            if (getActivity() != null && this.isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProtocolListAdapter.notifyDataSetChanged();
                    }
                });
            }

        } else {
            mProtocolListAdapter.changeCursor(cursor);
            mEmptyView.setVisibility(View.VISIBLE);
        }

        // Any finished load ends a pull-to-refresh spinner, including one started by a sync.
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * This class extends the ProtocolAdapter and overrides the necessary methods to bind the specific data set to a ProtocolViewHolder.
     */
    public class ProtocolListAdapter extends ProtocolAdapter<ProtocolViewHolder> {

        private Context mCtx;

        /**
         * The cursor goes to the base adapter; the fragment passes null and supplies the real
         * cursor in onLoadFinished.
         */
        ProtocolListAdapter(Context ctx, Cursor c) {
            super(c);
            mCtx = ctx;
        }

        @Override
        public ProtocolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_protocol, parent, false);
            // Each holder gets the fragment's activity, which it uses to start the protocol
            // viewer.
            return new ProtocolViewHolder(mCtx, view);
        }

        @Override
        public void onBindViewHolder(ProtocolViewHolder holder, Cursor cursor) {
            // Builds a protocol from the cursor row the base adapter supplies for this holder's
            // position.
            holder.bindData(ElabProtocol.fromCursor(cursor));
        }

        @Override
        public void onBindViewHolder(ProtocolViewHolder holder, ElabProtocol elabProtocol) {
            // Used for server search items, which are already parsed into ElabProtocol objects.
            holder.bindData(elabProtocol);
        }
    }

    /**
     * Declared as an inner class so that clicks can read the fragment's arguments and start
     * activities for the fragment's result.
     */
    private class ProtocolViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ElabProtocol protocol;
        private TextView protocolTitle;

        private Context mCtx;

        ProtocolViewHolder(Context ctx, View itemView) {
            super(itemView);
            mCtx = ctx;
            protocolTitle = (TextView) itemView.findViewById(R.id.textview_protocol_name);
            itemView.setOnClickListener(this);
        }

        void bindData(ElabProtocol protocol) {
            // The bound protocol is kept so that onClick can pass its IDs to the viewer.
            this.protocol = protocol;
            protocolTitle.setText(this.protocol.getName());
        }

        @Override
        public void onClick(View v) {

            Intent protViewerIntent = new Intent(mCtx, ProtocolViewerActivity.class);
            // The viewer receives both the protocol ID and the version ID, so the bound version is
            // the one opened.
            protViewerIntent.putExtra("protocolID", protocol.getProtID());
            protViewerIntent.putExtra("protocolVersionID", protocol.getProtVersionID());

            Bundle b = getArguments();

            // A missing launch key defaults to an empty string, which never matches, so the viewer
            // opens in normal mode.
            if (b != null &&
                    b.getString("launchIntentProtocolList", "").equals(ProtocolViewPager.LaunchIntent.SELECT_PROTOCOL_FOR_SECTION.toString())) {
                protViewerIntent.putExtra("launchIntentProtocolViewer", ProtocolViewerActivity.LaunchIntent.SELECT_PROTOCOL_FOR_SECTION.toString());
                // Started through the fragment so the result comes back to onActivityResult above
                // with this request code.
                startActivityForResult(protViewerIntent, Constants.ACTIVITY_REQUEST_SELECT_PROTOCOL_FOR_SECTION);
            } else {
                // Normal browsing opens the viewer without expecting a result.
                mCtx.startActivity(protViewerIntent);
            }
        }
    }
}
