/*
 * A cancelable spinner progress dialog, themed with ElabAlertDialog, that shows the app's
 * please-wait string; the caller chooses whether it is indeterminate.
 */
package com.ixrevio.android.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.ixrevio.android.R;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, boolean isIndeterminate) {
        super(context, R.style.ElabAlertDialog);

        setMessage(context.getResources().getString(R.string.progress_please_wait));
        setIndeterminate(isIndeterminate);

        setProgressStyle(STYLE_SPINNER);
        setCancelable(true);
    }
}
