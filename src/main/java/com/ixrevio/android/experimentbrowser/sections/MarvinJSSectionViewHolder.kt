/*
 * Shows a MarvinJS section as an image that Picasso loads from an endpoint built from both the
 * experimentID and the section's expJournalID. As with the other image sections, getSectionContent
 * just triggers that load. A failure shows the broken-image drawable.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.ixrevio.android.Constants
import com.ixrevio.android.R
import com.squareup.picasso.Picasso

class MarvinJSSectionViewHolder(itemView: View, mActivityContext: Context) : BaseSectionViewHolder(itemView, mActivityContext) {
    private var mImageView = ImageView(mActivityContext)
    private val mImageViewID = 1004

    init {
        addSectionViewToContainer(mImageView, mImageViewID)
    }

    override fun getSectionContent() {
        loadSectionContent()
    }

    override fun loadSectionContent() {
        // Unlike the canvas and Excel holders, this request is not tagged with TAG.
        Picasso.get().load(Constants.EU_CLOUD_API_V1_URL + "experiments/" + mSection.experimentID + "/sections/" + mSection.expJournalID + "/marvinjs/")
                .error(R.drawable.ic_image_broken).into(mImageView)
    }

    override fun getEmptyViewText(): String {
        return ""
    }

    override fun getActionModeButtons(): ArrayList<ImageButton>? {
        return null
    }

    companion object {
        private const val TAG = "MarvinJSSection"
    }
}
