/*
 * Turns a scanned code into a sample or sample series and passes it to a listener. CaptureFragment
 * supplies each decoded scan to onHandleResult. The fragment trims the text and asks
 * ELabRestClient which object the barcode names. It then fetches that object through the Retrofit
 * sample service and hands it to SampleScanListener. Each step that fails shows a dialog, and only
 * showFailureDialog restarts the preview afterwards.
 */
package com.ixrevio.android

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.inventory.model.Barcode
import com.ixrevio.android.inventory.model.BarcodeType
import com.ixrevio.android.inventory.model.Sample
import com.ixrevio.android.inventory.model.SampleSeries
import com.ixrevio.android.net.CustomJsonHttpResponseHandler
import com.ixrevio.android.net.ELabRestClient
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.scanner.CaptureFragment
import com.ixrevio.android.util.DialogUtils
import com.ixrevio.android.util.NetUtils
import com.google.zxing.Result

import cz.msebera.android.httpclient.Header

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Works only in Constants.PREF_SCAN_MODE_LISTENER mode and only for SAMPLE or SAMPLESERIES
 * barcodes.
 */
class ScannerFragment : CaptureFragment() {

    /**
     * Set in onAttach, so every method that reads it needs the fragment to be attached first, or
     * the lateinit access throws.
     */
    private lateinit var mCtx: Context
    /**
     * Read again from the arguments on each scan. It stays 0, or keeps its last value, when there
     * are no arguments.
     */
    private var mScanMode: Int = 0

    /**
     * Stays null until setScanResultListener is called. Any result fetched before then is dropped
     * without a dialog.
     */
    private var mScanResultListener: SampleScanListener? = null

    /**
     * Each callback gets exactly one fetched object, which the callers here check to be non-null.
     */
    interface SampleScanListener {
        fun onScanResult(sample: Sample?)
        fun onSeriesScanResult(series: SampleSeries?)
    }

    fun setScanResultListener(scanResultListener: SampleScanListener) {
        this.mScanResultListener = scanResultListener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mCtx = context
    }

    /**
     * Relies on the base class having set mHelpTextView during super.onCreateView, otherwise the
     * !! throws here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        mHelpTextView!!.setOnClickListener { showScanHelpScreen() }
        return rootView
    }

    /**
     * Refreshes the scan mode before the lookup, so a changed "pref_scan_mode" argument applies to
     * the very next scan.
     */
    override fun onHandleResult(result: Result) {
        val scanString = result.text
        val fragmentArguments = arguments
        if (fragmentArguments != null) {
            mScanMode = fragmentArguments.getInt("pref_scan_mode", 0)
        }

        // Strip leading and trailing whitespace and control characters
        retrieveDataFromBarcode(scanString.trim { it <= ' ' })
    }

    override fun onSupplyCustomPromptMessage(): String {
        return mCtx.getString(R.string.scanner_prompt_scan_sample_section)
    }

    /**
     * The first of two network steps. This request only works out the barcode's type and id, and
     * relayDataToActivities starts the fetch of the object itself.
     */
    private fun retrieveDataFromBarcode(code: String) {
        ELabRestClient.retrieveDataFromBarcode(mCtx, code, object : CustomJsonHttpResponseHandler(mCtx) {

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                try {
                    if (response == null) throw NullPointerException()
                    // A JSONException from parsing is caught below and shown as an unknown
                    // barcode.
                    val barcode = Barcode.fromJSON(response)
                    relayDataToActivities(barcode)
                } catch (jsonException: JSONException) {
                    Log.e(this.javaClass.toString(), jsonException.message)
                    showFailureDialog(resources.getString(R.string.dialog_title_generic_error), resources.getString(R.string.error_unknown_barcode))
                }

            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {

                // Codes 400 to 500 inclusive get the barcode-retrieval dialog, and all others go
                // to the handler's default failure handling. For example, 404 and 500 show the
                // dialog, while 503 and 302 go to super.
                if (400 > statusCode || 500 < statusCode) {
                    super.onFailure(statusCode, headers, responseString, throwable)
                } else {
                    showFailureDialog(resources.getString(R.string.dialog_title_barcode_retrival_error), resources.getString(R.string.error_unknown_barcode))
                }
            }
        })
    }

    /**
     * Any other mode only logs a warning, so the scan gets no visible response.
     */
    private fun relayDataToActivities(barcode: Barcode) {
        when (mScanMode) {
            // Sample scan mode
            Constants.PREF_SCAN_MODE_LISTENER -> {
                retrieveListenerObjectByBarcode(barcode)
            }
            else -> {
                Log.w(TAG, "Unsupported scan mode - This class only supports scanning of Samples")
            }
        }
    }

    /**
     * Compares the types with identity (===), and any third type produces the invalid-object
     * dialog.
     */
    private fun retrieveListenerObjectByBarcode(barcode: Barcode) {
        when {
            barcode.type === BarcodeType.SAMPLE -> {
                getSampleForListener(barcode.id)
            }
            barcode.type === BarcodeType.SAMPLESERIES -> {
                getSeriesForListener(barcode.id)
            }
            else -> {
                showFailureDialog(mCtx.getString(R.string.alert_title_invalid_object_scanned), mCtx.getString(R.string.alert_message_non_sample_scanned))
            }
        }
    }

    /**
     * Runs asynchronously. The listener gets the result only if the response succeeds with a body.
     */
    private fun getSampleForListener(sampleID: Int) {
        val sampleService = NetworkClient.getSampleService()
        val sampleIDCall = sampleService.getSampleByID(ELabAccount.getAuthToken(mCtx), sampleID, null)
        sampleIDCall.enqueue(object : Callback<Sample> {
            override fun onResponse(sampleCall: Call<Sample>, response: Response<Sample>) {
                val sample = response.body()
                // A successful status with an empty body falls through to the error branch and
                // counts as an unexpected error.
                if (response.isSuccessful && sample != null) {
                    if (mScanResultListener != null) {
                        mScanResultListener!!.onScanResult(sample)
                    }
                } else {
                    val title: String
                    val message: String
                    // 403 and 404 share one message, so the user can't tell a missing sample from
                    // one they may not view.
                    if (response.code() == 403 || response.code() == 404) {
                        title = mCtx.getString(R.string.dialog_message_unknown_sample_error)
                        message = mCtx.getString(R.string.dialog_message_sample_permission_denied_error)
                    } else {
                        title = mCtx.getString(R.string.error_title_unexpected_error)
                        message = mCtx.getString(R.string.error_message_unexpected_error)
                    }
                    // Unlike showFailureDialog, this alert does not restart the preview.
                    DialogUtils.showAlert(mCtx, title, message)
                }
            }

            // Reached on transport-level errors with no HTTP response, and NetUtils builds the
            // title and message from the throwable.
            override fun onFailure(sampleCall: Call<Sample>, t: Throwable) {
                Log.e(TAG, "Failed to get sample", t)
                DialogUtils.showAlert(
                    mCtx,
                    NetUtils.generateRequestErrorTitle(mCtx, t),
                    NetUtils.generateRequestErrorMessage(mCtx, t)
                )
            }
        })
    }

    /**
     * Does the same as getSampleForListener, but for series and onSeriesScanResult.
     */
    private fun getSeriesForListener(seriesID: Int) {
        val sampleService = NetworkClient.getSampleService()
        val seriesCall = sampleService.getSampleSeriesByID(ELabAccount.getAuthToken(mCtx), seriesID, null)
        seriesCall.enqueue(object : Callback<SampleSeries> {
            override fun onResponse(sampleSeriesCall: Call<SampleSeries>, response: Response<SampleSeries>) {
                val series = response.body()
                if (response.isSuccessful && series != null) {
                    if (mScanResultListener != null) {
                        mScanResultListener!!.onSeriesScanResult(series)
                    }
                } else {
                    val title: String
                    val message: String
                    // Like the sample case, 403 and 404 are merged into one series message.
                    if (response.code() == 403 || response.code() == 404) {
                        title = mCtx.getString(R.string.dialog_message_unknown_series_error)
                        message = mCtx.getString(R.string.dialog_message_series_permission_denied_error)
                    } else {
                        title = mCtx.getString(R.string.error_title_unexpected_error)
                        message = mCtx.getString(R.string.error_message_unexpected_error)
                    }
                    DialogUtils.showAlert(mCtx, title, message)
                }
            }

            override fun onFailure(sampleSeriesCall: Call<SampleSeries>, t: Throwable) {
                Log.e(TAG, "Failed to get sample", t)
                DialogUtils.showAlert(
                    mCtx,
                    NetUtils.generateRequestErrorTitle(mCtx, t),
                    NetUtils.generateRequestErrorMessage(mCtx, t)
                )
            }
        })
    }

    /**
     * The only dialog here whose OK button resumes scanning.
     */
    private fun showFailureDialog(title: String, msg: String) {
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.ic_elab)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {

                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                        // A delay of 0 restarts the preview at once after dismissal, so the next
                        // code can be scanned.
                        restartPreviewAfterDelay(0L)
                    }
                }).create().show()
    }

    /**
     * Shows the scan info screen to the user
     */
    private fun showScanHelpScreen() {
        val intent = Intent(mCtx, ScanInfoActivity::class.java)
        startActivity(intent)
    }

    companion object {

        /**
         * Used only as the log tag.
         */
        private val TAG = "ScanActivity"
    }
}
