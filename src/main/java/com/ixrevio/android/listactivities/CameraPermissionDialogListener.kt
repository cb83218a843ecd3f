/*
 * Dismisses whichever dialog it handles a click on, ignoring the button index.
 */
package com.ixrevio.android.listactivities

import android.content.DialogInterface

object CameraPermissionDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
