package com.ixrevio.android.scanner

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import com.ixrevio.android.R
import com.ixrevio.android.scanner.camera.CameraManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

import java.util.EnumMap

/**
 * Runs a CaptureFragment's scan on the main thread: starts the camera preview, asks it for one
 * frame at a time and decodes each on a background thread with zxing, until a barcode is found.
 *
 * decode_succeeded hands a found Result to the fragment's handleDecode; return_scan_result (sent
 * back by the fragment) passes it on to onHandleResult; restart_preview starts asking for frames
 * again.
 */
class ScannerHandler(
        private val fragment: CaptureFragment,
        decodeFormats: Collection<BarcodeFormat>?,
        baseHints: Map<DecodeHintType, Any>?,
        characterSet: String?,
        private val cameraManager: CameraManager
) : Handler(Looper.getMainLooper()) {

    private enum class State { PREVIEW, SUCCESS, DONE }

    // Only the decode thread uses the reader.
    private val reader = MultiFormatReader()
    private val decodeThread = HandlerThread("ScannerDecode")
    private val decodeHandler: Handler
    private var state = State.PREVIEW

    init {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        baseHints?.let { hints.putAll(it) }
        // No formats means every format zxing knows.
        if (!decodeFormats.isNullOrEmpty()) hints[DecodeHintType.POSSIBLE_FORMATS] = decodeFormats
        if (characterSet != null) hints[DecodeHintType.CHARACTER_SET] = characterSet
        reader.setHints(hints)

        decodeThread.start()
        decodeHandler = Handler(decodeThread.looper)
        cameraManager.startPreview()
        requestFrame()
        fragment.drawViewfinder()
    }

    override fun handleMessage(message: Message) {
        when (message.what) {
            R.id.decode_succeeded -> found(message.obj as Result, null, 1f)
            R.id.return_scan_result -> if (state != State.DONE) fragment.onHandleResult(message.obj as Result)
            R.id.restart_preview -> if (state == State.SUCCESS) {
                state = State.PREVIEW
                requestFrame()
                fragment.drawViewfinder()
            }
        }
    }

    /** Stops the preview and the decode thread; messages still queued are dropped. */
    fun quitSynchronously() {
        state = State.DONE
        cameraManager.stopPreview()
        decodeThread.quit()
        try {
            decodeThread.join(500L)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        removeCallbacksAndMessages(null)
    }

    private fun requestFrame() {
        cameraManager.requestPreviewFrame { data, width, height ->
            decodeHandler.post { decode(data, width, height) }
        }
    }

    private fun found(result: Result, barcode: Bitmap?, scaleFactor: Float) {
        // One result per scan: a frame already in decoding when another was found is dropped.
        if (state != State.PREVIEW) return
        state = State.SUCCESS
        fragment.handleDecode(result, barcode, scaleFactor)
    }

    /** On the decode thread: a found barcode goes back with a half-size picture of the frame. */
    private fun decode(data: ByteArray, width: Int, height: Int) {
        val source = cameraManager.buildLuminanceSource(data, width, height)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
        if (result == null) {
            post { if (state == State.PREVIEW) requestFrame() }
        } else {
            val thumbnail = thumbnailOf(source)
            post { found(result, thumbnail, thumbnail.width.toFloat() / source.width) }
        }
    }

    private fun thumbnailOf(source: PlanarYUVLuminanceSource): Bitmap {
        val width = source.thumbnailWidth
        val height = source.thumbnailHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(source.renderThumbnail(), 0, width, 0, 0, width, height)
        return bitmap
    }
}
