package com.ixrevio.android.experimentbrowser.sections

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.inventory.model.ExperimentSection
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.net.model.SectionPatchBody
import com.ixrevio.android.util.DateUtils
import com.ixrevio.android.util.DialogUtils
import com.ixrevio.android.util.NetUtils
import com.ixrevio.android.widget.DipToPixelConverter

import java.lang.ref.WeakReference
import java.util.ArrayList

import okhttp3.ResponseBody

import org.joda.time.DateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Base abstract class for all the experiment section view holders
 */
abstract class BaseSectionViewHolder(val parent: View, val mActivityContext: Context) : RecyclerView.ViewHolder(parent), PopupMenu.OnMenuItemClickListener {

    companion object {
        /**
         * Tag for logging
         */
        const val TAG = "BaseSection"

        /**
         * Margins used on the inflated section content
         */
        const val CONTENT_MARGIN_TOP = 0
        const val CONTENT_MARGIN_START = 8
        const val CONTENT_MARGIN_END = 8
        const val CONTENT_MARGIN_BOTTOM = 0

        /**
         * Animation duration for [mSectionHeaderContainer] color change
         * upon [requestActionMode] and [dismissActionMode]
         */
        const val ANIM_DURATION_COLOR_CHANGE = 250L
    }

    //region Layout views
    /**
     * Main layout view
     */
    protected lateinit var mContainer: ConstraintLayout

    /**
     * Main section naming view
     */
    protected lateinit var mSectionHeaderContainer: ConstraintLayout

    /**
     * Section date header container view
     */
    protected lateinit var mSectionDateContainer: ConstraintLayout

    /**
     * TextView for the section header
     */
    protected lateinit var mSectionHeader: TextView

    /**
     * TextView for the section date
     */
    protected lateinit var mSectionDate: TextView

    /**
     * TextView for the section creation meta
     */
    protected lateinit var mSectionCreated: TextView

    /**
     * TextView for the section last update meta
     */
    protected lateinit var mSectionLastUpdate: TextView

    /**
     * View for empty section
     */
    protected lateinit var mEmptyView: TextView

    /**
     * ImageButton opening the section menu
     */
    protected lateinit var mSectionMenuButton: ImageButton

    /**
     * LinearLayout for containing the section header action mode buttons
     */
    protected lateinit var mSectionHeaderButtonContainer: LinearLayout


    /**
     * Error message
     */
    lateinit var mContentLoadFailText: TextView

    /**
     * Button for retrying download of section content
     */
    lateinit var mRetryContentLoadButton: Button
    //endregion

    protected lateinit var mSection: ExperimentSection

    /**
     * Listener for section actions
     */
    var mSectionListener: WeakReference<SectionDeletionListener>? = null

    /**
     * Interface for handling [ExperimentSection] actions
     */
    interface SectionDeletionListener {

        /**
         * Called when a permission is required but not granted
         * @param permission Permission which is missing
         */
        fun onSectionPermissionRequest(permission: String)

        /**
         * Called when a section wants to be deleted
         * @param section Section that wants to be deleted
         */
        fun onSectionDeleteRequest(section: ExperimentSection)
    }

    /**
     * This runs while the base class is being constructed, before any subclass properties are
     * initialized. setUpViews may only touch views found in parent. The retry listener calls
     * getSectionContent only on a later click.
     */
    init {
        setUpViews()
    }

    /**
     * Loads the contents for the specified section. Parsed and populated with the appropriate
     * views for every section
     */
    abstract fun loadSectionContent()

    /**
     * Gets section content
     */
    abstract fun getSectionContent()

    /**
     * Get action mode buttons
     * @return A list with [ImageButton]s
     */
    abstract fun getActionModeButtons(): ArrayList<ImageButton>?

    /**
     * Set up basic views
     */
    private fun setUpViews() {
        // Set up main container
        mContainer = parent.findViewById(R.id.container_section_main)

        // Set up containers
        mSectionHeaderContainer = parent.findViewById(R.id.container_section_name_header)
        mSectionDateContainer = parent.findViewById(R.id.container_section_date_header)

        // Set up texts
        mSectionHeader = parent.findViewById(R.id.textview_section_header)
        mSectionDate = parent.findViewById(R.id.textview_section_date)
        mSectionCreated = parent.findViewById(R.id.textview_section_creation)
        mSectionLastUpdate = parent.findViewById(R.id.textview_section_last_update)
        mEmptyView = parent.findViewById(R.id.textview_section_no_content)

        // Set up buttons
        mSectionMenuButton = parent.findViewById(R.id.imageButton_section_menu)
        // Each click builds a fresh PopupMenu with this holder as the item listener, which routes
        // selections to onMenuItemClick.
        mSectionMenuButton.setOnClickListener { view ->
            val popup = PopupMenu(mActivityContext, view);
            val inflater = popup.menuInflater;
            popup.setOnMenuItemClickListener(this)
            inflater.inflate(R.menu.menu_experiment_section, popup.menu);
            popup.show();
        }

        // Set up content load error views
        mContentLoadFailText = parent.findViewById(R.id.textview_content_load_fail)
        mRetryContentLoadButton = parent.findViewById(R.id.button_retry_load_content)
        // Retrying reloads through the subclass's getSectionContent.
        mRetryContentLoadButton.setOnClickListener {
            getSectionContent()
        }
    }

    /**
     * Adds the designated [View] to the main container. This view will show the contents of the section
     *
     * Additionally, raises the content load error views above it
     * @param viewID to be used on inflated contentView
     */
    protected fun addSectionViewToContainer(contentView: View, viewID: Int) {
        // ConstraintSet keys every constraint by view id, so the id must be set before the
        // connects below. It must also be unique inside mContainer, or the constraints land on a
        // different child.
        contentView.id = viewID

        val sectionsConstraintLayout = ConstraintSet()
        // The view is added before the clone so the cloned set includes it. addView also turns any
        // other layout params into ConstraintLayout.LayoutParams, which is why the cast below
        // holds.
        mContainer.addView(contentView)

        // Children added later draw on top of earlier ones. The 4dp elevation keeps the
        // load-failure text and retry button visible above the newly added content.
        ViewCompat.setElevation(mContentLoadFailText, DipToPixelConverter.convertDipToPixel(mActivityContext, 4))
        ViewCompat.setElevation(mRetryContentLoadButton, DipToPixelConverter.convertDipToPixel(mActivityContext, 4))

        val contentLayoutParams = contentView.layoutParams as ConstraintLayout.LayoutParams
        // MATCH_CONSTRAINT (0dp) sizes the content to fill the space between the anchors connected
        // below.
        contentLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        contentLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        contentView.layoutParams = contentLayoutParams

        // Cloning takes the container's current constraints, including the new child's params.
        // applyTo later writes the whole set back, so the clone has to come after every params
        // change.
        sectionsConstraintLayout.clone(mContainer)

        // Converted from dp to pixels for the current density. At density 2.0, 8dp becomes 16px on
        // each side, and toInt truncates any fraction.
        val marginStartPx = DipToPixelConverter.convertDipToPixel(mActivityContext, CONTENT_MARGIN_START)
        val marginEndPx = DipToPixelConverter.convertDipToPixel(mActivityContext, CONTENT_MARGIN_END)

        // The content sits vertically between the bottom of the date header and the top of the
        // footer, with no margin.
        sectionsConstraintLayout.connect(viewID, ConstraintSet.TOP, R.id.container_section_date_header, ConstraintSet.BOTTOM, 0)
        sectionsConstraintLayout.connect(viewID, ConstraintSet.BOTTOM, R.id.container_section_date_footer, ConstraintSet.TOP, 0)
        sectionsConstraintLayout.connect(viewID, ConstraintSet.START, R.id.container_section_main, ConstraintSet.START, marginStartPx.toInt())
        sectionsConstraintLayout.connect(viewID, ConstraintSet.END, R.id.container_section_main, ConstraintSet.END, marginEndPx.toInt())

        sectionsConstraintLayout.applyTo(mContainer)
    }

    /**
     * Adds the designated [ViewGroup] to the main container. This view will show the contents of the section
     *
     * Additionally, raises the content load error views above it
     * @param viewID to be used on inflated contentViewGroup
     */
    protected fun addSectionLayoutToContainer(contentViewGroup: ViewGroup, viewID: Int) {
        // Performs the same steps as addSectionViewToContainer, so keep the two in step when
        // changing either.
        contentViewGroup.id = viewID

        val sectionsConstraintLayout = ConstraintSet()
        mContainer.addView(contentViewGroup)

        ViewCompat.setElevation(mContentLoadFailText, DipToPixelConverter.convertDipToPixel(mActivityContext, 4))
        ViewCompat.setElevation(mRetryContentLoadButton, DipToPixelConverter.convertDipToPixel(mActivityContext, 4))

        val contentLayoutParams = contentViewGroup.layoutParams as ConstraintLayout.LayoutParams
        contentLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        contentLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        contentViewGroup.layoutParams = contentLayoutParams

        sectionsConstraintLayout.clone(mContainer)

        val marginStartPx = DipToPixelConverter.convertDipToPixel(mActivityContext, CONTENT_MARGIN_START)
        val marginEndPx = DipToPixelConverter.convertDipToPixel(mActivityContext, CONTENT_MARGIN_END)

        sectionsConstraintLayout.connect(viewID, ConstraintSet.TOP, R.id.container_section_date_header, ConstraintSet.BOTTOM, 0)
        sectionsConstraintLayout.connect(viewID, ConstraintSet.BOTTOM, R.id.container_section_date_footer, ConstraintSet.TOP, 0)
        sectionsConstraintLayout.connect(viewID, ConstraintSet.START, R.id.container_section_main, ConstraintSet.START, marginStartPx.toInt())
        sectionsConstraintLayout.connect(viewID, ConstraintSet.END, R.id.container_section_main, ConstraintSet.END, marginEndPx.toInt())


        sectionsConstraintLayout.applyTo(mContainer)
    }

    /**
     * Adds an array of [ImageButton] to the section header
     */
    protected fun addSectionMenuButtons(buttons: Array<ImageButton>) {
        // The container is looked up here, not in setUpViews, so mSectionHeaderButtonContainer is
        // only initialized once this has run.
        mSectionHeaderButtonContainer = parent.findViewById(R.id.container_section_buttons)
        for (button: ImageButton in buttons) {
            button.background = ContextCompat.getDrawable(mActivityContext, R.drawable.background_selectable_item)
            // Index 0 prepends each button, so the buttons appear in reverse array order.
            // LinearLayout.addView converts the params, which keeps the cast below valid.
            mSectionHeaderButtonContainer.addView(button, 0)

            val layoutParams = (button.layoutParams as LinearLayout.LayoutParams)
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            // Weight 1 on every button splits the spare width evenly between them.
            layoutParams.weight = 1.0f
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            button.layoutParams = layoutParams
        }
    }

    /**
     * Sets the section that this view is going to work with
     */
    fun setSection(section: ExperimentSection) {
        // mSection is lateinit, so this must run before rename, delete or anything else that reads
        // it. Otherwise an UninitializedPropertyAccessException is thrown.
        mSection = section
        setSectionHeaderData()
        setSectionFooterData()
    }

    /**
     * Set up section header fields
     */
    private fun setSectionHeaderData() {
        mSectionHeader.text = mSection.sectionHeader

        // Joda treats a null instant as the current time, so a missing date displays as now.
        val dateTime = DateTime(mSection.sectionDate)
        mSectionDate.text = DateUtils.getLocalDateStringInPreferredFormat(dateTime, ELabAccount.getPreferredDateFormat(mActivityContext))
    }

    /**
     * Set up section metadata fields
     */
    private fun setSectionFooterData() {
        val dateTimeSectionCreation = DateTime(mSection.sectionDate)
        val sectionCreationString = DateUtils.getLocalDateStringInPreferredFormat(dateTimeSectionCreation, ELabAccount.getPreferredDateFormat(mActivityContext))
        mSectionCreated.text = "$sectionCreationString ${mSection.firstName} ${mSection.lastName}"

        val dateTimeLastEdit = DateTime(mSection.lastEditDate)
        val lastEditDateString = DateUtils.getLocalDateStringInPreferredFormat(dateTimeLastEdit, ELabAccount.getPreferredDateFormat(mActivityContext))
        mSectionLastUpdate.text = "${lastEditDateString} ${mSection.lastEditUserFirstName} ${mSection.lastEditUserLastName}"

    }

    /**
     * Animates the section header containers into the action mode color
     */
    protected fun requestActionMode() {
        // Both header containers take the same interpolated color on every frame, going from
        // app_color to app_color_accent over ANIM_DURATION_COLOR_CHANGE ms.
        val colorAnimation = ValueAnimator.ofObject(
            ArgbEvaluator(),
            ContextCompat.getColor(mActivityContext, R.color.app_color),
            ContextCompat.getColor(mActivityContext, R.color.app_color_accent))

        colorAnimation.duration = ANIM_DURATION_COLOR_CHANGE

        colorAnimation.addUpdateListener { animator ->
            mSectionHeaderContainer.setBackgroundColor(animator.animatedValue as Int)
            mSectionDateContainer.setBackgroundColor(animator.animatedValue as Int)
        }

        colorAnimation.start()
    }

    /**
     * Animates the section header containers back from the action mode color
     */
    protected fun dismissActionMode() {
        // This is the reverse of requestActionMode, from accent back to app_color, with the same
        // duration.
        val colorAnimation = ValueAnimator.ofObject(
            ArgbEvaluator(),
            ContextCompat.getColor(mActivityContext, R.color.app_color_accent),
            ContextCompat.getColor(mActivityContext, R.color.app_color)
        )

        colorAnimation.duration = ANIM_DURATION_COLOR_CHANGE

        colorAnimation.addUpdateListener { animator ->
            mSectionHeaderContainer.setBackgroundColor(animator.animatedValue as Int)
            mSectionDateContainer.setBackgroundColor(animator.animatedValue as Int)
        }

        colorAnimation.start()
    }

    /**
     * Popup [PopupMenu.OnMenuItemClickListener] - Called when one of the items in the options menu is selected
     * @param item The menu item that was selected.
     * @return true to consume the click here, false to allow normal menu processing to proceed.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean{
        // A null item or an unknown id falls through to false, leaving the click to normal menu
        // processing.
        val consumeItem = when (item?.itemId) {
            R.id.action_rename_section -> {
                showRenameDialog()
                true
            }
            R.id.action_delete_section -> {
                val alertTitle = mActivityContext.getString(R.string.alert_title_experiment_section_delete)
                val alertMessage = mActivityContext.getString(R.string.alert_message_experiment_section_delete)
                val positiveText = mActivityContext.getString(R.string.alert_button_positive_experiment_section_delete)
                val negativeText = mActivityContext.getString(R.string.cancel)

                // deleteSection is passed as a function reference and becomes the alert's action.
                DialogUtils.showAlertWithAction(mActivityContext, alertTitle, alertMessage, positiveText, negativeText, ::deleteSection)
                true
            }
            else -> {
                false
            }
        }

        return consumeItem
    }

    /**
     * Shows section rename dialog
     */
    private fun showRenameDialog() {
        val dialog = AlertDialog.Builder(mActivityContext)
            .setTitle(R.string.dialog_title_rename_section)
            .setView(R.layout.dialog_rename_section)
            .setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
            .create()

        val dialogPositiveButtonText = mActivityContext.getString(R.string.dialog_positive_button_rename_section)
        // The positive button is attached after create(), so its handler receives the built
        // dialog. That dialog is needed to find the EditText inside the inflated layout.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialogPositiveButtonText) { dialogInterface, _ ->
            val dialogEditText = (dialogInterface as AlertDialog).findViewById<EditText>(R.id.editText_section_name)
            renameSection(dialogEditText?.text.toString(), dialogInterface)
        }

        dialog.show()
    }

    /**
     * Renames this section
     * @param newHeader New header name
     * @param dialog Dialog to dismiss once the server has responded
     */
    private fun renameSection(newHeader: String, dialog: DialogInterface) {
        // The auth token is read fresh for every request, and the section is addressed by
        // mSection.expJournalID.
        val request = NetworkClient.getExperimentService().renameExperimentSection(ELabAccount.getAuthToken(mActivityContext), mSection.expJournalID, SectionPatchBody(newHeader))
        request.enqueue(object : Callback<ResponseBody> {
            // Retrofit delivers callbacks on the Android main thread, so the views and dialogs can
            // be touched directly here.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Request failed
                Log.e(TAG, "Failed to rename section", t)
                val errorTitle = NetUtils.generateRequestErrorTitle(mActivityContext, t)
                val errorMessage = NetUtils.generateRequestErrorMessage(mActivityContext, t)

                DialogUtils.showAlert(mActivityContext, errorTitle, errorMessage)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>?) {
                // A 403 gets its own message. Every other failure code, and a null response, falls
                // back to the generic message.
                if (response == null || !response.isSuccessful) {
                    val errorTitle = mActivityContext.resources.getString(R.string.alert_title_experiment_section_rename_fail)
                    val errorMessage = when (response?.code()) {
                        403 -> mActivityContext.resources.getString(R.string.alert_message_experiment_section_rename_fail_forbidden)
                        else -> mActivityContext.resources.getString(R.string.error_message_unexpected_error)
                    }

                    DialogUtils.showAlert(mActivityContext, errorTitle, errorMessage)
                } else {
                    mSectionHeader.text = newHeader
                }

                // Dismiss Rename dialog
                dialog.dismiss()
            }
        })
    }

    /**
     * Shows or hides the content load failed views
     */
    protected fun showRetryButton(visible: Boolean) {
        // INVISIBLE keeps the space these views take in the layout, unlike the empty view below,
        // which uses GONE.
        if (visible) {
            mContentLoadFailText.visibility = View.VISIBLE
            mRetryContentLoadButton.visibility = View.VISIBLE
        } else {
            mContentLoadFailText.visibility = View.INVISIBLE
            mRetryContentLoadButton.visibility = View.INVISIBLE
        }
    }

    /**
     * Shows or hides the empty view
     */
    protected fun showEmptyView(visible: Boolean) {
        if (visible) {
            // An empty subclass text falls back to the base section's empty string.
            // getEmptyViewText is called twice, so it should return the same value each time.
            if (getEmptyViewText().isNotEmpty()) {
                mEmptyView.text = getEmptyViewText()
            } else {
                mEmptyView.text = mActivityContext.getString(R.string.empty_view_base_section)
            }
            mEmptyView.visibility = View.VISIBLE
        } else {
            mEmptyView.visibility = View.GONE
        }
    }

    /**
     * Gets the section empty view text
     * @return the text for the empty views
     */
    abstract fun getEmptyViewText(): String

    /**
     * Handles section deletion request
     */
    private fun deleteSection() {
        // The listener is held weakly. If it is unset or has been collected, the delete request is
        // silently dropped.
        mSectionListener?.get()?.onSectionDeleteRequest(mSection)
    }
}
