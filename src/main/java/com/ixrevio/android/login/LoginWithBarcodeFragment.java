/*
 * Shows the barcode login page: a button that opens LoginScanBarcodeActivity for a result, a back
 * arrow, and a pager of four instruction pages with tab indicators. When the scanner returns
 * RESULT_OK, the email and auth token from its extras are passed to the host activity through
 * Listener. The host is cast to Listener in onAttach, so a host that does not implement it fails
 * there with a ClassCastException.
 */
package com.ixrevio.android.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixrevio.android.Constants;
import com.ixrevio.android.InstructionFragment;
import com.ixrevio.android.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Fragment that lets the user log in by scanning a login barcode
 */
public class LoginWithBarcodeFragment extends Fragment {

    /**
     * Sets both the size of the instruction array and the adapter's page count, so pages are
     * indexed 0 to 3.
     */
    private static final int NUMBER_OF_INSTRUCTIONS = 4;

    Fragment[] mInstructionFragmentArray;
    private Listener listener;
    PagerAdapter mAdapter;

    ViewPager mInstructionsViewPager;
    TabLayout mTabLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Listener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login_with_barcode,
                container, false);

        Button scanBtn = (Button) rootView.findViewById(R.id.startScanningBtn);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scanActivity = new Intent(getActivity(), LoginScanBarcodeActivity.class);
                // Starting from the fragment rather than the activity sends the result to this
                // fragment's onActivityResult.
                startActivityForResult(scanActivity, Constants.ACTIVITY_SCAN_AUTH_TOKEN);
            }
        });

        ImageView backButton = (ImageView) rootView.findViewById(R.id.barcode_login_list_back_button);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the activity's back handling, which pops the back stack to return
                        // to the text login.
                        getActivity().onBackPressed();
                    }
                }
        );

        mInstructionsViewPager = ((ViewPager) rootView.findViewById(R.id.viewpager_login_instructions));
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tablayout_barcode_login);

        // The child fragment manager is used because the instruction pages are nested inside this
        // fragment.
        mAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mInstructionsViewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mInstructionsViewPager, true);
        setUpInstructions();
        return rootView;
    }

    private void setUpInstructions() {
        mInstructionFragmentArray = new Fragment[NUMBER_OF_INSTRUCTIONS];
        for (int i = 0; i < NUMBER_OF_INSTRUCTIONS; i++) {
            InstructionFragment frag = new InstructionFragment();
            Bundle bundle = new Bundle();
            // Every page gets the same instruction type and its own step index, 0 to 3.
            bundle.putString("instructionsType", "barcodeLoginInstructions");
            bundle.putInt("instructionStep", i);
            frag.setArguments(bundle);
            mInstructionFragmentArray[i] = frag;
        }
    }

    /**
     * Slide adapter for showing instructions
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions run from 0 to NUMBER_OF_INSTRUCTIONS - 1, matching the array indexes.
            return mInstructionFragmentArray[position];
        }

        @Override
        public int getCount() {
            return NUMBER_OF_INSTRUCTIONS;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.ACTIVITY_SCAN_AUTH_TOKEN) {
            // Cancelled scans, and results with no extras, are ignored, so the user stays on this
            // page.
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String emailAddress = extras.getString(LoginScanBarcodeActivity.KEY_EMAIL_ADDRESS);
                    String authToken = extras.getString(LoginScanBarcodeActivity.KEY_AUTH_TOKEN);
                    listener.onBarcodeLoginSuccess(emailAddress, authToken);
                }
            }
        }
    }

    /**
     * Implemented by the host activity, which finishes the login with the scanned email and token.
     */
    public interface Listener {
        void onBarcodeLoginSuccess(String email, String authToken);
    }
}
