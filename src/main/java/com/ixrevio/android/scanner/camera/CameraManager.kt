@file:Suppress("DEPRECATION") // android.hardware.Camera: the API that still reaches minSdk 21 in one piece

package com.ixrevio.android.scanner.camera

import android.content.Context
import android.graphics.Rect
import android.hardware.Camera
import android.view.SurfaceHolder

import com.ixrevio.android.barcode.zxing.camera.open.CameraFacing
import com.google.zxing.PlanarYUVLuminanceSource

import java.io.IOException

/**
 * Opens the device camera onto the preview surface and hands single preview frames to the scanner.
 * Frames come in the camera's default preview size; the part of a frame that is decoded (the
 * framing rect) is the whole frame unless a manual size is set.
 */
class CameraManager(context: Context) {

    private var camera: Camera? = null
    private var previewing = false
    private var requestedCameraId = -1
    private var manualWidth = 0
    private var manualHeight = 0

    internal var previewWidth = 0
        private set
    internal var previewHeight = 0
        private set

    /**
     * Opens the manually chosen camera, else the first back-facing one, else camera 0, and shows
     * its preview on the given surface.
     */
    @Synchronized
    @Throws(IOException::class)
    fun openDriver(holder: SurfaceHolder) {
        val theCamera = camera ?: Camera.open(cameraIdToOpen()).also { camera = it }
        val size = theCamera.parameters.previewSize
        previewWidth = size.width
        previewHeight = size.height
        theCamera.setPreviewDisplay(holder)
    }

    @Synchronized
    fun closeDriver() {
        camera?.release()
        camera = null
        previewing = false
    }

    @Synchronized
    fun isOpen(): Boolean = camera != null

    /** Decodes only a centred area of this many preview pixels (clipped to the frame). */
    @Synchronized
    fun setManualFramingRect(width: Int, height: Int) {
        manualWidth = width
        manualHeight = height
    }

    /** Takes effect on the next openDriver. */
    @Synchronized
    fun setManualCameraId(cameraId: Int) {
        requestedCameraId = cameraId
    }

    @Synchronized
    internal fun startPreview() {
        val theCamera = camera
        if (theCamera != null && !previewing) {
            theCamera.startPreview()
            previewing = true
        }
    }

    @Synchronized
    internal fun stopPreview() {
        val theCamera = camera
        if (theCamera != null && previewing) {
            theCamera.setOneShotPreviewCallback(null)
            theCamera.stopPreview()
            previewing = false
        }
    }

    /** The next preview frame goes to onFrame (on the thread that opened the camera) with its size. */
    @Synchronized
    internal fun requestPreviewFrame(onFrame: (data: ByteArray, width: Int, height: Int) -> Unit) {
        val theCamera = camera
        if (theCamera != null && previewing) {
            val width = previewWidth
            val height = previewHeight
            theCamera.setOneShotPreviewCallback { data, _ -> onFrame(data, width, height) }
        }
    }

    /** Turns the camera's torch on or off, where the camera has one. */
    @Synchronized
    internal fun setTorch(on: Boolean) {
        val theCamera = camera ?: return
        val parameters = theCamera.parameters
        val mode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        if (parameters.supportedFlashModes?.contains(mode) == true && parameters.flashMode != mode) {
            parameters.flashMode = mode
            theCamera.parameters = parameters
        }
    }

    /** The decoded part of a frame in preview pixels, or null while no camera is open. */
    @Synchronized
    internal fun framingRect(): Rect? {
        if (camera == null) return null
        if (manualWidth <= 0 || manualHeight <= 0) return Rect(0, 0, previewWidth, previewHeight)
        val width = minOf(manualWidth, previewWidth)
        val height = minOf(manualHeight, previewHeight)
        val left = (previewWidth - width) / 2
        val top = (previewHeight - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    /** The luminance (Y plane) of the framing rect of an NV21 preview frame. */
    internal fun buildLuminanceSource(data: ByteArray, width: Int, height: Int): PlanarYUVLuminanceSource {
        val rect = framingRect() ?: Rect(0, 0, width, height)
        return PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false)
    }

    private fun cameraIdToOpen(): Int {
        if (requestedCameraId >= 0) return requestedCameraId
        val count = Camera.getNumberOfCameras()
        if (count == 0) throw IOException("No camera on this device")
        val info = Camera.CameraInfo()
        // CameraFacing's ordinals are CameraInfo's facing values.
        return (0 until count).firstOrNull {
            Camera.getCameraInfo(it, info)
            CameraFacing.values()[info.facing] == CameraFacing.BACK
        } ?: 0
    }
}
