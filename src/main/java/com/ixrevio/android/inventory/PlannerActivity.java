/*
 * Shows a device's reservations as a scrollable week timeline under a collapsible month/week
 * calendar, and opens the add or edit reservation screen from taps. onCreate sets up the calendar
 * and the week view, then loads the saved calendar heights or measures them once. It then fetches
 * all reservations of the storage layer from the server, and the response fills two parallel
 * lists, reservations and their display items, which the week view's month loader and click
 * handler read later. Scrolling the week view moves the calendar selection, and picking a calendar
 * day scrolls the week view, so the two widgets stay in step. When the add or edit screen reports
 * success or a deletion, the list is fetched again and, if the result carries a start date, both
 * views jump to it.
 */
package com.ixrevio.android.inventory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.EmptyViewClickListener;
import com.alamkanak.weekview.EventClickListener;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.ScrollListener;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewDisplayable;
import com.alamkanak.weekview.WeekViewEvent;
import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.inventory.model.Reservation;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.ixrevio.android.widget.DipToPixelConverter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlannerActivity extends AppCompatActivity {

    /**
     * Pixels subtracted from the measured month-mode height before it is stored as the expanded
     * height, one value for tablets and one for phones; a phone calendar measuring 900 px is
     * stored as 650.
     */
    private static final int CALENDAR_HEIGHT_OFFSET_PHONE = 250;
    private static final int CALENDAR_HEIGHT_OFFSET_TABLET = 150;

    private static final String TAG = "PlannerActivity";
    /**
     * Preference keys under which the two measured heights persist, so the measurement only runs
     * on a launch where either key is missing.
     */
    private static final String CALENDAR_HEIGHT_COLLAPSED = "pref_calendar_view_height_collapsed";
    private static final String CALENDAR_HEIGHT_EXPANDED = "pref_calendar_view_height_expanded";
    /**
     * ID of the storage layer whose reservations are shown, 0 if the launching intent lacks the
     * extra; it is sent to the server and passed on to the add screen.
     */
    private int mStorageLayerID;
    private FloatingActionButton mExpandCalendarButton;
    private MaterialCalendarView mCalendar;
    private WeekView<CalendarItem> mWeekView;
    /**
     * -1 marks a height not yet measured or loaded; the measurement listener saves only once both
     * differ from -1.
     */
    private int mCalendarCollapsedHeight = -1;
    private int mCalendarExpandedHeight = -1;
    /**
     * True while the calendar shows months, false while it shows one week. setUpCalendar starts it
     * true, and the measurement listener relies on that to know its first layout pass sees the
     * month grid.
     */
    private boolean mCalendarExpanded = false;
    /**
     * Set at the end of the first onResume so that the forced switch to week mode there happens at
     * most once per activity instance.
     */
    private boolean mCalendarModeInitialized = false;
    private String mDeviceName;
    private Context mCtx;
    /**
     * Day last brought to the front of the week view by scrolling, carrying the current time of
     * day; null until the first scroll.
     */
    private DateTime mSelectedDate;
    /**
     * Parsed reservations and the week view items built from them are filled together from one
     * response. An item's id is its reservation's ID, which is how a tapped item finds its
     * reservation.
     */
    private ArrayList<Reservation> mReservationArray;
    private ArrayList<CalendarItem> mWeekEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planner);

        mCtx = this;
        // An elevation of 4 dp, converted to pixels, for the app bar.
        ViewCompat.setElevation((AppBarLayout) findViewById(R.id.appbar_planner), DipToPixelConverter.convertDipToPixel(mCtx, 4));
        mWeekEvents = new ArrayList<>();
        mReservationArray = new ArrayList<>();

        mStorageLayerID = getIntent().getIntExtra("storageLayerID", 0);
        mDeviceName = getIntent().getStringExtra("deviceName");

        // Setup UI.
        setUpCalendar();


        // start calendar height measurement and save results into SharedPreferences, if not already present
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);

        // Both keys must be present; with only one stored, the measurement runs again and
        // overwrites both.
        if (mPrefs.contains(CALENDAR_HEIGHT_COLLAPSED) && mPrefs.contains(CALENDAR_HEIGHT_EXPANDED)) {
            mCalendarExpandedHeight = mPrefs.getInt(CALENDAR_HEIGHT_EXPANDED, 0);
            mCalendarCollapsedHeight = mPrefs.getInt(CALENDAR_HEIGHT_COLLAPSED, 0);
        } else {
            prepareCalendarHeightMeasurement();
        }

        // The week view is set up after the calendar because its listeners use mCalendar, and the
        // fetch comes last because its response handler calls mWeekView.notifyDataSetChanged.
        setUpWeekView();

        // retrieve week events from server
        retrieveReservationsFromRemote(mStorageLayerID, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // if we already collapsed the calendar once, there is no need to execute all the stuff again
        // just set the heights
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // On a first launch the keys are normally still missing here, so the calendar stays in
        // month mode until the layout listener collapses it. On later launches the heights come
        // from preferences and the calendar is switched to week mode here, because setUpCalendar
        // always starts it in month mode.
        if (mPrefs.contains(CALENDAR_HEIGHT_COLLAPSED) && mPrefs.contains(CALENDAR_HEIGHT_EXPANDED)) {
            // Only heights not already loaded in onCreate are filled; -1 means unset.
            if (mCalendarExpandedHeight == -1) {
                mCalendarExpandedHeight = mPrefs.getInt(CALENDAR_HEIGHT_EXPANDED, 0);
            }
            if (mCalendarCollapsedHeight == -1) {
                mCalendarCollapsedHeight = mPrefs.getInt(CALENDAR_HEIGHT_COLLAPSED, 0);
            }
            if (!mCalendarModeInitialized) {
                mCalendarExpanded = false;
                mCalendar.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
            }
        }
        // Set even when the keys were missing, so a later onResume, such as after returning from
        // the add screen, never forces week mode again.
        mCalendarModeInitialized = true;
    }

    private void setUpCalendar() {
        mCalendar = findViewById(R.id.calendarView);
        Calendar calendar = Calendar.getInstance();
        // set minDate to the first day of last year
        Calendar minDate = Calendar.getInstance();
        // Goes back one year, then to January 1 of that year; the time of day stays as now.
        minDate.add(Calendar.YEAR, -1);
        minDate.set(Calendar.MONTH, Calendar.JANUARY);
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        // set maxDate to end of next year
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, 1);
        maxDate.set(Calendar.MONTH, Calendar.DECEMBER);
        // getActualMaximum on December gives 31, so maxDate lands on the last day of the year
        // after the current one.
        maxDate.set(Calendar.DAY_OF_MONTH, maxDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        mCalendar.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setMinimumDate(minDate)
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .setMaximumDate(maxDate)
                .commit();
        // Matches the MONTHS mode just committed; collapse, expand and the measurement listener
        // all branch on this flag.
        mCalendarExpanded = true;
        mCalendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        mCalendar.setCurrentDate(calendar);
        mCalendar.setHeaderTextAppearance(R.style.WhiteTextAppearance);
        mCalendar.setDateTextAppearance(R.style.WhiteTextAppearance);
        mCalendar.setWeekDayTextAppearance(R.style.WhiteTextAppearance);
        mCalendar.setArrowColor(ContextCompat.getColor(mCtx, android.R.color.white));
        mCalendar.setTopbarVisible(false);
        mCalendar.setAllowClickDaysOutsideCurrentMonth(false);
        mCalendar.setShowOtherDates(MaterialCalendarView.SHOW_NONE);
        mCalendar.requestLayout();

        // R.bool.isTab is a resource value, so the tile size follows the resource configuration
        // the device matches.
        if (this.getResources().getBoolean(R.bool.isTab)) {
            mCalendar.setTileWidthDp(80);
            mCalendar.setTileHeightDp(50);
        } else {
            // smaller tiles for phones
            mCalendar.setTileWidthDp(20);
            mCalendar.setTileHeightDp(20);
        }


        // Today's CalendarDay is fixed when this runs, and the decorator marks only that day.
        final CalendarDay day = CalendarDay.from(calendar);
        // add a decorator which marks the current day
        ArrayList<CalendarDay> calendarDays = new ArrayList<>();
        calendarDays.add(day);
        mCalendar.addDecorator(new CurrentDayDecorator(calendarDays));

        // Tapping a day scrolls the week view to it; the week view then reports a new first
        // visible day, and the scroll listener reselects that day in the calendar.
        mCalendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // scroll weekview also to tapped calendar week
                mWeekView.goToDate(date.getCalendar());
            }
        });

        mExpandCalendarButton = (FloatingActionButton) findViewById(R.id.fab_expand_calendar);
        mExpandCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is decided by the flag, not by the calendar's own mode, so collapse
                // and expand must change both together.
                if (mCalendarExpanded) {
                    collapseCalendar();
                } else {
                    expandCalendar();
                }
            }
        });
    }

    private void setUpWeekView() {
        // Get a reference for the week view in the layout.
        mWeekView = findViewById(R.id.planner_weekview);

        // Swiping the week view reselects the new first visible day in the calendar. In week mode
        // only, it also turns the calendar one page whenever the visible week changes.
        mWeekView.setScrollListener(new ScrollListener() {
            @Override
            public void onFirstVisibleDayChanged(Calendar firstVisibleDay, Calendar prevFirstVisibleDay) {
                // always clear selection to avoid multiple selections
                mCalendar.clearSelection();
                // set the day, which was swiped in week view and already is saved in firstVisibleDay, as selected day
                mCalendar.setDateSelected(firstVisibleDay, true);


                // canGoBack and canGoForward stop the paging at the minimum and maximum dates set
                // in setUpCalendar.
                if (shouldMoveCalendarBackward(firstVisibleDay, prevFirstVisibleDay) && mCalendar.canGoBack()) {
                    mCalendar.goToPrevious();
                } else if (shouldMoveCalendarForward(firstVisibleDay, prevFirstVisibleDay) && mCalendar.canGoForward()) {
                    mCalendar.goToNext();
                }

                // Records that day with the present time of day, which startAddReservationActivity
                // passes on as the preselected date.
                mSelectedDate = new DateTime(firstVisibleDay).withTime(new LocalTime());

            }
        });

        // Only reservations booked for the current user open for editing; tapping any other
        // reservation shows a toast.
        mWeekView.setOnEventClickListener(new EventClickListener<CalendarItem>() {
            @Override
            public void onEventClick(CalendarItem event, RectF eventRect) {
                long reservationID = event.id;

                Reservation selectedReservation = null;
                // A linear search with no break, so if IDs repeat the last match wins.
                for (Reservation r : mReservationArray) {
                    if (r.getReservationId() == reservationID) {
                        selectedReservation = r;
                    }
                }

                // -1 when no user ID is stored; then every reservation counts as another user's
                // unless its owner ID is also -1.
                int userID = PreferenceManager.getDefaultSharedPreferences(mCtx)
                        .getInt("userID", -1);

                if (selectedReservation == null || selectedReservation.getReservedForId() != userID) {
                    Toast.makeText(mCtx,
                            mCtx.getResources().getString(R.string.toast_message_edit_reservation_not_owned),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The edit screen gets the reservation's ID, its raw start and end strings and
                    // its description; its result comes back to onActivityResult under the edit
                    // request code.
                    Intent intent = new Intent(mCtx,
                            AddReservationActivity.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("editFlag",
                            true);
                    extras.putInt("storageLayerReservationID",
                            selectedReservation.getReservationId());
                    extras.putString("deviceName",
                            mDeviceName);
                    extras.putString("startDateTimeString",
                            selectedReservation.getStart());
                    extras.putString("endDateTimeString",
                            selectedReservation.getEnd());
                    extras.putString("description",
                            selectedReservation.getDescription());
                    intent.putExtras(extras);

                    startActivityForResult(intent,
                            Constants.ACTIVITY_REQUEST_EDIT_RESERVATION);
                    overridePendingTransition(R.anim.slide_enter_bottom, R.anim.do_nothing);
                }

            }
        });


        // Nothing is loaded here: the listener returns the items already fetched whose start falls
        // in the requested year and month, so an item is matched only by its start.
        mWeekView.setMonthChangeListener(new MonthLoader.MonthChangeListener<CalendarItem>() {
            @Override
            public List<WeekViewDisplayable<CalendarItem>> onMonthChange(Calendar newYear, Calendar newMonth) {
                // This method is usually used to retrieve events from server but we use it in a slightly different way here
                // We just add all already retrieved events of the requested month
                List<WeekViewDisplayable<CalendarItem>> events = new ArrayList<>();
                for (CalendarItem event : mWeekEvents) {
                    int eventYear = event.startTime.getYear();
                    int currentYear = newYear.get(Calendar.YEAR);
                    // Joda months are 1-based, Calendar months 0-based
                    if (event.startTime.monthOfYear().get() == newYear.get(Calendar.MONTH) + 1 && eventYear == currentYear) {
                        events.add(event);
                    }
                }
                return events;
            }
        });

        // Tapping an empty slot opens the add screen with the tapped time as an ISO-8601 string
        // from DateTime.toString.
        mWeekView.setEmptyViewClickListener(new EmptyViewClickListener() {
            @Override
            public void onEmptyViewClicked(Calendar time) {
                Intent intent = new Intent(mCtx,
                        AddReservationActivity.class);

                Bundle extras = new Bundle();
                extras.putString("selectedDate",
                        new DateTime(time).toString());
                extras.putString("deviceName",
                        mDeviceName);
                extras.putInt("storageLayerID",
                        mStorageLayerID);
                intent.putExtras(extras);

                startActivityForResult(intent,
                        Constants.ACTIVITY_REQUEST_ADD_RESERVATION);
                overridePendingTransition(R.anim.slide_enter_bottom, R.anim.do_nothing);
            }
        });

        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Header dates are formatted with the user's preferred date pattern, which is read
                // from the account settings on each call.
                return new DateTime(date).toString(ELabAccount.getPreferredDateFormat(mCtx)
                        .toDateStringPattern());
            }

            @Override
            public String interpretTime(int hour) {
                // Today's date at hour:00 is built only so the hour can be formatted with the
                // user's preferred time pattern.
                return new DateTime().withTime(hour, 0, 0, 0).toString(ELabAccount.getPreferredTimeFormat(mCtx)
                        .toTimeStringPattern(false));
            }
        });

        // Opens scrolled to 09:00.
        mWeekView.goToHour(9);
    }

    /**
     * Measures both calendar heights over two layout passes and saves them.
     */
    private void prepareCalendarHeightMeasurement() {
        // call the listener beforehand so we register for new height of expanded calendar, now we have to collapse the calendar manually
        mCalendar.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // On a phone whose month-mode calendar measures 900 px, the first pass
                        // stores 650 as the expanded height and switches to WEEKS, which causes
                        // another layout. The second pass reads the week-mode height, for example
                        // 120, as the collapsed height. Both are then set, so they are saved and
                        // the listener removes itself.
                        if (mCalendarExpanded) { // if calendar is expanded, measure expanded height and collapse calendar programmatically
                            if (getResources().getBoolean(R.bool.isTab)) {
                                mCalendarExpandedHeight = mCalendar.getHeight() - CALENDAR_HEIGHT_OFFSET_TABLET;
                            } else {
                                mCalendarExpandedHeight = mCalendar.getHeight() - CALENDAR_HEIGHT_OFFSET_PHONE;
                            }

                            mCalendarExpanded = false;
                            mCalendar.state()
                                    .edit()
                                    .setCalendarDisplayMode(CalendarMode.WEEKS)
                                    .commit();
                        } else { // on second onGlobalLayout, we have already collapsed calendar view to week and get collapsed height
                            mCalendarCollapsedHeight = mCalendar.getHeight();
                        }

                        // if both heights were measured, save them to SharedPreferences
                        if (mCalendarExpandedHeight != -1 && mCalendarCollapsedHeight != -1) {
                            SharedPreferences.Editor sedit = PreferenceManager.getDefaultSharedPreferences(mCtx).edit();
                            sedit.putInt(CALENDAR_HEIGHT_EXPANDED, mCalendarExpandedHeight);
                            sedit.putInt(CALENDAR_HEIGHT_COLLAPSED, mCalendarCollapsedHeight);
                            // apply writes in the background; the fields already hold the values,
                            // so this activity does not read them back.
                            sedit.apply();

                            // Removing the listener here stops measuring, so later layouts, such
                            // as those from the resize animations, cannot overwrite the heights.
                            mCalendar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Switches to week mode at once, then animates the height from the expanded to the collapsed
     * value over 500 ms; the down arrow shows that the next tap expands.
     */
    private void collapseCalendar() {
        mCalendar.setTopbarVisible(false);
        mCalendar.state()
                .edit()
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .commit();
        mCalendarExpanded = false;
        // The constructor takes the target height first, then the start height.
        ResizeAnimation animation = new ResizeAnimation(mCalendar, mCalendarCollapsedHeight, mCalendarExpandedHeight);
        animation.setDuration(500);
        mCalendar.startAnimation(animation);
        mExpandCalendarButton.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_arrow_down));
    }

    /**
     * The reverse of collapseCalendar: month mode, top bar shown, height animated from collapsed
     * to expanded, up arrow.
     */
    private void expandCalendar() {
        mCalendar.setTopbarVisible(true);
        mCalendar.state().edit()
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .commit();
        mCalendarExpanded = true;
        ResizeAnimation animation = new ResizeAnimation(mCalendar, mCalendarExpandedHeight, mCalendarCollapsedHeight);
        animation.setDuration(500);
        mCalendar.startAnimation(animation);
        mExpandCalendarButton.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_arrow_up));
    }

    /**
     * If the previous first day was in week 10 and the new one is earlier and in week 9, the
     * calendar pages back one week; a swipe that stays inside the same week leaves it still.
     * WEEK_OF_YEAR follows each Calendar's own first-day-of-week setting.
     */
    private boolean shouldMoveCalendarBackward(Calendar firstVisibleDay, Calendar prevFirstVisibleDay) {
        // swipe of weekView to the left should only have visual effect on calendar
        // if calendar is not expanded
        // and this is not the first scroll event

        // if week of first visible day is before week of previous visible day
        return mCalendar.state().calendarMode == CalendarMode.WEEKS
                && prevFirstVisibleDay != null && firstVisibleDay.before(prevFirstVisibleDay)
                && firstVisibleDay.get(Calendar.WEEK_OF_YEAR) != prevFirstVisibleDay.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * A null prevFirstVisibleDay, on the first scroll event, returns false before any date is
     * compared.
     */
    private boolean shouldMoveCalendarForward(Calendar firstVisibleDay, Calendar prevFirstVisibleDay) {
        // swipe of weekView to the right should only have visual effect on calendar
        // if calendar is not expanded
        // and this is not the first scroll event

        // if week of first visible day is later than week of previous visible day
        return mCalendar.state().calendarMode == CalendarMode.WEEKS
                && prevFirstVisibleDay != null && firstVisibleDay.after(prevFirstVisibleDay)
                && firstVisibleDay.get(Calendar.WEEK_OF_YEAR) != prevFirstVisibleDay.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Opens the add screen preset to the last day scrolled to, or to now if the week view was
     * never scrolled; that default is stored, so later calls reuse it.
     */
    public void startAddReservationActivity(View view) {
        Intent intent = new Intent(mCtx,
                AddReservationActivity.class);
        Bundle extras = new Bundle();
        if (mSelectedDate == null) {
            mSelectedDate = new DateTime();
        }
        extras.putInt("storageLayerID",
                mStorageLayerID);
        extras.putString("selectedDate",
                mSelectedDate.toString());
        // Always true on this path; the empty-slot path sets no such flag.
        extras.putBoolean("reservationForToday",
                true);
        extras.putString("deviceName",
                mDeviceName);
        intent.putExtras(extras);

        startActivityForResult(intent,
                Constants.ACTIVITY_REQUEST_ADD_RESERVATION);
        overridePendingTransition(R.anim.slide_enter_bottom, R.anim.do_nothing);
    }

    /**
     * Fetches every reservation of the storage layer and rebuilds both lists. A non-null theDate
     * must be a string DateTime can parse, and it becomes the selected and shown day after the
     * reload.
     */
    private void retrieveReservationsFromRemote(final int theStorageLayerID, final String theDate) {
        // Now just retrieve a list of all reservations of this storage layer.
        ELabRestClient.getDeviceReservations(ELabAccount.getAuthToken(this),
                theStorageLayerID,
                new CustomJsonHttpResponseHandler(mCtx) { // handles the result of the getDeviceReservations call

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers,
                                          JSONObject response) {
                        try {
                            // May throw HttpResponseException, which the catch below handles; the
                            // lists are cleared only after this check and the array lookup pass,
                            // so a rejected response keeps the old data.
                            ELabRestClient.checkStatusCode(response);
                            JSONArray reservationArray = response.getJSONArray("reservations");
                            mWeekEvents.clear();
                            mReservationArray.clear();
                            for (int i = 0; i < reservationArray.length(); i++) {
                                Reservation res = Reservation.fromJSON(reservationArray.getJSONObject(i));
                                mReservationArray.add(res);

                                DateTime startDateTime = new DateTime(res.getStart());
                                DateTime endDateTime = new DateTime(res.getEnd());

                                // The current user's reservations get one color and all others
                                // another, with the same -1 default as the click handler.
                                int userID = PreferenceManager.getDefaultSharedPreferences(mCtx).getInt("userID", -1);
                                int displayColor = res.getReservedForId() != userID ? ContextCompat.getColor(mCtx, R.color.reservation_of_other_users) : ContextCompat.getColor(mCtx, R.color.reservation_of_user);

                                CalendarItem ev = new CalendarItem(res.getReservationId(), res.getReservedForName(), startDateTime, endDateTime, res.getDescription(), displayColor);
                                mWeekEvents.add(ev);
                            }
                            // Makes the week view ask onMonthChange again, so the new items
                            // appear.
                            mWeekView.notifyDataSetChanged();

                            if (theDate != null) {
                                // Converted in the default locale; selecting the day, paging the
                                // calendar and scrolling the week view put both widgets on the new
                                // reservation's date.
                                Calendar calendar = new DateTime(theDate).toCalendar(Locale.getDefault());
                                mCalendar.setSelectedDate(calendar);
                                mCalendar.setCurrentDate(calendar);
                                mWeekView.goToDate(calendar);
                            }

                        } catch (JSONException | HttpResponseException e) {
                            Log.e(TAG,
                                    "Exception occurred during getReservations call",
                                    e);
                            // Only status and parse errors show this dialog; transport failures
                            // arrive at the onFailure overrides below.
                            showFailureDialog(getResources().getString(R.string.error_message_unexpected_error));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse) {
                        Log.e(TAG,
                                "getReservations call failed",
                                throwable);
                        // After logging, the rest of the failure handling is left to the base
                        // handler.
                        super.onFailure(statusCode,
                                headers,
                                throwable,
                                errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers,
                                          String responseString,
                                          Throwable throwable) {
                        Log.e(TAG,
                                "getReservations call failed",
                                throwable);
                        super.onFailure(statusCode,
                                headers,
                                responseString,
                                throwable);
                    }

                    // A plain error dialog whose OK button only dismisses it.
                    private void showFailureDialog(String message) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                        builder.setTitle(R.string.dialog_title_generic_error)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                dialog.dismiss();
                                            }
                                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                });
    }

    /**
     * Public with a View parameter so it can serve as a click handler; the transition set after
     * finish slides this screen out to the right.
     */
    public void activityFinished(View v) {
        this.finish();
        overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_exit_right);
    }

    @Override
    public void onBackPressed() {
        // Back uses the same slide-out; activityFinished does not read its View argument, so null
        // is passed.
        activityFinished(null);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent returnedIntent) {
        // Each handled result refetches the full list. After an edit or add, the start date in the
        // result intent makes both views jump to that reservation; after a delete they stay where
        // they are. Other result codes do nothing.
        if (requestCode == Constants.ACTIVITY_REQUEST_EDIT_RESERVATION) {
            if (resultCode == Constants.ACTIVITY_RESULT_CODE_SUCCESS) { // reservation edited successfully, now refresh planner list
                retrieveReservationsFromRemote(mStorageLayerID,
                        returnedIntent.getStringExtra("editedReservationStartDate"));
            } else if (resultCode == Constants.ACTIVITY_RESULT_DELETE_RESERVATION) { // reservation deleted successfully, now refresh planner list
                //ToDo: also delete item from arraylists to avoid unnecessary database get requests
                retrieveReservationsFromRemote(mStorageLayerID,
                        null);
            }
        } else if (requestCode == Constants.ACTIVITY_REQUEST_ADD_RESERVATION) { // reservation added
            if (resultCode == Constants.ACTIVITY_RESULT_CODE_SUCCESS) { // add reservation successful, now refresh planner list
                retrieveReservationsFromRemote(mStorageLayerID,
                        returnedIntent.getStringExtra("addedReservationStartDate"));
            }
        }
    }

    /**
     * Week view item for one reservation; id holds the reservation ID so the click handler can
     * look it up.
     */
    private class CalendarItem implements WeekViewDisplayable<CalendarItem> {

        private long id;
        private String title;
        private DateTime startTime;
        private DateTime endTime;
        private String description;
        private int color;

        CalendarItem(long id, String title, DateTime startTime, DateTime endTime, String description, int color) {
            this.id = id;
            this.title = title;
            this.startTime = startTime;
            this.endTime = endTime;
            this.description = description;
            this.color = color;
        }

        @Override
        public WeekViewEvent<CalendarItem> toWeekViewEvent() {
            // Converts the Joda times to GregorianCalendar for WeekView and passes this item as
            // its data object, so the click listener receives the CalendarItem.
            return new WeekViewEvent<>(id, title, startTime.toGregorianCalendar(), endTime.toGregorianCalendar(), description, color, false, this);
        }
    }

    /**
     * Animates a view's layout height between two pixel values.
     */
    public class ResizeAnimation extends Animation {
        final int targetHeight;
        View view;
        int startHeight;

        ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Interpolates linearly, both when shrinking and when growing. From 650 to 200 px, at
            // interpolatedTime 0.5 the height is 650 + (200 - 650) * 0.5 = 425.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            // Setting the layout height and requesting a layout on every frame resizes the view
            // itself, not just its drawing; willChangeBounds returning true reports this to the
            // animation framework.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

    }

    /**
     * Gives the days it is given, here only today, a hollow white circle background.
     */
    private class CurrentDayDecorator implements DayViewDecorator {

        private final HashSet<CalendarDay> dates;

        CurrentDayDecorator(Collection<CalendarDay> dates) {
            // Copied into a HashSet so that shouldDecorate, called for each visible day, is a hash
            // lookup on CalendarDay equality.
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            Drawable circle = ContextCompat.getDrawable(mCtx, R.drawable.hollow_circle_white);
            // If getDrawable returns null, the day is left undecorated.
            if (circle != null) {
                view.setBackgroundDrawable(circle);
            }
        }
    }
}
