/*
 * Handles a tap on a list image: in multi-select mode it toggles that item's selection and updates
 * the counter, otherwise it opens the picture at that position.
 */
package com.ixrevio.android.listactivities

import android.view.View

internal class NoteImageListAdapterOnClick(
    private val adapter: NoteImagesFragment.NoteImageListAdapter, private val position: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val fragment = adapter.fragment
        if (fragment.mAdapter.multiSelectModeActive()) {
            if (adapter.selectedItemList.isEmpty()) {
                fragment.mAddImageSectionImages.visibility = View.VISIBLE
            }

            fragment.mAdapter.handleMultiSelectModeItemTap(position)

            fragment.mAdapter.notifyItemChanged(position)

            // Leaves multi-select once the selection empties, except when launched to pick a
            // section image, where an empty selection is kept open.
            if (fragment.mAdapter.selectedPictures.isEmpty() && fragment.getLaunchIntent() != NoteImagesFragment.LaunchIntent.SELECT_IMAGE_FOR_SECTION) {
                fragment.mAdapter.setMultiSelectMode(false)
                fragment.mActionMode?.finish()
            }

            fragment.updateActionModeSelectionCounter()
        } else {
            fragment.openDisplayPictureActivity(position)
        }
    }
}
