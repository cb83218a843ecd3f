/*
 * Drives the contextual action bar for selected note images. Creation inflates the menu and
 * records the mode on the fragment, preparing marks it active, and destroying clears the flag,
 * leaves multi-select and redraws the whole list. Delete asks for confirmation, then marks the
 * selected pictures as locally deleted through the content resolver and removes them from the
 * list. Share opens a chooser for the fragment's prepared share intent.
 */
package com.ixrevio.android.listactivities

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.ixrevio.android.R
import com.ixrevio.android.content.ELabContract
import com.ixrevio.android.inventory.model.NoteImageShort
import com.ixrevio.android.util.StringUtils

class NoteImagesActionModeCallback(private val fragment: NoteImagesFragment) :
    ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val inflater = mode.menuInflater
        inflater.inflate(R.menu.ctx_picture_list_item, menu)

        // Set during creation so the fragment holds the mode even before startActionMode returns.
        fragment.mActionMode = mode

        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        fragment.mActionModeActive = true

        // Returning false tells the framework the menu was not changed.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        fragment.mActionModeActive = false
        fragment.mAdapter.setMultiSelectMode(false)
        fragment.mAdapter.notifyDataSetChanged()
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_delete_picture) {
            showDeletePictureDialog()
            return true
        } else if (id == R.id.action_share) {
            if (fragment.mShareIntent != null) {
                fragment.startActivity(
                    Intent.createChooser(
                        fragment.mShareIntent,
                        fragment.resources.getString(R.string.chooser_share_images)
                    )
                )
            }
        }

        return false
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons.
     */
    private fun showDeletePictureDialog() {
        val builder = AlertDialog.Builder(fragment.mCtx)
        val dialog = builder
            .setTitle(R.string.dialog_title_delete_picture)
            .setMessage(fragment.resources.getString(R.string.dialog_message_delete_picture))
            .setCancelable(false)
            .setPositiveButton(R.string.ok)
            { di: DialogInterface, i: Int ->
                val picList =
                    fragment.mAdapter.selectedPictures
                deletePictures(picList)
                fragment.mActionMode?.finish()
                di.dismiss()
            }
            .setNegativeButton(R.string.cancel)
            { di: DialogInterface, i: Int ->
                di.cancel()
                fragment.mActionMode?.finish()
                di.dismiss()
            }
            .create()
        dialog.show()
    }

    private fun deletePictures(noteImageShortArray: List<NoteImageShort>) {
        val ids: MutableList<String> = ArrayList() // form Array to make SQL Placeholders
        for (nis in noteImageShortArray) {
            ids.add(nis.pictureID.toString())
        }

        val resolver = fragment.mCtx.contentResolver
        val cv = ContentValues()
        // Rows are flagged with localDeleted rather than removed.
        cv.put("localDeleted", 1)
        // The placeholder count matches ids.size, so each id binds to one placeholder.
        val where = "_id IN (" + StringUtils.makeSQLPlaceholders(ids.size) + ")"

        resolver.update(ELabContract.Picture.getContentUri(), cv, where, ids.toTypedArray())
        for (nis in noteImageShortArray) {
            // The index is looked up before removal so notifyItemRemoved gets the item's old
            // position; items no longer in the list are skipped.
            val pos = fragment.mNoteImageShortList.indexOf(nis)
            if (pos != -1) {

                fragment.mNoteImageShortList.remove(nis)
                fragment.mAdapter.notifyItemRemoved(pos)
            }
        }
    }
}
