/*
 * Section holder that adds no view of its own. Fetching and loading do nothing, no empty-state
 * text is given and there are no action-mode buttons.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.content.Context
import android.view.View
import android.widget.ImageButton

class PlaceHolderSectionViewHolder(itemView: View, mActivityContext: Context) : BaseSectionViewHolder(itemView, mActivityContext) {
    override fun getSectionContent() {
    }

    override fun loadSectionContent() {
    }

    override fun getEmptyViewText(): String {
        return ""
    }

    override fun getActionModeButtons(): ArrayList<ImageButton>? {
        return null
    }
}
