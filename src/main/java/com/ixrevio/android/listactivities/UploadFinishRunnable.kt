/*
 * Runnable that tells the held holder, cast to the note image type, that its upload finished.
 */
package com.ixrevio.android.listactivities

import androidx.recyclerview.widget.RecyclerView

internal class UploadFinishRunnable(private val holder: RecyclerView.ViewHolder) : Runnable {

    override fun run() {
        (holder as NoteImagesFragment.NoteImageViewHolder).onUploadFinish()
    }
}
