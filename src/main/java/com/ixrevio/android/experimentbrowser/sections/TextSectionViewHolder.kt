/*
 * Displays one experiment text section as a web page inside a section view holder, with a centered
 * "add protocol template" button and a loading spinner stacked over the WebView in one
 * FrameLayout. Construction builds these views, hands the frame to the base container and
 * registers an edit button in the section menu. The edit button opens TextSectionEditor for a
 * result, and the activity routes the result back through onActivityResult, which reloads the
 * page. Picking a protocol in ProtocolViewPager sends its HTML and variables to the server and
 * reloads on success. The inner client keeps the WebView from navigating, routes tapped links, and
 * for procedure sections toggles the template button and injects bundled CSS.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.core.content.ContextCompat.startActivity
import androidx.fragment.app.Fragment

import com.ixrevio.android.Constants
import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.experimentbrowser.ExperimentBrowserActivity
import com.ixrevio.android.experimentbrowser.TextSectionEditor
import com.ixrevio.android.inventory.model.SectionType
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.net.model.TextSectionContent
import com.ixrevio.android.protocols.ProtocolViewPager
import com.ixrevio.android.protocols.ProtocolViewerActivity
import com.ixrevio.android.protocols.interfaces.ProtocolSelectionListener
import com.ixrevio.android.util.DialogUtils
import com.ixrevio.android.util.NetUtils

import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements ActivityResultListener so ExperimentBrowserActivity can hand the editor's result back
 * to the holder that launched it.
 */
class TextSectionViewHolder(itemView: View, mActivityContext: Context) : BaseSectionViewHolder(itemView, mActivityContext),
        ExperimentBrowserActivity.ActivityResultListener {

    private lateinit var mFrameLayout: FrameLayout
    /**
     * Fixed ID passed together with mFrameLayout to addSectionLayoutToContainer.
     */
    private val mFrameLayoutID = 1002

    private lateinit var mWebView: NestedWebView
    private lateinit var mAddTemplateButton: Button
    private lateinit var mProgressBar: ProgressBar

    private lateinit var mEditButton: ImageButton

    /**
     * createTextSectionViews must run first: it initialises the lateinit mFrameLayout that
     * addSectionLayoutToContainer receives, and reading it earlier would throw
     * UninitializedPropertyAccessException.
     */
    init {
        createTextSectionViews()
        addSectionLayoutToContainer(mFrameLayout, mFrameLayoutID)
        createImageSectionMenuButtons()
    }

    private fun createTextSectionViews() {
        mFrameLayout = FrameLayout(mActivityContext)

        mWebView = NestedWebView(mActivityContext)

        mAddTemplateButton = LayoutInflater.from(mActivityContext)
                .inflate(R.layout.button_elab, mFrameLayout, false) as Button
        // Stays hidden until checkIfSectionHasContent finds an empty body in a procedure section.
        mAddTemplateButton.visibility = GONE
        mAddTemplateButton.setOnClickListener{
            (mActivityContext as? ExperimentBrowserActivity)?.let { expBrowser ->
                val ft = expBrowser.supportFragmentManager.beginTransaction()
                // An existing pager is found by the same class-name tag used in ft.add below, so
                // it is reused rather than created again.
                var prevFrag: Fragment? = expBrowser.supportFragmentManager.findFragmentByTag(ProtocolViewPager::class.java.name)
                val pvp = prevFrag as? ProtocolViewPager ?: ProtocolViewPager()

                // Captures the holder, because inside the anonymous listener object `this` refers
                // to the listener.
                val self = this

                pvp.setProtocolSelectionListener(object : ProtocolSelectionListener {
                    override fun onSelectProtocol(protocolHTML: String, variables: HashMap<String, Any>) {
                        self.insertProtocolTemplate(protocolHTML, variables)
                    }
                })

                val args = Bundle()
                // Tells the pager it was opened to pick a protocol for a section, so a selection
                // reaches the listener above.
                args.putString("launchIntentProtocolList", ProtocolViewPager.LaunchIntent.SELECT_PROTOCOL_FOR_SECTION.toString())
                pvp.arguments = args

                ft.add(android.R.id.content, pvp, ProtocolViewPager::class.java.name)
                // The back-stack entry lets Back remove the pager and return to the experiment.
                ft.addToBackStack("selectProtForSection")
                ft.commit()
            }
        }
        mAddTemplateButton.text = mActivityContext.getString(R.string.button_text_add_protocol_template)

        // Set the WebView to intercept links, and set it as a Javascript Web View
        mWebView.webViewClient = ElabWebClient()
        // JavaScript is needed for the evaluateJavascript calls in checkIfSectionHasContent and
        // injectProtocolCSS.
        mWebView.settings.javaScriptEnabled = true

        // Add the WebView and "Add Protocol Button" to the FrameLayout
        mFrameLayout.addView(mWebView)
        mFrameLayout.addView(mAddTemplateButton)

        // Set the dimensions of the WebView
        var containerLayoutParams = mWebView.layoutParams as FrameLayout.LayoutParams
        containerLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
        containerLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        mWebView.layoutParams = containerLayoutParams

        containerLayoutParams = mAddTemplateButton.layoutParams as FrameLayout.LayoutParams
        containerLayoutParams.gravity = Gravity.CENTER
        containerLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
        containerLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
        mAddTemplateButton.layoutParams = containerLayoutParams

        // Add progress bar shown while the page is loading
        mProgressBar = ProgressBar(mActivityContext)
        mProgressBar.visibility = GONE
        mProgressBar.isIndeterminate = true
        // Added last, so it draws above both the WebView and the button.
        mFrameLayout.addView(mProgressBar)

        containerLayoutParams = mProgressBar.layoutParams as FrameLayout.LayoutParams
        containerLayoutParams.gravity = Gravity.CENTER
        containerLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
        containerLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
        mProgressBar.layoutParams = containerLayoutParams
    }

    private fun createImageSectionMenuButtons() {
        mEditButton = ImageButton(mActivityContext)
        mEditButton.setImageDrawable(ContextCompat.getDrawable(mActivityContext, R.drawable.ic_note_white))

        mEditButton.setOnClickListener {
            (mActivityContext as? ExperimentBrowserActivity)?.let { expBrowser ->
                expBrowser.mActivityResultListener = WeakReference(this)
                val textSectionEditorIntent = Intent(mActivityContext, TextSectionEditor::class.java)
                val bundle = Bundle()
                bundle.putInt("experimentID", mSection.experimentID)
                bundle.putInt("expJournalID", mSection.expJournalID)
                bundle.putString("experimentName", mSection.sectionHeader)
                textSectionEditorIntent.putExtras(bundle)

                expBrowser.startActivityForResult(textSectionEditorIntent, Constants.REQUEST_EDIT_TEXT_SECTION)
            }
        }

        val buttons = arrayOf(mEditButton)
        addSectionMenuButtons(buttons)
    }

    override fun getEmptyViewText(): String {
        return ""
    }

    override fun getSectionContent() {
        loadSectionContent()
    }

    /**
     * Builds the section's HTML endpoint from expJournalID, for example journal 42 gives
     * "…experiments/sections/42/html", stores that URL as the section content and loads it with
     * the account token in the Authorization header.
     */
    override fun loadSectionContent() {
        val headers = HashMap<String, String?>()
        headers["Authorization"] = ELabAccount.getAuthToken(mActivityContext)
        val sectionURL = "${Constants.EU_CLOUD_API_V1_URL}experiments/sections/${mSection.expJournalID}/html"
        mSection.content = sectionURL
        mWebView.loadUrl(sectionURL, headers)
    }

    /**
     * Null means this section adds no action-mode buttons.
     */
    override fun getActionModeButtons(): ArrayList<ImageButton>? {
        return null
    }

    /**
     * Only a REQUEST_EDIT_TEXT_SECTION result with RESULT_TEXT_SECTION_MODIFIED reloads the page;
     * every other request or result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Constants.REQUEST_EDIT_TEXT_SECTION -> when (resultCode) {
                Constants.RESULT_TEXT_SECTION_MODIFIED -> {
                    // Reload this page to see updated information
                    mWebView.reload()
                }
            }
        }
    }

    /**
     * Sends the chosen protocol HTML and its variables for this journal entry as a JSON body
     * through an enqueued call, so the outcome arrives later in the callback. A successful
     * response reloads the WebView to show the new content; failures only show an alert.
     */
    fun insertProtocolTemplate(protocolHTML: String, variables: HashMap<String, Any>) {

        val templateVars = parseVariables(variables)

        val service = NetworkClient.getExperimentService()
        val authToken = ELabAccount.getAuthToken(mActivityContext)
        val textSectionContent = TextSectionContent(protocolHTML, templateVars)
        val request = service.setTextSectionContent(authToken, "application/json; charset=utf-8",
                mSection.expJournalID, textSectionContent)

        request.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    mWebView.reload()
                } else if (response.code() == 403) {
                    DialogUtils.showAlert(mActivityContext,
                            mActivityContext.getString(R.string.alert_title_add_protocol_template_fail),
                            mActivityContext.getString(R.string.alert_message_add_protocol_template_fail_permission))
                } else {
                    DialogUtils.showAlert(mActivityContext,
                            mActivityContext.getString(R.string.alert_title_add_protocol_template_fail),
                            mActivityContext.getString(R.string.error_message_unexpected_error))
                }
            }

            // Reached for transport or conversion failures, not for HTTP error codes, which go to
            // onResponse.
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("BaseSection", "Failed to add template to section", t)

                val errorMessage = NetUtils.generateRequestErrorMessage(mActivityContext, t)
                DialogUtils.showAlert(mActivityContext,
                        mActivityContext.getString(R.string.alert_title_add_protocol_template_fail),
                        errorMessage)
            }
        })
    }

    /**
     * Turns each map entry into a {"name", "val"} pair, for example {"temp" to 37} becomes
     * [{"name" to "temp", "val" to 37}]. An empty map gives an empty list, and order follows
     * HashMap iteration.
     */
    private fun parseVariables(vars: HashMap<String, Any>): List<HashMap<String, Any>> {
        val result = mutableListOf<HashMap<String, Any>>()

        vars.entries.forEach { variable ->
            val varHash = hashMapOf<String, Any>(Pair("name", variable.key), Pair("val", variable.value))

            result.add(varHash)
        }

        return result
    }

    // region WebViewClient for link handling
    inner class ElabWebClient : WebViewClient() {

        // Handle URL loading for links
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A null URL skips all routing but still returns true, so nothing loads.
            if (url != null) {
                view?.stopLoading() // Stop the web page from loading, at least in this WebView
                // The experiment pattern is tested before the protocol pattern, and anything
                // matching neither counts as external.
                when {
                    url.contains("view=experiment&nodeID=") -> {
                        // As long as the last 'word' is an int, it's an experimentID
                        val expID = url.split("=").lastOrNull()?.toIntOrNull()
                        expID?.let {
                            val expBrowserIntent = Intent(mActivityContext, ExperimentBrowserActivity::class.java)
                            expBrowserIntent.putExtra("experimentID", expID)

                            startActivity(mActivityContext, expBrowserIntent, null)
                        }
                    }
                    url.contains("members/protocol/?protID=") -> {
                        // Unlike the experiment case, a non-numeric ID still opens the viewer,
                        // with -1 as the protocol ID.
                        val protID = url.split("=").lastOrNull()?.toIntOrNull() ?: -1
                        val protViewerIntent = Intent(mActivityContext, ProtocolViewerActivity::class.java)
                        protViewerIntent.putExtra("protocolID", protID)

                        startActivity(mActivityContext, protViewerIntent, null)
                    }
                    else -> {
                        // External links open in whatever app handles ACTION_VIEW, and only after
                        // the user confirms the warning.
                        DialogUtils.showAlertWithAction(mActivityContext,
                                title = mActivityContext.getString(R.string.alert_title_external_link_warning),
                                message = mActivityContext.getString(R.string.alert_message_external_link_warning),
                                yesButton = mActivityContext.getString(R.string.ok),
                                noButton = mActivityContext.getString(R.string.cancel),
                                onClick = {
                                    val extUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    startActivity(mActivityContext, extUrlIntent, null)
                                })
                    }
                }
            }
            // Returning true keeps the WebView from navigating. The branches above only start
            // activities or show a dialog.
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // Shown for every page load, including reloads, and hidden again in onPageFinished.
            mProgressBar.visibility = VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            mProgressBar.visibility = GONE

            // if it is a procedure section, check if the add template button should be shown and add the protocol CSS
            if (mSection.sectionType == SectionType.PROCEDURE) {
                checkIfSectionHasContent(view)
                injectProtocolCSS(view)
            }
        }

        private fun checkIfSectionHasContent(webView: WebView?) {
            // evaluateJavascript returns the body as a JSON-quoted string, so an empty body
            // arrives as two quote characters rather than as an empty string.
            webView?.evaluateJavascript("document.body.innerHTML", object: ValueCallback<String>{
                override fun onReceiveValue(value: String?) {
                    // "\\n" is a backslash followed by n, the escaped newline in the JSON string,
                    // so escaped newlines are removed and then all spaces. A body of "  \n"
                    // reduces to just the two quotes.
                    val noNewLines = value!!.replace("\\n", "")
                    val htmlBodyHTML = noNewLines.trim().replace(" ", "")
                    try{
                        // Strip the surrounding quotes of the returned JavaScript string
                        val strArray = StringBuilder(htmlBodyHTML)
                        strArray.replace(0,1, "")
                        // The builder is already one character shorter, so this range removes the
                        // last character of the builder, which is the closing quote. A string
                        // shorter than two characters throws here, is logged, and leaves the
                        // button as it was.
                        strArray.replace(htmlBodyHTML.length -2, htmlBodyHTML.length - 1, "")
                        val htmlBodyEdited = strArray.toString()
                        // Empty after stripping quotes, newlines and spaces means the section has
                        // no content, so the template button is offered.
                        if(htmlBodyEdited.isEmpty()){
                            mAddTemplateButton.visibility = VISIBLE
                        } else {
                            mAddTemplateButton.visibility = GONE
                        }
                    } catch(exc: StringIndexOutOfBoundsException){
                        Log.e("BaseSection", "Error occurred in TextSection", exc)
                    }
                }
            })
        }

        private fun injectProtocolCSS(webView: WebView?) {
            // Newlines, carriage returns and double quotes are removed so each stylesheet fits on
            // one line inside the single-quoted JavaScript literal built below.
            val fontAwsomeCSS = createStringFromCSSFile("css/font-awesome.css")?.replace("\n","")
                    ?.replace("\r","")?.replace("\"","")
            val baseCSS = createStringFromCSSFile("css/baseCSS.css")?.replace("\n","")
                    ?.replace("\r","")?.replace("\"","")
            val styleSheet = createStringFromCSSFile("css/protocolStyles.css")?.replace("\n","")
                    ?.replace("\r","")?.replace("\"","")

            // All three sheets are appended to the head as one style element, in the order base,
            // protocolStyles, font-awesome.
            webView?.evaluateJavascript("var style = document.createElement('style'); style.innerHTML = '$baseCSS $styleSheet $fontAwsomeCSS'; document.head.appendChild(style);", null)
        }

        /**
         * Reads a bundled asset into a string, sizing the buffer from available() and reading it
         * with a single read. Returns null if opening or reading throws IOException, after logging
         * a warning.
         */
        private fun createStringFromCSSFile(filename: String): String? {
            var returnedString: String? = null
            try{
                val inputStream: InputStream = mActivityContext.assets.open(filename)

                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                returnedString = String(buffer)

            } catch(exc: IOException){
                Log.w("BaseSection", "Failed to create string from CSS asset with filename $filename", exc)
            }

            return returnedString

        }
    }

    // WebView that keeps its parent from intercepting move and down touch events
    private class NestedWebView(context: Context) : WebView(context) {

        /**
         * Down and move events ask the parent chain not to intercept, so the WebView keeps scroll
         * gestures inside a scrolling parent; it returns the superclass result, so its own
         * interception is unchanged.
         */
        override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
            if ((e?.action == MotionEvent.ACTION_MOVE) || (e?.action == MotionEvent.ACTION_DOWN)) {
                parent.requestDisallowInterceptTouchEvent(true)
            }

            return super.onInterceptTouchEvent(e)
        }
    }
    // endregion
}
