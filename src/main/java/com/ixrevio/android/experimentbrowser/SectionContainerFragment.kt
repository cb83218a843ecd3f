/*
 * Shows an experiment's sections as a vertical list that snaps one section at a time, fed by
 * SectionDataListener callbacks and moved by SectionNavigationListener. Every callback changes
 * mSections first and then tells the inner adapter which positions changed, so the list and the
 * RecyclerView stay in step. The adapter picks a view holder from each section's SectionType
 * ordinal and gives it the hosting activity as a weak deletion listener. The section list and the
 * scroll position are saved in the state bundle and restored after the view is rebuilt.
 */
package com.ixrevio.android.experimentbrowser

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.ixrevio.android.R
import com.ixrevio.android.experimentbrowser.interfaces.SectionDataListener
import com.ixrevio.android.experimentbrowser.interfaces.SectionNavigationListener
import com.ixrevio.android.experimentbrowser.sections.BaseSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.CanvasSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.DataTableSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.ExcelSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.FileSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.ImageSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.MarvinJSSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.PlaceHolderSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.SampleSectionViewHolder
import com.ixrevio.android.experimentbrowser.sections.TextSectionViewHolder
import com.ixrevio.android.inventory.model.ExperimentSection
import com.ixrevio.android.inventory.model.SectionType
import com.ixrevio.android.widget.DipToPixelConverter
import com.google.android.material.snackbar.Snackbar

import java.lang.ref.WeakReference

class SectionContainerFragment : Fragment(), SectionDataListener, SectionNavigationListener {

    /**
     * Backing list for the adapter; every read in the adapter indexes into it, so each change must
     * be followed by the matching notify call.
     */
    private var mSections = arrayListOf<ExperimentSection>()
    private lateinit var mSectionPager: RecyclerView
    private lateinit var mAdapter: SectionContainerAdapter
    /**
     * Held from onAttach and passed to every view holder and to the dip-to-pixel conversion, so
     * holders are only created after the fragment is attached.
     */
    private lateinit var mActivityContext: Context
    /**
     * Snaps scrolling so that one section rests in view, making the list act as a pager.
     */
    private lateinit var mPagerSnapHelper: PagerSnapHelper
    /**
     * Shown when there are no sections to display and hidden once any are added or retrieved.
     */
    private lateinit var mEmptyView: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivityContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_section_container, container, false)
        setUpViews(v)
        return v
    }

    /**
     * Runs after onCreateView, so mSectionPager and its layout manager from setUpViews already
     * exist when the saved scroll state is applied.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            val sectionContainerScrollPos: Parcelable? =
                it.getParcelable("sectionContainerScrollPos")
            mSectionPager.layoutManager?.onRestoreInstanceState(sectionContainerScrollPos)
            val sectionsInList = it.getParcelableArrayList<ExperimentSection>("sectionsInList")
            // The saved list is used only if the bundle holds it; otherwise the current mSections
            // is kept.
            sectionsInList?.let { sList -> mSections = sList }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(
            "sectionContainerScrollPos",
            mSectionPager.layoutManager?.onSaveInstanceState()
        )
        // Saved with the same key that onViewStateRestored reads back.
        outState.putParcelableArrayList("sectionsInList", mSections)
    }

    private fun setUpViews(parent: View) {
        mSectionPager = parent.findViewById(R.id.recyclerview_section_container)
        mPagerSnapHelper = PagerSnapHelper()
        mPagerSnapHelper.attachToRecyclerView(mSectionPager)
        // The layout manager must be set before the adapter can lay out items; with no orientation
        // given, LinearLayoutManager scrolls vertically.
        mSectionPager.layoutManager = LinearLayoutManager(activity)
        mAdapter = SectionContainerAdapter()
        mSectionPager.adapter = mAdapter
        mEmptyView = parent.findViewById(R.id.empty_view_section_container)
    }


    /**
     * Hides the empty view before adding when the list was empty, then inserts at the end and
     * scrolls to the new section.
     */
    override fun onSectionAdded(section: ExperimentSection) {
        if (mSections.isEmpty())
            mEmptyView.visibility = View.GONE
        mSections.add(section)
        // For a new section the index is the last one, e.g. adding to a list of 3 gives pos 3
        // after the add.
        val pos = mSections.indexOf(section)
        if (pos != -1) {
            mAdapter.notifyItemInserted(pos)
            mSectionPager.scrollToPosition(pos)
        }
    }

    /**
     * An empty result only shows the empty view and leaves mSections unchanged; a non-empty result
     * replaces the whole list and redraws every item.
     */
    override fun onSectionsRetrieved(sections: ArrayList<ExperimentSection>) {
        if (sections.isEmpty())
            mEmptyView.visibility = View.VISIBLE
        else {
            mEmptyView.visibility = View.GONE
            mSections.clear()
            mSections.addAll(sections)
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onSectionRemoved(section: ExperimentSection) {
        // Read before the removal because the position cannot be found once the section is gone,
        // e.g. removing the second of three sections notifies index 1.
        val indexToBeRemoved = mSections.indexOf(section)
        mSections.remove(section)
        mAdapter.notifyItemRemoved(indexToBeRemoved)
        val removalMessage =
            getString(R.string.snackbar_text_experiment_section_deleted, section.sectionHeader)
        // The Snackbar is anchored to the pager and names the removed section by its header.
        Snackbar.make(mSectionPager, removalMessage, Snackbar.LENGTH_SHORT).show()
        // The empty view is shown again only once the last section has been removed.
        if (mSections.isEmpty()) {
            if (mEmptyView.visibility == View.GONE)
                mEmptyView.visibility = View.VISIBLE
        }

    }

    /**
     * Jumps straight to the position without animation; the snap helper then settles that section
     * in view.
     */
    override fun navigateToSection(position: Int) {
        mSectionPager.scrollToPosition(position)
    }

    companion object {
        const val TAG = "SectionContainer"
    }


    /**
     * Reads mSections directly from the outer fragment, so its item count and types always reflect
     * that list.
     */
    private inner class SectionContainerAdapter :
        RecyclerView.Adapter<BaseSectionViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BaseSectionViewHolder {
            lateinit var sectionViewHolder: BaseSectionViewHolder
            val layoutInflater = LayoutInflater.from(activity)
            val v = layoutInflater.inflate(R.layout.fragment_base_section, parent, false)
            // Every section card gets a 16 dp elevation, converted to pixels for the current
            // screen density.
            val elevationValue = DipToPixelConverter.convertDipToPixel(mActivityContext, 16)
            ViewCompat.setElevation(v, elevationValue)
            // COMMENT, PARAGRAPH and PROCEDURE share the text holder and SAMPLESIN and SAMPLESOUT
            // share the sample holder; any type not listed gets the placeholder holder.
            if (viewType == SectionType.COMMENT.ordinal) {
                sectionViewHolder = TextSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.CANVAS.ordinal) {
                sectionViewHolder = CanvasSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.DATATABLE.ordinal) {
                sectionViewHolder = DataTableSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.EXCEL.ordinal) {
                sectionViewHolder = ExcelSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.FILE.ordinal) {
                sectionViewHolder = FileSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.IMAGE.ordinal) {
                sectionViewHolder = ImageSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.MARVINJS.ordinal) {
                sectionViewHolder = MarvinJSSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.PARAGRAPH.ordinal) {
                sectionViewHolder = TextSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.PROCEDURE.ordinal) {
                sectionViewHolder = TextSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.SAMPLESIN.ordinal) {
                sectionViewHolder = SampleSectionViewHolder(v, mActivityContext)
            } else if (viewType == SectionType.SAMPLESOUT.ordinal) {
                sectionViewHolder = SampleSectionViewHolder(v, mActivityContext)
            } else {
                sectionViewHolder = PlaceHolderSectionViewHolder(v, mActivityContext)
            }
            return sectionViewHolder

        }

        override fun getItemViewType(position: Int): Int {
            val section = mSections[position]
            // A section with no type reports 0, the ordinal of the first declared SectionType, so
            // it gets whichever holder matches that constant.
            return section.sectionType?.ordinal ?: 0
        }

        override fun getItemCount(): Int {
            return mSections.size
        }

        /**
         * Binds the section, then loads or fetches its content only when the hosting activity
         * implements SectionDeletionListener, because both steps sit inside that branch.
         */
        override fun onBindViewHolder(holder: BaseSectionViewHolder, position: Int) {
            val section = mSections[position]
            holder.setSection(section)
            val sectionDeletionListener =
                when (activity) {
                    is BaseSectionViewHolder.SectionDeletionListener -> activity as BaseSectionViewHolder.SectionDeletionListener
                    else -> null
                }
            sectionDeletionListener?.let {
                // Held weakly so that recycled holders do not keep the activity alive.
                holder.mSectionListener =
                    WeakReference(
                        sectionDeletionListener
                    )
                // Text sections always fetch their content; others use content already present
                if (section.content != null
                    && section.sectionType != SectionType.PROCEDURE
                    && section.sectionType != SectionType.PARAGRAPH
                    && section.sectionType != SectionType.COMMENT
                ) {
                    holder.loadSectionContent()
                } else {
                    holder.getSectionContent()
                }
            }
        }
    }
}
