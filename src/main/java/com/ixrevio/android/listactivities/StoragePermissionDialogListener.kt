/*
 * Closes the dialog it is attached to on any button press, doing nothing else.
 */
package com.ixrevio.android.listactivities

import android.content.DialogInterface

object StoragePermissionDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
