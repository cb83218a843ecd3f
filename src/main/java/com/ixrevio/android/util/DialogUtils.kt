package com.ixrevio.android.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Plain alert dialogs. Java calls them through DialogUtils.Companion.
 */
class DialogUtils {
    companion object {

        /**
         * Title, message and an OK button that only closes the dialog.
         */
        fun showAlert(context: Context, title: String?, message: String?) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /**
         * onClick runs when OK is tapped.
         */
        fun showAlertWithAction(context: Context, title: String?, message: String?, onClick: () -> Unit) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> onClick() }
                .show()
        }

        /**
         * onClick runs when yesButton is tapped; noButton only closes the dialog.
         */
        fun showAlertWithAction(context: Context, title: String?, message: String?,
                                yesButton: String?, noButton: String?, onClick: () -> Unit) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesButton) { _, _ -> onClick() }
                .setNegativeButton(noButton, null)
                .show()
        }
    }
}
