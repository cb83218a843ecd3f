/*
 * Lists the samples attached to one experiment section and lets the user add, remove or archive
 * them through server calls. getSectionContent fetches the list into mSection.content, and
 * loadSectionContent copies it into mSamples, the same list the adapter reads. Additions come from
 * an inventory-list fragment or a scanner fragment, both pushed under the back stack name
 * "selectSample" and popped when a result arrives; chosen samples are appended only after the
 * server accepts them. A long press enters multi-select mode, which swaps the header buttons;
 * confirmed removal drops the matching rows only after the server accepts it, then leaves the
 * mode.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrevio.android.Constants
import com.ixrevio.android.AttributedCircleView
import com.ixrevio.android.R
import com.ixrevio.android.ScannerFragment
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.experimentbrowser.ExperimentBrowserActivity
import com.ixrevio.android.inventory.InventoryListFragment
import com.ixrevio.android.inventory.SampleActivity
import com.ixrevio.android.inventory.model.Sample
import com.ixrevio.android.inventory.model.SampleSeries
import com.ixrevio.android.inventory.model.SampleShort
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.net.model.PagedResponse
import com.ixrevio.android.util.ColorUtils
import com.ixrevio.android.util.DialogUtils
import com.ixrevio.android.util.NetUtils
import com.google.android.material.snackbar.Snackbar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements SampleSelectionListener so the inventory-list fragment can report a picked sample or
 * series back through didSelectSample and didSelectSeries.
 */
class SampleSectionViewHolder(itemView: View, mActivityContext: Context) : BaseSectionViewHolder(itemView, mActivityContext), InventoryListFragment.SampleSelectionListener {
    private lateinit var mSampleList: NestedRecyclerView
    /**
     * Fixed view ID handed to addSectionViewToContainer together with the nested list.
     */
    private val mSampleListID = 1001

    internal lateinit var mAdapter: SampleSectionAdapter
    /**
     * The adapter is built on this exact list, so every change to it must be followed by a
     * matching notify call on mAdapter.
     */
    private val mSamples = ArrayList<SampleShort>()
    
    private lateinit var mAddSampleButton: ImageButton
    private lateinit var mRemoveSamplesButton: ImageButton
    private lateinit var mDeleteSamplesButton: ImageButton

    /**
     * Read by each row's click listener to choose between toggling selection and opening
     * SampleActivity.
     */
    internal var mMultiSelectMode = false

    init {
        // The nested list is added to the container and the header buttons are built before the
        // adapter and layout manager are attached.
        mSampleList = NestedRecyclerView(mActivityContext)
        addSectionViewToContainer(mSampleList, mSampleListID)
        createSampleSectionMenuButtons()

        mAdapter = SampleSectionAdapter(mSamples)
        mSampleList.adapter = mAdapter
        val sampleListManager = LinearLayoutManager(mActivityContext)
        mSampleList.layoutManager = sampleListManager
        mSampleList.addItemDecoration(DividerItemDecoration(mActivityContext, sampleListManager.orientation))
    }

    override fun getEmptyViewText(): String {
        return mActivityContext.getString(R.string.empty_view_sample_section)
    }

    //Called when the user selects a sample from Inventory List.
    override fun didSelectSample(sample: Sample) {
        (mActivityContext as? ExperimentBrowserActivity)?.let {
            // Pops the inventory fragment pushed by startInventoryList, including that entry
            // itself, before the sample is sent to the server.
            it.supportFragmentManager.popBackStack("selectSample", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // The single sample is wrapped in a one-element array; it shows in the list only if the
        // add request succeeds.
        addSamplesToSection(arrayOf(sample.toSampleShort()))
    }

    //Called when the user selects a sample series from Inventory List.
    override fun didSelectSeries(series: SampleSeries) {
        (mActivityContext as? ExperimentBrowserActivity)?.let {
            it.supportFragmentManager.popBackStack("selectSample", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // The whole series goes to the server in one add request.
        addSamplesToSection(series.samples.toTypedArray())
    }

    private fun createSampleSectionMenuButtons() {
        mAddSampleButton = ImageButton(mActivityContext).apply {
            setImageDrawable(ContextCompat.getDrawable(mActivityContext, R.drawable.ic_add))
            setOnClickListener {
                val popup = PopupMenu(mActivityContext, it)
                val inflater = popup.menuInflater
                // This holder is the menu's listener, so the entries are handled by
                // onMenuItemClick below.
                popup.setOnMenuItemClickListener(this@SampleSectionViewHolder)
                inflater.inflate(R.menu.menu_sample_section, popup.menu)
                popup.show()
            }
        }
        mRemoveSamplesButton = ImageButton(mActivityContext).apply {
            // Hidden until startMultiSelectMode shows it.
            visibility = View.GONE
            setImageDrawable(ContextCompat.getDrawable(mActivityContext, R.drawable.ic_remove_white))
            setOnClickListener {
                val remSampAlertTitle = mActivityContext.getString(R.string.alert_title_sample_remove_from_section)
                val remSampAlertMessage = mActivityContext.getString(R.string.alert_message_sample_remove_from_section)
                val remSampAlertText = mActivityContext.getString(R.string.alert_button_text_remove_sample_from_section)
                val cancelString = mActivityContext.getString(R.string.cancel)
                DialogUtils.showAlertWithAction(mActivityContext, remSampAlertTitle, remSampAlertMessage, remSampAlertText, cancelString) {
                    // The selected IDs are read when the user confirms the dialog, not when the
                    // button is pressed.
                    val selectedItems = mAdapter.selectedItems.map { it.sampleID }.toTypedArray()
                    removeSamplesFromSection(selectedItems, false)
                }
            }
        }
        mDeleteSamplesButton = ImageButton(mActivityContext).apply {
            visibility = View.GONE
            setImageDrawable(ContextCompat.getDrawable(mActivityContext, R.drawable.ic_delete))
            setOnClickListener {
                val remSampAlertTitle = mActivityContext.getString(R.string.alert_title_sample_delete_from_section)
                val remSampAlertMessage = mActivityContext.getString(R.string.alert_message_sample_delete_from_section)
                val remSampAlertText = mActivityContext.getString(R.string.alert_button_text_delete_sample_from_section)
                val cancelString = mActivityContext.getString(R.string.cancel)
                DialogUtils.showAlertWithAction(mActivityContext, remSampAlertTitle, remSampAlertMessage, remSampAlertText, cancelString) {
                    val selectedItems = mAdapter.selectedItems.map { it.sampleID }.toTypedArray()
                    // Same flow as the remove button, but passes true for archiveSamples where the
                    // remove button passes false.
                    removeSamplesFromSection(selectedItems, true)
                }
            }
        }
        val sectionButtons = arrayOf(mAddSampleButton, mDeleteSamplesButton, mRemoveSamplesButton)
        addSectionMenuButtons(sectionButtons)
    }

    //PopupMenu menu item click handler
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        var handled = false
        // A null item matches neither branch and falls through to the base class handler.
        when (item?.itemId) {
            R.id.action_add_sample_list -> { startInventoryList(); handled = true }
            R.id.action_add_sample_scan -> { startScanner(); handled = true }
        }
        // Any menu ID not matched here is passed to the base class handler, whose result is
        // returned.
        if (!handled) {
            handled = super.onMenuItemClick(item)
        }
        return handled
    }

    //Starts Inventory List in select mode
    private fun startInventoryList() {
        (mActivityContext as? ExperimentBrowserActivity)?.let {
            val fragMan = it.supportFragmentManager
            // Reuses a fragment already registered under its class-name tag, otherwise creates
            // one; the arguments and selection listener are set again in both cases.
            val inventoryListFragment = (fragMan.findFragmentByTag(InventoryListFragment::class.java.name) as? InventoryListFragment
                    ?: InventoryListFragment()).apply {
                arguments = Bundle().apply {
                    // The launch intent is stored as the enum's string form under
                    // "launchIntentInventoryList".
                    putString("launchIntentInventoryList", InventoryListFragment.LaunchIntent.SELECT_SAMPLE_FOR_SECTION.toString())
                }
                setSampleSelectionListener(this@SampleSectionViewHolder)
            }

            val transaction = fragMan.beginTransaction()
            // The tag is the class name, matching the lookup above, and the fragment is placed
            // over android.R.id.content.
            transaction.add(android.R.id.content, inventoryListFragment, inventoryListFragment.javaClass.name)
            // didSelectSample and didSelectSeries pop this name inclusively to close the list.
            transaction.addToBackStack("selectSample")
            transaction.commit()
        }
    }

    //Starts scanner for quick adding of samples.
    private fun startScanner() {
        (mActivityContext as? ExperimentBrowserActivity)?.let {
            val fragMan = it.supportFragmentManager
            val scannerFragment = (fragMan.findFragmentByTag(ScannerFragment::class.java.name) as? ScannerFragment
                    ?: ScannerFragment()).apply {
                arguments = Bundle().apply {
                    // The scan mode is read from Constants and passed under "pref_scan_mode".
                    putInt("pref_scan_mode", Constants.PREF_SCAN_MODE_LISTENER)
                }

                setScanResultListener(object: ScannerFragment.SampleScanListener {
                    override fun onScanResult(sample: Sample?) {
                        // The back stack is popped before the null check, so a null result still
                        // closes the scanner and adds nothing.
                        fragMan.popBackStack("selectSample", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        sample?.let {
                            addSamplesToSection(arrayOf(sample.toSampleShort()))
                        }
                    }

                    override fun onSeriesScanResult(series: SampleSeries?) {
                        fragMan.popBackStack("selectSample", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        series?.let {
                            addSamplesToSection(series.samples.toTypedArray())
                        }
                    }
                })
            }

            val transaction = fragMan.beginTransaction().apply {
                // Unlike the inventory list, the scanner slides in with custom animations.
                setCustomAnimations(R.anim.slide_enter_right, R.anim.slide_exit_left)
                add(android.R.id.content, scannerFragment, scannerFragment.javaClass.name)
                addToBackStack("selectSample")
                commit()
            }
        }
    }

    override fun getSectionContent() {
        // The retry button is hidden while the request runs and shown again on a non-success
        // response or a transport failure.
        showRetryButton(false)
        val eService = NetworkClient.getExperimentService()
        eService.getSectionSamples(ELabAccount.getAuthToken(mActivityContext), mSection.expJournalID).enqueue(object: Callback<PagedResponse<ArrayList<SampleShort>>> {

            override fun onResponse(call: Call<PagedResponse<ArrayList<SampleShort>>>, response: Response<PagedResponse<ArrayList<SampleShort>>>) {
                if (response.isSuccessful) {
                    // A successful response with a null body changes nothing and leaves the retry
                    // button hidden.
                    response.body()?.let {
                        val samples = it.data
                        // Removal of the old rows is reported using the old size, before
                        // loadSectionContent replaces the list and reports the new rows as
                        // inserted.
                        mAdapter.notifyItemRangeRemoved(0, mSamples.size)
                        // Storing the result in mSection.content is what loadSectionContent reads
                        // from.
                        mSection.content = samples
                        loadSectionContent()
                    }
                } else {
                    showRetryButton(true)
                }
            }

            override fun onFailure(call: Call<PagedResponse<ArrayList<SampleShort>>>?, t: Throwable?) {
                Log.e("ExperimentBrowser", "Failed to download sample section contents: ${t?.localizedMessage}")
                showRetryButton(true)
            }
        })
    }

    override fun loadSectionContent() {
        (mSection.content as? ArrayList<SampleShort>)?.let {
            // The list is emptied and refilled in place because the adapter holds this same
            // reference.
            mSamples.clear()
            mSamples.addAll(it)
            showEmptyView(mSamples.isEmpty())
            mSection.content = it
            // The whole list is reported as new, e.g. 3 samples inserts positions 0 to 2.
            mAdapter.notifyItemRangeInserted(0, mSamples.size)
        }
    }

    //Requests adding of a new sample/series to a section
    private fun addSamplesToSection(samples: Array<SampleShort>) {
        // Only the IDs are sent; the full objects are kept for the local append on success.
        val sampleIDs = samples.map { it.sampleID }
        NetworkClient.getExperimentService().addSamplesToSection(ELabAccount.getAuthToken(mActivityContext), mSection.expJournalID, sampleIDs.toTypedArray()).enqueue(object: Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    // Old size is the insert position, e.g. 4 existing rows plus a 3-sample series
                    // notifies 3 items inserted at position 4.
                    val numItems = mSamples.size
                    //add new samples to end of list
                    mSamples.addAll(samples)
                    showEmptyView(mSamples.isEmpty())

                    //notify adapter of change
                    mAdapter.notifyItemRangeInserted(numItems, samples.size)
                } else if (response.code() == 403) {
                    val alertTitle = mActivityContext.getString(R.string.alert_title_sample_add_to_section_fail)
                    val alertMessage = mActivityContext.getString(R.string.alert_message_sample_add_to_section_fail_permission)
                    DialogUtils.showAlert(mActivityContext, alertTitle, alertMessage)
                } else {
                    Log.e("BaseSection", "Failed to add sample to section: ${response.errorBody()}")
                    val alertTitle = mActivityContext.getString(R.string.alert_title_sample_add_to_section_fail)
                    val alertMessage = mActivityContext.getString(R.string.error_message_unexpected_error)
                    DialogUtils.showAlert(mActivityContext, alertTitle, alertMessage)
                }
            }

            // A transport failure gets a message built by NetUtils from the throwable.
            override fun onFailure(call: Call<Int>, t: Throwable) {
                Log.e("BaseSection", "Failed to add sample to section", t)
                val alertTitle = mActivityContext.getString(R.string.alert_title_sample_add_to_section_fail)
                val alertMessage = NetUtils.generateRequestErrorMessage(mActivityContext, t)
                DialogUtils.showAlert(mActivityContext, alertTitle, alertMessage)
            }

        })
    }
    //Remove samples from this section.
    internal fun removeSamplesFromSection(sampleIDs: Array<Int>, archiveSamples: Boolean) {
        NetworkClient.getExperimentService().removeSamplesFromSection(ELabAccount.getAuthToken(mActivityContext), mSection.expJournalID, sampleIDs, archiveSamples).enqueue(object: Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    // An explicit iterator is used so rows can be removed while traversing the
                    // list.
                    val sampleIterator = mSamples.iterator()
                    while (sampleIterator.hasNext()) {
                        val sample = sampleIterator.next()
                        if (sampleIDs.contains(sample.sampleID)) {
                            // The index is taken before removal, so each notify matches the
                            // adapter's current state; removing A and C from [A, B, C] notifies
                            // position 0, then position 1.
                            val index = mSamples.indexOf(sample)
                            sampleIterator.remove()
                            mAdapter.notifyItemRemoved(index)
                        }
                    }

                    // Leaving multi-select also clears the selection, so the now-removed samples
                    // stop being tracked.
                    exitMultiSelectMode()
                    showEmptyView(mSamples.isEmpty())
                    Snackbar.make(itemView, mActivityContext.getString(R.string.snackbar_text_samples_removed), Snackbar.LENGTH_SHORT).show()
                } else if (response.code() == 403) {
                    val alertTitle = mActivityContext.getString(R.string.alert_title_sample_delete_from_section_fail)
                    val alertMessage = mActivityContext.getString(R.string.alert_message_sample_delete_from_section_fail_permission)
                    DialogUtils.showAlert(mActivityContext, alertTitle, alertMessage)
                } else {
                    Log.e("BaseSection", "Failed to add remove sample from section: ${response.errorBody()}")
                    val alertTitle = mActivityContext.getString(R.string.alert_title_sample_delete_from_section_fail)
                    val alertMessage = mActivityContext.getString(R.string.error_message_unexpected_error)
                    DialogUtils.showAlert(mActivityContext, alertTitle, alertMessage)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                Log.e("BaseSection", "Failed to add remove sample from section", t)
                val alertTitle = mActivityContext.getString(R.string.alert_title_sample_delete_from_section_fail)
                val alertMessage = NetUtils.generateRequestErrorMessage(mActivityContext, t)
                DialogUtils.showAlert(mActivityContext, alertTitle, alertMessage)
            }
        })
    }

    //Starts multi-select mode and displays the ActionBar for this section.
    internal fun startMultiSelectMode() {
        mMultiSelectMode = true
        // Calls the base class's requestActionMode before the header controls are swapped.
        requestActionMode()
        mSectionDate.visibility = View.INVISIBLE

        // The add and section menu buttons are hidden and the remove and delete buttons shown;
        // exitMultiSelectMode reverses all four.
        mAddSampleButton.visibility = View.GONE
        mSectionMenuButton.visibility = View.GONE
        mRemoveSamplesButton.visibility = View.VISIBLE
        mDeleteSamplesButton.visibility = View.VISIBLE
    }

    private fun updateSelectionCounter() {
        // While selecting, the section header shows the selection count; exitMultiSelectMode
        // restores the section's own header text.
        mSectionHeader.text = mActivityContext.getString(R.string.generic_selected_counter, mAdapter.selectedItemCount)
    }

    //Exits multi-select mode and restores this section's original state.
    private fun exitMultiSelectMode() {
        mMultiSelectMode = false

        mAdapter.clearSelection()
        dismissActionMode()

        mSectionHeader.text = mSection.sectionHeader
        mSectionDate.visibility = View.VISIBLE

        mAddSampleButton.visibility = View.VISIBLE
        mSectionMenuButton.visibility = View.VISIBLE
        mRemoveSamplesButton.visibility = View.GONE
        mDeleteSamplesButton.visibility = View.GONE
    }

    /**
     * Only the remove and delete buttons are returned here, not the add button.
     */
    override fun getActionModeButtons(): ArrayList<ImageButton> {
        return arrayListOf(mRemoveSamplesButton, mDeleteSamplesButton)
    }

    /**
     * Selection is kept as sample objects, and contains, += and -= rely on SampleShort equality.
     */
    inner class SampleSectionAdapter(val samples: ArrayList<SampleShort>): RecyclerView.Adapter<SampleViewHolder>() {
        val selectedItems = ArrayList<SampleShort>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SampleViewHolder {
            val cardView = LayoutInflater.from(mActivityContext).inflate(R.layout.list_item_color_coded_two_line_icon, parent, false)
            return SampleViewHolder(cardView, mActivityContext)
        }

        override fun getItemCount(): Int {
            return samples.size
        }

        override fun onBindViewHolder(holder: SampleViewHolder, position: Int) {
            val sample = samples[position]
            // Selected rows are drawn with a gray background and all others transparent, so every
            // bind resets the color.
            if (selectedItems.contains(sample)) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mActivityContext, R.color.gray))
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mActivityContext, android.R.color.transparent))
            }
            // A sample without a type falls back to "#000000" for its color circle.
            holder.circleView.setCircleColor(ColorUtils.colorFromHexString(sample.sampleType?.backgroundColor ?: "#000000"))
            holder.title.text = sample.name
            // A null location is shown as an empty string.
            holder.subtitle.text = "${sample.location ?: ""}"

            // Listeners are reattached on each bind and read holder.adapterPosition at click time,
            // not the position captured at bind.
            holder.itemView.setOnClickListener {
                if (mMultiSelectMode) {
                    if (selectedItems.contains(sample)) {
                        deselectItem(holder.adapterPosition)
                    } else {
                        selectItem(holder.adapterPosition)
                    }
                } else {
                    ContextCompat.startActivity(mActivityContext, Intent(mActivityContext, SampleActivity::class.java).apply {
                        putExtra("sampleID", sample.sampleID)
                    }, null)
                }
            }

            // Returning true consumes the long press even in multi-select mode, where it does
            // nothing else.
            holder.itemView.setOnLongClickListener {
                if (!mMultiSelectMode) {
                    startMultiSelectMode()
                    // The mode is started first so the header shows a count of 1 after this first
                    // selection.
                    selectItem(holder.adapterPosition)
                }
                true
            }
        }

        internal fun selectItem(pos: Int) {
            // += appends without checking for duplicates; the click path checks contains before
            // calling this.
            selectedItems += samples[pos]
            updateSelectionCounter()
            notifyItemChanged(pos)
        }

        internal fun deselectItem(pos: Int) {
            selectedItems -= samples[pos]
            updateSelectionCounter()
            notifyItemChanged(pos)
            // Deselecting the last selected row leaves multi-select mode.
            if (selectedItems.isEmpty()) {
                exitMultiSelectMode()
            }
        }

        fun clearSelection() {
            selectedItems.clear()
        }

        val selectedItemCount: Int
            get() = selectedItems.size
    }

    inner class SampleViewHolder(itemView: View, context: Context): RecyclerView.ViewHolder(itemView) {
        lateinit var title: TextView
        lateinit var subtitle: TextView
        private lateinit var disclosureIcon: ImageView
        lateinit var circleView: AttributedCircleView

        init {
            circleView = itemView.findViewById(R.id.sample_type_color)
            title = itemView.findViewById(R.id.title)
            subtitle = itemView.findViewById(R.id.value)
            disclosureIcon = itemView.findViewById(R.id.icon)
            // The chevron drawable is set once per holder, not on each bind.
            disclosureIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chevron_right_gray))
        }
    }

    /**
     * A RecyclerView meant to sit inside another scrolling parent.
     */
    private class NestedRecyclerView : RecyclerView {
        constructor(context: Context) : super(context)

        override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
            if (e != null) {
                if (e.action == MotionEvent.ACTION_MOVE) {
                    // On a move, the parent is asked not to intercept, so the drag stays with this
                    // list; super still decides whether this list intercepts it.
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }

            return super.onInterceptTouchEvent(e)
        }
    }
}
