/*
 * Runs the main screen: a bottom toolbar of navigation buttons that swaps fragments in one
 * container, a bar that slides open while the network is down, and an unread-notification counter
 * kept in preferences. Creation builds the layout, then either starts a login or fetches missing
 * profile fields; a failed fetch logs out, which clears the back stack and reruns the same setup.
 * onResume registers the broadcast receiver and connectivity handler that onPause unregisters, so
 * the two must stay paired. highlightNavigationButton records the active button, and
 * handleNavigationButtonClick reads that state to ignore repeat taps.
 */
package com.ixrevio.android;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.authenticator.AuthenticatorFragment;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.experimentbrowser.ProjectListFragment;
import com.ixrevio.android.inventory.InventoryListFragment;
import com.ixrevio.android.listactivities.NoteImagesFragment;
import com.ixrevio.android.listactivities.NotificationListActivity;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.protocols.ProtocolViewPager;
import com.ixrevio.android.util.NetUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private Context mCtx;
    /**
     * Handles every message, whatever its what value, by rechecking reachability; onResume hands
     * it to the connectivity listener and onPause takes it back.
     */
    private Handler connHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            checkReachability();
            return true;
        }
    });
    private List<Button> mNavigationButtonList;
    /**
     * Raw layout height in pixels that the bar animates to or from; it is not scaled by screen
     * density.
     */
    private static final int NO_CONNECTIVITY_BAR_HEIGHT = 150;
    private View mConnectivityBar;
    /**
     * Tracks whether the bar is open or opening, so checkReachability animates only when the
     * network state changes.
     */
    private boolean mConnectivityBarVisible = false;
    private IntentFilter filter;
    private NotificationBroadcastReceiver broadcastReceiver;
    /**
     * In-memory copy of the persisted unread counter: onResume reloads it, and the receiver
     * increments it and writes it back.
     */
    private int mUnreadNotificationCount;
    /**
     * Null until a button is highlighted; it is restored from saved state and reset to null on
     * logout so the next tap is not ignored.
     */
    private NavigationButtonType mCurrentActiveNavigationButton;

    private NotificationReceivedListener mNotificationReceivedListener;

    /**
     * Called after each handled broadcast, once the counter has already been persisted.
     */
    interface NotificationReceivedListener {
        void onNotificationReceived();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and any inflation so vector drawables from resources can be
        // loaded on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        mCtx = this;
        // Restored before init, so that after recreation a tap on the already active button is
        // still ignored.
        if (savedInstanceState != null) {
            this.mCurrentActiveNavigationButton = (NavigationButtonType) savedInstanceState.getSerializable("currentActiveNavigationButton");
        }

        // Declare a filter for notification broadcasts
        filter = new IntentFilter();
        // Only the first action increments the counter; the second one only persists the current
        // value and notifies the listener again.
        filter.addAction("broadcast_gcm_notification_received");
        filter.addAction("broadcast_gcm_notification_counter_needs_update");

        mNavigationButtonList = new ArrayList<>();

        // Created once here; it is registered and unregistered on every resume and pause cycle.
        broadcastReceiver = new NotificationBroadcastReceiver();

        // Must come after the list is created, because building the toolbar clears and fills
        // mNavigationButtonList.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Broadcasts are counted only while the activity is resumed; onPause unregisters this
        // receiver.
        registerReceiver(broadcastReceiver, filter);
        NetUtils.connectivityListener.registerHandler(connHandler, 0);
        NetUtils.connectivityListener.startListening(this);
        SharedPreferences pref = getSharedPreferences("pref_unread_notifications", Context.MODE_PRIVATE);
        // Reloaded because broadcasts sent while paused never reached this activity;
        // invalidateOptionsMenu then rebuilds the menu from the fresh value.
        mUnreadNotificationCount = pref.getInt("unread_notification_counter", 0);
        invalidateOptionsMenu();

        // Send the device token to our own backend
        boolean sentToken = getSharedPreferences("pref_tokens", Context.MODE_PRIVATE).getBoolean("gcm_token_sent", false);

        // Clean up the old GCM registration token
        ELabAccount.cleanUpGCMToken(this);

        // Uploads the current Firebase token while the gcm_token_sent flag is false; nothing in
        // this class ever sets that flag.
        if (!sentToken) {
            ELabRestClient.sendFirebaseTokenToServer(MainActivity.this, FirebaseInstanceId.getInstance().getToken());
        } else {
            Log.i(getClass().getName(), "GCM registration token already sent");
        }

        // Check if the user has gone through onboarding
        if (!userHasViewedIntro()) {
            // Launched on every resume until all required onboarding flags are true.
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registrations in onResume; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(broadcastReceiver);
        NetUtils.connectivityListener.stopListening(this);
        NetUtils.connectivityListener.unregisterHandler(connHandler);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that the repeat-tap check in handleNavigationButtonClick survives rotation.
        outState.putSerializable("currentActiveNavigationButton", this.mCurrentActiveNavigationButton);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // When only the recent-activity entry is left, the activity finishes instead of popping
        // that entry, which would leave the container empty.
        if (fm.getBackStackEntryCount() == 1 && fm.getBackStackEntryAt(0).getName().equals(RecentActivityFragment.class.getCanonicalName())) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result goes to the image-notes fragment only while it is visible. Every other granted
        // result opens the scanner.
        Fragment notesFragment = getSupportFragmentManager().findFragmentByTag(NoteImagesFragment.class.getName());
        if (notesFragment != null && notesFragment.isVisible()) {
            notesFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }

    /**
     * Single slot: a new listener replaces the old one, and null turns notification off.
     */
    public void setNotificationReceivedListener(NotificationReceivedListener listener) {
        this.mNotificationReceivedListener = listener;
    }

    /**
     * Called from onCreate and again from logOut; the login flag decides between a fresh login and
     * a profile check.
     */
    private void init() {
        initLayout();

        // Check if we are logged in
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // The default of false sends a first run to login with a token check.
        if (!prefs.getBoolean("pref_logged_in", false)) {
            doLogin(true);
        } else {
            checkAdditionalUserInfo();
        }
    }

    /**
     * checkToken is true only on the first login; if the token then proves invalid, onTokenInvalid
     * calls doLogin(false), so a second login never triggers another check and cannot loop.
     */
    private void doLogin(final boolean checkToken) {
        ELabAccount.login(this, this, new ELabAccount.LoginCallback() {
            @Override
            public void onSuccess (String token, final String accountName) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mCtx);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("pref_logged_in", true);
                edit.apply();

                if (checkToken) {
                    MainActivity.this.checkToken();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // If the login fails or is cancelled, the activity closes, since no screen here
                // works without an account.
                MainActivity.this.finish();
            }
        });
    }

    private void initLayout() {
        setContentView(R.layout.activity_main);

        mConnectivityBar = findViewById(R.id.no_connectivity_bar);
        // Sets the bar from the current network state at once, before any connectivity message
        // arrives.
        checkReachability();
        setUpNavigationToolbar();

        // Go to the home activity fragment...
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // After recreation the fragment manager restores the back stack, so the home fragment
            // is pushed only on a truly empty stack.
            handleNavigationButtonClick(NavigationButtonType.ACTIVITY);
        }
    }

    private void setUpNavigationToolbar() {
        LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.container_main_bottom_toolbar);
        // Views and the list are both cleared so that a rebuild after logout does not duplicate
        // buttons or leave stale ones in the highlight loops.
        bottomToolbar.removeAllViews();
        mNavigationButtonList.clear();

        // Add button to toolbar
        mNavigationButtonList.add(createNavigationButton(Constants.NAVIGATION_BUTTON_TYPE_ACTIVITY));

        // The full build gets Activity, Experiments, Inventory, Protocols and More (five buttons);
        // the inventory build gets Activity, Inventory, Auth and More (four). Notes and Images
        // buttons are never created here.
        if(!getResources().getBoolean(R.bool.isElabInventory))
        {
            mNavigationButtonList.add(createNavigationButton(Constants.NAVIGATION_BUTTON_TYPE_EXPERIMENT));
            mNavigationButtonList.add(createNavigationButton(Constants.NAVIGATION_BUTTON_TYPE_INVENTORY));
            mNavigationButtonList.add(createNavigationButton(Constants.NAVIGATION_BUTTON_TYPE_PROTOCOLS));
        }
        else {
            mNavigationButtonList.add(createNavigationButton(Constants.NAVIGATION_BUTTON_TYPE_INVENTORY));
            mNavigationButtonList.add(createNavigationButton(Constants.NAVIGATION_BUTTON_TYPE_AUTH));
        }

        // Relies on 0 matching none of the NAVIGATION_BUTTON_TYPE constants, so the switch falls
        // to its default and builds the More button.
        mNavigationButtonList.add(createNavigationButton(0));

        for (Button nav : mNavigationButtonList) {
            bottomToolbar.addView(nav);
        }
    }

    /**
     * Maps an int constant to an icon, a label and a NavigationButtonType tag; the tag is what the
     * click handler and the highlight code compare.
     */
    private Button createNavigationButton(int buttonType) {
        String title;
        Button navigationButton;

        Drawable icon;

        switch (buttonType) {
            case Constants.NAVIGATION_BUTTON_TYPE_ACTIVITY: // recent actions
                icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_history_gray);
                title = getResources().getString(R.string.item_recent_actions);
                navigationButton = new Button(mCtx, null, 0, android.R.style.DeviceDefault_Light_ButtonBar);
                navigationButton.setTag(NavigationButtonType.ACTIVITY);
                break;
            case Constants.NAVIGATION_BUTTON_TYPE_EXPERIMENT: // experiments
                icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_experiment_gray);
                title = getResources().getString(R.string.item_experiment_browser);
                navigationButton = new Button(mCtx, null, 0, android.R.style.DeviceDefault_Light_ButtonBar);
                navigationButton.setTag(NavigationButtonType.EXPERIMENTS);
                break;
            case Constants.NAVIGATION_BUTTON_TYPE_INVENTORY: // inventory
                icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_inventory_gray);
                title = getResources().getString(R.string.item_inventory);
                navigationButton = new Button(mCtx, null, 0, android.R.style.DeviceDefault_Light_ButtonBar);
                navigationButton.setTag(NavigationButtonType.INVENTORY);
                break;
            case Constants.NAVIGATION_BUTTON_TYPE_PROTOCOLS: // protocols
                icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_protocols_gray);
                title = getResources().getString(R.string.item_protocols);
                navigationButton = new Button(mCtx, null, 0, android.R.style.DeviceDefault_Light_ButtonBar);
                navigationButton.setTag(NavigationButtonType.PROTOCOLS);
                break;
            case Constants.NAVIGATION_BUTTON_TYPE_NOTES: // notes
                icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_note_gray);
                title = getResources().getString(R.string.item_notes);
                navigationButton = new Button(mCtx, null, 0, android.R.style.DeviceDefault_Light_ButtonBar);
                navigationButton.setTag(NavigationButtonType.NOTES);
                break;
            case Constants.NAVIGATION_BUTTON_TYPE_IMAGES: // images
                icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_image_gray);
                title = getResources().getString(R.string.item_pictures);
                navigationButton = new Button(mCtx, null, 0, android.R.style.DeviceDefault_Light_ButtonBar);
                navigationButton.setTag(NavigationButtonType.IMAGES);
                break;
            case Constants.NAVIGATION_BUTTON_TYPE_AUTH: // authenticator
                icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_auth_gray);
                title = getResources().getString(R.string.item_authenticator);
                navigationButton = new Button(mCtx, null, 0, android.R.style.DeviceDefault_Light_ButtonBar);
                navigationButton.setTag(NavigationButtonType.AUTH);
                break;
            default: // more
                icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_more_horiz_gray);
                title = getResources().getString(R.string.item_more);
                navigationButton = new Button(mCtx, null, 0, android.R.style.DeviceDefault_Light_ButtonBar);
                navigationButton.setTag(NavigationButtonType.MORE);
                break;
        }

        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is read from the tag at click time rather than from the int that built
                // the button.
                NavigationButtonType buttonType = (NavigationButtonType) navigationButton.getTag();
                handleNavigationButtonClick(buttonType);
            }
        });

        // Zero width with weight 1 splits the toolbar evenly; with five buttons, each gets a
        // fifth.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

        navigationButton.setLayoutParams(layoutParams);
        navigationButton.setText(title);
        // Tablet layouts get 16sp labels and phones 11sp; setLines(1) below keeps long labels to a
        // single line.
        if (getResources().getBoolean(R.bool.isTab)) {
            navigationButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            navigationButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        navigationButton.setGravity(Gravity.CENTER);
        navigationButton.setTextColor(ContextCompat.getColor(mCtx, android.R.color.darker_gray));
        navigationButton.setLines(1);

        // Set the size of the icon
        if (icon != null) {
            icon.setBounds(0, 0, 50, 50);
        }

        // Set the drawable to the button
        navigationButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        return navigationButton;
    }

    /**
     * An existing fragment is found by its class-name tag and the back stack is popped back to it;
     * otherwise a new instance is pushed. Highlighting is left to highlightNavigationButton and is
     * not done here.
     */
    public void handleNavigationButtonClick(NavigationButtonType buttonType) {
        // If the pressed button is already active
        if (this.mCurrentActiveNavigationButton == buttonType) {
            return;
        }

        Fragment nextFragment;

        switch (buttonType) {
            case ACTIVITY:
                nextFragment = getSupportFragmentManager().findFragmentByTag(RecentActivityFragment.class.getName());

                if (nextFragment == null) {
                    nextFragment = new RecentActivityFragment();
                } else {
                    // Flag 0 keeps the named entry: with a stack of Recent, Projects and
                    // Inventory, tapping Experiments pops only Inventory and leaves Projects
                    // showing.
                    getSupportFragmentManager().popBackStackImmediate(nextFragment.getClass().getName(), 0);
                    return;
                }

                break;
            case EXPERIMENTS:
                nextFragment = getSupportFragmentManager().findFragmentByTag(ProjectListFragment.class.getName());

                if (nextFragment == null) {
                    nextFragment = new ProjectListFragment();
                } else {
                    getSupportFragmentManager().popBackStackImmediate(nextFragment.getClass().getName(), 0);
                    return;
                }
                break;
            case INVENTORY:
                nextFragment = getSupportFragmentManager().findFragmentByTag(InventoryListFragment.class.getName());

                if (nextFragment == null) {
                    nextFragment = new InventoryListFragment();
                } else {
                    getSupportFragmentManager().popBackStackImmediate(nextFragment.getClass().getName(), 0);
                    return;
                }

                break;
            case PROTOCOLS:
                nextFragment = getSupportFragmentManager().findFragmentByTag(ProtocolViewPager.class.getName());

                if (nextFragment == null) {
                    nextFragment = new ProtocolViewPager();
                } else {
                    getSupportFragmentManager().popBackStackImmediate(nextFragment.getClass().getName(), 0);
                    return;
                }

                break;
            case NOTES:
                nextFragment = getSupportFragmentManager().findFragmentByTag(NoteListFragment.class.getName());

                if (nextFragment == null) {
                    nextFragment = new NoteListFragment();
                } else {
                    getSupportFragmentManager().popBackStackImmediate(nextFragment.getClass().getName(), 0);
                    return;
                }
                break;
            case IMAGES:
                nextFragment = getSupportFragmentManager().findFragmentByTag(NoteImagesFragment.class.getName());

                if (nextFragment == null) {
                    nextFragment = new NoteImagesFragment();
                } else {
                    getSupportFragmentManager().popBackStackImmediate(nextFragment.getClass().getName(), 0);
                    return;
                }
                break;
            case AUTH:
                nextFragment = getSupportFragmentManager().findFragmentByTag(AuthenticatorFragment.class.getName());

                if (nextFragment == null) {
                    nextFragment = new AuthenticatorFragment();
                } else {
                    getSupportFragmentManager().popBackStackImmediate(nextFragment.getClass().getName(), 0);
                    return;
                }
                break;
            // MORE and any type without a case fall back to the More list.
            case MORE:
            default:
                nextFragment = getSupportFragmentManager().findFragmentByTag(MoreNavigationListFragment.class.getName());

                if (nextFragment == null) {
                    nextFragment = new MoreNavigationListFragment();
                } else {
                    getSupportFragmentManager().popBackStackImmediate(nextFragment.getClass().getName(), 0);
                    return;
                }
                break;
        }

        // The class name serves as both the back-stack name and the fragment tag;
        // findFragmentByTag and popBackStackImmediate above depend on the two matching.
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(nextFragment.getClass().getName())
                .replace(R.id.main_fragment_container, nextFragment, nextFragment.getClass().getName())
                .commit();
    }

    /**
     * Active state changes only when a button with that tag exists; in the inventory build,
     * EXPERIMENTS matches nothing, so the previous state stays.
     */
    public void highlightNavigationButton(NavigationButtonType navigationButtonType) {

        for (Button b : mNavigationButtonList) {
            if (b.getTag().equals(navigationButtonType)) {
                this.mCurrentActiveNavigationButton = navigationButtonType;
                selectNavigationButton(b);
            }
        }
    }

    /**
     * Pops the top entry asynchronously; the change happens on a later main-thread pass.
     */
    public void removeFragment() {
        getSupportFragmentManager().popBackStack();
    }

    private void selectNavigationButton(Button nav) {
        for (Button b : mNavigationButtonList) {
            // Index 1 is the top drawable set in createNavigationButton; wrap allows tinting on
            // older platforms, and mutate keeps the tint from spreading to other users of the same
            // drawable resource.
            Drawable icon = DrawableCompat.wrap(b.getCompoundDrawables()[1]);

            if (!b.equals(nav)) {
                b.setTextColor(ContextCompat.getColor(mCtx, android.R.color.darker_gray));
                DrawableCompat.setTint(icon.mutate(), ContextCompat.getColor(mCtx, android.R.color.darker_gray));
            } else {
                b.setTextColor(ContextCompat.getColor(mCtx, R.color.app_color_accent));
                DrawableCompat.setTint(icon.mutate(), ContextCompat.getColor(mCtx, R.color.app_color_accent));
            }
        }
    }

    private void startScanner() {
        // Gives a short vibration as feedback before the scanner screen opens.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            // Vibrate for 25 milliseconds
            v.vibrate(25);
        }

        Intent i = new Intent(mCtx, ScanActivity.class);
        startActivity(i);
    }

    /**
     * Fetches the profile only when a cached field is missing, then caches it so later launches
     * skip the request.
     */
    private void checkAdditionalUserInfo() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int userId = pref.getInt("userID", 0);
        String fullName = pref.getString("fullName", "");
        int primaryGroupId = pref.getInt("primaryGroupID", 0);
        int primarySubGroupId = pref.getInt("primarySubGroupID", 0);

        // A zero id or an empty name counts as missing because those are the read defaults; the
        // cached email is not checked.
        if (userId != 0 && !fullName.isEmpty() && primaryGroupId != 0 && primarySubGroupId != 0) {
            return;
        }

        ELabRestClient.getUserInfo(MainActivity.this, ELabAccount.getAuthToken(MainActivity.this), false, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any exception here, from the status check or from a missing JSON field,
                    // reaches the catch, which logs out.
                    ELabRestClient.checkStatusCode(statusCode);

                    JSONObject resp = response.getJSONObject("user");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.mCtx).edit();

                    // Joined with a single space: a firstName of Jo and a lastName of Doe are
                    // stored as "Jo Doe".
                    String fullName = resp.getString("firstName") + " " + resp.getString("lastName");

                    final int userId = resp.getInt("userID");
                    final String email = resp.getString("email");
                    final int primaryGroupId = resp.getInt("primaryGroupID");
                    final int primarySubGroupId = resp.getInt("primarySubGroupID");

                    editor.putInt("userID", userId);
                    editor.putString("email", email);
                    editor.putInt("primaryGroupID", primaryGroupId);
                    editor.putInt("primarySubGroupID", primarySubGroupId);
                    editor.putString("fullName", fullName);
                    editor.apply();
                } catch (Exception e) {
                    Log.e(MainActivity.TAG, "Failed to retrieve additional user info", e);
                    MainActivity.this.logOut();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(getClass().getName(), "Failed to retrieve additional user info", throwable);
                // The base handler's failure handling runs first, then the user is logged out.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MainActivity.this.logOut();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(getClass().getName(), "Failed to retrieve additional user info", throwable);
                super.onFailure(statusCode, headers, responseString, throwable);
                MainActivity.this.logOut();
            }
        });
    }

    private void checkToken() {
        // An invalid token leads to a re-login without a further check; an unsatisfactory server
        // reply is ignored, and the current session is kept.
        ELabAccount.checkToken(MainActivity.this, new ELabAccount.CheckTokenCallback() {
            @Override
            public void onTokenInvalid() {
                MainActivity.this.doLogin(false);
            }

            @Override
            public void onUnsatisfactoryServerResponse() {
                // No action - no additional info required.
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Open the notification list when the notification action is tapped
        MenuItem item = menu.findItem(R.id.action_notifications);
        // The item must define an action view, and taps on that view do not reach
        // onOptionsItemSelected, so it gets its own click listener.
        View actionView = item.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, NotificationListActivity.class);
                startActivity(intent);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Order matters: the stack is cleared and the login flag set to false before init, so init
     * shows the home fragment again and starts a login.
     */
    public void logOut() {
        clearFragmentBackstack();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefs = pref.edit();
        prefs.putBoolean("pref_logged_in", false);
        prefs.apply();

        this.mCurrentActiveNavigationButton = null;
        init();
    }

    /**
     * Popping the bottom entry by name with POP_BACK_STACK_INCLUSIVE removes every entry;
     * executePendingTransactions finishes this now, so initLayout then sees an empty stack.
     */
    private void clearFragmentBackstack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(0).getName();
            getSupportFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Animates only on a change: losing the network while closed opens the bar from 0 to 150, and
     * regaining it while open closes it from 150 to 0; otherwise nothing runs. The null check
     * covers calls made before setContentView.
     */
    private void checkReachability() {
        ValueAnimator valueAnimator = null;
        if (mConnectivityBar != null) {
            if (NetUtils.isNetworkAvailable(this)) {
                if (mConnectivityBarVisible) {
                    mConnectivityBarVisible = false;
                    valueAnimator = ValueAnimator.ofInt(NO_CONNECTIVITY_BAR_HEIGHT, 0);
                }
            } else if (!mConnectivityBarVisible) {
                mConnectivityBarVisible = true;
                valueAnimator = ValueAnimator.ofInt(0, NO_CONNECTIVITY_BAR_HEIGHT);
            }
        }

        if (valueAnimator != null) {
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Height is written on each frame, and requestLayout makes the new height take
                    // effect.
                    mConnectivityBar.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
                    mConnectivityBar.requestLayout();
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Counts only the received action, clamps a negative stored value to zero, persists the count,
     * and then notifies the listener.
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("broadcast_gcm_notification_received")) {
                mUnreadNotificationCount++;
            }
            if (mUnreadNotificationCount < 0) {
                mUnreadNotificationCount = 0;
            }
            SharedPreferences pref = MainActivity.this.getSharedPreferences("pref_unread_notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("unread_notification_counter", mUnreadNotificationCount);
            editor.apply();

            if(mNotificationReceivedListener != null) {
                mNotificationReceivedListener.onNotificationReceived();
            }
        }
    }

    /**
     * Every flag for the build must be true: three for the inventory build and six for the full
     * one. Any missing flag reopens the intro on resume.
     */
    private boolean userHasViewedIntro() {
        SharedPreferences prefs = getSharedPreferences(
                "pref_onboarding", Context.MODE_PRIVATE);

        // If we have the Inventory flavor, check only for elabInventory-specific onboarding pages
        if(getResources().getBoolean(R.bool.isElabInventory)) {
            return prefs.getBoolean("pref_onboarding_saw_welcome", false)
                    && prefs.getBoolean("pref_onboarding_saw_scan", false)
                    && prefs.getBoolean("pref_onboarding_saw_notifications", false);
        } else { // This is a user from the full version of elab. Add new checks here when new onboarding stuff needs to be shown
            return prefs.getBoolean("pref_onboarding_saw_welcome", false)
                    && prefs.getBoolean("pref_onboarding_saw_scan", false)
                    && prefs.getBoolean("pref_onboarding_saw_edit_experiments", false)
                    && prefs.getBoolean("pref_onboarding_saw_protocols", false)
                    && prefs.getBoolean("pref_onboarding_saw_notes", false)
                    && prefs.getBoolean("pref_onboarding_saw_notifications", false);
        }
    }
}
