/*
 * Runnable posted by the upload callbacks to hand one percentage value to the held view holder.
 */
package com.ixrevio.android.listactivities

import androidx.recyclerview.widget.RecyclerView

internal class UploadProgressRunnable(
    private val noteImageHolder: RecyclerView.ViewHolder,
    private val percentage: Int
) : Runnable {

    override fun run() {
        (noteImageHolder as NoteImagesFragment.NoteImageViewHolder).onUploadProgress(percentage)
    }
}
