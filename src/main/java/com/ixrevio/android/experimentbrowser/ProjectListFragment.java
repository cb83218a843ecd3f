/*
 * Browses a three-level hierarchy of projects, studies and experiments fetched through
 * ELabRestClient, all shown in one RecyclerView whose adapter is handed a different list per
 * level. Tapping an item or pulling to refresh starts an asynchronous request. Its success
 * callback fills the matching field list and calls switchListviewMode, which records the level,
 * updates the toolbar texts, back button and empty view, and gives the list to the adapter. The
 * back button walks up one level using lists already held and leaves the fragment only from the
 * project level. A search action mode sends a server-side query and shows results from separate
 * filtered lists until the mode ends, while the level, the three full lists and the selected
 * project and study survive recreation through the saved-state Bundle.
 */
package com.ixrevio.android.experimentbrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.interfaces.ProjectListItemClickListener;
import com.ixrevio.android.inventory.model.ElabExperiment;
import com.ixrevio.android.inventory.model.ElabProject;
import com.ixrevio.android.inventory.model.ElabStudy;
import com.ixrevio.android.listadapters.ElabProjectListAdapter;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.google.android.material.appbar.AppBarLayout;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectListFragment extends Fragment {
    /**
     * Bundle keys that onSaveInstanceState writes and onCreateView reads back; both sides must use
     * the same key for each value or restore finds nothing.
     */
    private static final String BUNDLE_KEY_LISTVIEW_MODE = "listviewMode";
    private static final String BUNDLE_KEY_PROJECT_LIST = "projectList";
    private static final String BUNDLE_KEY_STUDY_LIST = "studiesList";
    private static final String BUNDLE_KEY_EXPERIMENT_LIST = "experimentsList";
    private static final String BUNDLE_KEY_SELECTED_PROJECT = "selectedProject";
    private static final String BUNDLE_KEY_SELECTED_STUDY = "selectedStudy";

    /**
     * Level the list is showing; its constant name is saved as a string and parsed back with
     * valueOf, so a renamed constant would not parse from state saved under the old name.
     */
    private enum ListviewMode {
        PROJECTS,
        STUDIES,
        EXPERIMENTS
    }

    /**
     * Hosting activity, captured in onCreate and used as the context for requests, dialogs,
     * drawables and the adapter.
     */
    private Context mCtx;
    private ImageButton mBackButton;
    private TextView mToolbarTitle, mExperimentBrowserSubtitle;
    private SwipeRefreshLayout mSwipeContainer;
    private AppBarLayout mAppBarLayout;
    private ActionMode mActionMode;
    private View mEmptyView;
    private ImageView mEmptyListImage;
    private TextView mEmptyListTitle, mEmptyListSubtitle;

    private ElabProjectListAdapter mAdapter;
    /**
     * Distinct project group names in first-seen order, rebuilt by sortProjectsByGroup on every
     * project load.
     */
    private List<String> mProjectGroupList = new ArrayList<>();
    /**
     * Current level; written only by switchListviewMode and the restore path, and read by refresh,
     * back navigation, search dispatch and displayEmptyView.
     */
    private ListviewMode listviewMode;

    // All lists
    private ArrayList<Object> sortedProjectArrayList = new ArrayList<>();
    private ArrayList<Object> studyArrayList = new ArrayList<>();
    private ArrayList<Object> experimentArrayList = new ArrayList<>();
    // Lists used for search
    private ArrayList<Object> filteredSortedProjectArrayList = new ArrayList<>();
    /**
     * Each filtered list is cleared and refilled only by its search callback and shown only while
     * switchListviewMode runs with isSearching true; project results hold ElabProject items
     * without group header strings.
     */
    private ArrayList<Object> filteredStudyArrayList = new ArrayList<>();
    private ArrayList<Object> filteredExperimentArrayList = new ArrayList<>();

    /**
     * Set when a project is tapped, before its studies are requested; the STUDIES title, study
     * refresh and study search all read it.
     */
    private ElabProject mSelectedProject = null;
    /**
     * Set when a study is tapped, before its experiments are requested; the EXPERIMENTS title,
     * experiment refresh and experiment search read it.
     */
    private ElabStudy mSelectedStudy = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();
        // Item taps drive the drill-down: a project tap requests its studies and a study tap its
        // experiments, each changing level only once the response arrives, while an experiment tap
        // opens ExperimentBrowserActivity with the experiment's ID and name as extras.
        mAdapter = new ElabProjectListAdapter(mCtx, new ArrayList<>(), new ProjectListItemClickListener() {
            @Override
            public void onProjectClick(ElabProject model) {
                retrieveStudiesByProjectID(model);
            }

            @Override
            public void onStudyClick(ElabStudy model) {
                retrieveExperimentsByGroupID(model);
            }

            @Override
            public void onExperimentClick(ElabExperiment model) {
                Intent intent = new Intent(mCtx, ExperimentBrowserActivity.class);
                intent.putExtra("experimentID", model.getExperimentID());
                intent.putExtra("experimentName", model.getName());
                startActivity(intent);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_experiment_browser, container, false);
        mAppBarLayout = view.findViewById(R.id.id_appbar);

        mToolbarTitle = view.findViewById(R.id.textview_experiment_list_browser_title);
        mToolbarTitle.setText(getResources().getString(R.string.title_listview_projects));

        mExperimentBrowserSubtitle = view.findViewById(R.id.textview_experiment_browser_list_subtitle);

        mBackButton = view.findViewById(R.id.experiment_list_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleExperimentNavigation();
            }
        });

        mSwipeContainer = view.findViewById(R.id.container_experiment_browser_recyclerview_refresh);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh re-requests whichever level is showing, reusing the stored selection;
                // each request's onFinish then stops the spinner.
                if (listviewMode.equals(ListviewMode.STUDIES)) {
                    retrieveStudiesByProjectID(mSelectedProject);
                } else if (listviewMode.equals(ListviewMode.EXPERIMENTS)) {
                    retrieveExperimentsByGroupID(mSelectedStudy);
                } else {
                    retrieveProjects();
                }
            }
        });

        ImageView mSearchButton = view.findViewById(R.id.imagebutton_experiment_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null) {
                    // Starting the mode runs actionModeCallback.onCreateActionMode, which builds
                    // the search field; the returned mode is kept so onPause can finish it.
                    mActionMode = activity.startSupportActionMode(actionModeCallback);
                }
            }
        });

        // Setup the RecyclerView stuff
        RecyclerView mRecyclerView = view.findViewById(R.id.recyclerview_experiment_browser);
        // The RecyclerView's own size does not depend on its items, so adapter changes need not
        // trigger a relayout of the view itself.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mCtx);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(),
                mLinearLayoutManager.getOrientation()));
        mRecyclerView.setAdapter(mAdapter);

        // Setup empty view
        mEmptyView = view.findViewById(R.id.container_empty_list_view);
        mEmptyListImage = mEmptyView.findViewById(R.id.imageview_empty_list_image);
        mEmptyListTitle = mEmptyView.findViewById(R.id.textview_empty_list_title);
        mEmptyListSubtitle = mEmptyView.findViewById(R.id.textview_empty_list_subtitle);

        // Restore lists from the saved state, if we have any
        if (savedInstanceState != null) {
            listviewMode = ListviewMode.valueOf(savedInstanceState.getString(BUNDLE_KEY_LISTVIEW_MODE));
            sortedProjectArrayList = (ArrayList<Object>) savedInstanceState.getSerializable(BUNDLE_KEY_PROJECT_LIST);
            studyArrayList = (ArrayList<Object>) savedInstanceState.getSerializable(BUNDLE_KEY_STUDY_LIST);
            experimentArrayList = (ArrayList<Object>) savedInstanceState.getSerializable(BUNDLE_KEY_EXPERIMENT_LIST);
            mSelectedProject = (ElabProject) savedInstanceState.getSerializable(BUNDLE_KEY_SELECTED_PROJECT);
            mSelectedStudy = (ElabStudy) savedInstanceState.getSerializable(BUNDLE_KEY_SELECTED_STUDY);
        } else {
            listviewMode = ListviewMode.PROJECTS;
            retrieveProjects();
        }
        // On first creation the project list is still empty here, so the empty view shows until
        // the response arrives and sortProjectsByGroup fills the list.
        switchListviewMode(listviewMode, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Compares the exact class, so a host that is a subclass of MainActivity or any other
        // activity skips the highlight.
        if (getActivity() != null && getActivity().getClass() == MainActivity.class) {
            ((MainActivity) getActivity()).highlightNavigationButton(NavigationButtonType.EXPERIMENTS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the mode runs onDestroyActionMode, which switches back to the unfiltered list
        // of the current level before the fragment pauses.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // toString on this enum gives the constant name, which valueOf in onCreateView turns back
        // into the same constant.
        outState.putString(BUNDLE_KEY_LISTVIEW_MODE, listviewMode.toString());
        outState.putSerializable(BUNDLE_KEY_PROJECT_LIST, sortedProjectArrayList);
        outState.putSerializable(BUNDLE_KEY_STUDY_LIST, studyArrayList);
        outState.putSerializable(BUNDLE_KEY_EXPERIMENT_LIST, experimentArrayList);
        outState.putSerializable(BUNDLE_KEY_SELECTED_PROJECT, mSelectedProject);
        outState.putSerializable(BUNDLE_KEY_SELECTED_STUDY, mSelectedStudy);
    }

    /**
     * Steps up one level by redisplaying lists already held, without a new request; only at
     * PROJECTS is the press passed on to the activity.
     */
    private void handleExperimentNavigation() {
        if (listviewMode.equals(ListviewMode.EXPERIMENTS)) {
            switchListviewMode(ListviewMode.STUDIES, false);
        } else if (listviewMode.equals(ListviewMode.STUDIES)) {
            switchListviewMode(ListviewMode.PROJECTS, false);
        } else {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Requests all projects; success parses the data array into ElabProject objects and passes
     * them to sortProjectsByGroup, which builds and shows the grouped list.
     */
    private void retrieveProjects() {
        ELabRestClient.retrieveElabProjects(mCtx, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Projects are the top level, so there is nowhere further up to go.
                mBackButton.setVisibility(View.INVISIBLE);
                ArrayList<ElabProject> mProjectsArrayList = new ArrayList<>();
                try {
                    JSONArray mProjectsArray = response.optJSONArray("data");
                    for (int i = 0; i < mProjectsArray.length(); i++) {
                        mProjectsArrayList.add(new ElabProject((JSONObject) mProjectsArray.get(i)));
                    }
                    sortProjectsByGroup(mProjectsArrayList);
                } catch (JSONException e) {
                    showDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.error_message_json_parsing_failed));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Statuses 401 through 499 get a project permission dialog; 400 and every other
                // failure are passed to the superclass handling.
                if (statusCode > 400 && statusCode < 500) {
                    showDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.dialog_message_projects_permission_denied));
                } else {
                    super.onFailure(statusCode, headers, throwable, response);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after success and failure alike, so an active pull-to-refresh
                // spinner stops either way.
                if (mSwipeContainer.isRefreshing()) {
                    mSwipeContainer.setRefreshing(false);
                }
            }

            @Override
            public void onCancel() {
                // A cancelled request also clears the spinner, so the refresh indicator does not
                // stay on.
                super.onCancel();
                if (mSwipeContainer.isRefreshing()) {
                    mSwipeContainer.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Stores the project first, because switchListviewMode titles the STUDIES view from
     * mSelectedProject when the response arrives.
     */
    private void retrieveStudiesByProjectID(final ElabProject intentProject) {
        mSelectedProject = intentProject;
        ELabRestClient.retrieveElabStudiesByProjectAndSubgroupID(mCtx, mSelectedProject.getProjectID(), new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Studies are parsed into a local list and copied into studyArrayList only after
                // the whole array parsed, so a JSONException leaves the previous studies and level
                // unchanged.
                ArrayList<Object> mParsedStudies = new ArrayList<>();
                try {
                    JSONArray mStudyArray = response.optJSONArray("data");
                    for (int i = 0; i < mStudyArray.length(); i++) {
                        ElabStudy mElabStudy = new ElabStudy((JSONObject) mStudyArray.get(i));
                        mParsedStudies.add(mElabStudy);
                    }
                    studyArrayList.clear();
                    studyArrayList.addAll(mParsedStudies);
                    switchListviewMode(ListviewMode.STUDIES, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The response can arrive after the fragment is detached, when getResources
                    // would throw, so the dialog is built only while added.
                    if (isAdded()) {
                        showDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.error_message_json_parsing_failed));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Same 401 to 499 range as the project request, with a study permission message
                // and the same attachment check.
                if (statusCode > 400 && statusCode < 500) {
                    if (isAdded()) {
                        showDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.dialog_message_study_permission_denied));
                    }
                } else {
                    super.onFailure(statusCode, headers, throwable, response);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (mSwipeContainer.isRefreshing()) {
                    mSwipeContainer.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Stores the study first; the EXPERIMENTS title and experiment search read mSelectedStudy.
     */
    private void retrieveExperimentsByGroupID(final ElabStudy intentStudyGroup) {
        mSelectedStudy = intentStudyGroup;
        ELabRestClient.retrieveElabExperimentsByGroupID(mCtx, mSelectedStudy.getStudyID(), new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Unlike the study request, the list is cleared before parsing, and the view
                // switches to EXPERIMENTS even after a JSONException, showing whatever parsed
                // before the error.
                experimentArrayList.clear();
                try {
                    JSONArray mExperimentArray = response.optJSONArray("data");
                    for (int i = 0; i < mExperimentArray.length(); i++) {
                        ElabExperiment mElabExperiment = new ElabExperiment((JSONObject) mExperimentArray.get(i));
                        experimentArrayList.add(mElabExperiment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                switchListviewMode(ListviewMode.EXPERIMENTS, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (statusCode > 400 && statusCode < 500) {
                    showDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.dialog_message_experiment_permission_denied));
                } else {
                    super.onFailure(statusCode, headers, throwable, response);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (mSwipeContainer.isRefreshing()) {
                    mSwipeContainer.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Flattens projects into one list of group-name strings, each followed by that group's
     * projects, which is why the list holds Object. Example: A in g1, B in g2, C in g1 gives
     * groups [g1, g2] and the list [g1, A, C, g2, B]. Projects keep their input order within a
     * group, and each group takes a full pass over the projects.
     */
    private void sortProjectsByGroup(ArrayList<ElabProject> projectsArrayList) {
        sortedProjectArrayList.clear();

        // getProjectGroups only appends, so the list must be emptied first; otherwise a group
        // absent from this load would still produce a header with no projects under it.
        mProjectGroupList.clear();
        getProjectGroups(projectsArrayList);

        // Sort by group
        for (String group : mProjectGroupList) {
            sortedProjectArrayList.add(group);
            for (ElabProject uP : projectsArrayList) {
                if (group.equals(uP.getGroupName())) {
                    sortedProjectArrayList.add(uP);
                }
            }
        }

        // Runs inside the network callback: the list is always rebuilt, but views and the adapter
        // are touched only while the fragment is attached.
        if (isAdded()) {
            displayEmptyView(sortedProjectArrayList.isEmpty());
            mAdapter.switchDataset(sortedProjectArrayList);
        }
    }

    /**
     * Adds each group name once, in order of first appearance; the contains check scans the list
     * each time.
     */
    private void getProjectGroups(List<ElabProject> elabProjectsList) {
        for (ElabProject mElabProject : elabProjectsList) {
            String mGroupName = mElabProject.getGroupName();
            if (!mProjectGroupList.contains(mGroupName)) {
                mProjectGroupList.add(mGroupName);
            }
        }
    }

    /**
     * Called from network callbacks that may run after the fragment has left its activity, hence
     * the guard. Each case assigns this.listviewMode before displayEmptyView because that method
     * picks its texts from the field.
     */
    private void switchListviewMode(ListviewMode listviewMode, boolean isSearching) {
        if (getActivity() == null || !isAdded()) return;

        mAdapter.setSearchMode(isSearching);
        switch (listviewMode) {
            case STUDIES:
                this.listviewMode = ListviewMode.STUDIES;
                // The title names the selected project, so mSelectedProject must be set whenever
                // STUDIES is shown.
                mToolbarTitle.setText(getResources().getString(R.string.subtitle_listview_project, mSelectedProject.getName()));

                mExperimentBrowserSubtitle.setText(getResources().getString(R.string.title_listview_studies));
                mExperimentBrowserSubtitle.setVisibility(View.VISIBLE);
                mAppBarLayout.setExpanded(true, false);
                mBackButton.setVisibility(View.VISIBLE);
                displayEmptyView(isSearching ? filteredStudyArrayList.isEmpty() : studyArrayList.isEmpty());
                // The same flag picks the filtered or full list for both the empty check and the
                // adapter, so the empty view always matches what is displayed.
                mAdapter.switchDataset(isSearching ? filteredStudyArrayList : studyArrayList);
                break;
            case EXPERIMENTS:
                this.listviewMode = ListviewMode.EXPERIMENTS;
                // The title names the selected study, so mSelectedStudy must be set whenever
                // EXPERIMENTS is shown.
                mToolbarTitle.setText(getResources().getString(R.string.subtitle_listview_study, mSelectedStudy.getName()));

                mExperimentBrowserSubtitle.setText(getResources().getString(R.string.title_listview_experiments));

                mAppBarLayout.setExpanded(true, false);
                mExperimentBrowserSubtitle.setVisibility(View.VISIBLE);
                mBackButton.setVisibility(View.VISIBLE);
                displayEmptyView(isSearching ? filteredExperimentArrayList.isEmpty() : experimentArrayList.isEmpty());
                mAdapter.switchDataset(isSearching ? filteredExperimentArrayList : experimentArrayList);
                break;
            case PROJECTS:
                this.listviewMode = ListviewMode.PROJECTS;
                mToolbarTitle.setText(getResources().getString(R.string.title_listview_projects));

                mExperimentBrowserSubtitle.setText("");
                mExperimentBrowserSubtitle.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the button's space, so the title does not shift
                // between levels.
                mBackButton.setVisibility(View.INVISIBLE);
                displayEmptyView(isSearching ? filteredSortedProjectArrayList.isEmpty() : sortedProjectArrayList.isEmpty());
                mAdapter.switchDataset(isSearching ? filteredSortedProjectArrayList : sortedProjectArrayList);
                break;
        }
    }

    /**
     * Picks empty-state texts from the current level, then shows or hides the placeholder; while
     * it shows, the app bar is collapsed without animation, otherwise it is expanded.
     */
    private void displayEmptyView(boolean shouldDisplay) {
        // Update empty view
        Drawable drawable = ContextCompat.getDrawable(mCtx, R.drawable.ic_experiment_gray);
        mEmptyListImage.setImageDrawable(drawable);
        if (listviewMode.equals(ListviewMode.STUDIES)) {
            mEmptyListTitle.setText(getResources().getString(R.string.header_empty_experiment_study_list));
            mEmptyListSubtitle.setText(getResources().getString(R.string.description_empty_experiment_study_list));
        } else if (listviewMode.equals(ListviewMode.EXPERIMENTS)) {
            mEmptyListTitle.setText(getResources().getString(R.string.header_empty_experiment_list));
            mEmptyListSubtitle.setText(getResources().getString(R.string.description_empty_experiment_list));
        } else {
            mEmptyListTitle.setText(getResources().getString(R.string.header_empty_experiment_project_list));
            mEmptyListSubtitle.setText(getResources().getString(R.string.description_empty_experiment_project_list));
        }

        if (shouldDisplay) {
            mEmptyView.setVisibility(View.VISIBLE);
            mAppBarLayout.setExpanded(false, false);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mAppBarLayout.setExpanded(true, false);
        }
    }

    /**
     * Builds a one-button alert on mCtx whose OK button only dismisses it.
     */
    private void showDialog(String title, String message) {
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

    /**
     * Search UI: the action mode's menu holds a SearchView, a submitted query goes to the server
     * search for the current level, and ending the mode restores the unfiltered list.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.experiment_browser, menu);
            MenuItem mSearchMenuItem = menu.findItem(R.id.action_search_experiment_browser);
            SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
            // Not iconified, the field opens expanded and takes focus, so typing can start without
            // a tap.
            searchView.setIconifiedByDefault(false);
            searchView.setFocusable(true);
            searchView.requestFocus();

            // Show keyboard
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The keyboard is forced open together with the search field.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // An empty submit returns false and sends nothing; a non-empty one is routed
                    // by level and returns true.
                    if (query.isEmpty()) {
                        return false;
                    }

                    if (listviewMode.equals(ListviewMode.EXPERIMENTS)) {
                        searchExperiments(query);
                    } else if (listviewMode.equals(ListviewMode.STUDIES)) {
                        searchStudies(query);
                    } else {
                        searchProjects(query);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Returning false with no filtering means results change only on submit, not
                    // while typing.
                    return false;
                }
            });
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Nothing in the menu changes after creation, so no update is reported.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Reshows the current level with isSearching false, that is the full list instead of
            // the last search results.
            switchListviewMode(listviewMode, false);
        }

        // Results go into filteredSortedProjectArrayList as plain projects, without the group
        // headers of the full list.
        private void searchProjects(String query) {
            ELabRestClient.sendProjectSearchQuery(mCtx, query, new CustomJsonHttpResponseHandler(mCtx) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // getJSONArray throws when data is missing; because clear runs only after
                        // it, the catch leaves the previous results and the view unchanged.
                        JSONArray mElabProjectsArray = response.getJSONArray("data");
                        filteredSortedProjectArrayList.clear();
                        for (int i = 0; i < mElabProjectsArray.length(); i++) {
                            ElabProject temp = new ElabProject((JSONObject) mElabProjectsArray.get(i));
                            filteredSortedProjectArrayList.add(temp);
                        }
                        switchListviewMode(ListviewMode.PROJECTS, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // Search failures get their own dialog only for 401 and 403; other 4xx codes,
                    // unlike in the list requests, go to the superclass handling.
                    if (statusCode == 401 || statusCode == 403) {
                        showDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.dialog_message_project_search_permission_denied));
                    } else {
                        super.onFailure(statusCode, headers, throwable, response);
                    }
                }
            });
        }

        private void searchStudies(String query) {
            // The search is scoped to the selected project's ID, as the STUDIES level is.
            ELabRestClient.sendStudySearchQuery(mCtx, mSelectedProject.getProjectID(), query, new CustomJsonHttpResponseHandler(mCtx) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray mElabStudyArray = response.getJSONArray("data");
                        filteredStudyArrayList.clear();
                        for (int i = 0; i < mElabStudyArray.length(); i++) {
                            ElabStudy temp = new ElabStudy((JSONObject) mElabStudyArray.get(i));
                            filteredStudyArrayList.add(temp);
                        }
                        switchListviewMode(ListviewMode.STUDIES, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (statusCode == 401 || statusCode == 403) {
                        showDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.dialog_message_study_search_permission_denied));
                    } else {
                        super.onFailure(statusCode, headers, throwable, response);
                    }
                }
            });
        }

        private void searchExperiments(String query) {
            // The search is scoped to the selected study's ID, as the EXPERIMENTS level is.
            ELabRestClient.sendExperimentSearchQuery(mCtx, mSelectedStudy.getStudyID(), query, new CustomJsonHttpResponseHandler(mCtx) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray mElabExperimentsArray = response.getJSONArray("data");
                        filteredExperimentArrayList.clear();
                        for (int i = 0; i < mElabExperimentsArray.length(); i++) {
                            ElabExperiment temp = new ElabExperiment((JSONObject) mElabExperimentsArray.get(i));
                            filteredExperimentArrayList.add(temp);
                        }
                        switchListviewMode(ListviewMode.EXPERIMENTS, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (statusCode == 401 || statusCode == 403) {
                        showDialog(getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.dialog_message_experiment_search_permission_denied));
                    } else {
                        super.onFailure(statusCode, headers, throwable, response);
                    }
                }
            });
        }
    };
}
