/*
 * Main-thread task that marks the held view holder as failed, passing the position its upload
 * callbacks were created for.
 */
package com.ixrevio.android.listactivities

import androidx.recyclerview.widget.RecyclerView

internal class UploadErrorRunnable(
    private val callbacks: ProgressUploadCallbacks, private val noteImageHolder: RecyclerView.ViewHolder,
) : Runnable {

    override fun run() {
        (noteImageHolder as NoteImagesFragment.NoteImageViewHolder).onUploadFail(callbacks.positionInAdapter)
    }
}
