/*
 * Shows a protocol in a WebView and lets the user page through its steps or view them all as one
 * list. onCreate checks the local protocol table, then either loads the stored row or fetches the
 * protocol from the server, saving or updating it locally. Each load reloads a bundled HTML page,
 * which pulls the current protocol through the "android" JavaScript interface and reports back
 * when rendering is done. Links to other protocols push the shown protocol onto a stack that the
 * back button pops. When launched to pick a protocol, the add button returns the page's HTML and
 * variable values as the activity result.
 */
package com.ixrevio.android.protocols;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.ElabProtocol;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.util.DialogUtils;
import com.ixrevio.android.util.ELabUtils;
import com.ixrevio.android.widget.CustomLoadingDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProtocolViewerActivity is responsible for displaying protocols in a WebView.
 * Only one protocol is visible at a time and any protocol linked inside the webview will
 * be stored in the protocolStack.
 *
 * Since the webview is only a view to the actual protocol (in JSON format) some data is stored locally to perform
 * actions on inside the app.
 */
public class ProtocolViewerActivity extends AppCompatActivity {

    /**
     * Used both as the log tag and in the render check below.
     */
    private static final String TAG = "ProtocolViewer";
    /**
     * Evaluated after each page load. The page answers through JsInterface.protocolRendered, which
     * repeats this check until the page reports "true".
     */
    private static final String CHECK_PROTOCOL_RENDER_STATUS_COMMAND = "javascript:isProtocolRendered('android')";
    private static final String SHOW_ALL_STEPS_COMMAND = "javascript:window.prot.page.showAllSteps();";
    /**
     * Bundle key under which currentStep survives recreation; onCreate reads it back with a
     * default of 0.
     */
    private static final String KEY_CURRENT_STEP = "current_step";

    private WebView protocolWebView;
    private CustomLoadingDialog mCustomLoadingDialog;
    /**
     * Zero-based index of the step shown in step mode; the counter displays it plus one.
     */
    private int currentStep = 0;
    private SharedPreferences prefs;
    private TextView stepCounter;
    private TextView protocolName;
    /**
     * Holds "undefined" (nothing saved yet), "list" or "step". It is written to preferences each
     * time a mode is applied, so the next launch opens in the same mode.
     */
    private String viewMode;


    /**
     * Protocols the user navigated away from through in-page links; the back button pops them in
     * reverse order before closing.
     */
    private ArrayDeque<ElabProtocol> mProtocolStack = new ArrayDeque<>();
    private ElabProtocol mCurrentlyLoadedProtocol;
    private Context mCtx;
    /**
     * Copied from the loaded protocol and used as the upper bound for step navigation.
     */
    private int numberOfSteps = 0;
    private ImageView listModeIcon;
    private ImageView stepModeIcon;
    private Toolbar mBottomToolbar;
    private Button finishButton;
    private ImageButton nextButton;
    private Button mAddToSectionButton;

    /**
     * Its toString value is compared with the "launchIntentProtocolViewer" extra to tell a picking
     * launch from a normal one.
     */
    public enum LaunchIntent {
        NORMAL,
        SELECT_PROTOCOL_FOR_SECTION
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_viewer);
        mCtx = this;
        setUpViews();
        setUpWebView();

        // The stored view mode defaults to "undefined", which protocolRendered resolves by device
        // type.
        prefs = getSharedPreferences("pref_protocols", MODE_PRIVATE);
        viewMode = prefs.getString("protocol_viewmode", "undefined");;

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("launchIntentProtocolViewer", "").equals(LaunchIntent.SELECT_PROTOCOL_FOR_SECTION.toString())) {
            // The user has launched this activity in order to pick a protocol.
            // We change the view of this activity a little.
            listModeIcon.setVisibility(View.GONE);
            stepModeIcon.setVisibility(View.GONE);
            mAddToSectionButton.setVisibility(View.VISIBLE);
            // if the user selects to add a protocol to a section, it should always be opened in list view
            viewMode = "list";
        }



        // Restores the step before any protocol is set. setProtocolData resets the step only when
        // a protocol was already loaded, so the first load keeps this value.
        if (savedInstanceState != null) {
            currentStep = savedInstanceState.getInt(KEY_CURRENT_STEP, 0);
        }
        Resources resources = getResources();
        mCustomLoadingDialog = CustomLoadingDialog.newInstance(resources.getString(R.string.dialog_message_protocol_rendering));
        // The added flag keeps the same dialog fragment from being shown twice.
        if (!mCustomLoadingDialog.added)
            mCustomLoadingDialog.show(getSupportFragmentManager(), "");
        int protocolID = getIntent().getIntExtra("protocolID", -1);
        int protocolVersionId = getIntent().getIntExtra("protocolVersionID", -1);
        // Picks the load path. A missing row comes back as (false, true). With version 7
        // requested, a missing row fetches version 7 and inserts it, while a stored version 5
        // fetches version 7 and updates the row. With no version given (-1), a stored row only
        // counts as current if its version is also -1; otherwise the protocol is fetched by ID
        // without storing it.
        LocalProtocol localProtocol = checkIfLocalProtocolOutdated(protocolID, protocolVersionId);
        if (localProtocol.exists && localProtocol.isMostRecentVersion) {
            // The protocol exists locally and is the most recent version
            retrieveLocalProtocol(protocolID);
            renderCurrentlyLoadedProtocol();
        } else if (!localProtocol.isMostRecentVersion && protocolVersionId != -1) {
            retrieveProtocolByVersionID(protocolVersionId, true);
        } else if (protocolVersionId != -1) {
            retrieveProtocolByVersionID(protocolVersionId, false);
        } else {
            // The remote call takes an array, so a one-element array carrying this ID is built.
            int[] protocolIds = new int[1];
            Arrays.fill(protocolIds, protocolID);
            retrieveRemoteProtocol(protocolIds);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle state) {
        // Only the step index is kept. The protocol itself is loaded again in onCreate.
        state.putInt(KEY_CURRENT_STEP, currentStep);
        super.onSaveInstanceState(state);
    }

    /**
     * Builds the page command for one step, e.g. 2 gives
     * "javascript:window.prot.page.showOnlyStep(2);"; the index is zero-based, like currentStep.
     */
    private static String showSpecifiedStepCommand(int stepIndex) {
        return "javascript:window.prot.page.showOnlyStep(" + stepIndex + ");";
    }

    private void setUpViews() {
        listModeIcon = findViewById(R.id.imageview_protocol_list);
        // The list icon is visible only in list mode, so tapping it switches to step mode starting
        // at the first step.
        listModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentStep = 0;
                showStep();
            }
        });
        stepModeIcon = findViewById(R.id.imageview_protocol_step);
        // The step icon is visible only in step mode, so tapping it switches to list mode.
        stepModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllSteps();
            }
        });
        mAddToSectionButton = findViewById(R.id.button_add_protocol_to_section);
        mAddToSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getProtocolHTML();
            }
        });
        protocolWebView = findViewById(R.id.webview_protocol);
        stepCounter = findViewById(R.id.textview_protocol_step_counter);
        protocolName = findViewById(R.id.protocol_viewer_name);
        mBottomToolbar = findViewById(R.id.webview_toolbar);
        nextButton = findViewById(R.id.button_next_section);
        finishButton = findViewById(R.id.button_protocol_finish);
    }

    private void setUpWebView() {
        // Registered under the name "android" before any page is loaded, so the protocol page can
        // call JsInterface from its first script.
        protocolWebView.addJavascriptInterface(new JsInterface(), "android");
        WebSettings webSettings = protocolWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        protocolWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mCtx);
                dialog.setTitle(R.string.info);
                dialog.setMessage(message)
                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                result.cancel();
                return true;
            }
        });
        protocolWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                String errorMsg = "Error loading protocol: " + description + "\nFailing URL: " + failingUrl;
                Log.w(TAG, errorMsg);
                DialogUtils.Companion.showAlert(mCtx, getResources().getString(R.string.dialog_title_generic_error),
                        getResources().getString(R.string.dialog_message_protocol_rendering_failed));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "PAGE FINISHED LOADING");
                // Starts the render-status loop once the asset page has loaded.
                protocolWebView.evaluateJavascript(CHECK_PROTOCOL_RENDER_STATUS_COMMAND, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links to other protocols load in this viewer. Any other link opens outside it, away
                // from the page's "android" interface.
                if (url.contains("members/protocol/?protID=")) {
                    // The loading dialog is shown again because the linked protocol will reload
                    // the page.
                    if (!mCustomLoadingDialog.added) {
                        mCustomLoadingDialog.show(getSupportFragmentManager(), "");
                    }
                    // Takes the text after the first "=". For ".../members/protocol/?protID=42"
                    // this gives "42", while "?protID=42&x=1" gives "42&x", which fails to parse
                    // and shows the invalid-ID alert.
                    String [] split = url.split("=");
                    try {
                        int protocolID = Integer.parseInt(split[1]);
                        // A stored copy is used when present; otherwise the protocol is fetched by
                        // ID. Either path pushes the current protocol onto the stack through
                        // setProtocolData.
                        if (retrieveLocalProtocol(protocolID)) {
                            renderCurrentlyLoadedProtocol();
                        } else {
                            int[] protocolIds = new int[1];
                            Arrays.fill(protocolIds, protocolID);
                            retrieveRemoteProtocol(protocolIds);
                        }

                    } catch (NumberFormatException nfe) {
                        mCustomLoadingDialog.dismiss();
                        DialogUtils.Companion.showAlert(mCtx,
                                getResources().getString(R.string.dialog_title_generic_error), getResources().getString(R.string.dialog_message_invalid_protocolID));
                    }
                    // Returning true in both branches means the WebView itself never navigates
                    // away from the protocol page.
                    return true;
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            }

        });
    }

    /*
     * Private class implemented for inspecting the local protocol DB for existing protocols
     * */
    private class LocalProtocol {

        /**
         * Describes a lookup result: whether a row exists for the ID, and whether its version ID
         * equals the one requested.
         */
        private LocalProtocol(boolean exists, boolean isMostRecentVersion) {
            this.exists = exists;
            this.isMostRecentVersion = isMostRecentVersion;
        }

        boolean exists;
        boolean isMostRecentVersion;
    }

    /**
     * Reads only the first row matching the protocol ID and compares its stored version ID with
     * the requested one. A missing row counts as current so that the caller does not take the
     * update path.
     */
    private LocalProtocol checkIfLocalProtocolOutdated(int protocolId, int protocolVersionId) {
        ContentResolver contentResolver = getContentResolver();
        String [] projection = {"protVersionID"};
        String [] selectionArgs = {String.valueOf(protocolId)};
        Cursor protocol = contentResolver.query(ELabContract.Protocol.getContentUri(), projection,
                "protID=?", selectionArgs, null);
        if (protocol != null && protocol.moveToFirst()) {
            int localProtocolVersionId = protocol.getInt(protocol.getColumnIndex("protVersionID"));
            protocol.close();
            return new LocalProtocol(true, localProtocolVersionId == protocolVersionId);
        } else {
            if (protocol != null) protocol.close();
            Log.w(TAG, "Cursor was null when trying to retrieve protID");
            return new LocalProtocol(false, true);
        }
    }

    /**
     * Loads the whole stored row into the viewer and reports whether one was found. moveToNext on
     * a fresh cursor moves to its first row, so only that row is used.
     */
    private boolean retrieveLocalProtocol(int protocolId) {
        ContentResolver contentResolver = getContentResolver();
        String [] projection = ELabContract.Protocol.PROJECTION_ALL;
        String [] args = {String.valueOf(protocolId)};
        Cursor protocol = contentResolver.query(ELabContract.Protocol.getContentUri(), projection,
                "protID=?", args, null);
        if (protocol != null && protocol.moveToNext()) {
            setProtocolData(ElabProtocol.fromCursor(protocol));
            protocol.close();
            return true;
        } else {
            if (protocol != null) protocol.close();
            Log.w(TAG, "Could not find locally stored protocol");
            return false;
        }
    }

    /**
     * Fetches by protocol ID. Only the first element of the returned array is used, and the result
     * is shown without being written to the local table.
     */
    private void retrieveRemoteProtocol(int[] protocolIds) {
        ELabRestClient.getProtocolsAsString(mCtx, protocolIds, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An empty array closes the loading dialog and reports the protocol as not found.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonProtocol = response.getJSONObject(0);
                        ElabProtocol protocol = ElabProtocol.fromJSON(jsonProtocol,
                                ELabUtils.getMeasurementUnits(mCtx));
                        setProtocolData(protocol);
                        renderCurrentlyLoadedProtocol();
                    } catch (JSONException e) {
                        Log.e(TAG, "Error occurred while getting protocol", e);
                        mCustomLoadingDialog.dismiss();
                        DialogUtils.Companion.showAlert(mCtx, getResources().getString(R.string.dialog_title_generic_error),
                                getResources().getString(R.string.error_message_unexpected_error));
                    }
                } else {
                    mCustomLoadingDialog.dismiss();
                    DialogUtils.Companion.showAlert(mCtx, getResources().getString(
                            R.string.dialog_title_generic_error),
                            getResources().getString(R.string.dialog_message_protocol_not_found));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                mCustomLoadingDialog.dismiss();
                // 403 and 404 get their own messages; any other status falls through to the shared
                // handler after the dialog is closed.
                if (statusCode == 403) {
                    DialogUtils.Companion.showAlert(mCtx, getResources().getString(
                            R.string.dialog_permission_denied),
                            getResources().getString(R.string.dialog_message_protocol_permission_denied));
                } else if (statusCode == 404) {
                    DialogUtils.Companion.showAlert(mCtx, getResources().getString(
                            R.string.dialog_title_generic_error),
                            getResources().getString(R.string.dialog_message_protocol_not_found));
                } else {
                    super.onFailure(statusCode, headers, throwable, error);
                }
            }

        });
    }

    /**
     * Fetches one protocol version. The flag chosen in onCreate decides whether an existing row is
     * updated or a new row is inserted. The database write happens before the protocol is shown.
     */
    private void retrieveProtocolByVersionID(int protocolVersionId, final boolean shouldUpdate) {
        ELabRestClient.getProtocolAsString(mCtx, protocolVersionId, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only status 200 is handled. A JSONException shows an error and skips the render.
                if (statusCode == 200) {
                    try {
                        ElabProtocol protocol = ElabProtocol.fromJSON(response, ELabUtils.getMeasurementUnits(mCtx));
                        if (shouldUpdate) {
                            updateProtocolInDB(protocol, response);
                        } else {
                            saveProtocolInDB(protocol, response);
                        }
                        setProtocolData(protocol);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mCustomLoadingDialog.dismiss();
                        DialogUtils.Companion.showAlert(mCtx, getResources().getString(R.string.dialog_title_generic_error),
                                getResources().getString(R.string.error_message_unexpected_error));
                        return;
                    }
                    renderCurrentlyLoadedProtocol();
                }
            }

        });
    }

    /**
     * Inserts a new row with the protocol's fields and its full JSON, which retrieveLocalProtocol
     * later reads back through ElabProtocol.fromCursor. A null URI from the insert is only left
     * unlogged.
     */
    private void saveProtocolInDB(ElabProtocol protocol, JSONObject jsonObject) {
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("protID", protocol.getProtID());
        values.put("protVersionID", protocol.getProtVersionID());
        values.put("created", protocol.getCreated());
        values.put("version", protocol.getVersion());
        values.put("draft", protocol.isDraft());
        values.put("isPublic", protocol.isPublic());
        values.put("name", protocol.getName());
        values.put("protDescription", protocol.getDescription());
        values.put("userID", protocol.getUserID());
        values.put("authorID", protocol.getAuthorID());
        values.put("authorName", protocol.getAuthor());
        values.put("groupID", protocol.getGroupID());
        values.put("subGroupID", protocol.getSubGroupID());
        values.put("categoryID", protocol.getCategoryID());
        values.put("categoryName", protocol.getCategory());
        values.put("viewCount", protocol.getViewCount());
        values.put("rating", protocol.getRating());
        values.put("numOfSteps", protocol.getNumSteps());
        values.put("protocolJSON", jsonObject.toString());

        Uri insertedProtUri = contentResolver.insert(ELabContract.Protocol.getContentUri(), values);
        if (insertedProtUri != null) {
            Log.i(TAG, "Protocol with ID " + protocol.getProtID() + " stored in local DB");
        }
    }

    /**
     * Writes the same columns as saveProtocolInDB over the row whose protID matches. If no row
     * matches, nothing is written and nothing is logged.
     */
    private void updateProtocolInDB(ElabProtocol protocol, JSONObject jsonObject) {
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("protID", protocol.getProtID());
        values.put("protVersionID", protocol.getProtVersionID());
        values.put("created", protocol.getCreated());
        values.put("version", protocol.getVersion());
        values.put("draft", protocol.isDraft());
        values.put("isPublic", protocol.isPublic());
        values.put("name", protocol.getName());
        values.put("protDescription", protocol.getDescription());
        values.put("userID", protocol.getUserID());
        values.put("authorID", protocol.getAuthorID());
        values.put("authorName", protocol.getAuthor());
        values.put("groupID", protocol.getGroupID());
        values.put("subGroupID", protocol.getSubGroupID());
        values.put("categoryID", protocol.getCategoryID());
        values.put("categoryName", protocol.getCategory());
        values.put("viewCount", protocol.getViewCount());
        values.put("rating", protocol.getRating());
        values.put("numOfSteps", protocol.getNumSteps());
        values.put("protocolJSON", jsonObject.toString());

        String [] selectionArgs = {String.valueOf(protocol.getProtID())};
        int rowsUpdated = contentResolver.update(ELabContract.Protocol.getContentUri(), values, "protID=?", selectionArgs);
        if (rowsUpdated > 0) {
            Log.i(TAG, "Protocol with ID " + protocol.getProtID() + " updated in local DB");
        }
    }
    /*
     * This method saves the previously loaded protocol in a stack, if there is one.
     * After this, it assigns all new protocol data.
     */
    private void setProtocolData(ElabProtocol protocol) {
        // The step is reset only when replacing a protocol, so a step restored in onCreate
        // survives the first load.
        if (mCurrentlyLoadedProtocol != null) {
            mProtocolStack.push(mCurrentlyLoadedProtocol);
            currentStep = 0;
        }
        mCurrentlyLoadedProtocol = protocol;
        protocolName.setText(mCurrentlyLoadedProtocol.getName());
        numberOfSteps = mCurrentlyLoadedProtocol.getNumSteps();
    }

    /*
     * Loads a previously loaded protocol from the stack (popped)
     */
    private void setPreviousProtocol() {
        // Throws on an empty stack, so callers check isEmpty first, as onProtocolBackButtonClick
        // does. currentStep is left as it was.
        mCurrentlyLoadedProtocol = mProtocolStack.pop();
        protocolName.setText(mCurrentlyLoadedProtocol.getName());
        numberOfSteps = mCurrentlyLoadedProtocol.getNumSteps();
    }

    public void onPreviousButtonClick(View view) {
        // At step 0 the page is not told anything, but the counter and buttons are still
        // refreshed.
        if (currentStep >= 1) {
            //Reduce the step counter by one.
            currentStep -= 1;
            protocolWebView.evaluateJavascript(showSpecifiedStepCommand(currentStep), null);
        }
        // Leaving the last step swaps the finish button back to next, undoing what
        // updateStepCounter set on that step.
        if (finishButton.getVisibility() == View.VISIBLE) {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }
        updateStepCounter();
    }

    public void onNextButtonClick(View view) {
        // Caps the index at numberOfSteps - 1; with 5 steps, pressing next on index 4 changes
        // nothing.
        if (currentStep < numberOfSteps - 1) {
            //Increase the step counter by one
            currentStep += 1;
            protocolWebView.evaluateJavascript(showSpecifiedStepCommand(currentStep), null);
        }
        updateStepCounter();
    }

    /**
     * Refreshes the counter text and the mode controls. In list mode the bottom toolbar is hidden.
     * In step mode, reaching the last step (index 4 of 5, so 4 + 1 == 5) hides next and shows
     * finish.
     */
    private void updateStepCounter() {

        stepCounter.setText(getResources().getString(R.string.protocol_step_counter, currentStep + 1, numberOfSteps));
        if (viewMode.equals("list")) {
            stepModeIcon.setVisibility(View.GONE);
            listModeIcon.setVisibility(View.VISIBLE);
            mBottomToolbar.setVisibility(View.GONE);
        } else {
            listModeIcon.setVisibility(View.GONE);
            stepModeIcon.setVisibility(View.VISIBLE);
            mBottomToolbar.setVisibility(View.VISIBLE);
            if (currentStep + 1 == numberOfSteps) {
                nextButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Returns to the protocol that linked here, reloading the page, and closes the activity only
     * when no earlier protocol is stacked.
     */
    public void onProtocolBackButtonClick(View view) {
        if (!mProtocolStack.isEmpty()) {
            setPreviousProtocol();
            renderCurrentlyLoadedProtocol();
        } else {
            //Close the stand-alone protocol Activity
            finish();
        }
    }

    /**
     * Asks the page for a plain HTML copy, then chains into getProtocolVariables, which builds the
     * activity result.
     */
    private void getProtocolHTML() {
        String getHTMLCommand = "javascript:window.prot.getPureHTMLCopy()";
        protocolWebView.evaluateJavascript(getHTMLCommand, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // The callback delivers a JSON string literal, so escapes are undone first. The
                // surrounding quotes are then cut off.
                String unescaped = StringEscapeUtils.unescapeJava(s);
                StringBuilder stringBuilder = new StringBuilder(unescaped);
                stringBuilder.replace(0, 1, "");
                // Uses the length from before the first removal, because the builder is already
                // one shorter. For "<p>x</p>" in quotes (length 10), the first quote is removed,
                // leaving length 9, and replace(8, 9) removes the closing quote.
                stringBuilder.replace(unescaped.length() - 2, unescaped.length() - 1, "");
                String html = stringBuilder.toString();
                getProtocolVariables(html);
            }
        });
    }

    /**
     * Copies each key of the page's variable object into a map, adds the protocol's version ID and
     * version, and returns both the map and the HTML with RESULT_OK. A JSON error is only logged,
     * and the activity stays open.
     */
    private void getProtocolVariables(final String protocolHTML) {
        String getVarsCommand = "javascript:window.prot.varManager.getVarValues()";
        protocolWebView.evaluateJavascript(getVarsCommand, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                HashMap <String, Object> varsMap = new HashMap<>();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    Iterator<String> listOfKeys = jsonObject.keys();
                    while (listOfKeys.hasNext()) {
                        String key = listOfKeys.next();
                        varsMap.put(key, jsonObject.get(key));
                    }
                    // Manually putting protocol version ID and version into the variables HashMap
                    varsMap.put("protVersionID", mCurrentlyLoadedProtocol.getProtVersionID());
                    varsMap.put("version", mCurrentlyLoadedProtocol.getVersion());
                    Intent result = new Intent();
                    result.putExtra("protHTML", protocolHTML);
                    result.putExtra("protVars", varsMap);
                    setResult(RESULT_OK, result);
                    finish();
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get variables", e);
                }
            }
        });
    }

    /**
     * Switches to step mode at the current step and saves "step" as the preferred mode.
     */
    public void showStep () {

        // showStep is also called from the JavaScript bridge thread, so view changes,
        // evaluateJavascript and the preference write are posted to the UI thread. The
        // preference is written after the mode is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewMode = "step";
                protocolWebView.evaluateJavascript(showSpecifiedStepCommand(currentStep), null);
                updateStepCounter();
                // Editing shared preferences
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("protocol_viewmode", viewMode);
                prefsEditor.apply();
            }
        });
    }


    /**
     * Switches to list mode, showing every step at once, and saves "list" as the preferred mode.
     */
    private void showAllSteps() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewMode = "list";
                protocolWebView.evaluateJavascript(SHOW_ALL_STEPS_COMMAND, null);
                updateStepCounter();
                // Editing shared preferences
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("protocol_viewmode", viewMode);
                prefsEditor.apply();
            }
        });
    }

    /**
     * Called again from protocolRendered while rendering is still in progress. It is posted to the
     * UI thread because evaluateJavascript is a WebView call.
     */
    public void checkIfRendered() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(this.getClass().getName(), "Checking protocol render status");
                protocolWebView.evaluateJavascript(CHECK_PROTOCOL_RENDER_STATUS_COMMAND, null);
            }
        });
    }

    /**
     * Always loads the same bundled page. The page fetches whatever mCurrentlyLoadedProtocol holds
     * at that moment through getProtocol, so the protocol must be set before this call.
     */
    private void renderCurrentlyLoadedProtocol() {
        protocolWebView.loadUrl("file:///android_asset/protocolScripts/protocolscript.html");
    }

    /*
    * Class to be injected for communication with the WebView
    */
    private class JsInterface {

        @JavascriptInterface
        public String getProtocol() {
            // Returns the JSON of the current protocol, which the page renders.
            return mCurrentlyLoadedProtocol.getProtocolJsonString();
        }

        @JavascriptInterface
        public String getDeviceDateFormat() {
            return ELabAccount.getPreferredDateFormat(mCtx).toJavascriptDateStringPattern();
        }

        @JavascriptInterface
        public String getDeviceTimeFormat() {
            return ELabAccount.getPreferredTimeFormat(mCtx).toTimeStringPattern(true);
        }

        @JavascriptInterface
        public String getDeviceDateTimeFormat() {
            // Combines the two patterns with a single space between them, date first.
            return getDeviceDateFormat() + " " + getDeviceTimeFormat();
        }

        @JavascriptInterface
        public void protocolRendered(String isRendered) {
            Log.i(TAG, "Javascript protocol rendering callback received");
            // Any answer other than exactly "true" counts as still rendering.
            if (isRendered.equals("true")) {
                Log.i(TAG, "Protocol finished rendering");
                mCustomLoadingDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        protocolWebView.setVisibility(View.VISIBLE);
                    }
                });

                // "undefined" picks list mode on tablets and step mode elsewhere. "list" restores
                // list mode, and any other value, such as "step", uses step mode.
                switch (viewMode) {
                    case "undefined" : {
                        boolean isTablet = getResources().getBoolean(R.bool.isTab);
                        if (isTablet) {
                            showAllSteps();
                        } else {
                            showStep();
                        }
                        break;
                    }
                    case "list": {
                        showAllSteps();
                        break;
                    }
                    default: {
                        showStep();
                    }
                }
            } else {
                Log.i(TAG, "Javascript callback reports protocol rendering is still ongoing");
                try {
                    // Waits 100 ms on the calling bridge thread before asking again, so the check
                    // is repeated about ten times a second until the page reports "true".
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Thread was interrupted", e);
                    Thread.currentThread().interrupt();
                }
                checkIfRendered();
            }
        }
    }
}
