/*
 * Runnable posted when an upload begins, calling the held view holder's upload-started hook.
 */
package com.ixrevio.android.listactivities

import androidx.recyclerview.widget.RecyclerView

internal class UploadStartRunnable(private val noteImageHolder: RecyclerView.ViewHolder) : Runnable {

    override fun run() {
        (noteImageHolder as NoteImagesFragment.NoteImageViewHolder).onUploadStarted()
    }
}
