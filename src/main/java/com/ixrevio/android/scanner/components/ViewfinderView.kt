package com.ixrevio.android.scanner.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.ixrevio.android.scanner.camera.CameraManager

/**
 * Laid over the camera preview: shades what lies outside the framing rect and, once a barcode is
 * found, shows the decoded frame in it until the viewfinder is drawn again.
 */
class ViewfinderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint()
    private var cameraManager: CameraManager? = null
    private var resultBitmap: Bitmap? = null

    fun setCameraManager(cameraManager: CameraManager?) {
        this.cameraManager = cameraManager
    }

    fun drawViewfinder() {
        resultBitmap = null
        invalidate()
    }

    fun drawResultBitmap(barcode: Bitmap?) {
        resultBitmap = barcode
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val manager = cameraManager ?: return
        val frame = manager.framingRect() ?: return
        if (manager.previewWidth == 0 || manager.previewHeight == 0) return
        // The preview fills the view, so preview pixels scale onto it the same way.
        val scaleX = width.toFloat() / manager.previewWidth
        val scaleY = height.toFloat() / manager.previewHeight
        val box = RectF(frame.left * scaleX, frame.top * scaleY, frame.right * scaleX, frame.bottom * scaleY)

        paint.color = MASK_COLOR
        canvas.drawRect(0f, 0f, width.toFloat(), box.top, paint)
        canvas.drawRect(0f, box.top, box.left, box.bottom, paint)
        canvas.drawRect(box.right, box.top, width.toFloat(), box.bottom, paint)
        canvas.drawRect(0f, box.bottom, width.toFloat(), height.toFloat(), paint)

        resultBitmap?.let { canvas.drawBitmap(it, null, box, null) }
    }

    companion object {
        private const val MASK_COLOR = 0x60000000
    }
}
