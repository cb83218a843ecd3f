/*
 * Click handler on a failed-upload item that re-submits that item's image to the fragment's upload
 * routine.
 */
package com.ixrevio.android.listactivities

import android.view.View
import com.ixrevio.android.inventory.model.NoteImageShort

internal class NoteImageViewHolderUploadFailClick(
    private val holder: NoteImagesFragment.NoteImageViewHolder, private val viewHolderAdapterPosition: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Retries the upload for the item at the holder's current adapter position.
        val position = holder.adapterPosition
        // A negative position means the holder is not bound to an item, so nothing is retried.
        if (position < 0) return
        val nis: NoteImageShort = holder.fragment.mNoteImageShortList[position]
        holder.fragment.uploadNoteImage(
            nis,
            position
        )
    }
}
