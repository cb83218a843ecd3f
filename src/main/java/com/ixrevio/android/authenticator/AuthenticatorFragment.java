/*
 * Screen for managing a single two-factor token and showing its current code. onCreateView wires
 * the buttons and the instruction pager, marks the window secure, and loads any saved token to
 * choose between the code panel and the setup panel. Adding a token goes through a warning dialog
 * and ScanUserTokenActivity; the scanned URI comes back in onActivityResult, where it is parsed,
 * saved and displayed. ViewUpdater redraws the code every 100 ms on the root view's handler. It
 * runs only while a token exists and the fragment is resumed, and it is stopped before scanning or
 * deleting. Saving or deleting a token also updates the pref_two_factor_auth preference.
 */
package com.ixrevio.android.authenticator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixrevio.android.Constants;
import com.ixrevio.android.InstructionFragment;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.application.ELabApplication;
import com.ixrevio.android.enums.NavigationButtonType;
import com.google.android.material.tabs.TabLayout;

/**
 * Fragment showing the two-factor authentication code
 */


public class AuthenticatorFragment extends Fragment {

    /**
     * Sets both the number of instruction pages in the pager and the size of the fragment array
     * built by setUpInstructions.
     */
    private static final int NUMBER_OF_INSTRUCTIONS = 3;

    /**
     * Its message queue drives ViewUpdater, so posts and removals must use this same view.
     */
    private View rootView;

    private Context mCtx;

    private ImageButton mDeleteButton;
    /**
     * Null means no token is stored; the updater must not be started in that state, because run
     * dereferences it.
     */
    private Token token;
    private ViewUpdater updater;

    private TextView codeLbl;
    private ProgressBar codeProgress;
    private View authCodePanel;
    private View noAuthCodePanel;

    private TokenPersistence persistence;

    private Fragment[] mInstructionFragmentArray;

    public AuthenticatorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_authenticator, container, false);
        ImageView backbutton = v.findViewById(R.id.picture_list_back_button);
        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View popup) {
                ((MainActivity) getActivity()).removeFragment();
            }
        });

        rootView = v.findViewById(R.id.authenticatorPanel);

        authCodePanel = v.findViewById(R.id.authCodePanel);
        noAuthCodePanel = v.findViewById(R.id.noAuthCodePanel);

        String appName = getResources().getString(R.string.app_name);

        Button scanButton = v.findViewById(R.id.button_authenticator_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWarningDialog();
            }
        });

        codeLbl = v.findViewById(R.id.codeLbl);

        mDeleteButton = v.findViewById(R.id.imagebutton_delete_auth_token);

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteTokenDialog();
            }
        });

        codeProgress = v.findViewById(R.id.codeProgress);

        ViewPager viewPager = v.findViewById(R.id.viewpager_2fa_setup_instructions);
        TabLayout tabLayout = v.findViewById(R.id.tablayout_2fa_setup);
        // The adapter reads mInstructionFragmentArray lazily, so the array has to be filled by
        // setUpInstructions before the pager first asks for items.
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mPagerAdapter);
        tabLayout.setupWithViewPager(viewPager, false);

        final TextView usageLbl1Text = v.findViewById(R.id.authCodeUsageLbl1);

        usageLbl1Text.setText(getResources().getString(R.string.text_authentication_code_usage1, appName));

        setUpInstructions();

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, so the code
        // cannot be captured from the screen.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        persistence = new TokenPersistence(mCtx);
        updater = new ViewUpdater();

        // Loads the saved token, or null when none is stored. The delete button and the panel
        // shown follow from this result.
        token = persistence.get();

        if (token == null) {
            mDeleteButton.setVisibility(View.GONE);
            showNoAuthCodePanel();
        } else
            showAuthCodePanel();

        return v;
    }


    /**
     * Hands out the prebuilt fragments instead of creating them in getItem, so position must stay
     * within 0 to NUMBER_OF_INSTRUCTIONS - 1.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mInstructionFragmentArray[position];
        }

        @Override
        public int getCount() {
            return NUMBER_OF_INSTRUCTIONS;
        }
    }

    /**
     * Builds one InstructionFragment per step with the same type tag and step indexes 0, 1 and 2.
     * The fragment uses these arguments to pick its content.
     */
    private void setUpInstructions() {


        mInstructionFragmentArray = new Fragment[NUMBER_OF_INSTRUCTIONS];


        Fragment mInstructionFragment;
        Bundle mBundle;

        for (int i = 0; i < NUMBER_OF_INSTRUCTIONS; i++) {
            mInstructionFragment = new InstructionFragment();

            mBundle = new Bundle();
            mBundle.putString("instructionsType", "2faSetupInstructions");
            mBundle.putInt("instructionStep", i);

            mInstructionFragment.setArguments(mBundle);
            mInstructionFragmentArray[i] = mInstructionFragment;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The updater restarts on every resume because onPause always stops it.
        if (token != null) {
            updater.start();
        }
        if (ELabApplication.isElabInventory(mCtx)) {
            // Compares exact classes, so a subclass of MainActivity does not get the button
            // highlighted.
            if (getActivity() != null && getActivity().getClass() == MainActivity.class) {
                ((MainActivity) getActivity()).highlightNavigationButton(NavigationButtonType.AUTH);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping removes pending posts, so no redraws run while the fragment is hidden. It also
        // clears the cached codes, so the next start generates fresh ones.
        updater.stop();
    }

    private void showDeleteTokenDialog() {

        String appName = getResources().getString(R.string.app_name);
        String message = getResources().getString(R.string.dialog_message_discard_token, appName);

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx)
                .setTitle(R.string.dialog_title_discard_token)
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The updater is stopped first because its run method reads token,
                                // which becomes null two lines later.
                                updater.stop();
                                persistence.delete();
                                token = null;
                                mDeleteButton.setVisibility(View.GONE);
                                setTwoFactorAuth(false);
                                showNoAuthCodePanel();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * apply writes asynchronously, so a read right after this call in the same process already
     * sees the new value, but the disk write may finish later.
     */
    private void setTwoFactorAuth(boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_two_factor_auth", enabled);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.ACTIVITY_SCAN_USER_TOKEN: {
                // Parses and saves the token before starting the updater, so the first run has a
                // non-null token. An invalid URI only prints the stack trace and leaves the screen
                // as it was.
                if (resultCode == Activity.RESULT_OK) {
                    String userToken = data.getStringExtra(ScanUserTokenActivity.KEY_USER_TOKEN_URI);
                    try {
                        token = new Token(userToken);
                        persistence.save(token);
                        mDeleteButton.setVisibility(View.VISIBLE);
                        showAuthCodePanel();
                        setTwoFactorAuth(true);
                        updater.start();
                    } catch (Token.TokenUriInvalidException e) {
                        e.printStackTrace();
                    }
                } else if (token != null) {
                    updater.start();
                }
            }
            break;
        }
    }

    private class ViewUpdater implements Runnable {

        /**
         * Holds the codes from the last generateCodes call. Null forces regeneration on the next
         * run.
         */
        TokenCode tokenCode;

        protected void start() {
            rootView.post(this);
        }

        void stop() {
            rootView.removeCallbacks(this);
            tokenCode = null;
            codeLbl.setText("-");
            codeProgress.setProgress(0);
        }

        @Override
        public void run() {
            // Codes are regenerated only when none are cached or the cached set returns null for
            // the current code. The token is then saved again, so any state generateCodes leaves
            // on it persists.
            String code = tokenCode == null ? null : tokenCode.getCurrentCode();
            if (code == null) {
                tokenCode = token.generateCodes();
                persistence.save(token);

                code = tokenCode.getCurrentCode();
            }

            codeLbl.setText(code);
            codeProgress.setProgress(tokenCode.getCurrentProgress());

            // Re-posts itself every 100 ms, so the label and progress bar refresh ten times a
            // second until stop removes the callback.
            rootView.postDelayed(this, (long) 100);
        }
    }

    private void showAuthCodePanel() {
        noAuthCodePanel.setVisibility(View.GONE);
        authCodePanel.setVisibility(View.VISIBLE);
    }

    private void showNoAuthCodePanel() {
        noAuthCodePanel.setVisibility(View.VISIBLE);
        authCodePanel.setVisibility(View.GONE);
    }

    private void showWarningDialog() {
        AlertDialog alert = new AlertDialog.Builder(mCtx)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.dialog_text_warning)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The updater is stopped before leaving the screen, so no redraws
                                // run while the scanner is in front. onActivityResult restarts it
                                // in every branch that ends with a token.
                                updater.stop();
                                startScanTokenActivity();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .create();
        alert.show();
    }

    private void startScanTokenActivity() {
        Intent intent = new Intent(mCtx, ScanUserTokenActivity.class);
        startActivityForResult(intent, Constants.ACTIVITY_SCAN_USER_TOKEN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length <= 0 || grantResults.length <= 0)
            return;

        // Only request code 1000 is examined. A granted camera permission returns early, and every
        // other outcome also just falls through, so nothing changes in either case.
        if (requestCode == 1000) {

            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }
    }
}
