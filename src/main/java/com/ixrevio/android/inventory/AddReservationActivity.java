/*
 * Screen for creating a new device reservation or editing an existing one, chosen by the
 * "editFlag" intent extra. onCreate reads the extras, binds the views, then fills the start and
 * end DateTime fields from the intent. The date and time picker dialogs all report to the shared
 * onDateSet and onTimeSet callbacks, which use mDateTypeToSet or mTimeTypeToSet to know which end
 * to change. Saving sends the chosen span and description to ELabRestClient, and the server's
 * answer either closes the screen with a result or shows an error dialog. Deleting is offered only
 * in edit mode.
 */
package com.ixrevio.android.inventory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.enums.ElabTimeFormat;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Implements both picker listener interfaces itself, so every picker dialog it opens calls back
 * into this one instance.
 */
public class AddReservationActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener{

	/**
	 * Length of the default slot; a new reservation, or a freshly changed start, gets an end this
	 * many hours later.
	 */
	private static final int DEFAULT_RESERVATION_TIMESLOT_HOURS = 2;

	private static final String TAG = "AddReservationActivity";
	/**
	 * Used both to write the start and end date labels and to parse them back when a date picker
	 * opens, so both directions must keep the same pattern.
	 */
	private static final String LONG_DATE_FORMAT = "EEE, d MMM yyyy";

	/**
	 * Step sizes passed to the time picker: every hour is offered, and minutes only in 30-minute
	 * steps (:00 and :30).
	 */
	private static final int SELECTABLE_HOUR_INTERVAL = 1;
	private static final int SELECTABLE_MINUTE_INTERVAL = 30;

	/**
	 * Defaults to -1 when the extra is absent; it is only sent when a new reservation is added.
	 */
	private int mStorageLayerID; //Arrives as a parameter.
	private String mDeviceName;
	/**
	 * Identifies the reservation on the server for edit and delete; defaults to -1 when the extra
	 * is missing.
	 */
	private int mReservationID;


	private TextView mTextviewActivityTitle;

	private TextView mTextviewReservationStart; //Start date picker
	private TextView mTextviewReservationEnd; //End date picker
	private TextView mTextviewStartTime; //Start time picker
	private TextView mTextviewEndTime; //End time picker
	private EditText mEditTextReservationDescription;

	/**
	 * The selected span. These fields are the source of truth; the four text views are only
	 * rendered from them by setReservationStartDateTime and setReservationEndDateTime.
	 */
	private DateTime mSelectedStartDateTime;
	private DateTime mSelectedEndDateTime;

	/**
	 * Records which end the currently open date picker will change; set just before the dialog is
	 * shown and cleared to null in onDateSet.
	 */
	private DateType mDateTypeToSet;
	/**
	 * Same role as mDateTypeToSet, for the time picker and onTimeSet.
	 */
	private DateType mTimeTypeToSet;

	/**
	 * Points at whichever of the two switches in the layout is visible; see setUpViews.
	 */
	private Switch mWholeDayToggle;

	private enum DateType{START, END}

	private Context mCtx;

	/**When entering editing mode this is true.*/
	private boolean editFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setUpViews must run before setUpDates, because setUpDates writes into the views it looks
		// up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_reservation);
		mCtx = this;

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			mStorageLayerID = bundle.getInt("storageLayerID", -1);
			mDeviceName = bundle.getString("deviceName");
			// The edit flag and reservation ID are read straight from the intent, but only inside
			// this block, so without extras the screen stays in add mode.
			editFlag = getIntent().getBooleanExtra("editFlag", false);
			mReservationID = getIntent().getIntExtra("storageLayerReservationID", -1);
		}

		setUpViews();

		// The delete button is only made visible in edit mode, because deleting needs an existing
		// reservation ID.
		if ( editFlag ) {
			Button mEditButton = (Button) findViewById(R.id.button_edit_reservation);
			mEditButton.setVisibility(View.VISIBLE);
		}
		applyDrawableTints();
		setUpDates();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_reservation, menu);
		return true;
	}

	private void setUpViews() {
		mWholeDayToggle = (Switch) findViewById(R.id.togglebutton_whole_day);
		// On API level 19 and lower the regular switch is hidden and a second switch is used
		// instead. All later code uses mWholeDayToggle, so it always talks to the switch that is
		// on screen.
		if ( Build.VERSION.SDK_INT <= 19 ) {
			mWholeDayToggle.setVisibility(View.GONE);
			mWholeDayToggle = (Switch) findViewById(R.id.togglebutton_whole_day_compat);
			mWholeDayToggle.setVisibility(View.VISIBLE);
		}



		mTextviewActivityTitle = (TextView) findViewById(R.id.add_reservation_title);
		TextView textviewDeviceName = (TextView) findViewById(R.id.textview_devicename);
		TextView textviewReserveeName = (TextView) findViewById(R.id.textview_reservee_name);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if(mDeviceName != null)
			textviewDeviceName.setText(mDeviceName);
		// Shows the name stored under "fullName" in the default shared preferences, or an empty
		// string if it is missing.
		textviewReserveeName.setText( prefs.getString("fullName", "") );

		mTextviewReservationStart = (TextView) findViewById(R.id.label_reservation_start);
		mTextviewReservationEnd = (TextView) findViewById(R.id.label_reservation_end);
		mTextviewStartTime = (TextView) findViewById(R.id.textview_reservation_start_picker);
		mTextviewEndTime = (TextView) findViewById(R.id.textview_reservation_end_picker);
		mEditTextReservationDescription = (EditText) findViewById(R.id.editText_reservation_description);

		//Ensure that when no text field is in focus, the cursor is not displayed.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Shows the cursor only while the description field has focus. When focus leaves,
				// the soft keyboard is also hidden for that view's window.
				if(hasFocus) {
					mEditTextReservationDescription.setCursorVisible(true);
                } else {
                    mEditTextReservationDescription.setCursorVisible(false);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
			}
		};

		mEditTextReservationDescription.setOnFocusChangeListener(focusListener);

	}

	/**
	 * Tints the start-side (index 0) relative compound drawable of the whole-day label and of the
	 * description field dark gray, with DrawableCompat so it works on older API levels.
	 */
	private void applyDrawableTints() {
		TextView wholeDayTextView = (TextView) findViewById(R.id.label_whole_day);
		Drawable[] drawablesWholeDayTextView = wholeDayTextView.getCompoundDrawablesRelative();
		DrawableCompat.setTint(drawablesWholeDayTextView[0], ContextCompat.getColor(this, android.R.color.darker_gray) );

		Drawable[] drawablesReservationsDescription = mEditTextReservationDescription.getCompoundDrawablesRelative();
		DrawableCompat.setTint(drawablesReservationsDescription[0], ContextCompat.getColor(this, android.R.color.darker_gray) );
	}

	/**
	 * Fills the start and end from the intent. Any IllegalArgumentException, thrown here for a
	 * missing date or by DateTime.parse for malformed text, ends in a dialog that finishes the
	 * activity.
	 */
	private void setUpDates() {
		try {
			Bundle bundle = getIntent().getExtras();
			// Without a bundle the method returns early, before the whole-day listener further
			// down is attached.
			if (bundle == null) {
				Log.w(TAG, "No bundle was supplied");
				return;
			}
			if ( editFlag ) {

				mTextviewActivityTitle.setText( getResources().getString( R.string.title_activity_edit_reservation) );

				String startDateString = bundle.getString("startDateTimeString");
				String endDateString = bundle.getString("endDateTimeString");
				// Edit mode needs both "startDateTimeString" and "endDateTimeString" to be
				// non-empty; either missing one raises IllegalArgumentException.
				if ( startDateString != null && !startDateString.isEmpty() ) {
					if ( endDateString != null && !endDateString.isEmpty() ) {
						setReservationStartDateTime( DateTime.parse(startDateString));
						setReservationEndDateTime( DateTime.parse(endDateString));
						// A span of exactly one day is treated as a whole-day reservation, e.g.
						// 00:00 on day D to 00:00 on D+1. The switch is set before its listener
						// exists, so the time pickers are hidden directly here.
						if ( mSelectedStartDateTime.plusDays(1).isEqual(mSelectedEndDateTime) ) {
							mWholeDayToggle.setChecked(true);
							hideTimePickers();
						}

						//description.
						mEditTextReservationDescription.setText( getIntent().getStringExtra("description") );
					}
					else
						throw new IllegalArgumentException("Invalid end date while editing reservation");
				}
				else
					throw new IllegalArgumentException("Invalid start date while editing reservation");

			}
			else {
				// Add mode starts at the date passed as "selectedDate" and runs for the default
				// slot, e.g. 10:00 gives an end of 12:00.
				String selectedDateString = bundle.getString("selectedDate");
				DateTime selectedDate = new DateTime(selectedDateString);
				DateTime endDateTime = selectedDate.plusHours(DEFAULT_RESERVATION_TIMESLOT_HOURS);

				setReservationStartDateTime(selectedDate);
				setReservationEndDateTime(endDateTime);
			}
		} catch(IllegalArgumentException e) {
			Log.e(TAG, "Reservation has invalid data: "+e.getLocalizedMessage());
			showFailureDialogAndFinish( getResources().getString(R.string.error_title_unexpected_error),
					getResources().getString(R.string.error_message_unexpected_error) );
		}

		// Attached only after the first values are set, so it reacts to the user toggling and not
		// to the initial setChecked in edit mode.
		mWholeDayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if ( isChecked ) {
					hideTimePickers();
				} else {
					showTimePickers();
				}
			}
		});
	}

	/**
	 * Public with a View parameter so the layout can call it on click. It is also called with null
	 * after a delete. It closes with the slide-out-to-bottom animation.
	 */
	public void activityFinished(View view) {
		finish();
		overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
	}

	/**
	 * INVISIBLE keeps the space of the time fields in the layout, unlike GONE.
	 */
	private void hideTimePickers() {
		mTextviewStartTime.setVisibility(View.INVISIBLE);
		mTextviewEndTime.setVisibility(View.INVISIBLE);
	}

	private void showTimePickers() {
		mTextviewStartTime.setVisibility(View.VISIBLE);
		mTextviewEndTime.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the date picker at the date shown in the start label by parsing it back with
	 * LONG_DATE_FORMAT. Calendar months are zero-based, which is what the picker takes.
	 */
	public void showStartDatePickerDialog(View view) {

		String endDateString = mTextviewReservationStart.getText().toString();

		DateTime endDate = DateTimeFormat.forPattern(LONG_DATE_FORMAT).parseDateTime(endDateString);
		Calendar endDateCalendar = endDate.toCalendar( Locale.getDefault() );
		int year = endDateCalendar.get(Calendar.YEAR);
		int month = endDateCalendar.get(Calendar.MONTH);
		int day = endDateCalendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog = DatePickerDialog.newInstance(this, year, month, day);
		mDateTypeToSet = DateType.START;
		dialog.setOnDateSetListener(this);
		dialog.dismissOnPause(true);
		dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
	}

	/**
	 * Opens the picker at the shown end date and sets the start label's date as the minimum, so an
	 * end day before the start day cannot be picked.
	 */
	public void showEndDatePickerDialog(View view) {

		String endDateString = mTextviewReservationEnd.getText().toString();
		String minDateString = mTextviewReservationStart.getText().toString();

		DateTimeFormatter dtf = DateTimeFormat.forPattern(LONG_DATE_FORMAT);
		DateTime endDate = dtf.parseDateTime(endDateString);
		DateTime minDate = dtf.parseDateTime(minDateString);
		Calendar calendarMinDate = minDate.toCalendar( Locale.getDefault() );
		Calendar endDateCalendar = endDate.toCalendar( Locale.getDefault() );
		int year = endDateCalendar.get(Calendar.YEAR);
		int month = endDateCalendar.get(Calendar.MONTH);
		int day = endDateCalendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog = DatePickerDialog.newInstance(this, year, month, day);
		mDateTypeToSet = DateType.END;
		dialog.setMinDate(calendarMinDate);
		dialog.setOnDateSetListener(this);
		dialog.dismissOnPause(true);
		dialog.show(getSupportFragmentManager(), dialog.getClass().getName());

	}

	/**
	 * The picker opens at the start time rounded to the next half hour, matching the 30-minute
	 * grid it offers. The 12/24-hour display follows the account's preferred time format.
	 */
	public void showTimePickerDialogStart(View view) {

		mTimeTypeToSet = DateType.START;

		DateTime dateTime = roundTime(mSelectedStartDateTime);
		TimePickerDialog dialog = TimePickerDialog.newInstance(this,
				dateTime.getHourOfDay() ,
				dateTime.getMinuteOfHour() ,
				ELabAccount.getPreferredTimeFormat(mCtx) == ElabTimeFormat.HOURS_24);
		dialog.setTimeInterval(SELECTABLE_HOUR_INTERVAL, SELECTABLE_MINUTE_INTERVAL);
		dialog.dismissOnPause(true);
		dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
	}

	public void showTimePickerDialogEnd(View view) {

		mTimeTypeToSet = DateType.END;

		DateTime dateTime = roundTime(mSelectedEndDateTime);
		TimePickerDialog dialog = TimePickerDialog.newInstance(this,
				dateTime.getHourOfDay() ,
				dateTime.getMinuteOfHour() ,
				ELabAccount.getPreferredTimeFormat(mCtx) == ElabTimeFormat.HOURS_24);

		// On a single-day span, the end must be at least 30 minutes after the unrounded start. For
		// example, a start of 10:00 allows 10:30 as the earliest end. On different days there is
		// no minimum time.
		if ( mSelectedStartDateTime.toLocalDate().isEqual(mSelectedEndDateTime.toLocalDate()) ) {
			DateTime earliestEndDateTime = mSelectedStartDateTime.plusMinutes(SELECTABLE_MINUTE_INTERVAL);
			dialog.setMinTime(earliestEndDateTime.getHourOfDay(),
							earliestEndDateTime.getMinuteOfHour(),
							0);
		}

		dialog.setTimeInterval(SELECTABLE_HOUR_INTERVAL, SELECTABLE_MINUTE_INTERVAL);
		dialog.dismissOnPause(true);
		dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
	}

	/**
	 * Stores the exact value but shows the time rounded by roundTime. For example, 12:10 is stored
	 * as 12:10 but shown as 12:30.
	 */
	private void setReservationStartDateTime(DateTime dateTime) {
		mSelectedStartDateTime = dateTime;
		mTextviewReservationStart.setText(mSelectedStartDateTime.toString(LONG_DATE_FORMAT));

		ElabTimeFormat timeFormat = ELabAccount.getPreferredTimeFormat(mCtx);
		DateTime roundedDateTime = roundTime(mSelectedStartDateTime);
		mTextviewStartTime.setText( roundedDateTime.toString(timeFormat.toTimeStringPattern(false)) );
	}

	/**
	 * Counterpart of setReservationStartDateTime for the end fields, with the same exact-value and
	 * rounded-label behaviour.
	 */
	private void setReservationEndDateTime(DateTime dateTime) {
		mSelectedEndDateTime = dateTime;
		mTextviewReservationEnd.setText(mSelectedEndDateTime.toString(LONG_DATE_FORMAT));

		ElabTimeFormat timeFormat = ELabAccount.getPreferredTimeFormat(mCtx);
		DateTime roundedDateTime = roundTime(mSelectedEndDateTime);
		mTextviewEndTime.setText(roundedDateTime.toString(timeFormat.toTimeStringPattern(false)));
	}

	/**
	 * Click handler for the save button; it picks the edit or add request based on editFlag.
	 */
	public void saveReservation(View view) {
		if ( editFlag )
			saveEditedReservation();
		else
			saveReservation();
	}

	/**
	 * Deletes by mReservationID. On success it returns ACTIVITY_RESULT_DELETE_RESERVATION and
	 * closes.
	 */
	public void deleteReservation(View view) {
		ELabRestClient.deleteDeviceReservation( ELabAccount.getAuthToken(this),
				mReservationID, new CustomJsonHttpResponseHandler(this){

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
						Toast.makeText(mCtx, getResources().getString(R.string.toast_reservation_deleted), Toast.LENGTH_SHORT).show();

						setResult(Constants.ACTIVITY_RESULT_DELETE_RESERVATION);
						activityFinished(null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String errorResponse,
							Throwable throwable) {
						// Statuses 401 to 499 show a dialog that then closes the screen; all
						// others go to the default handling of CustomJsonHttpResponseHandler.
						if ( statusCode > 400 && statusCode < 500 )
							showFailureDialogAndFinish( getResources().getString(R.string.dialog_title_generic_error),
									getResources().getString(R.string.dialog_message_reservation_delete_failed) );
						else
							super.onFailure(statusCode, headers, errorResponse, throwable);
					}

				} );
	}

	/**
	 * Sends a new reservation for mStorageLayerID, with start and end as Joda's default ISO
	 * strings and the trimmed description.
	 */
	public void saveReservation() {

		DateTime startDateTime = mSelectedStartDateTime;
		DateTime endDateTime = mSelectedEndDateTime;
		// In whole-day mode the span is widened to full days. For example, D 10:00 to D 12:00
		// becomes D 00:00 to D+1 00:00. An end already on a later day keeps its date and only
		// moves to 00:00. Only local copies change, so the selected fields stay as they were.
		if( mWholeDayToggle.isChecked() ) {
			startDateTime = startDateTime.withTime(0, 0, 0, 0);
			if ( startDateTime.toLocalDate().isEqual(endDateTime.toLocalDate()) ) {
				// Same start/end day: end at the start of the next day
				endDateTime = endDateTime.plusDays(1);
			}
			endDateTime = endDateTime.withTime(0, 0, 0, 0);
		}

		String description = mEditTextReservationDescription.getText().toString().trim();

		// Show progress dialog
		final ProgressDialog progressDlg = ProgressDialog.show(this, null, getResources().getString(R.string.progress_please_wait), true);

		// Send the reservation to the server
		ELabRestClient.addDeviceReservation(ELabAccount.getAuthToken(this), mStorageLayerID, startDateTime.toString(), endDateTime.toString(), description, new CustomJsonHttpResponseHandler(mCtx) {				

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				progressDlg.dismiss();

				try {
					// optInt gives 0 when "status" is missing or not a number. In that case the
					// string form decides: "OK" counts as 200, "CONFLICT" as 409, and anything
					// else as 500.
					int status = jsonObject.optInt("status");
					String statusStr = jsonObject.optString("status"); // The status may also be sent as a string

					if ( status == 0 ) {
						// Try to parse status from string.
						if ( statusStr.equals("OK") ) {
							status = 200;
						}
						else if ( statusStr.equals("CONFLICT") ) {
							status = 409;
						} else {
							//try not to crash.
							status = 500;
						}

					}
					// HTTP status code 200 is 'OK'
					if (status != 200) {
						// Every status other than 200 ends here, and the catch below picks the
						// message from it.
						throw new HttpResponseException(status);
					}
					
					// Pop-up a Toast and exit this activity
					Toast.makeText(mCtx, getResources().getString(R.string.toast_reservation_saved), Toast.LENGTH_SHORT).show();

					// Returns the start day as yyyy-MM-dd under "addedReservationStartDate".
					// Whole-day mode only changes the time, so the day is the same one that was
					// sent.
					Intent responseIntent = new Intent();
					// Return the date of the added reservation to the caller
					responseIntent.putExtra( "addedReservationStartDate", mSelectedStartDateTime.toString("yyyy-MM-dd") );
					
					setResult(Constants.ACTIVITY_RESULT_CODE_SUCCESS, responseIntent);
					AddReservationActivity.this.finish();
					overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
				} catch (HttpResponseException e) {
					// Check for 409 conflict and display an error dialog
					if ( e.getStatus() == 409 ) {
						// A 409 keeps the user on this screen with a conflict message so they can
						// choose another time.
						showFailureDialog( getResources().getString( R.string.dialog_error_reservation_conflict ) );						
					}
					else {
						showFailureDialog( getResources().getString( R.string.error_message_unexpected_error ) );
					}
				} catch (Exception e) {
					// Any other error is only logged. The progress dialog is already dismissed and
					// the screen stays open.
					Log.e(getClass().getName(), "Error saving reservation", e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				progressDlg.dismiss();

				showFailureDialog( getResources().getString( R.string.error_connection_error ) );
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				progressDlg.dismiss();

				showFailureDialog( getResources().getString( R.string.error_connection_error ) );
			}

			// Unlike showFailureDialogAndFinish, this only dismisses the dialog and leaves the
			// form open for another try.
			private void showFailureDialog(String message) {
				// Show error dialog and stay on this activity
				new AlertDialog.Builder(AddReservationActivity.this)
						.setTitle(R.string.dialog_title_generic_error)
						.setMessage(message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create()
						.show();
			}
		});
	}

	/**
	 * Same flow as saveReservation, but it sends to the edit endpoint by mReservationID instead of
	 * mStorageLayerID.
	 */
	private void saveEditedReservation() {

		DateTime startDateTime = mSelectedStartDateTime;
		DateTime endDateTime = mSelectedEndDateTime;
		// Same whole-day widening as in saveReservation: start moves to 00:00, and a same-day end
		// moves to 00:00 of the next day.
		if( mWholeDayToggle.isChecked() ) {
			startDateTime = startDateTime.withTime(0, 0, 0, 0);
			if ( startDateTime.toLocalDate().isEqual(endDateTime.toLocalDate()) ) {
				// Same start/end day: end at the start of the next day
				endDateTime = endDateTime.plusDays(1);
			}
			endDateTime = endDateTime.withTime(0, 0, 0, 0);
		}

		String description = mEditTextReservationDescription.getText().toString().trim();

		// Show progress dialog
		final ProgressDialog progressDlg = ProgressDialog.show(this, null, getResources().getString(R.string.progress_please_wait), true);

		// Send the edited reservation to the server
		ELabRestClient.editDeviceReservation(ELabAccount.getAuthToken(this), mReservationID, startDateTime.toString(), endDateTime.toString(), description, new CustomJsonHttpResponseHandler(mCtx) {

			@Override
			public void onSuccess( int statusCode, Header[] headers, JSONObject jsonObject ) {
				progressDlg.dismiss();

				try {
					// Same status handling as in saveReservation: a missing or zero number falls
					// back to "OK" as 200, "CONFLICT" as 409, or else 500.
					int status = jsonObject.optInt("status");
					String statusStr = jsonObject.optString("status"); // The status may also be sent as a string

					if ( status == 0 ) {
						// Try to parse status from string.
						if ( statusStr.equals("OK") ) {
							status = 200;
						}
						else if ( statusStr.equals("CONFLICT") ) {
							status = 409;
						}else {
							//try not to crash.
							status = 500;
						}

					}
					// HTTP status code 200 is 'OK'
					if (status != 200) {
						throw new HttpResponseException(status);
					}

					// Pop-up a Toast and exit this activity
					Toast.makeText(mCtx, getResources().getString(R.string.toast_reservation_saved), Toast.LENGTH_SHORT).show();

					Intent responseIntent = new Intent();
					// Return the date of the edited reservation to the caller
					responseIntent.putExtra( "editedReservationStartDate", mSelectedStartDateTime.toString("yyyy-MM-dd") );

					setResult(Constants.ACTIVITY_RESULT_CODE_SUCCESS, responseIntent);
					AddReservationActivity.this.finish();
					overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
				} catch (HttpResponseException e) {
					// Check for 409 conflict and display an error dialog
					if ( e.getStatus() == 409 ) {
						showFailureDialog( getResources().getString( R.string.dialog_error_reservation_conflict ) );
					}
					else {
						showFailureDialog( getResources().getString( R.string.error_message_unexpected_error ) );
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "Error saving reservation", e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				progressDlg.dismiss();

				showFailureDialog( getResources().getString( R.string.error_connection_error ) );
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				progressDlg.dismiss();

				showFailureDialog( getResources().getString( R.string.error_connection_error ) );
			}

			// Kept inside this handler so the add and edit flows each have their own copy with the
			// same behaviour.
			private void showFailureDialog(String message) {
				// Show error dialog and stay on this activity
				new AlertDialog.Builder(AddReservationActivity.this)
						.setTitle(R.string.dialog_title_generic_error)
						.setMessage(message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create()
						.show();
			}
		});
	}

	/**
	 * Rounds up to the next half hour and clears seconds and milliseconds.
	 *
	 * For example:
	 *   * 12:01   -> 12:30
	 *   * 12:00   -> 12:00
	 *   * 12:29   -> 12:30
	 *   * 12:30   -> 12:30
	 *   * 12:31   -> 13:00
	 *
	 * @param dateTime	Datetime object to be rounded
	 * @return Datetime Object which time is rounded.
	 */
	private DateTime roundTime(DateTime dateTime) {

		// A minute of exactly 0 or 30 falls to the last branch and only loses seconds and millis.
		int minuteOfHour = dateTime.getMinuteOfHour();
		if ( minuteOfHour > 0 && minuteOfHour < 30 ) {
			return dateTime.withTime(dateTime.getHourOfDay(), 30, 0, 0);
		} else if ( minuteOfHour > 30 ) {
			// plusHours carries over midnight. For example, 23:45 on day D becomes 00:00 on D+1,
			// so the date shown can differ from the stored one.
			return dateTime.plusHours(1).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);

		} else {
			return dateTime.withTime(dateTime.getHourOfDay(), minuteOfHour, 0, 0);
		}
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
		// Any value other than START, including null, falls to the END branch.
		if (mDateTypeToSet != null && mDateTypeToSet.equals(DateType.START)){
			// The picker reports zero-based months while Joda uses 1 to 12. For example, January
			// comes in as 0 and is set as 1. Only the date changes; the time of day is kept.
			mSelectedStartDateTime = mSelectedStartDateTime.withDate(year, monthOfYear+1, dayOfMonth);
			setReservationStartDateTime(mSelectedStartDateTime);
			// Changing the start resets the end to start plus the default slot, dropping any end
			// chosen before. For example, a start of D 09:30 gives an end of D 11:30.
			setReservationEndDateTime(mSelectedStartDateTime.plusHours(DEFAULT_RESERVATION_TIMESLOT_HOURS));
		} else {
			mSelectedEndDateTime = mSelectedEndDateTime.withDate(year, monthOfYear+1, dayOfMonth);
			setReservationEndDateTime(mSelectedEndDateTime);
		}
		// Cleared so a later callback without a fresh selection is not taken as a start change.
		mDateTypeToSet = null;
	}

	@Override
	public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute, int second) {
		if (mTimeTypeToSet != null && mTimeTypeToSet.equals(DateType.START)){
			// Millis are cleared; the seconds come from the picker, which offers only the
			// 30-minute grid.
			mSelectedStartDateTime = mSelectedStartDateTime.withTime(hourOfDay, minute, second, 0) ;
			setReservationStartDateTime(mSelectedStartDateTime);
			// As with the date, a new start time pushes the end to two hours later.
			setReservationEndDateTime(mSelectedStartDateTime.plusHours(DEFAULT_RESERVATION_TIMESLOT_HOURS));

		} else {
			mSelectedEndDateTime = mSelectedEndDateTime.withTime(hourOfDay, minute, second, 0) ;
			setReservationEndDateTime(mSelectedEndDateTime);
		}
		mTimeTypeToSet = null;
	}
	
	// Shows only a OK-button and exits the activity when it is tapped
	private void showFailureDialogAndFinish(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.ic_elab)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AddReservationActivity.this.finish();
					}
				})
				.create()
				.show();
	}

}
