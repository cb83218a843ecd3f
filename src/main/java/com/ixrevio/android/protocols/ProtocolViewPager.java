/*
 * Shows the three protocol list pages (user, group, public) in a tabbed pager, with a search bar
 * in a contextual action mode above them. The pager callbacks keep mProtocolScope in step with the
 * visible tab, and each submitted query goes to every registered search listener together with
 * that scope. Closing the search sends an empty query to the same listeners. On creation it reads
 * the default shared preferences and asks the REST client to subscribe to group and public
 * protocol update topics whose names are not yet in the stored topic set. Each page fragment gets
 * a weak reference to the selection listener held when the page is built, so
 * setProtocolSelectionListener has to be called before the pager creates its pages.
 */
package com.ixrevio.android.protocols;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.ixrevio.android.R;
import com.ixrevio.android.enums.ProtocolScope;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.protocols.interfaces.ProtocolSelectionListener;
import com.ixrevio.android.util.NetUtils;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * This fragment represents the viewpager hosting the protocol list fragments
 */

public class ProtocolViewPager extends Fragment {
    /**
     * Set from getActivity in onCreate; the network check and the dialog builder use it as their
     * context.
     */
    private Context mCtx;
    /**
     * Stays null until the pager reports a scroll or a selection, and is passed to search
     * listeners as it is.
     */
    private ProtocolScope mProtocolScope;
    /**
     * Listeners are only appended and nothing checks for duplicates, so a listener registered
     * twice gets every query twice.
     */
    private ArrayList<ProtocolSearchQueryListener> mProtocolSearchQueryListenerArray = new ArrayList<>();
    /**
     * Holds the running search mode so onPause can finish it; it is null until the search button
     * first starts one.
     */
    private ActionMode mActionMode;

    public enum LaunchIntent{
        NORMAL,
        SELECT_PROTOCOL_FOR_SECTION
    }

    /**
     * These indices must match the case order in getItem and getPageTitle; index 2, the public
     * tab, is reached through the else branches.
     */
    private static final int TAB_USER_PROTOCOLS = 0;
    private static final int TAB_GROUP_PROTOCOLS = 1;
    private ProtocolSelectionListener mProtocolSelectionListener;

    /**
     * Only read when the adapter builds a page, so a page that already exists keeps the listener
     * it was given.
     */
    public void setProtocolSelectionListener(ProtocolSelectionListener listener){
        mProtocolSelectionListener = listener;
    }

    /**
     * Gets the query and the scope of the visible tab; an empty query means the search was closed
     * and the full list is wanted again.
     */
    public interface ProtocolSearchQueryListener {
        void onQueryTextSubmit(String query, ProtocolScope scope);
    }

    public ProtocolViewPager(){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();

        /*subscribe to updates for group protocols*/
        if(needsToSubscribeForProtUpdates()){
            // Runs on every creation of this fragment; the preference checks skip the request when
            // the topic name is already in the stored set.
            subscribeForProtUpdates();
        }
        if(needsToSubscribeForPublicProtUpdates()){
            subscribeForPublicProtUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Finishing here triggers onDestroyActionMode, which sends the empty reset query to every
        // listener.
        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_protocol_viewpager, container, false);

        ViewPager viewPager = view.findViewById(R.id.viewpager_protocols);

        TabLayout tabLayout = view.findViewById(R.id.protocols_tablayout);

        ImageView buttonSearchProtocols = view.findViewById(R.id.imagebutton_protocol_search);
        buttonSearchProtocols.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search only opens when a network is available; otherwise a dialog says search is
                // disabled and no action mode starts.
                if (NetUtils.isNetworkAvailable(mCtx)){
                    // Start the CAB using the ActionMode.Callback defined below
                    mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
                }else{
                    showSearchDisabledDialog();
                }
            }
        });

        // The child fragment manager makes the page fragments children of this fragment, not of
        // the activity.
        viewPager.setAdapter(new ProtocolTabsFragmentPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The position here is the leftmost page being shown, so the scope follows a drag
                // before the selection settles; for example, while swiping from tab 1 toward tab 2
                // the position stays 1 and the scope stays GROUP.
                if(position == TAB_USER_PROTOCOLS){
                    mProtocolScope = ProtocolScope.USER;
                }else if(position == TAB_GROUP_PROTOCOLS){
                    mProtocolScope = ProtocolScope.GROUP;
                }else{
                    mProtocolScope = ProtocolScope.PUBLIC;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if(position == TAB_USER_PROTOCOLS){
                    mProtocolScope = ProtocolScope.USER;
                }else if(position == TAB_GROUP_PROTOCOLS){
                    mProtocolScope = ProtocolScope.GROUP;
                }else{
                    mProtocolScope = ProtocolScope.PUBLIC;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * Adds to the listener list and never replaces an earlier listener.
     */
    void setProtocolSearchQueryListener(ProtocolSearchQueryListener listener){
        mProtocolSearchQueryListenerArray.add(listener);
    }

    /**
     * A single OK button that only dismisses the dialog.
     */
    private void showSearchDisabledDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
        alertDialogBuilder.setTitle(R.string.error_title_not_connected);
        alertDialogBuilder.setMessage(R.string.dialog_message_protocol_search_disabled);
        alertDialogBuilder.setIcon(R.drawable.ic_elab);
        alertDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * FragmentPagerAdapter keeps the fragments it has created and calls getItem only when its
     * manager holds none for a position, so the arguments and listener set in getItem apply once,
     * at creation.
     */
    private class ProtocolTabsFragmentPagerAdapter extends FragmentPagerAdapter {

        ProtocolTabsFragmentPagerAdapter(FragmentManager fm) {super(fm);}

        @Override
        public int getCount() {
            // Fixed at three so that positions 0 to 2 line up with the tab constants.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == TAB_USER_PROTOCOLS){
                return getResources().getString(R.string.toolbar_protocol_user_filter);
            }else if(position == TAB_GROUP_PROTOCOLS){
                return getResources().getString(R.string.toolbar_protocol_group_filter);
            }else {
                return getResources().getString(R.string.toolbar_protocol_public_filter);
            }
        }

        @Override
        public Fragment getItem(int position) {
            Bundle data = new Bundle();

            // Passes this fragment's launchIntentProtocolList argument on to each page; a missing
            // or empty value is not copied.
            Bundle arguments = getArguments();
            if(arguments != null) {
                String launchIntentProtocolList = arguments.getString("launchIntentProtocolList", "");
                if (!launchIntentProtocolList.isEmpty()) {
                    data.putString("launchIntentProtocolList", launchIntentProtocolList);
                }
            }

            // The three cases differ only in the filter string stored under activeProtocolFilter.
            switch (position) {
                case TAB_USER_PROTOCOLS:
                    ProtocolListFragment protocolListFragmentUserFragment = new ProtocolListFragment();
                    data.putString("activeProtocolFilter", ProtocolScope.USER.toString());
                    // Through the weak reference the page does not keep the listener alive; if it
                    // was null when the page was built, the reference yields null.
                    protocolListFragmentUserFragment.mSelectionListener = new WeakReference<>(mProtocolSelectionListener);
                    protocolListFragmentUserFragment.setArguments(data);
                    return protocolListFragmentUserFragment;
                case TAB_GROUP_PROTOCOLS:
                    ProtocolListFragment protocolListFragmentGroupFragment = new ProtocolListFragment();
                    data.putString("activeProtocolFilter", ProtocolScope.GROUP.toString());
                    protocolListFragmentGroupFragment.mSelectionListener = new WeakReference<>(mProtocolSelectionListener);
                    protocolListFragmentGroupFragment.setArguments(data);
                    return protocolListFragmentGroupFragment;
                case 2:
                    ProtocolListFragment protocolListFragmentPublicFragment = new ProtocolListFragment();
                    data.putString("activeProtocolFilter", ProtocolScope.PUBLIC.toString());
                    protocolListFragmentPublicFragment.mSelectionListener = new WeakReference<>(mProtocolSelectionListener);
                    protocolListFragmentPublicFragment.setArguments(data);
                    return protocolListFragmentPublicFragment;
            }

            // Only reached for a position outside 0 to 2, which a count of three does not produce.
            return null;
        }
    }


    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();

            inflater.inflate(R.menu.protocols, menu);

            MenuItem searchItem = menu.findItem(R.id.action_search_protocols);
            SearchView searchView = (SearchView) searchItem.getActionView();
            // Shows the field expanded and focused at once, not as a collapsed icon.
            searchView.setIconifiedByDefault(false);
            searchView.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Toggles the soft keyboard so typing can start straight away; this is skipped if
                // the input service is unavailable.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    /*we must pass the search query to the fragment*/
                    Iterator<ProtocolSearchQueryListener> iterator = mProtocolSearchQueryListenerArray.iterator();
                    while(iterator.hasNext()){
                        ProtocolSearchQueryListener listener = iterator.next();
                        // Each listener receives the scope as it is at submit time, which is null
                        // if the pager has not yet reported a page.
                        listener.onQueryTextSubmit(query, mProtocolScope);
                    }

                    // Returning false leaves the SearchView to handle the submit in its default
                    // way as well.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework that the menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
           return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            /*reset to all protocols list*/
            Iterator<ProtocolSearchQueryListener> iterator = mProtocolSearchQueryListenerArray.iterator();

            while(iterator.hasNext()){
                ProtocolSearchQueryListener listener = iterator.next();
                // The empty string is the reset signal, sent with the scope of the current tab.
                listener.onQueryTextSubmit("", mProtocolScope);
            }
        }
    };

    /*checks if there is a need to subscribe for protocol updates*/
    private boolean needsToSubscribeForProtUpdates(){
        // Worked example: with primaryGroupID 42 the topic is protocolUpdates_42, and the method
        // returns true unless that exact name is in the stored set.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int primaryGroupID = sharedPreferences.getInt("primaryGroupID", -1);

        // The default of -1 means no group is stored, so there is nothing to subscribe to.
        if(primaryGroupID == -1){
            return false;
        }

        String protocolUpdatesTopicName = "protocolUpdates_" + primaryGroupID;

        // A null set means no topics were stored, so the loop is skipped and a subscription is
        // needed.
        Set<String> topicFilters = sharedPreferences.getStringSet("pref_firebase_topics", null);
        if(topicFilters != null){
            for(String tfilter:topicFilters){
                // Only the group topic counts here; the public topic is checked separately.
                if(tfilter.equals(protocolUpdatesTopicName)){
                    return false;//subscribed already
                }
            }
        }

        return true; //need to subscribe for protocol updates
    }

    /*checks if there is a need to subscribe for public protocol updates*/
    private boolean needsToSubscribeForPublicProtUpdates(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Only the exact name publicProtocolUpdates counts; a missing set leads to true.
        Set<String> topicFilters = sharedPreferences.getStringSet("pref_firebase_topics", null);
        if(topicFilters != null){
            for(String tfilter:topicFilters){
                if(tfilter.equals("publicProtocolUpdates")){
                    return false;//subscribed already
                }
            }
        }

        return true; //need to subscribe for public protocol updates
    }


    private void subscribeForProtUpdates(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int primaryGroupID = sharedPreferences.getInt("primaryGroupID", -1);

        // The group id is read again here, so a -1 stored after the check still prevents the call.
        if(primaryGroupID != -1){
            ELabRestClient.subscribeToProtocolUpdatesForGroup(getActivity(), -1, primaryGroupID);
        }
    }

    private void subscribeForPublicProtUpdates(){
        ELabRestClient.subscribeToPublicProtocolUpdates(getActivity());
    }
}
