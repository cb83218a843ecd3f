/*
 * Uploads a file as an OkHttp request body and reports upload start and percentage progress on the
 * main thread through UploadCallbacks. writeTo streams the file in chunks, and each chunk posts a
 * ProgressUpdater to a main-looper Handler.
 */
package com.ixrevio.android.net.model

import android.os.Handler
import android.os.Looper

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

class ProgressRequestBody internal constructor(
  private val mFile: File,
  private val mimeType: String,
  private val mListener: UploadCallbacks
) : RequestBody() {

  interface UploadCallbacks {

    fun onProgressUpdate(percentage: Int)
    fun onError(e: Exception)
    fun onUploadStart()
  }

  override fun contentType(): MediaType? {
    return MediaType.parse(mimeType)
  }

  override fun contentLength(): Long {
    return mFile.length()
  }

  @Throws(IOException::class)
  override fun writeTo(sink: BufferedSink) {
    val fileLength = mFile.length()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var inputStream: FileInputStream? = null
    var uploaded: Long = 0

    try {
      inputStream = FileInputStream(mFile)
      val handler = Handler(Looper.getMainLooper())

      handler.post {
        mListener.onUploadStart()
      }

      var read = inputStream.read(buffer)
      while (read != -1) {

        // update progress on UI thread
        uploaded += read
        handler.post(ProgressUpdater(uploaded, fileLength))
        sink.write(buffer, 0, read)
        read = inputStream.read(buffer)
      }
    } catch (e: IOException) {
      // onError runs on the calling thread, not through the handler. The exception is rethrown so
      // OkHttp still sees the failure.
      mListener.onError(e)
      throw e
    } finally {
      inputStream?.close()
    }
  }

  private inner class ProgressUpdater internal constructor(
    private val mUploaded: Long,
    private val mTotal: Long
  ) : Runnable {

    override fun run() {
      // The multiplication is done in Long before dividing, so 512 of 2048 bytes gives 25 rather
      // than 0.
      mListener.onProgressUpdate((100 * mUploaded / mTotal).toInt())
    }
  }
}
