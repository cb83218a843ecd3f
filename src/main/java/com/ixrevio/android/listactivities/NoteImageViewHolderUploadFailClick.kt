package com.ixrevio.android.listactivities

import android.view.View
import com.ixrevio.android.inventory.model.NoteImageShort

internal class NoteImageViewHolderUploadFailClick(
    private val holder: NoteImagesFragment.NoteImageViewHolder, private val viewHolderAdapterPosition: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Retries the upload for the item at the position fixed when this listener was created.
        val nis: NoteImageShort = holder.fragment.mNoteImageShortList[viewHolderAdapterPosition]
        holder.fragment.uploadNoteImage(
            nis,
            viewHolderAdapterPosition
        )
    }
}
