/*
 * Hosts the camera preview and turns decoded barcodes into messages for a ScannerHandler, leaving
 * the result handling to a subclass. Each onResume builds a new CameraManager and reads the
 * subclass's onSupply hooks. It then opens the camera right away if the preview surface still
 * exists, or waits for surfaceCreated. initCamera opens the driver and creates the handler, and
 * handleDecode draws the result points and posts return_scan_result to that handler. onPause quits
 * the handler and closes the driver. A missing camera permission is requested first, and the
 * request flag is kept across instance-state saves.
 */
package com.ixrevio.android.scanner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.ixrevio.android.R
import com.ixrevio.android.scanner.camera.CameraManager
import com.ixrevio.android.scanner.components.AmbientLightManager
import com.ixrevio.android.scanner.components.BeepManager
import com.ixrevio.android.scanner.components.InactivityTimer
import com.ixrevio.android.scanner.components.ViewfinderView
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.Result
import com.google.zxing.ResultPoint

import java.io.IOException

/**
 * Fragment that shows the camera preview and decodes barcodes from it.
 */

abstract class CaptureFragment : Fragment(), SurfaceHolder.Callback {
    /**
     * Looked up again on every setUpCamera call and given the current CameraManager, so it always
     * draws against the camera opened in that resume.
     */
    internal var viewfinderView: ViewfinderView? = null
    private var mainView: View? = null
    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether setUpCamera opens the
     * camera itself or waits for the surface callback, and whether stopCamera removes that
     * callback.
     */
    private var hasSurface: Boolean = false
    /**
     * These three are refilled from the onSupply hooks on every resume and passed to the
     * ScannerHandler when it is built; null means no preference.
     */
    private var decodeFormats: Collection<BarcodeFormat>? = null
    private var decodeHints: Map<DecodeHintType, Any>? = null
    private var characterSet: String? = null

    private var cameraManager: CameraManager? = null
    /**
     * Created in initCamera once the driver is open and cleared on pause. While it is null, reply
     * and restart messages are dropped and decoded results are parked in savedResultToShow.
     */
    private var handler: ScannerHandler? = null
    /**
     * A result waiting for a handler; it is sent as decode_succeeded once initCamera has created
     * one.
     */
    private var savedResultToShow: Result? = null
    private var statusView: TextView? = null
    private var beepManager: BeepManager? = null
    private var ambientLightManager: AmbientLightManager? = null
    private var inactivityTimer: InactivityTimer? = null

    /**
     * Set once the user has answered the camera prompt. It is saved in the instance state, so
     * setUpCamera does not prompt again when the surface already exists.
     */
    private var mAskedForCameraPermission = false
    /**
     * Request code shared by the permission request and the settings screen launch;
     * onRequestPermissionsResult ignores any other code.
     */
    private var mScanFragmentRequestID = 10

    /**
     * Set in onAttach; the camera manager, dialogs, colors and permission checks below all need
     * the fragment to be attached first.
     */
    private lateinit var mActivityContext: Context
    /**
     * Bound in onCreateView, so subclasses may use it only after the view has been created.
     */
    protected lateinit var mHelpTextView: TextView

    /**
     * @return an instance of android.os.Handler
     */
    fun getHandler(): Handler? {
        return handler
    }

    /**
     * @return an instance of com.ixrevio.android.scanner.camera.CameraManager.
     */
    fun getCameraManager(): CameraManager? {
        return cameraManager
    }

    abstract fun onHandleResult(result: Result)

    /**
     * Delay before the result message is posted, and the switch for showing the result text. Zero
     * or a negative value sends at once and leaves the status text alone; the default is 1500 ms.
     */
    open fun onSupplyResultDurationMillis(): Long {

        return DEFAULT_INTENT_RESULT_DURATION_MS
    }

    /**
     * Override to supply the formats of barcodes which you want the embedded scanner to discover
     *
     * @return list of BarcodeFormat or null, no preference
     */
    open fun onSupplyBarcodeFormats(): Collection<BarcodeFormat>? {
        return null
    }

    open fun onSupplyDecodeHints(): Map<DecodeHintType, Any>? {
        return null
    }

    open fun onSupplyCharacterSet(): String? {
        return null
    }

    /**
     * A negative value keeps the CameraManager's own camera choice; zero or more is passed to
     * setManualCameraId.
     */
    open fun onSupplyCustomCameraId(): Int {
        return -1
    }

    /**
     * The frame overrides apply only when both width and height are positive; for example, 0 by
     * 300 keeps the default framing.
     */
    open fun onSupplyCustomFrameWidth(): Int {
        return 0
    }

    open fun onSupplyCustomFrameHeight(): Int {
        return 0
    }

    /**
     * A non-null message replaces the default status text set by resetStatusView.
     */
    open fun onSupplyCustomPromptMessage(): String? {
        return null
    }


    override fun onAttach(mContext: Context) {
        super.onAttach(mContext)
        this.mActivityContext = mContext
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated once per view creation. setUpCamera finds the viewfinder, status and preview
        // views in it, and does nothing while it is null.
        mainView = inflater.inflate(R.layout.fragment_scanner, container, false)

        mHelpTextView = mainView!!.findViewById<TextView>(R.id.textview_scan_help)

        return mainView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Restores the prompt flag, so a recreated fragment does not ask again.
        if (savedInstanceState != null)
            mAskedForCameraPermission =
                savedInstanceState.getBoolean(SAVE_INSTANCE_CAMERA_PERMISSION_ASKED)

        // Keeps the display on while the scanner is shown.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A new view has no surface yet, so opening the camera waits for surfaceCreated.
        hasSurface = false

        // BeepManager needs the activity; while the fragment is detached no beeper is made, and
        // the null-safe calls below skip it.
        activity?.let { beepManager = BeepManager(it) }
        ambientLightManager = AmbientLightManager(mActivityContext)
    }

    /**
     * The camera is opened on resume and closed on pause, so it is held only while the fragment is
     * in the foreground.
     */
    override fun onResume() {
        super.onResume()
        setUpCamera()
    }

    override fun onPause() {
        stopCamera()
        super.onPause()
    }
    /**
     * Sets up and opens a camera, attaches a surface to display the camera stream.
     */
    private fun setUpCamera() {
        // A fresh manager on each resume, because stopCamera closed the previous driver; the
        // viewfinder and the light manager are rebound to it below.
        cameraManager = CameraManager(mActivityContext)

        val view = mainView

        if (view != null) {
            viewfinderView = view.findViewById<ViewfinderView>(R.id.viewfinder_view)
            viewfinderView?.setCameraManager(cameraManager)

            view.findViewById<TextView>(R.id.status_view).also { statusView = it }

            // Cleared so that initCamera builds a new handler with the formats, hints and
            // character set read below.
            handler = null

            // Locks the activity to the orientation it shows right now, as worked out by
            // currentOrientation.
            activity?.requestedOrientation = currentOrientation
            resetStatusView()

            beepManager?.updatePrefs()
            ambientLightManager?.start(cameraManager)

            inactivityTimer?.onResume()

            // The hooks are read on every resume, so a subclass may return different values each
            // time.
            decodeFormats = onSupplyBarcodeFormats()
            decodeHints = onSupplyDecodeHints()
            characterSet = onSupplyCharacterSet()

            // Optional features
            val customWidth = onSupplyCustomFrameWidth()
            val customHeight = onSupplyCustomFrameHeight()
            if (customWidth > 0 && customHeight > 0) {
                cameraManager?.setManualFramingRect(customWidth, customHeight)
            }

            val customId = onSupplyCustomCameraId()
            if (customId >= 0) {
                cameraManager?.setManualCameraId(customId)
            }

            val customPromptMessage = onSupplyCustomPromptMessage()
            if (customPromptMessage != null) {
                statusView?.text = customPromptMessage
            }
            characterSet = onSupplyCharacterSet()

            // Last, so the camera opens with the formats, framing and camera id set above.
            val surfaceView = view.findViewById<SurfaceView>(R.id.preview_view)
            val surfaceHolder = surfaceView.holder
            if (hasSurface) {
                // The activity was paused but not stopped, so the surface still exists. Therefore
                // surfaceCreated() won't be called, so init the camera here.
                if (hasCameraPermission()) {
                    initCamera(surfaceHolder)
                } else {
                    // Prompts only if the user has not answered before; otherwise the preview
                    // stays closed until permission exists.
                    if (!mAskedForCameraPermission) requestCameraPermission()
                }
            } else {
                // Install the callback and wait for surfaceCreated() to init the camera.
                surfaceHolder.addCallback(this)
            }
        }
    }

    /**
     * Stops decoding, releases the camera and the scan helpers.
     */
    private fun stopCamera() {
        // The handler is quit first and the driver closed last, reversing the order in which
        // setUpCamera and initCamera built them.
        if (handler != null) {
            handler!!.quitSynchronously()
            handler = null
        }

        if (inactivityTimer != null)
            inactivityTimer!!.onPause()

        if (ambientLightManager != null)
            ambientLightManager!!.stop()

        if (beepManager != null)
            beepManager!!.close()

        if (cameraManager != null)
            cameraManager!!.closeDriver()

        // With no live surface, the callback added in setUpCamera is removed so a later
        // surfaceCreated cannot open the camera while paused. When the surface survives, the next
        // resume opens the camera directly through hasSurface.
        if (!hasSurface) {
            mainView?.findViewById<SurfaceView>(R.id.preview_view)?.holder?.removeCallback(this)
        }
    }

    override fun onDestroy() {
        // Inactivity tracking is shut down only here, while pause and resume just suspend and
        // restart it.
        inactivityTimer?.shutdown()
        super.onDestroy()
    }

    /**
     * Handles a decoded barcode result.
     */
    fun handleDecode(rawResult: Result, barcode: Bitmap?, scaleFactor: Float) {
        inactivityTimer?.onActivity()

        // The points are drawn onto the thumbnail before it is handed to the viewfinder, so the
        // displayed bitmap carries the overlay.
        if (barcode != null) {
            drawResultPoints(barcode, scaleFactor, rawResult)
        }

        if (barcode != null) {
            viewfinderView?.drawResultBitmap(barcode)
        }

        val delayMS = onSupplyResultDurationMillis()

        if (delayMS > 0) {
            var displayContents = rawResult.toString()

            // Long results are cut to 32 characters plus " ..."; for example, a 40-character text
            // shows its first 32 characters and then the ellipsis.
            if (displayContents.length > 32) {
                displayContents = displayContents.substring(0, 32) + " ..."
            }
            statusView?.text = displayContents
        }

        // Posts return_scan_result with the Result after delayMS; with no handler, nothing is
        // sent.
        sendReplyMessage(R.id.return_scan_result, rawResult, delayMS)
    }

    /**
     * Asks the handler for restart_preview, after delayMS if it is positive and at once otherwise;
     * ignored while there is no handler.
     */
    fun restartPreviewAfterDelay(delayMS: Long) {
        if (handler != null) {
            if (delayMS > 0L) {
                handler?.sendEmptyMessageDelayed(R.id.restart_preview, delayMS)
            } else {
                handler?.sendEmptyMessage(R.id.restart_preview)
            }
        }
    }

    /**
     * Superimpose a line for 1D or dots for 2D to highlight the key features of the barcode.
     *
     * @param barcode A bitmap of the captured image.
     * @param scaleFactor amount by which thumbnail was scaled
     * @param rawResult The decoded results which contains the points to draw.
     */
    private fun drawResultPoints(barcode: Bitmap, scaleFactor: Float, rawResult: Result) {
        val points = rawResult.resultPoints
        // Nothing is drawn when the Result carries no points.
        if (points != null && points.isNotEmpty()) {
            // Draws straight into the given bitmap, which Canvas requires to be mutable.
            val canvas = Canvas(barcode)
            val paint = Paint()
            paint.color = ContextCompat.getColor(mActivityContext, R.color.result_points)
            // Two points become one 4-pixel line, and four points of UPC-A or EAN-13 become two
            // lines joining points 0-1 and 2-3. Any other count becomes 10-pixel dots. Each
            // coordinate is multiplied by scaleFactor, so x=100 at a factor of 0.5 lands at 50.
            if (points.size == 2) {
                paint.strokeWidth = 4.0f
                drawLine(canvas, paint, points[0], points[1], scaleFactor)
            } else if (points.size == 4 && (rawResult.barcodeFormat == BarcodeFormat.UPC_A || rawResult.barcodeFormat == BarcodeFormat.EAN_13)) {
                // Hacky special case -- draw two lines, for the barcode and metadata
                drawLine(canvas, paint, points[0], points[1], scaleFactor)
                drawLine(canvas, paint, points[2], points[3], scaleFactor)
            } else {
                paint.strokeWidth = 10.0f
                for (point in points) {
                    if (point != null) {
                        canvas.drawPoint(scaleFactor * point.x, scaleFactor * point.y, paint)
                    }
                }
            }
        }
    }

    private fun drawLine(
            canvas: Canvas, paint: Paint, a: ResultPoint?, b: ResultPoint?,
            scaleFactor: Float
    ) {
        // A segment with a null endpoint is skipped rather than drawn.
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.x, scaleFactor * a.y, scaleFactor * b.x, scaleFactor * b.y, paint)
        }
    }

    // Sends the message to the handler, delayed when a positive delay is given.
    private fun sendReplyMessage(id: Int, arg: Any?, delayMS: Long) {
        handler?.let {
            // Message.obtain sets the handler as the target, so the message is delivered there
            // whether it is sent now or delayed.
            val message = Message.obtain(it, id, arg)
            if (delayMS > 0L) {
                handler?.sendMessageDelayed(message, delayMS)
            } else {
                handler?.sendMessage(message)
            }
        }
    }

    fun drawViewfinder() {
        viewfinderView?.drawViewfinder()
    }

    fun resetStatusView() {
        // Restores the default prompt and makes both views visible, undoing any result text from
        // handleDecode.
        statusView?.setText(R.string.msg_default_status)
        statusView?.visibility = View.VISIBLE
        viewfinderView?.visibility = View.VISIBLE
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, i: Int, i2: Int, i3: Int) {
        // Size changes only log; the camera stays as opened in initCamera.
        Log.i(TAG, "Surface was changed")
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // Only the flag is cleared here; the camera itself is released in stopCamera from onPause.
        hasSurface = false
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder?) {
        // A null holder is only logged here; initCamera then throws IllegalStateException.
        if (surfaceHolder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!")
        }
        // Stops a second surfaceCreated from opening the camera twice. Unlike setUpCamera, this
        // path prompts whenever permission is missing, whatever the flag says.
        if (!hasSurface) {
            hasSurface = true
            if (hasCameraPermission()) {
                initCamera(surfaceHolder)
            } else {
                requestCameraPermission()
            }
        }
    }

    /**
     * With no handler, the argument is parked, and a null argument clears any parked result. With
     * a handler, a non-null argument replaces the parked one, any parked result is sent as
     * decode_succeeded, and the slot is emptied.
     */
    private fun decodeOrStoreSavedBitmap(result: Result?) {
        if (handler == null) {
            savedResultToShow = result
        } else {
            if (result != null) {
                savedResultToShow = result
            }
            if (savedResultToShow != null) {
                val message =
                    Message.obtain(handler, R.id.decode_succeeded, savedResultToShow)
                handler?.sendMessage(message)
            }
            savedResultToShow = null
        }
    }

    /**
     * Opens the camera driver on the given surface and creates the decoding handler.
     */
    private fun initCamera(surfaceHolder: SurfaceHolder?) {
        if (surfaceHolder == null) {
            throw IllegalStateException("No SurfaceHolder provided")
        }

        // Returns early when the driver is already open, so a late surface callback cannot open it
        // twice.
        if (cameraManager != null && cameraManager!!.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?")
            return
        }
        try {
            cameraManager?.openDriver(surfaceHolder)
            // An existing handler is kept; setUpCamera nulls it on each resume, so a new one is
            // normally built with that resume's settings.
            if (handler == null) {
                val handlerParams =
                        ScannerHandler(this, decodeFormats, decodeHints, characterSet, cameraManager!!)
                handler = handlerParams
            }

            // Sends any result that was parked while there was no handler.
            decodeOrStoreSavedBitmap(null)
        } catch (ioe: IOException) {
            Log.w(TAG, ioe)
            displayFrameworkBugMessageAndExit()
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unexpected error initializing camera", e)
            displayFrameworkBugMessageAndExit()
        }

    }

    /**
     * Shows an alert whose OK button only dismisses it; the fragment itself stays as it is.
     */
    private fun displayFrameworkBugMessageAndExit() {
        val builder = AlertDialog.Builder(mActivityContext)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(getString(R.string.msg_camera_framework_bug))
        builder.setPositiveButton(
            R.string.ok
        ) { dialog, which -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Maps the configuration orientation plus the display rotation to a fixed orientation.
     * Landscape with rotation 0 or 90 gives LANDSCAPE and otherwise REVERSE_LANDSCAPE; portrait
     * with 0 or 270 gives PORTRAIT and otherwise REVERSE_PORTRAIT. A null display matches no
     * rotation and so picks the reverse variant.
     */
    private val currentOrientation: Int
        get() {
            val display = activity?.windowManager?.defaultDisplay
            var rotation = display?.rotation
            val baseOrientation =
                resources.configuration.orientation

            return if (baseOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            } else {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT

            }
        }


    override fun onSaveInstanceState(outstate: Bundle) {
        super.onSaveInstanceState(outstate)
        // Stored so that onActivityCreated can restore the prompt flag after recreation.
        outstate.putBoolean(SAVE_INSTANCE_CAMERA_PERMISSION_ASKED, mAskedForCameraPermission)
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(mActivityContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission() {
        // Skipped while detached, because requestPermissions needs a host activity.
        if (activity != null)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), mScanFragmentRequestID)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Only handle results of this fragment's own permission request
        if (requestCode == mScanFragmentRequestID)
            // grantResults is read at the same index as permissions.
            for (i in permissions.indices) {
                val permission = permissions[i]
                if (permission == Manifest.permission.CAMERA) {
                    // Marks the prompt as answered, whether it was granted or denied.
                    mAskedForCameraPermission = true

                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // A denial with no rationale to show is treated as permanent, so the user
                        // is offered the app's settings page instead. A denial that can still show
                        // a rationale shows nothing. A grant opens nothing here; opening happens
                        // in setUpCamera or surfaceCreated.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            //permission permanently disabled, ask to re-enable it
                            AlertDialog.Builder(mActivityContext)
                                    .setTitle(R.string.dialog_title_permission_denied)
                                    .setMessage(
                                            resources.getString(
                                                    R.string.dialog_message_camera_permission_request, resources.getString(
                                                    R.string.app_name)))
                                    .setPositiveButton(R.string.settings) { _, _ ->
                                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        // Points the settings intent at this app's own package
                                        // details page.
                                        val uri = Uri.fromParts("package", mActivityContext.packageName, null)
                                        intent.data = uri
                                        startActivityForResult(intent, mScanFragmentRequestID)
                                    }
                                    .setNegativeButton(R.string.understood) { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .setCancelable(false)
                                    .show()
                        }
                    }
                }
            }
    }

    companion object {

        private val TAG = CaptureFragment::class.java.simpleName
        private val SAVE_INSTANCE_CAMERA_PERMISSION_ASKED = "saveInstanceCameraPermissionAsked"

        /**
         * Used by onSupplyResultDurationMillis unless a subclass overrides it.
         */
        private val DEFAULT_INTENT_RESULT_DURATION_MS = 1500L
    }
}
