/*
 * Shows an Excel section as a preview image that Picasso loads from the section's excel preview
 * endpoint, keyed by expJournalID. getSectionContent skips any data request and triggers the image
 * load directly. A failed load falls back to the broken-image drawable.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.ixrevio.android.Constants
import com.ixrevio.android.R
import com.squareup.picasso.Picasso

class ExcelSectionViewHolder(itemView: View, mActivityContext: Context) : BaseSectionViewHolder(itemView, mActivityContext) {
    private var mImageView = ImageView(mActivityContext)
    private val mImageViewID = 1005

    init {
        addSectionViewToContainer(mImageView, mImageViewID)
    }

    override fun getSectionContent() {
        loadSectionContent()
    }

    override fun loadSectionContent() {
        Picasso.get().load(Constants.EU_CLOUD_API_V1_URL + "experiments/sections/" + mSection.expJournalID + "/excel/preview")
                .error(R.drawable.ic_image_broken).tag(TAG).into(mImageView)
    }

    /**
     * Returns an empty string, so no empty-state message is supplied for this section.
     */
    override fun getEmptyViewText(): String {
        return ""
    }

    override fun getActionModeButtons(): ArrayList<ImageButton>? {
        return null
    }

    companion object {
        private const val TAG = "ExcelSection"
    }
}
