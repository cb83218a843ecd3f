package com.ixrevio.android.net;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.util.NetUtils;
import com.ixrevio.android.widget.LoadingDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * This is a custom {@link JsonHttpResponseHandler}.
 * It shows a loading dialog while the request runs, handles connection time-outs
 * and shows failure dialogs.
 */
@Deprecated
public class CustomJsonHttpResponseHandler extends JsonHttpResponseHandler {

	private Context mCtx;
	private final LoadingDialog loadingDialog;

	public CustomJsonHttpResponseHandler(Context ctx) {
		this.mCtx = ctx;
		loadingDialog = new LoadingDialog(mCtx, true);

		// NOTE: When cancelling the loading dialog, cancel this task as well
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Send cancel message only while the task is still running
				if (CustomJsonHttpResponseHandler.this.getTag() != null && ((Integer) CustomJsonHttpResponseHandler.this.getTag() != ELabRestClient.REQUEST_FINISHED)) {
					CustomJsonHttpResponseHandler.this.sendCancelMessage();
				}
			}
		});
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ELabRestClient.getClient().cancelRequests(mCtx, true);
				CustomJsonHttpResponseHandler.this.sendCancelMessage();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// With no network, the failure dialog is shown and every request tied to this context is
		// cancelled, interrupting running ones.
		if (!NetUtils.isNetworkAvailable(mCtx)) {
			showFailureDialog(mCtx.getResources().getString(R.string.error_title_not_connected),
										  mCtx.getResources().getString(R.string.error_message_not_connected));
			ELabRestClient.getClient().cancelRequests(mCtx, true);
		}else {
			// Set tag to 2: Task is running
			this.setTag(ELabRestClient.REQUEST_RUNNING);

			// Set a delay for showing the loading dialog so it is not anoying if the connection is fast
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					// The dialog appears only if the request is still unfinished after 500 ms.
					if (CustomJsonHttpResponseHandler.this.getTag() != null && ((Integer) CustomJsonHttpResponseHandler.this.getTag() != ELabRestClient.REQUEST_FINISHED)) {
						loadingDialog.show();
					}
				}
			}, Constants.LOADING_DIALOG_DELAY);

			// Tell the user when the request takes long
			h.postDelayed(new Runnable() {
				public void run() {
					if (CustomJsonHttpResponseHandler.this.getTag() != null && ((Integer) CustomJsonHttpResponseHandler.this.getTag() != ELabRestClient.REQUEST_FINISHED)) {
						loadingDialog.setMessage(CustomJsonHttpResponseHandler.this.mCtx.getResources().getString(R.string.progress_taking_long));
					}
				}
			}, Constants.LOADING_DIALOG_LONG_DELAY);
		}
	}

	@Override
	public void onCancel() {
		super.onCancel();
		// The dialog is dismissed here only when it has an owner activity. onFinish dismisses it
		// unconditionally.
		if (loadingDialog.getOwnerActivity() != null) {
			loadingDialog.dismiss();
		}

		// Set tag to 1: Task has been cancelled
		this.setTag(ELabRestClient.REQUEST_FINISHED);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
		Log.w(this.getClass().getName(), "Request failed: ", t);
		// Connection errors and timeouts show a dialog only while a network is available. Without
		// a network, nothing is shown here.
		if ((t instanceof ConnectException) ||
			(t instanceof SocketTimeoutException) ||
			(t instanceof ConnectTimeoutException)) {
			if (NetUtils.isNetworkAvailable(this.mCtx)) {
				showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_generic_error),
											  mCtx.getResources().getString(R.string.error_message_request_timeout_wifi));
			}
		} else {
			showFailureDialog(mCtx.getResources().getString(R.string.error_title_unexpected_error),
										  mCtx.getResources().getString(R.string.error_message_unexpected_error));
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
		Log.w(this.getClass().getName(), "Request failed: ", t);
		// Same classification as the String-body overload, for failures whose body parsed as JSON.
		if ((t instanceof ConnectException) ||
			(t instanceof SocketTimeoutException) ||
			(t instanceof ConnectTimeoutException)) {
			if (NetUtils.isNetworkAvailable(this.mCtx)) {
				showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_generic_error),
											  mCtx.getResources().getString(R.string.error_message_request_timeout_wifi));
			}
		} else {
			showFailureDialog(mCtx.getResources().getString(R.string.error_title_unexpected_error),
										  mCtx.getResources().getString(R.string.error_message_unexpected_error));
		}
	}

	@Override
	public void onFinish() {
		super.onFinish();

		// Set tag to 1: Task is no longer running
		this.setTag(ELabRestClient.REQUEST_FINISHED);

		// Just in case, dismiss the dialog here
		loadingDialog.dismiss();
	}

	/**
	 * Shows an {@link AlertDialog} saying the request failed
	 */
	private void showFailureDialog(String title, String message) {
		new AlertDialog.Builder(mCtx)
				.setTitle(title)
				.setIcon(R.drawable.ic_elab)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

}
