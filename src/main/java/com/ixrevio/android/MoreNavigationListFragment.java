/*
 * Builds the "More" menu screen that sits inside MainActivity. It inflates a list of row buttons
 * and shows the journal-only rows (notes, images, auth) unless the inventory build flag is set.
 * Taps arrive in one click handler that routes by view id: tab-like rows go back to MainActivity,
 * other rows open screens or web pages, and sign-out asks for confirmation first. The screen also
 * fills in the signed-in account name and the app version, and it marks the MORE tab as
 * highlighted each time it resumes.
 */
package com.ixrevio.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.enums.NavigationButtonType;

public class MoreNavigationListFragment extends Fragment implements View.OnClickListener{

    /**
     * Set from getActivity() in onCreate and used as the context for the started intents and for
     * the logout dialog.
     */
    private Context mCtx;
    /**
     * Cast in onCreateView, so the host must be MainActivity; onClick relies on it to route
     * navigation and set transitions.
     */
    private MainActivity activity;

    private LinearLayout
            journalButtonContainer, notesButton, imagesButton, authButton,
            aboutButton, settingsButton, documentationButton, requestButton, changeGroupButton, signOutButton;

    private TextView accountTextView, appVersionTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more_navigation_list, container, false);

        activity = (MainActivity) getActivity();

        journalButtonContainer = (LinearLayout) rootView.findViewById(R.id.journal_button_container);
        notesButton = (LinearLayout) rootView.findViewById(R.id.notes_button);
        imagesButton = (LinearLayout) rootView.findViewById(R.id.images_button);
        authButton = (LinearLayout) rootView.findViewById(R.id.auth_button);
        settingsButton = (LinearLayout) rootView.findViewById(R.id.settings_button);
        aboutButton = (LinearLayout) rootView.findViewById(R.id.about_button);
        documentationButton = (LinearLayout) rootView.findViewById(R.id.documentation_button);
        requestButton = (LinearLayout) rootView.findViewById(R.id.request_button);
        changeGroupButton = (LinearLayout) rootView.findViewById(R.id.change_group_button);
        signOutButton = (LinearLayout) rootView.findViewById(R.id.signout_button);

        accountTextView = (TextView) rootView.findViewById(R.id.account_textView);
        appVersionTextView = (TextView) rootView.findViewById(R.id.appversion_textView);

        // The rows are shown and wired only in the journal build, so in the inventory build the
        // three journal buttons get no click listener.
        if (!getResources().getBoolean(R.bool.isElabInventory)) {
            // Journal specific elements are only shown outside the inventory app
            journalButtonContainer.setVisibility(LinearLayout.VISIBLE);
            notesButton.setOnClickListener(this);
            imagesButton.setOnClickListener(this);
            authButton.setOnClickListener(this);
        }

        settingsButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        documentationButton.setOnClickListener(this);
        requestButton.setOnClickListener(this);
        changeGroupButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);

        // Any exception during the account lookup leaves the label with its layout text; a null
        // account name is shown as empty after the prefix.
        try {
            String accountName = ELabAccount.getAccount(getContext()).name;
            if (accountName == null) {
                accountName = "";
            }
            accountTextView.setText("Logged in as: " + accountName);
        }
        catch (Exception e) {
        }

        // Shows the version name followed by the version code in brackets; if the package lookup
        // throws, the label keeps its layout text.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int code = pInfo.versionCode;
            appVersionTextView.setText("App version: " + version + " (" + code + ")");
        }catch(Exception e){
        }

        // A long press shows the value of Constants.EU_CLOUD_API_URL, and returning false leaves
        // the event unconsumed.
        appVersionTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), Constants.EU_CLOUD_API_URL, Toast.LENGTH_LONG).show();
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The notes, images and auth rows are handled by MainActivity itself; each then uses a
        // slide-in-from-bottom enter animation and no exit animation.
        if (v.getId() == R.id.notes_button){
            activity.handleNavigationButtonClick(NavigationButtonType.NOTES);

            activity.overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
        }else if (v.getId() == R.id.images_button){
            activity.handleNavigationButtonClick(NavigationButtonType.IMAGES);

            activity.overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
        }else if (v.getId() == R.id.auth_button){
            activity.handleNavigationButtonClick(NavigationButtonType.AUTH);

            activity.overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
        }else if (v.getId() == R.id.settings_button){
            // Settings, About and Change Group open their own activities with the same slide-up
            // transition.
            Intent intent = new Intent(mCtx, SettingsActivity.class);
            startActivity(intent);

            activity.overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
        }else if (v.getId() == R.id.about_button){
            Intent intent = new Intent(mCtx, AboutActivity.class);
            startActivity(intent);

            activity.overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
        }
        else if(v.getId() == R.id.documentation_button){
            // The documentation URL is picked by the same isElabInventory flag that hides the
            // journal rows; ACTION_VIEW lets the system choose a viewer, and no transition is
            // overridden.
            Uri webpage;
            if(getResources().getBoolean(R.bool.isElabInventory)){
                webpage = Uri.parse(getResources().getString(R.string.url_documentation_inventory));
            } else {
                webpage = Uri.parse(getResources().getString(R.string.url_documentation_journal));
            }
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));
        }
        else if(v.getId() == R.id.request_button){
            Uri webpage = Uri.parse(getResources().getString(R.string.url_submit_request));
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));
        }else if (v.getId() == R.id.change_group_button){
            Intent intent = new Intent(mCtx, ChangeGroupActivity.class);
            startActivity(intent);

            activity.overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
        }else if (v.getId() == R.id.signout_button){
            // Ask for confirmation before signing out
            ELabAccount.showLogoutDialog(mCtx, new ELabAccount.LogoutCallback() {
                @Override
                public void onOK() {
                    ((MainActivity) getActivity()).logOut();
                }

                @Override
                public void onCancel() {
                    // Do nothing
                }
            });
        }
    }

    @Override
    public void onResume() {
        // The exact class check skips hosts that are subclasses of MainActivity, not only hosts of
        // other types; a null activity after detach is skipped too.
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null && activity.getClass() == MainActivity.class) {
            ((MainActivity) getActivity()).highlightNavigationButton(NavigationButtonType.MORE);
        }
    }
}
