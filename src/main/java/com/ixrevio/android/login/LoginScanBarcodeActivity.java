/*
 * Runs a camera scanner limited to QR codes and turns the scanned login code into a verified
 * account. The decoded text is either a bare token or "endpoint;token". In the second form the
 * endpoint is saved first, so the token check that follows goes to it. A valid token leads to a
 * user-info request, which stores the user's IDs and name in the default preferences and returns
 * the email and token as the activity result before finishing. Failures show an error dialog whose
 * OK button restarts the camera preview for another scan; failures during the token check also
 * reset the saved endpoint.
 */
package com.ixrevio.android.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.R;
import com.ixrevio.android.ScanInfoActivity;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.barcode.zxing.CaptureActivity;
import com.ixrevio.android.barcode.zxing.DecodeFormatManager;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import cz.msebera.android.httpclient.Header;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that lets the user log in by scanning a login QR code
 */
public class LoginScanBarcodeActivity extends CaptureActivity {

    /**
     * Result extra keys, read back by LoginWithBarcodeFragment.onActivityResult.
     */
    public final static String KEY_AUTH_TOKEN = "authToken";
    public final static String KEY_EMAIL_ADDRESS = "emailAddress";
    private Context mCtx;
    /**
     * Created in onCreate, shown while the token is checked and dismissed in each of that
     * request's callbacks.
     */
    ProgressDialog progressDlg;
    /**
     * Read by checkUserDomain to check the token again after the endpoint changes; cleared when
     * the server rejects a token.
     */
    String mScannedLoginCode;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Kept so the anonymous response handlers can pass the activity as a context.
        mCtx = this;
        progressDlg = new ProgressDialog(mCtx);

    }

    @Override
    public void onBackPressed() {
        // The result is set before super so the caller sees RESULT_CANCELED when the scanner
        // closes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected Collection<BarcodeFormat> onSupplyBarcodeFormats() {
        // only scan QR codes
        return DecodeFormatManager.QR_CODE_FORMATS;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Once the scan completes, validate the scanned token with the server and fetch the user info
     */
    @Override
    protected void onHandleResult(Result result) {
        // a code of the form "endpoint;token" carries the API endpoint to use
        String[] codeArray = checkForEndPointPrefix(result.getText());
        // For example "example.host;abc" gives endpoint "example.host" and token "abc".
        if (codeArray != null) {
            String endPointName = codeArray[0];
            String code = codeArray[1];
            // Endpoints starting with "local." are not saved, so the currently stored endpoint
            // stays in use.
            if (!endPointName.startsWith("local.")) {
                ELabAccount.saveNewAPIEndpoint(this, endPointName);
            }
            checkToken(code);
        } else {
            // Text without an endpoint part is sent whole as the token to the currently stored
            // endpoint.
            checkToken(result.getText());
        }

    }

    /**
     * Asks the server whether the token is valid, then either fetches the user info or resets the
     * endpoint and shows an error.
     */
    private void checkToken(String token) {
        progressDlg.show();
        ELabRestClient.checkToken(token, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDlg.dismiss();
                try {
                    // A missing or non-boolean field throws JSONException, which the catch below
                    // reports as a connection error.
                    boolean tokenIsValid = response.getBoolean("tokenValid");
                    if (!tokenIsValid) {
                        // Resetting the endpoint keeps an endpoint saved from a rejected code from
                        // staying in effect.
                        ELabAccount.resetAPIEndpoint(mCtx);
                        showFailureDialog(getResources().getString(R.string.error_invalid_barcode));
                        mScannedLoginCode = "";
                    } else {
                        // The progress dialog is already dismissed at this point, and getUserInfo
                        // does not show it again.
                        getUserInfo(token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ELabAccount.resetAPIEndpoint(mCtx);
                    showFailureDialog(getResources().getString(R.string.error_connection_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDlg.dismiss();
                ELabAccount.resetAPIEndpoint(mCtx);
                throwable.printStackTrace();
                showFailureDialog(getResources().getString(R.string.error_connection_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDlg.dismiss();
                ELabAccount.resetAPIEndpoint(mCtx);
                throwable.printStackTrace();
                showFailureDialog(getResources().getString(R.string.error_connection_error));
            }

            // This copy inside the handler behaves the same as the activity's showFailureDialog.
            private void showFailureDialog(String errorMessage) {
                final AlertDialog dlgAlert = new AlertDialog.Builder(LoginScanBarcodeActivity.this)
                        .setTitle(R.string.dialog_title_login_error)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // A zero delay resumes scanning immediately after the
                                        // dialog is closed, so the user can try another code.
                                        restartPreviewAfterDelay(0L);
                                    }
                                })
                        .create();
                dlgAlert.show();
            }
        });
    }

    /**
     * Returns the split parts only when there are at least two; "abc;" splits to just ["abc"]
     * because trailing empty strings are dropped, so it gives null and the whole text is used as
     * the token, while "a;b;c" returns three parts of which only the first two are read.
     */
    private String[] checkForEndPointPrefix(String code) {
        if (code.contains(";")) {
            String[] tokenEndpointArray = code.split(";");
            if (tokenEndpointArray.length > 1) {
                return tokenEndpointArray;
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads the profile for a token that passed checkToken and finishes with RESULT_OK once the
     * fields are stored.
     */
    private void getUserInfo(final String token) {
        ELabRestClient.getUserInfo(this, token, true,
                new CustomJsonHttpResponseHandler(mCtx) {
                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers,
                                          JSONObject response) {

                        try {
                            // Any exception thrown here or while reading the JSON fields below
                            // goes to the catch and is shown as a connection error.
                            ELabRestClient.checkStatusCode(statusCode);

                            JSONObject userObj = response.getJSONObject("user");
                            SharedPreferences preferences = PreferenceManager
                                    .getDefaultSharedPreferences(mCtx);
                            SharedPreferences.Editor editor = preferences
                                    .edit();

                            // All fields are read before anything is written, so a missing name or
                            // ID field leaves the preferences unchanged.
                            String fullName = userObj.getString("firstName")
                                    + " " + userObj.getString("lastName");
                            int userID = userObj.getInt("userID");
                            int primaryGroupID = userObj.getInt("primaryGroupID");
                            int primarySubGroupID = userObj.getInt("primarySubGroupID");

                            editor.putInt("userID", userID);
                            editor.putInt("primaryGroupID", primaryGroupID);
                            editor.putInt("primarySubGroupID", primarySubGroupID);
                            editor.putString("fullName", fullName);
                            editor.apply();

                            // The email is read after apply, so if it is missing the preferences
                            // are already updated even though the login fails.
                            String emailAddress = userObj.getString("email");
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra(KEY_EMAIL_ADDRESS, emailAddress);
                            returnIntent.putExtra(KEY_AUTH_TOKEN, token);
                            // raise success result
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showFailureDialog(getResources().getString(R.string.error_connection_error));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        throwable.printStackTrace();
                        showFailureDialog(getResources().getString(R.string.error_connection_error));
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, String response,
                                          Throwable throwable) {
                        throwable.printStackTrace();
                        showFailureDialog(getResources().getString(R.string.error_connection_error));
                    }
                });
    }

    /**
     * Looks up the domain for an email, saves it as the API endpoint and then checks
     * mScannedLoginCode again against that endpoint.
     */
    private void checkUserDomain(String email) {
        ELabRestClient.checkUserDomain(mCtx, email, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    String endpointName = response.getString("domain");
                    ELabAccount.saveNewAPIEndpoint(mCtx, endpointName);
                    checkToken(mScannedLoginCode);
                } catch (JSONException jsonEx) {
                    showFailureDialog(getResources().getString(R.string.error_message_json_parsing_failed));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable throwable) {
                // Failure handling is left entirely to the base handler.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    private void showFailureDialog(String errMsg) {
        final AlertDialog dlgAlert = new AlertDialog.Builder(LoginScanBarcodeActivity.this)
                .setTitle(R.string.dialog_title_login_error)
                .setMessage(errMsg)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                restartPreviewAfterDelay(0L);

                            }
                        })
                .create();
        dlgAlert.show();
    }

    /**
     * Opens the scanning help screen; the View argument is not used.
     */
    public void showScanHelpScreen(View btn) {
        Intent intent = new Intent(this, ScanInfoActivity.class);
        startActivity(intent);
    }

    @Override
    protected long onSupplyResultDurationMillis() {
        return 500L;
    }
}
