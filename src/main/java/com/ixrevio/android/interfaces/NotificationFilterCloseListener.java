/*
 * Single-method callback that receives the DialogInterface of the confirmed dialog.
 */
package com.ixrevio.android.interfaces;

import android.content.DialogInterface;

public interface NotificationFilterCloseListener {
    void handleFilterDialogConfirm(DialogInterface dialog);
}
