/*
 * On pull-to-refresh it requests an immediate picture sync when a network is available; otherwise
 * it shows a not-connected dialog whose OK button stops the refresh spinner.
 */
package com.ixrevio.android.listactivities

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.enums.ElabSyncRequest
import com.ixrevio.android.util.NetUtils

internal class NoteImagesFragmentSwipeRefreshListener(val fragment: NoteImagesFragment) :
    SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        if (NetUtils.isNetworkAvailable(fragment.mCtx)) {
            ELabAccount.triggerImmediateSync(fragment.mCtx, true, ElabSyncRequest.PICTURES)
        } else {
            // Without a connection the spinner stays on until OK is pressed, since the dialog's OK
            // listener is the one that resets it.
            AlertDialog.Builder(fragment.mCtx)
                .setTitle(R.string.error_title_not_connected)
                .setMessage(R.string.error_message_not_connected)
                .setIcon(R.drawable.ic_elab)
                .setPositiveButton(R.string.ok, RefreshCancelDialogListener(this)).create()
                .show()
        }
    }
}
