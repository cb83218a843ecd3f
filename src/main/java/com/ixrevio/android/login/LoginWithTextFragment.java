/*
 * Shows the e-mail and password sign-in form, checks it locally, then sends the credentials
 * through the AuthService held by NetworkClient. A successful reply goes to handleAuthResponse.
 * Federated or two-factor accounts are sent to barcode login through the host's LoginListener.
 * Accounts on another domain get that domain saved as the API endpoint and the form is submitted
 * again. All others have their ids and full name stored in default SharedPreferences before
 * onTextLoginSuccess is called. The login button also acts as the progress indicator: attemptLogin
 * disables it and each reply path re-enables it.
 */
package com.ixrevio.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixrevio.android.AboutActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.application.ELabApplication;
import com.ixrevio.android.controllers.AuthService;
import com.ixrevio.android.inventory.model.AuthResponse;
import com.ixrevio.android.inventory.model.User;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.util.NetUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that lets the user sign in with e-mail address and password.
 */
public class LoginWithTextFragment extends Fragment {
	private static final String TAG = "TextLoginFragment";
	private static final String PLACEHOLDER_PW = "_";
	private Context mCtx;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private Button mLoginButton;

	/**
	 * Host activity, set in onAttach. It receives the session token on success and requests to
	 * switch to barcode login.
	 */
	private LoginListener listener;
	private LinearLayout mDividerContainer;

	private boolean mPasswordEditTextVisible = false;

	/**
	 * Callbacks the host activity must implement to take over after this form.
	 */
	public interface LoginListener {
		void onTextLoginSuccess(String eMail, String sessionCookieValue);
		void onRequestBarcodeLogin();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException at attach time if the host activity does not
		// implement LoginListener.
		listener = (LoginListener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login_with_text, container, false);
		// Kept for dialogs, preferences and the keyboard manager. The Retrofit callbacks use it
		// only after checking that getActivity() is still non-null.
		mCtx = getActivity();
		ImageView logoView = (ImageView) v.findViewById(R.id.imgLogo);
		if (ELabApplication.isElabInventory(mCtx)) {
			logoView.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_elabinventory_logo));
		} else {
			logoView.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_elab_logo));
		}
		logoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
		});
		mEmailEditText = (EditText) v.findViewById(R.id.emailTxt);
		mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's Next action on the e-mail field moves focus to the password field
				// instead of using the default focus search.
				if (id == EditorInfo.IME_ACTION_NEXT) {
					mPasswordEditText.requestFocus();
					return true;
				}
				return false;
			}
		});
		mDividerContainer = (LinearLayout) v.findViewById(R.id.divider_container);
		mPasswordEditText = (EditText) v.findViewById(R.id.passwordTxt);
		mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's Done action takes the same path as the login button.
				if (id == EditorInfo.IME_ACTION_DONE) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		mLoginButton = (Button) v.findViewById(R.id.button_login_button);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		Button barcodeLoginButton = (Button) v.findViewById(R.id.button_institute_login);
		barcodeLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onRequestBarcodeLogin();
			}
		});
		Button aboutButton = (Button) v.findViewById(R.id.button_about_company);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mCtx, AboutActivity.class);
				startActivity(i);
				// Called right after startActivity so About slides in from the bottom. The logo
				// click opens the same screen with the default animation.
				getActivity().overridePendingTransition(R.anim.slide_enter_bottom,
						R.anim.slide_exit_bottom);
			}
		});
		return v;
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	private void attemptLogin() {
		// Reset errors.
		mEmailEditText.setError(null);
		mPasswordEditText.setError(null);

		// Store values at the time of the login attempt.
		String email = mEmailEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();

		// The password is checked before the e-mail, so when both fail focusView ends on the
		// e-mail field. For example, with both fields empty, both fields show errors and focus
		// goes to the e-mail field.
		boolean cancel = false;
		View focusView = null;

		// Check that a password was entered.
		if (TextUtils.isEmpty(password)) {
			mPasswordEditText.setError(getString(R.string.error_field_required));
			focusView = mPasswordEditText;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			mEmailEditText.setError(getString(R.string.error_field_required));
			focusView = mEmailEditText;
			cancel = true;
		} else if (!isEmailValid(email)) {
			// A non-empty but malformed address such as "name@" fails Patterns.EMAIL_ADDRESS and
			// gets its own message.
			mEmailEditText.setError(getString(R.string.error_invalid_email));
			focusView = mEmailEditText;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show progress on the button and perform the login request.
			mLoginButton.setText(getResources().getString(R.string.progress_signing_in));
			// Blocking clicks stops a second request while one is pending. resetLoginButton
			// restores the label and clicks.
			mLoginButton.setClickable(false);
			attemptLogin(email, password);
		}
	}

	/**
	 * Sends the request asynchronously. One of the two callbacks runs when it completes, and each
	 * checks whether the fragment is still attached before touching resources or dialogs.
	 */
	private void attemptLogin(String email, String password) {
		AuthService authService = NetworkClient.getAuthService();
		Call<AuthResponse> authResponseCall = authService.authenticate(new AuthService.AuthBody(email, password));
		authResponseCall.enqueue(new Callback<AuthResponse>() {
			@Override
			public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
				// The user left the login screen while the request was out: nothing is left to show.
				if (getActivity() == null) {
					return;
				}
				// Resetting before the branch means the success path also re-enables the button.
				resetLoginButton();
				// isSuccessful covers 2xx codes. A 2xx reply with no body only resets the button
				// and shows nothing.
				if (response.isSuccessful()) {
					AuthResponse authResponse = response.body();
					if (authResponse != null) {
						handleAuthResponse(authResponse);
					}

				} else {
					resetLoginButton();
					String errorTitle;
					String errorMessage;
					// 401 is shown as a wrong-password message. Any other non-2xx code gets the
					// generic unexpected-error dialog.
					if (response.code() == 401) {
						errorTitle = getResources().getString(R.string.dialog_title_login_error);
						errorMessage = getResources().getString(R.string.error_incorrect_password);
					} else {
						errorTitle = getResources().getString(R.string.error_title_unexpected_error);
						errorMessage = getResources().getString(R.string.error_message_unexpected_error);
					}
					showErrorDialog(errorTitle, errorMessage);
					resetLoginButton();
				}
			}

			@Override
			public void onFailure(Call<AuthResponse> call, Throwable t) {
				Log.e(TAG, "Sign in failed", t);
				// The error is logged before the attachment check, so a failure is recorded even
				// after the user has left.
				if (getActivity() == null) {
					return;
				}
				resetLoginButton();
				// NetUtils derives both texts from the Throwable passed in.
				String errorTitle = NetUtils.generateRequestErrorTitle(mCtx, t);
				String errorMessage = NetUtils.generateRequestErrorMessage(mCtx, t);
				showErrorDialog(errorTitle, errorMessage);
			}
		});
	}

	private void handleAuthResponse(AuthResponse authResponse) {
		// If both flags are set, the federated message wins because it is tested first.
		if (authResponse.getFederatedLogin() || authResponse.getTwoFactorAuthLogin()) {
			String errorMessage;
			if (authResponse.getFederatedLogin()) {
				errorMessage = getResources().getString(R.string.dialog_message_account_uses_federated_login);
			} else {
				errorMessage = getResources().getString(R.string.dialog_message_account_uses_two_factor_auth_login);
			}
			new AlertDialog.Builder(mCtx)
					.setTitle(R.string.dialog_title_login_error)
					.setMessage(errorMessage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface onClickDialog, int which) {
							onClickDialog.dismiss();
							// Only after the user confirms does control pass to barcode login.
							listener.onRequestBarcodeLogin();
						}
					}).create().show();
			// Hides the keyboard so it does not stay open over the dialog.
			hideKeyboard(mPasswordEditText);
		} else {
			finishLogin(authResponse);
		}
	}

	private void finishLogin(AuthResponse authResponse) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
		SharedPreferences.Editor editor = sp.edit();
		User user = authResponse.getUser();
		// An empty domain means the account belongs to the endpoint that answered, so the login
		// completes here.
		if (user.getDomain().isEmpty()) {
			// User is logged in - let's extract some data from response
			String cookieValue = authResponse.getToken();
			// For example, first name "A" and last name "B" give "A B".
			String fullName = user.getFirstName() + " " + user.getLastName();
			String email = user.getEmail();

			// Save that data into shared prefs
			editor.putInt("userID", user.getUserID());
			editor.putInt("primaryGroupID", user.getPrimaryGroupID());
			editor.putInt("primarySubGroupID", user.getPrimarySubGroupID());
			editor.putString("fullName", fullName);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so the listener can already read these values.
			editor.apply();

			// Hand over control to parent activity
			listener.onTextLoginSuccess(email, cookieValue);
		} else {
			// Account lives on another domain: switch endpoint and log in again
			ELabAccount.saveNewAPIEndpoint(mCtx, user.getDomain());
			// The no-argument attemptLogin() re-reads and re-validates the form fields and sends a
			// new request, so the typed e-mail and password must still be in them.
			attemptLogin();
		}
	}

	/**
	 * Checks only the format of the address. Whether the account exists is left to the server.
	 */
	private boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private void showErrorDialog(final String title, final String message) {
		// Skips the dialog when detached, because there is then no window to show it in. Otherwise
		// it posts the dialog to the UI thread.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(mCtx)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
				}
			});
		}
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null, in which case the keyboard is left as it is.
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Idempotent, so the repeated calls on one reply path leave the button in the same state.
	 */
	private void resetLoginButton() {
		mLoginButton.setText(getResources().getString(R.string.action_sign_in));
		mLoginButton.setClickable(true);
	}
}
