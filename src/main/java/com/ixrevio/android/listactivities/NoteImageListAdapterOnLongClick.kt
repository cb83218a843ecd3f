/*
 * Starts multi-select on a long press: it enables the mode, starts an action mode through the host
 * activity, selects the pressed item and updates the counter.
 */
package com.ixrevio.android.listactivities

import android.view.View

internal class NoteImageListAdapterOnLongClick(
    private val adapter: NoteImagesFragment.NoteImageListAdapter, private val position: Int,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val fragment = adapter.fragment
        if (!fragment.mAdapter.multiSelectModeActive()) {
            fragment.mAdapter.setMultiSelectMode(true)

            // Without an attached activity no action mode is started, though multi-select stays
            // enabled.
            fragment.activity?.let {
                fragment.mActionMode =
                    it.startActionMode(NoteImagesActionModeCallback(fragment))
                fragment.mAdapter.handleMultiSelectModeItemTap(position)

                fragment.mRecyclerView.adapter?.notifyItemChanged(position)

                fragment.updateActionModeSelectionCounter()
            }
        }

        return true
    }
}
