/*
 * Collects a title, a date and a section type for one experiment, and asks the server to create a
 * matching section. onAttach stores the experiment ID, context and a weak listener from the host,
 * and must run before setUpViews, which needs mCtx to format the date hint. The add button calls
 * addSection, which checks the type and picks the date, then addNewSection, whose callback
 * notifies the listener and dismisses or shows an alert. onDateSet fills mSelectedDate and the
 * date field, and addSection reads both later.
 */
package com.ixrevio.android.experimentbrowser

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.inventory.model.SectionType
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.net.model.NewSectionBody
import com.ixrevio.android.util.DateUtils
import com.ixrevio.android.util.DialogUtils
import com.ixrevio.android.util.NetUtils
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.Calendar
import java.util.GregorianCalendar

import org.joda.time.DateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment that handles the creation of a new Experiment section
 */
class AddSectionDialog : DialogFragment(), DatePickerDialog.OnDateSetListener {
    private lateinit var mSectionHeader: EditText
    private lateinit var mSectionDate: TextView
    private lateinit var mSectionTypeSpinner: Spinner
    private lateinit var mAddButton: Button

    /**
     * Stays -1 only when no arguments bundle is given; a bundle without the key yields Bundle's
     * default of 0.
     */
    private var mExperimentID: Int = -1
    /**
     * Null until the user picks a date in onDateSet; addSection then falls back to the current
     * time or to parsing the field's text.
     */
    private var mSelectedDate: DateTime? = null

    private lateinit var mCtx: Context
    /**
     * Holds the host weakly, so get() can return null and the success callback then skips the
     * notification.
     */
    private lateinit var mSectionAddListener: WeakReference<OnSectionCreatedListener>

    override fun onAttach(context: Context) {
        super.onAttach(context)

        arguments?.let {
            mExperimentID = it.getInt("experimentID")
        }

        mCtx = context

        // The listener is assigned only when the host is an ExperimentBrowserActivity; the inner
        // cast throws if that activity does not implement OnSectionCreatedListener, and the
        // exception is rethrown with a clearer message.
        try {
            (activity as? ExperimentBrowserActivity)?.let { activity: ExperimentBrowserActivity ->
                mSectionAddListener = WeakReference(activity as OnSectionCreatedListener)
            }
        } catch (e: ClassCastException) {
            throw ClassCastException("SectionContainerFragment must implement OnSectionCreatedListener")
        }
    }

    /**
     * Sets up a listener for when a section has been created successfully
     */
    interface OnSectionCreatedListener {
        /**
         * Function to be called once the section has been created successfully
         *
         * @param expJournalID ID of the created section
         */
        fun onSectionCreated(expJournalID: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_add_section, container, false)
        setUpViews(rootView)

        return rootView
    }

    private fun setUpViews(parent: View) {
        val addSectionToolbar = parent.findViewById<Toolbar>(R.id.toolbar_add_section)
        addSectionToolbar.setNavigationOnClickListener {
            dismiss()
        }

        mSectionHeader = parent.findViewById(R.id.edittext_section_name)
        mSectionDate = parent.findViewById(R.id.textview_section_date)
        // The picker opens on today's date from a fresh GregorianCalendar, whose month is
        // zero-based, the form onDateSet receives back.
        mSectionDate.setOnClickListener {
            mSectionHeader.clearFocus()
            val calendar = GregorianCalendar()
            val datePicker = DatePickerDialog.newInstance(
                this@AddSectionDialog,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            // Both this call and newInstance route the chosen date to onDateSet; dismissOnPause
            // closes the picker when the host pauses.
            datePicker.setOnDateSetListener(this@AddSectionDialog)
            datePicker.dismissOnPause(true)

            // With no fragment manager, as when detached, the tap does nothing.
            fragmentManager?.let {
                datePicker.show(it, "DatePicker")
            }
        }

        // Add dummy date so that the datefield diplays the current date by default
        val tempTime = DateTime.now()
        // The date and time go into the hint, not the text, so the text stays empty until a date
        // is picked, and addSection treats that empty text as "now".
        val tempDateString = DateUtils.getLocalDateStringInPreferredFormat(tempTime, ELabAccount.getPreferredDateFormat(mCtx))
        val tempTimeString = DateUtils.getLocalTimeStringInPreferredFormat(tempTime, ELabAccount.getPreferredTimeFormat(mCtx))
        mSectionDate.hint = "$tempDateString $tempTimeString"

        mSectionTypeSpinner = parent.findViewById(R.id.spinner_section_types) as Spinner
        val adapter = SectionTypeAdapter(createSectionTypes())
        mSectionTypeSpinner.adapter = adapter

        mAddButton = parent.findViewById(R.id.button_add_section)
        mAddButton.setOnClickListener {
            addSection()
        }
    }

    /**
     * A type that cannot be created stops here with an alert, and no request is sent.
     */
    private fun addSection() {
        try {
            val name = mSectionHeader.text.toString()
            val sectionDateString = mSectionDate.text.toString()

            // Empty text means no date was picked, because the current date is only set as a hint,
            // so the current time is sent. Otherwise the picked date is used; text without a picked
            // date is parsed by Joda, which throws IllegalArgumentException for text it cannot
            // read. That exception is caught below, logged, and no request is made.
            val sectionDate = if(sectionDateString.isEmpty()) {
                DateTime.now()
            }else {
                mSelectedDate ?: DateTime(sectionDateString)
            }

            // The cast holds because the adapter's getItem returns SectionType; with no user
            // choice the spinner selects the first entry, PARAGRAPH.
            val selectedType = mSectionTypeSpinner.selectedItem as SectionType

            if(isSectionTypeUnsupported(selectedType)) {
                DialogUtils.showAlert(
                    mCtx,
                    resources.getString(R.string.alert_title_section_type_unsupported),
                    resources.getString(R.string.alert_message_section_type_unsupported)
                )
                return
            }

            // Joda's toString gives ISO 8601 text with the zone offset, which is what the request
            // body carries.
            val sectionDateMsg = sectionDate.toString()
            addNewSection(name, sectionDateMsg, selectedType)
        } catch(e: IllegalArgumentException) {
            Log.e(TAG, "Invalid date supplied", e)
        }
    }

    /**
     * Only getView is overridden, so BaseAdapter reuses it for the dropdown rows; item IDs are
     * simply positions in the fixed array.
     */
    private inner class SectionTypeAdapter(val sectionTypes: Array<SectionType>): BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)

            val textView = view.findViewById(android.R.id.text1) as TextView
            val type = sectionTypes[position]
            // Unsupported types stay selectable, but their label is followed by the unsupported
            // note in parentheses; addSection then blocks them.
            if(isSectionTypeUnsupported(type)) {
                textView.text = type.toUserReadableString(mCtx) + " (" + mCtx.resources.getString(R.string.section_type_unsupported) + ")"
            }else {
                textView.text = type.toUserReadableString(mCtx)
            }

            return view
        }

        override fun getItem(position: Int): SectionType = sectionTypes[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = sectionTypes.size
    }

    /**
     * Five types are shown in the spinner but refused; every other type is sent.
     */
    private fun isSectionTypeUnsupported(sectionType: SectionType) : Boolean {
        return when(sectionType) {
            SectionType.MARVINJS,
            SectionType.DATATABLE,
            SectionType.EXCEL,
            SectionType.CANVAS,
            SectionType.FILE -> {true}

            else -> {false}
        }
    }

    /**
     * The type is sent as the enum constant's name, and the response body is expected to be the
     * new section's ID.
     */
    private fun addNewSection(sectionTitle: String, sectionDateString: String, sectionType: SectionType) {
        val body = NewSectionBody(sectionType.name, sectionTitle, sectionDateString)

        NetworkClient.getExperimentService()
            .createNewExperimentSection(ELabAccount.getAuthToken(mCtx), mExperimentID, body)
            .enqueue(object : Callback<Int> {
                override fun onResponse(call: Call<Int>, response: Response<Int>) {
                    val expJournalID = response.body()
                    // Success needs both a 2xx status and a non-null ID; a 2xx with an empty body
                    // falls into the error branch.
                    if (response.isSuccessful && expJournalID != null) {
                        mSectionAddListener.get()?.onSectionCreated(expJournalID)
                        // The response can arrive after the dialog is gone, so the listener is
                        // still notified but dismiss and alerts only run while the fragment is
                        // added.
                        if (this@AddSectionDialog.isAdded) {
                            dismiss()
                        }
                    } else if (this@AddSectionDialog.isAdded) {
                        // Here message holds the alert title and title the body; they are passed
                        // in that order, matching the title-then-message order in onFailure.
                        val message: String =
                            resources.getString(R.string.alert_title_add_section_failed)
                        // A 403 shows the permission message; any other failure code, or a success
                        // with no ID, shows the generic error.
                        val title: String = if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                            resources.getString(R.string.alert_message_add_section_failed_permission)
                        } else{
                            resources.getString(R.string.error_message_unexpected_error)
                        }

                        DialogUtils.showAlert(mCtx, message, title)
                    }
                }

                // Covers network or conversion failures; the error is always logged, even if no
                // alert can be shown.
                override fun onFailure(call: Call<Int>, t: Throwable) {
                    Log.e(TAG, "Failed to create section", t)
                    // Only show the alert while this Fragment is attached
                    if(this@AddSectionDialog.isAdded) {
                        val title = resources.getString(R.string.alert_title_add_section_failed)
                        val message = NetUtils.generateRequestErrorMessage(mCtx, t)
                        DialogUtils.showAlert(mCtx, title, message)
                    }
                }
            })
    }

    /**
     * monthOfYear is zero-based, so March arrives as 2 and becomes 3 for Joda. DateTime() starts
     * from now, so only the date changes and the current time of day and zone remain. The field
     * shows just the date.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val selectedDate = DateTime().withDate(year, monthOfYear + 1, dayOfMonth)
        mSelectedDate = selectedDate
        val readableDate = DateUtils.getLocalDateStringInPreferredFormat(selectedDate, ELabAccount.getPreferredDateFormat(mCtx))
        mSectionDate.text = readableDate
    }

    /**
     * Array order is the spinner order, so PARAGRAPH comes first and is the default selection.
     */
    private fun createSectionTypes(): Array<SectionType> {
        return arrayOf(
            SectionType.PARAGRAPH,
            SectionType.PROCEDURE,
            SectionType.COMMENT,
            SectionType.SAMPLESIN,
            SectionType.SAMPLESOUT,
            SectionType.EXCEL,
            SectionType.DATATABLE,
            SectionType.CANVAS,
            SectionType.MARVINJS,
            SectionType.IMAGE,
            SectionType.FILE)
    }

    companion object {
        /**
         * Log tag for the date-parse and request-failure errors.
         */
        const val TAG = "AddSection"
    }
}
