/*
 * Shows a paged list of recently created samples and series, and a separate paged list of search
 * results, in one RecyclerView whose adapter setSearchMode switches between the two. Both lists
 * come from the same sample service call, twenty records per page and newest first; only the
 * search passes a query. Each list keeps its own page and server total, which the endless scroll
 * listener reads to ask for the next page. A process-wide flag limits scroll-triggered loads to
 * one request at a time, and every response path releases it. In section selection mode a tap
 * opens the sample sheet for a result, and onActivityResult passes the pick to a weakly held
 * listener.
 */
package com.ixrevio.android.inventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrevio.android.Constants;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.ScanActivity;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.inventory.model.SampleAggregate;
import com.ixrevio.android.inventory.model.SampleSeries;
import com.ixrevio.android.inventory.model.SampleSeriesShort;
import com.ixrevio.android.inventory.model.SampleShort;
import com.ixrevio.android.listadapters.InventoryListAdapter;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.net.model.PagedResponse;
import com.ixrevio.android.widget.EndlessRecyclerViewScrollListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventoryListFragment extends Fragment implements InventoryListAdapter.InventoryItemObserver {

    /**
     * How the fragment was opened, read from the launchIntentInventoryList argument;
     * SELECT_SAMPLE_FOR_SECTION turns item taps into a pick returned to the selection listener and
     * hides the scan button.
     */
    public enum LaunchIntent {
        NORMAL,
        SELECT_SAMPLE_FOR_SECTION,
    }

    private static final String TAG = "InventoryListFragment";
    /**
     * Page size sent with every list and search request.
     */
    private static final int MAX_RESULTS = 20;
    /**
     * Threshold handed to EndlessRecyclerViewScrollListener, which decides from it when onLoadMore
     * fires.
     */
    private static final int RESULT_THRESHOLD = 10;

    Context mCtx;

    private InventoryListAdapter mAdapter;
    private View mEmptyView;
    private TextView mEmptyViewSubtitle;
    private TextView mHeaderTextView;
    private FloatingActionButton mScanButton;
    private SwipeRefreshLayout mSwipeContainer;
    private SearchView mSearchView;
    private ActionMode mActionMode;
    private Toolbar mToolbar;

    /**
     * Held weakly so this fragment does not keep the listener alive; once it has been collected,
     * get() returns null and taps fall back to opening detail screens.
     */
    private WeakReference<SampleSelectionListener> sampleSelectionListener = null;
    /**
     * Stays null when the fragment has no arguments, which every check here treats like NORMAL.
     */
    private LaunchIntent launchedIntent;
    /**
     * Query of the search whose results are shown; searchForSamples drops responses for any other
     * query.
     */
    private String mCurrentSearchQuery = "";
    /**
     * True from a submitted search until the action mode ends; it selects which list the scroll
     * listener pages.
     */
    private boolean mSearchActive = false;

    /**
     * Static, so every instance of this fragment in the process shares one in-flight scroll load.
     */
    private static boolean mGettingDataFlag = false;

    /**
     * Test-and-set under the class lock: it returns true only to the caller that changed the flag
     * from false to true, so of two racing scroll events one gets true and the other false.
     */
    private static boolean acquireRetrieveDataFlag() {
        synchronized (InventoryListFragment.class) {
            if (!mGettingDataFlag) {
                mGettingDataFlag = true;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Clears the flag under the same lock; each outcome of both request callbacks calls it so the
     * next scroll can load again.
     */
    private static void releaseRetrieveDataFlag() {
        synchronized (InventoryListFragment.class) {
            mGettingDataFlag = false;
        }
    }

    /**
     * Pages hold the currentPage the server last returned, not a local count, and totals hold the
     * server's totalRecords; onLoadMore compares against these totals to decide whether another
     * page exists.
     */
    private int mCurrentRecentSamplePage = 0;
    private int mCurrentSearchPage = 0;
    private int mRecentSampleTotalRecordCount = 0;
    private int mFoundSampleTotalRecordCount = 0;
    /**
     * These two list objects are handed to the adapter in setUpViews and are only cleared and
     * appended to, never reassigned, so the adapter picks up each change after
     * notifyDataSetChanged.
     */
    private List<SampleAggregate> recentlyCreatedSamples = new ArrayList<>();
    private List<SampleAggregate> foundSampleList = new ArrayList<>();

    public InventoryListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_inventory_list, container, false);
        // Set before setUpViews, which uses it for the adapter, the layout manager and the scan
        // icon colour.
        mCtx = getContext();
        setUpViews(view);
        // Page 0 clears the list before it is filled, also when the view is recreated.
        getSamplesAndSeries(0);
        return view;
    }

    private void setUpViews(View view) {
        ImageButton mSearchButton = view.findViewById(R.id.imagebutton_inventory_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatActivity activity = ((AppCompatActivity) getActivity());
                if (activity != null) {
                    // The returned mode is kept so onPause and item taps can close the search.
                    mActionMode = activity.startSupportActionMode(actionModeCallback);
                }
            }
        });

        mToolbar = view.findViewById(R.id.toolbar_inventory_list);
        mHeaderTextView = view.findViewById(R.id.textview_header_recently_created_samples);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_inventory_list);

        mSwipeContainer = view.findViewById(R.id.container_inventory_recyclerview_refresh);
        mSwipeContainer.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloads from page 0, so the callback clears the recent list first; the
                        // swipe container is disabled while searching, so this never touches
                        // search results.
                        getSamplesAndSeries(0);
                    }
                }
        );

        mAdapter = new InventoryListAdapter(mCtx, recentlyCreatedSamples, foundSampleList, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mCtx);
        recyclerView.addItemDecoration(new DividerItemDecoration(mCtx, mLayoutManager.getOrientation()));
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

        // The listener's page argument is ignored and the next page comes from the server's last
        // currentPage. Example, with the reported count equal to the list size: 45 records at 20
        // per page, page 0 gives 20 < 45, so page 1 follows and then page 2 brings the count to
        // 45, where 45 < 45 stops further loads.
        EndlessRecyclerViewScrollListener mScrollListener = new EndlessRecyclerViewScrollListener(RESULT_THRESHOLD) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (mSearchActive && totalItemsCount < mFoundSampleTotalRecordCount){
                    // Requests only when the flag was free; otherwise a load is already running
                    // and this scroll event is dropped.
                    if (acquireRetrieveDataFlag()){
                        searchForSamples(mCurrentSearchQuery, mCurrentSearchPage + 1);
                    }
                } else if (!mSearchActive && totalItemsCount < mRecentSampleTotalRecordCount) {
                    if (acquireRetrieveDataFlag()){
                        getSamplesAndSeries(mCurrentRecentSamplePage + 1);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(mScrollListener);

        mEmptyView = view.findViewById(R.id.container_empty_list_view);
        createEmptyView();

        mScanButton = view.findViewById(R.id.floatingButton_scan);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanner();
            }
        });
        Drawable scanIcon = mScanButton.getDrawable();
        // mutate() gives this button its own drawable state, so the black tint does not change
        // other views that use the same icon resource.
        scanIcon.mutate();
        DrawableCompat.setTint(scanIcon, ContextCompat.getColor(mCtx, android.R.color.black));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null){
            // A missing key defaults to NORMAL; a value that is not an exact constant name makes
            // valueOf throw IllegalArgumentException.
            launchedIntent = LaunchIntent.valueOf(bundle.getString("launchIntentInventoryList", LaunchIntent.NORMAL.toString()));
        }

        if (launchedIntent == LaunchIntent.SELECT_SAMPLE_FOR_SECTION) {
            mToolbar.setNavigationIcon(R.drawable.ic_back_white);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Pops the back stack up to and including the entry named selectSample,
                        // leaving selection without a result.
                        activity.getSupportFragmentManager().popBackStack("selectSample", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            });

            // Scanning is not offered while picking a sample.
            mScanButton.hide();
        } else {
            mToolbar.setNavigationIcon(null);
            mScanButton.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        // Exact class comparison, so a subclass of MainActivity does not get its navigation button
        // highlighted.
        if (activity != null && activity.getClass() ==  MainActivity.class) {
            ((MainActivity) getActivity()).highlightNavigationButton(NavigationButtonType.INVENTORY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the mode ends in onDestroyActionMode, which calls finishSearchMode as well;
        // the call below also covers the case with no action mode, and repeating it only resets
        // the same state.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        finishSearchMode();
    }

    private void createEmptyView() {
        ImageView imageView = mEmptyView.findViewById(R.id.imageview_empty_list_image);
        TextView titleView = mEmptyView.findViewById(R.id.textview_empty_list_title);
        // Kept as a field because refreshEmptyView rewrites the subtitle with the search query.
        mEmptyViewSubtitle =  mEmptyView.findViewById(R.id.textview_empty_list_subtitle);
        imageView.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_sample));
        titleView.setText(R.string.header_empty_inventory_list);
        mEmptyViewSubtitle.setText(R.string.description_empty_inventory_list);
    }

    /**
     * Drives the search UI: creating the mode shows the search box and keyboard, submitting a
     * query starts a search from page 0, and destroying the mode restores the recent list.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.inventory, menu);
            mSearchView = (SearchView) menu.findItem(R.id.action_search_inventory).getActionView();
            // Expanded by default and focused so the user can type at once.
            mSearchView.setIconifiedByDefault(false);
            mSearchView.requestFocus();

            InputMethodManager m = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (m != null) {
                // Forces the soft keyboard to show for the focused search field.
                m.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Switches the adapter to the found list and disables pull-to-refresh, which
                    // only reloads the recent list.
                    mSearchActive = true;
                    mAdapter.setSearchMode(true);
                    mHeaderTextView.setVisibility(View.GONE);
                    mSwipeContainer.setEnabled(false);
                    //Hide keyboard
                    mSearchView.clearFocus();

                    // Page and results are reset before the request so a new query never appends
                    // to the previous one's results; the stored query lets searchForSamples drop
                    // late responses for older queries.
                    mCurrentSearchPage = 0;
                    foundSampleList.clear();
                    mCurrentSearchQuery = query;
                    searchForSamples(query, mCurrentSearchPage);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Searches run only on submit; typing alone does nothing.
                    return true;
                }
            });
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: the menu needs no update after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode by back or done returns the screen to the recent list.
            finishSearchMode();
        }
    };

    /**
     * Clears search state and results, shows the header, re-enables pull-to-refresh and hides the
     * empty view; the recent list and its paging stay as they were.
     */
    private void finishSearchMode() {
        mSearchActive = false;
        mAdapter.setSearchMode(false);
        mCurrentSearchQuery = "";
        mCurrentSearchPage = 0;
        foundSampleList.clear();
        mAdapter.notifyDataSetChanged();

        mHeaderTextView.setVisibility(View.VISIBLE);
        mSwipeContainer.setEnabled(true);

        refreshEmptyView("", false);
    }

    /**
     * Loads one page of samples and series without a query; page 0 replaces the recent list and
     * other pages append to it. Each outcome stops the refresh spinner and releases the load flag.
     */
    private void getSamplesAndSeries(final int page) {
        NetworkClient.getSampleService()
                .getSamplesAndSeries(ELabAccount.getAuthToken(mCtx), "location", null, "created DESC", MAX_RESULTS, page).enqueue(new Callback<PagedResponse<List<SampleAggregate>>>() {

            @Override
            public void onResponse(Call<PagedResponse<List<SampleAggregate>>> call, Response<PagedResponse<List<SampleAggregate>>> response) {
                PagedResponse<List<SampleAggregate>> responsePaging = response.body();
                if (response.isSuccessful() && responsePaging != null) {
                    // Paging values are stored first; onLoadMore uses them to decide whether to
                    // request currentPage + 1.
                    mCurrentRecentSamplePage = responsePaging.currentPage;
                    mRecentSampleTotalRecordCount = responsePaging.totalRecords;

                    if (page == 0) {
                        recentlyCreatedSamples.clear();
                    }

                    recentlyCreatedSamples.addAll(responsePaging.data);
                    mSwipeContainer.setRefreshing(false);
                    releaseRetrieveDataFlag();
                    mAdapter.notifyDataSetChanged();
                } else {
                    mSwipeContainer.setRefreshing(false);
                    releaseRetrieveDataFlag();
                }
            }

            @Override
            public void onFailure(Call<PagedResponse<List<SampleAggregate>>> call, Throwable throwable) {
                Log.e(TAG, "Failed to get samples and series", throwable);
                mSwipeContainer.setRefreshing(false);
                releaseRetrieveDataFlag();
            }
        });
    }

    /**
     * Same service call as getSamplesAndSeries with the query added; results always append to
     * foundSampleList, which onQueryTextSubmit empties before page 0.
     */
    private void searchForSamples(final String query, int page) {
        NetworkClient.getSampleService()
                .getSamplesAndSeries(ELabAccount.getAuthToken(mCtx), "location", query, "created DESC", MAX_RESULTS, page).enqueue(new Callback<PagedResponse<List<SampleAggregate>>>() {

            @Override
            public void onResponse(Call<PagedResponse<List<SampleAggregate>>> call, Response<PagedResponse<List<SampleAggregate>>> response) {
                // Drops the response if the fragment is detached, the search was closed or another
                // query has since been submitted, but still releases the flag so paging is not
                // blocked.
                if (!isAdded() || !mSearchActive || !query.equals(mCurrentSearchQuery)) {
                    releaseRetrieveDataFlag();
                    return;
                }
                PagedResponse<List<SampleAggregate>> responsePaging = response.body();
                if (response.isSuccessful() && responsePaging != null) {
                    mCurrentSearchPage = responsePaging.currentPage;
                    mFoundSampleTotalRecordCount = responsePaging.totalRecords;

                    foundSampleList.addAll(responsePaging.data);

                    // The empty view shows only when the whole found list is empty, so an empty
                    // later page after earlier results does not show it.
                    refreshEmptyView(query, foundSampleList.isEmpty());
                    releaseRetrieveDataFlag();
                    mAdapter.notifyDataSetChanged();
                } else {
                    releaseRetrieveDataFlag();
                }
            }

            @Override
            public void onFailure(Call<PagedResponse<List<SampleAggregate>>> call, Throwable throwable) {
                // A failed search changes nothing on screen; only the flag is released.
                releaseRetrieveDataFlag();
            }
        });
    }

    /**
     * true shows the empty view with the query inserted into the subtitle string; false hides it.
     */
    private void refreshEmptyView(String query, boolean display) {
        if (display) {
            mEmptyViewSubtitle.setText(getResources().getString(R.string.description_empty_inventory_list, query));
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void startScanner() {
        // A 25 ms vibration as tap feedback, skipped when no vibrator service is returned.
        Vibrator v = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(25);
        }

        startActivity(new Intent(mCtx, ScanActivity.class));
    }

    private void showSampleSheet(int sampleID, boolean selectSample){
        Intent sampleIntent = new Intent(mCtx, SampleActivity.class);
        sampleIntent.putExtra("sampleID", sampleID);
        // In select mode the sample screen opens for a result under REQUEST_SELECT_SECTION_SAMPLE,
        // which onActivityResult handles; otherwise it is opened only for viewing.
        if (selectSample) {
            sampleIntent.putExtra("intentSelectSample", true);
            startActivityForResult(sampleIntent, Constants.REQUEST_SELECT_SECTION_SAMPLE);
        } else {
            startActivity(sampleIntent);
        }
    }

    private void showSampleSeriesSheet(int sampleSeriesID){
        Intent sampleSeriesIntent = new Intent(mCtx, SampleSeriesActivity.class);
        sampleSeriesIntent.putExtra("sampleSeriesID", sampleSeriesID);
        startActivity(sampleSeriesIntent);
    }

    public void setSampleSelectionListener(SampleSelectionListener sampleSelectionListener) {
        this.sampleSelectionListener = new WeakReference<>(sampleSelectionListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful selection result is handled; a returned sample takes precedence over a
        // series, and nothing happens once the listener is gone.
        if(requestCode == Constants.REQUEST_SELECT_SECTION_SAMPLE && resultCode == Activity.RESULT_OK){
            Sample selectedSample = (Sample) data.getSerializableExtra("resultIntentSelectedSample");
            SampleSeries selectedSampleSeries = (SampleSeries) data.getSerializableExtra("resultIntentSelectedSeries");
            SampleSelectionListener listener = sampleSelectionListener != null ? sampleSelectionListener.get() : null;
            if (selectedSample != null && listener != null) {
                listener.didSelectSample(selectedSample);
            } else if (selectedSampleSeries != null && listener != null) {
                listener.didSelectSeries(selectedSampleSeries);
            }
        }
    }

    ///////////////////
    // Adapter items //
    ///////////////////

    @Override
    public void onItemClick(SampleAggregate sampleAggregate) {
        // Selection needs a live listener; without one, taps open detail screens as in normal
        // mode.
        if (launchedIntent == LaunchIntent.SELECT_SAMPLE_FOR_SECTION && sampleSelectionListener != null && sampleSelectionListener.get() != null) {
            handleSampleSelection(sampleAggregate);
        } else {
            if (isAdded() && getActivity() != null) {
                // Closes an open search before leaving for the detail screen.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                // The type tag and the runtime class must both match before casting; a series
                // whose ID is null opens nothing.
                if (sampleAggregate.type == SampleAggregate.AggregateType.SAMPLE && sampleAggregate instanceof SampleShort) {
                    showSampleSheet(((SampleShort)sampleAggregate).getSampleID(), false);
                } else if (sampleAggregate.type == SampleAggregate.AggregateType.SERIES && sampleAggregate instanceof SampleSeriesShort) {
                    Integer sampleSeriesID = ((SampleSeriesShort)sampleAggregate).getSeriesID();
                    if (sampleSeriesID != null) {
                        showSampleSeriesSheet(sampleSeriesID);
                    }
                }
            }
        }
    }

    /**
     * A sample row opens its own sheet; a series row opens the sheet of the sample ID it carries,
     * or nothing when that ID is null. Both open in select mode, so the pick comes back through
     * onActivityResult.
     */
    private void handleSampleSelection(SampleAggregate sampleAggregate){
        if (sampleAggregate instanceof SampleShort){
            showSampleSheet(((SampleShort) sampleAggregate).getSampleID(), true);
        } else if (sampleAggregate instanceof SampleSeriesShort){
            Integer sampleID = ((SampleSeriesShort) sampleAggregate).getSampleID();
            if (sampleID != null) {
                showSampleSheet(sampleID, true);
            }
        }
    }

    /**
     * Receives the sample or series picked in SELECT_SAMPLE_FOR_SECTION mode; onActivityResult
     * calls at most one of the two methods per result.
     */
    public interface SampleSelectionListener{
        void didSelectSample(Sample sample);
        void didSelectSeries(SampleSeries sampleSeries);
    }
}
