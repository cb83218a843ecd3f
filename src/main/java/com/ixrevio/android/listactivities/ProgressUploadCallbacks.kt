/*
 * Relays upload progress for one list position to that item's view holder, posting each update to
 * the main looper so view changes run on the UI thread. Events for positions whose holder is not
 * currently bound are dropped.
 */
package com.ixrevio.android.listactivities

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ixrevio.android.net.model.ProgressRequestBody

class ProgressUploadCallbacks(
    private val fragment: NoteImagesFragment,
    val positionInAdapter: Int
) : ProgressRequestBody.UploadCallbacks {
    override fun onUploadStart() {
        // The holder is looked up on each event, so a row scrolled off screen simply misses
        // updates.
        val vh = fragment.mRecyclerView.findViewHolderForAdapterPosition(positionInAdapter)
        if (vh is NoteImagesFragment.NoteImageViewHolder) {
            Handler(Looper.getMainLooper()).post(UploadStartRunnable(vh))
        }
    }

    override fun onProgressUpdate(percentage: Int) {
        val vh = fragment.mRecyclerView.findViewHolderForAdapterPosition(positionInAdapter)
        if (vh is NoteImagesFragment.NoteImageViewHolder) {
            Handler(Looper.getMainLooper()).post(UploadProgressRunnable(vh, percentage))
        }
    }

    override fun onError(e: Exception) {
        // The error is logged even when no holder is bound.
        Log.e("PictureList", "Error occurred during image upload", e)
        val vh = fragment.mRecyclerView.findViewHolderForAdapterPosition(positionInAdapter)
        if (vh is NoteImagesFragment.NoteImageViewHolder) {
            Handler(Looper.getMainLooper()).post(UploadErrorRunnable(this, vh))
        }
    }
}
