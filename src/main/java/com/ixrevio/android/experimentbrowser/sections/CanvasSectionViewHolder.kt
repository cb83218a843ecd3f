/*
 * Displays a section's canvas as an image that Picasso fetches from the canvas endpoint for the
 * section's expJournalID. There is no separate data request: getSectionContent goes straight to
 * loadSectionContent, so each fetch is the image load itself. A failed load shows the broken-image
 * drawable.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.ixrevio.android.Constants
import com.ixrevio.android.R
import com.squareup.picasso.Picasso

class CanvasSectionViewHolder(itemView: View, mActivityContext: Context) : BaseSectionViewHolder(itemView, mActivityContext) {
    private var mImageView = ImageView(mActivityContext)
    private val mImageViewID = 1003

    init {
        addSectionViewToContainer(mImageView, mImageViewID)
    }

    override fun getSectionContent() {
        loadSectionContent()
    }

    override fun loadSectionContent() {
        // Tagging the request with TAG lets Picasso requests from this holder be grouped by that
        // tag.
        Picasso.get().load(Constants.EU_CLOUD_API_V1_URL + "experiments/sections/" + mSection.expJournalID + "/canvas/")
                .error(R.drawable.ic_image_broken).tag(TAG).into(mImageView)
    }

    override fun getEmptyViewText(): String {
        //App is fetching the canvas image anyway, doesn't make sense to display empty canvas
        return ""
    }

    override fun getActionModeButtons(): ArrayList<ImageButton>? {
        return null
    }

    companion object {
        const val TAG = "CanvasSection"
    }
}
