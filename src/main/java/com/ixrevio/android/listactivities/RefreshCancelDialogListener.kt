/*
 * OK handler for the no-connection dialog: dismisses it and turns off the swipe container's
 * refresh spinner.
 */
package com.ixrevio.android.listactivities

import android.content.DialogInterface

internal class RefreshCancelDialogListener(private val refreshListener: NoteImagesFragmentSwipeRefreshListener) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        refreshListener.fragment.mSwipeContainer.isRefreshing = false
    }
}
