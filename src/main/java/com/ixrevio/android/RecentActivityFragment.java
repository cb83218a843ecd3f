/*
 * Builds the screen with two tabs, recent actions and scan history, on a ViewPager, plus a
 * notification icon with an unread badge and a floating scan button. The unread count lives in the
 * private shared preferences file "pref_unread_notifications". It is redrawn in onResume and again
 * whenever the host MainActivity reports a new notification. That report reaches the fragment
 * through a listener registered in onResume and cleared in onPause, so the fragment is only called
 * back while it is resumed. Tapping the icon opens the notification list, and tapping the scan
 * button opens ScanActivity.
 */
package com.ixrevio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.listactivities.NotificationListActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public class RecentActivityFragment extends Fragment {

    /**
     * Set in onCreate from the host activity; the click handlers and the badge update read it, so
     * they must run after onCreate.
     */
    private Context mCtx;
    private ImageView mNotificationsButton;
    private TextView mNotificationCounter;

    /*********************************************************************************************
     * LifeCycle methods
     ********************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recent_activity, container, false);
        TabLayout tabLayout = view.findViewById(R.id.recent_activity_tablayout);
        ViewPager viewPager = view.findViewById(R.id.recent_activity_viewpager);
        // Kept as a field so updateUnreadNotificationCount can recolor the icon later, outside
        // view creation.
        mNotificationsButton = view.findViewById(R.id.imageview_notification);
        mNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNotificationsActivity();
            }
        });
        mNotificationCounter = view.findViewById(R.id.textview_notification_count);

        FloatingActionButton scanButton = view.findViewById(R.id.floatingButton_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanner();
            }
        });
        Drawable drawable = scanButton.getDrawable();
        // mutate() gives this drawable its own state, so the black tint does not spread to other
        // users of the same drawable resource.
        drawable.mutate();
        DrawableCompat.setTint(drawable, ContextCompat
                .getColor(mCtx, android.R.color.black));

        // The child fragment manager makes the two tab fragments nested children of this fragment
        // rather than of the activity.
        viewPager.setAdapter( new MainScreenTabsPagerAdapter(getChildFragmentManager()));

        // Builds one tab per adapter page, using getPageTitle for the labels.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private void startNotificationsActivity() {
        Intent i = new Intent(mCtx, NotificationListActivity.class);
        startActivity(i);
        Activity activity = getActivity();
        if (activity != null) {
            // Applied right after startActivity so the notification screen slides in from the
            // bottom while this screen stays still.
            activity.overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
        }
    }

    private void startScanner() {
        Vibrator v = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            // A 25 ms pulse as touch feedback before the scanner opens; skipped when the device
            // has no vibrator service.
            v.vibrate(25);
        }
        Intent scanIntent = new Intent(mCtx, ScanActivity.class);
        startActivity(scanIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Class equality rather than instanceof, so the listener is only registered when the host
        // is exactly MainActivity and not a subclass.
        if (getActivity().getClass().equals(MainActivity.class)) {
            ((MainActivity) getActivity()).setNotificationReceivedListener(
                    new MainActivity.NotificationReceivedListener() {
                @Override
                public void onNotificationReceived() {
                    updateUnreadNotificationCount();
                }
            });
        }
        // Also refreshed here because notifications can arrive while the fragment is paused and no
        // listener is registered.
        updateUnreadNotificationCount();
        FragmentActivity activity = getActivity();
        if (activity != null && activity.getClass() == MainActivity.class) {
            ((MainActivity) getActivity()).highlightNavigationButton(NavigationButtonType.ACTIVITY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity != null && activity.getClass() == MainActivity.class) {
            ((MainActivity) activity).setNotificationReceivedListener(null);
        }
    }

    private void updateUnreadNotificationCount() {
        SharedPreferences pref = mCtx.getSharedPreferences(
                "pref_unread_notifications", Context.MODE_PRIVATE);
        int unreadNotifications = pref.getInt(
                "unread_notification_counter", 0);

        if (mNotificationsButton != null) {
            Drawable drawable = mNotificationsButton.getDrawable();
            // Worked example: a stored counter of 0 tints the icon white and hides the badge, with
            // INVISIBLE keeping its layout space; a counter of 3 tints it with the accent color
            // and shows "3".
            if (unreadNotifications == 0) {
                DrawableCompat.setTint(drawable, ContextCompat
                        .getColor(mCtx, android.R.color.white));
                mNotificationCounter.setVisibility(View.INVISIBLE);
            } else {
                DrawableCompat.setTint(drawable, ContextCompat
                        .getColor(mCtx, R.color.app_color_accent));
                mNotificationCounter.setVisibility(View.VISIBLE);
                mNotificationCounter.setText(String.valueOf(
                        unreadNotifications));
            }
        }
    }



    /*********************************************************************************************
     * Helper class - TabLayout adapter
     ********************************************************************************************/

    private class MainScreenTabsPagerAdapter extends FragmentPagerAdapter {

        MainScreenTabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Position 0 gets the recent actions title, and every other position gets the scan
            // history title.
            if (position == 0) {
                return getResources().getString(R.string.tab_name_recent_actions);
            }
            return getResources().getString(R.string.tab_name_scan_history);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new RecentActionsFragment();
                case 1:
                    return new ScanHistoryFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem: position 0 is recent actions and position 1
            // is scan history.
            return 2;
        }
    }

}
