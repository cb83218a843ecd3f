/*
 * Hosts a WebView editor for one experiment journal section. On creation it reads the section
 * title and IDs from the intent, builds the toolbar and WebView, then asks the server for an edit
 * lock. Only a successful lock response loads the editing page, with the auth token sent as an
 * Authorization header. Saving runs a page script, and the page reports back through JSON console
 * messages, which the chrome client parses to set mUserChangedContent and show feedback. Back
 * navigation sends a lock release request and disables JavaScript before finishing, and its result
 * code tells the caller whether any save succeeded.
 */
package com.ixrevio.android.experimentbrowser

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.ixrevio.android.Constants
import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.util.DialogUtils
import com.ixrevio.android.util.NetUtils
import com.google.android.material.snackbar.Snackbar

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call

class TextSectionEditor : AppCompatActivity() {

    private lateinit var mActivityContext: Context

    private lateinit var mToolbar: Toolbar
    private lateinit var mWebView: WebView

    /**
     * When true, back navigation asks for confirmation before discarding and leaving.
     */
    private var mUnsavedChanges: Boolean = false
    /**
     * Set only after the page reports a successful save, and it picks the result code returned to
     * the caller.
     */
    private var mUserChangedContent: Boolean = false

    /**
     * Stays -1 if the intent lacks the extra, and is then used as-is in the URL.
     */
    private var mExperimentID: Int = -1
    private var mExpJournalID: Int = -1
    private var mSectionheader: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.mActivityContext = this

        // Read before setUpViews because the toolbar title is set there, and the !! throws if the
        // extra is missing.
        mSectionheader = intent.getStringExtra("experimentName")!!
        setContentView(R.layout.activity_text_section_editor)
        setUpViews()
        // Must follow setUpViews, because mWebView is assigned there and touching the lateinit
        // field earlier would throw.
        configureWebView()

        // Both IDs must be set before obtainSectionEditLock, which sends mExpJournalID to the
        // server.
        mExperimentID = intent.getIntExtra("experimentID", -1)
        mExpJournalID = intent.getIntExtra("expJournalID", -1)

        obtainSectionEditLock()
    }

    private fun setUpViews() {

        mToolbar = findViewById(R.id.toolbar_texteditor)
        mToolbar.inflateMenu(R.menu.menu_text_section_editor)
        // Returns true for every item, so all clicks are consumed, though only the save item does
        // anything.
        mToolbar.setOnMenuItemClickListener({item ->
            if(item.itemId == R.id.action_save_text_section){
                saveTextSectionContents()
            }
            true
        })
        mToolbar.title = mSectionheader
        mToolbar.setTitleTextColor(Color.WHITE)
        // Routed through onBackPressed so the unsaved-changes prompt and the lock release also
        // apply to the navigation icon.
        mToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        mWebView = findViewById(R.id.webview_texteditor)
    }

    private fun configureWebView() {
        mWebView.webViewClient = EditorWebViewClient()

        val settings = mWebView.settings
        // Needed both for the saveSection script and for the page's console messages that report
        // results.
        settings.javaScriptEnabled = true
        mWebView.webChromeClient = EditorWebChromeClient()
    }


    override fun onBackPressed() {
        if(mUnsavedChanges) {
            val title = getString(R.string.alert_title_unsaved_changes)
            val message = getString(R.string.alert_message_unsaved_changes)
            // Discard leaves without setting a result, and cancel keeps the editor open.
            DialogUtils.showAlertWithAction(
                this.mActivityContext,
                title,
                message,
                getString(R.string.alert_button_discard_changes),
                getString(R.string.cancel)
            ) {
                releaseEditLockAndFinish()
            }
        } else {
            if(mUserChangedContent) {
                // Tells the caller that at least one save succeeded during this session.
                setResult(Constants.RESULT_TEXT_SECTION_MODIFIED)
            } else {
                setResult(0)
            }
            releaseEditLockAndFinish()
        }
    }

    private fun releaseEditLockAndFinish() {
        releaseEditLock()
        finish()
    }

    /**
     * Runs asynchronously, and its callback decides whether the editor page is ever loaded.
     */
    private fun obtainSectionEditLock() {
        val remote = NetworkClient.getExperimentService()
        val key = ELabAccount.getAuthToken(this)

        remote.getTextSectionEditLock(key, mExpJournalID).enqueue(object: retrofit2.Callback<Void> {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if(response.isSuccessful) {
                    loadEditorURL()
                } else {
                    val title: String
                    val message: String

                    // For example, 409 shows the lock-in-use dialog, while any code other than 403
                    // or 409 gets the generic error; closing the dialog finishes without a release
                    // request.
                    when(response.code()) {
                        403 -> {
                            title = getString(R.string.dialog_title_permission_denied)
                            message = getString(R.string.alert_message_edit_permission_fail)
                        }
                        409 -> {
                            title = getString(R.string.alert_title_edit_lock_in_use)
                            message = getString(R.string.alert_message_edit_lock_in_use)
                        }
                        else -> {
                            title = getString(R.string.dialog_title_generic_error)
                            message = getString(R.string.error_message_unexpected_error)
                        }
                    }

                    DialogUtils.showAlertWithAction(mActivityContext, title, message, {
                        finish()
                    })
                }
            }

            // Network or conversion failures also end in a dialog that finishes the activity.
            override fun onFailure(call: Call<Void>, t: Throwable) {
                val title = NetUtils.generateRequestErrorTitle(mActivityContext, t)
                val message = NetUtils.generateRequestErrorMessage(mActivityContext, t)
                DialogUtils.showAlertWithAction(mActivityContext, title, message, {
                    finish()
                })
            }

        })
    }

    /**
     * The release request is not awaited, since finish runs right after queuing it, and a failure
     * is only logged.
     */
    private fun releaseEditLock() {
        val remote = NetworkClient.getExperimentService()
        val key = ELabAccount.getAuthToken(this)

        remote.releaseTextSectionEditLock(key, mExpJournalID).enqueue(object: retrofit2.Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e(TAG, "Failed to release edit lock for section $mExpJournalID", t)
            }

            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                // do nothing
            }
        })

        // Disable JavaScript when leaving the editor
        val settings = mWebView.settings
        settings.javaScriptEnabled = false
    }

    private fun saveTextSectionContents() {
        // evaluateJavascript needs API 19 or later, and older devices fall back to a javascript:
        // URL. Its callback result is ignored because the save outcome arrives as a console
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("javascript:window.Mobile.Experiment.EditTextSection.saveSection($mExpJournalID);", {
                // do nothing
            })
        } else {
            mWebView.loadUrl("javascript:window.Mobile.Experiment.EditTextSection.saveSection($mExpJournalID);")
        }
    }

    internal fun loadEditorURL() {
        val authHeader: MutableMap<String, String> = HashMap()
        authHeader.put("Authorization", ELabAccount.getAuthToken(this))

        // Removes the "/api/v1/" segment wherever it appears, so the page path is appended to the
        // remaining base.
        val basePath = Constants.EU_CLOUD_API_V1_URL.replace("/api/v1/", "")
        val targetURL = "$basePath/members/experiments/mobile/EditTextSection.aspx?" +
                "experimentID=$mExperimentID&expJournalID=$mExpJournalID"
        // The header map is passed for this load call only.
        mWebView.loadUrl(targetURL, authHeader)
    }

    private class EditorWebViewClient : WebViewClient() {

        /**
         * Returning true blocks every link navigation inside the WebView, keeping it on the editor
         * page.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return true
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)

            // Load errors are only logged, and the user is not told.
            Log.e(TAG, "WebView received error: " + error)
        }
    }

    /**
     * Inner so it can set mUserChangedContent and reach mWebView and the activity context.
     */
    private inner class EditorWebChromeClient : WebChromeClient() {

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {

            if(consoleMessage != null) {
                // Only messages that look like JSON are handled here
                if(!consoleMessage.message().startsWith("{") || !consoleMessage.message().endsWith("}")) {
                    return false
                }
                // Malformed JSON is logged and dropped, and the message still counts as handled.
                try {
                    val logMessage = EditorLogMessage(JSONObject(consoleMessage.message()))
                    parseLogMessage(logMessage)
                } catch (e: JSONException) {
                    Log.i(TAG, "Error while parsing console log message")
                }
            }

            // A null message is also reported as handled.
            return true
        }

        private fun parseLogMessage(logMessage: EditorLogMessage) {

            // Actions other than these two are ignored silently.
            when(logMessage.action) {
                "save_content" -> {
                    if(logMessage.success) {
                        mUserChangedContent = true
                        Snackbar.make(mWebView, R.string.snackbar_text_text_editor_changes_saved, Snackbar.LENGTH_SHORT).show()
                    } else {
                        DialogUtils.showAlert(mActivityContext,
                                getString(R.string.alert_title_save_changes_fail),
                                getString(R.string.alert_message_save_changes_fail))
                    }
                }
                "lock_section" -> Log.i(TAG, "Lock re-acquired, continuing...")
            }
        }
    }

    private class EditorLogMessage(jsonObject: JSONObject) {
        /**
         * A missing success flag reads as false, so an incomplete save_content message shows the
         * failure dialog. A missing action becomes an empty string, which matches no branch.
         */
        val success: Boolean = jsonObject.optBoolean("success", false)
        val action: String = jsonObject.optString("action")
    }

    companion object {
        const val TAG = "TextEditor"
    }
}
