/*
 * Shows an experiment's sections as a vertical list that ends in one extra footer row, and keeps
 * that list in step with section events and configuration changes. SectionListFragment owns a
 * single mutable list and hands that same list to its inner SectionListAdapter, so every add,
 * remove or replace must be followed by the matching notify call. Section events arrive through
 * the SectionDataListener callbacks. Row clicks go out to weakly held SectionNavigationListeners,
 * and a footer click opens AddSectionDialog. The list is saved to the Bundle key "sectionsInList"
 * and read back from it.
 */
package com.ixrevio.android.experimentbrowser

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevio.android.R
import com.ixrevio.android.experimentbrowser.interfaces.SectionDataListener
import com.ixrevio.android.experimentbrowser.interfaces.SectionNavigationListener
import com.ixrevio.android.inventory.model.ExperimentSection
import com.ixrevio.android.inventory.model.SectionType
import java.lang.ref.WeakReference

class SectionListFragment : Fragment(), SectionDataListener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: SectionListAdapter
    private lateinit var mEmptyView: TextView

    /**
     * The same instance is passed to the adapter in setUpViews, so the adapter reads changes made
     * here directly, with no copy to refresh.
     */
    private var mSectionsList: ArrayList<ExperimentSection> = ArrayList()
    /**
     * Held as weak references so that registering here does not keep a listener alive; cleared
     * entries stay in the list and are skipped on click.
     */
    var mSectionNavigationListeners: ArrayList<WeakReference<SectionNavigationListener>> = ArrayList()

    companion object {
        const val TAG = "SectionList"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_section_list, container, false)
        setUpViews(view)
        return view
    }

    /**
     * Runs after onCreateView, so mAdapter has been set by the time a restored list is copied into
     * the shared list.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            it.getParcelableArrayList<ExperimentSection>("sectionsInList")?.let {
                mSectionsList.clear()
                mSectionsList.addAll(it)
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("sectionsInList", mSectionsList)
    }

    private fun setUpViews(parent: View) {

        // With no attached context the method returns before any view field is assigned.
        val context: Context = this.context ?: return

        mRecyclerView = parent.findViewById<RecyclerView>(R.id.recyclerview_section_list)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        // The divider follows the layout manager's orientation, which is vertical for the default
        // LinearLayoutManager.
        mRecyclerView.addItemDecoration(DividerItemDecoration(mRecyclerView.context, (mRecyclerView.layoutManager as LinearLayoutManager).orientation))
        mAdapter = SectionListAdapter(context, mSectionsList)
        mRecyclerView.adapter = mAdapter

        mEmptyView = parent.findViewById<TextView>(R.id.empty_view_section_list)
    }

    override fun onSectionAdded(section: ExperimentSection) {
        // Checked before the add, so the empty view is hidden only on the change from zero
        // sections to one.
        if (mSectionsList.isEmpty()) mEmptyView.visibility = View.GONE
        mSectionsList.add(section)

        // indexOf finds the first equal element, so an appended section lands at index size - 1
        // unless an equal section already sits earlier in the list.
        val position = mSectionsList.indexOf(section)
        if (position != -1) mAdapter.notifyItemInserted(position)
    }

    override fun onSectionsRetrieved(sections: ArrayList<ExperimentSection>) {
        if (sections.isEmpty()) {
            mEmptyView.visibility = View.VISIBLE
        } else {
            mEmptyView.visibility = View.GONE
            // Old rows are reported removed before the new ones are reported inserted, and the
            // footer stays last. For example, 3 old and 5 new sections remove positions 0 to 2,
            // then insert 0 to 4, which leaves the footer at 5.
            val oldSize = mSectionsList.size
            mSectionsList.clear()
            mAdapter.notifyItemRangeRemoved(0, oldSize)
            mSectionsList.addAll(sections)
            mAdapter.notifyItemRangeInserted(0, sections.size)
        }
    }

    override fun onSectionRemoved(section: ExperimentSection) {
        // The position is read before removing. remove(section) drops the same first equal element
        // that indexOf found, so the notified position matches the removed row.
        val position = mSectionsList.indexOf(section)
        if (position != -1) {
            mSectionsList.remove(section)
            mAdapter.notifyItemRemoved(position)
        }
    }


    /**
     * Rows 0 to size - 1 show sections and row size is the footer. With 3 sections, rows 0 to 2
     * are sections and row 3 is the footer.
     */
    inner class SectionListAdapter(val context: Context, val sections: List<ExperimentSection>) : RecyclerView.Adapter<SectionViewHolder>() {

        private val itemTypeSection = 1
        private val itemTypeFooter = 2

        override fun getItemCount(): Int {
            // One extra row for the "add section" footer
            return sections.size + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
            val sectionVH: SectionViewHolder

            if (viewType == itemTypeFooter) {
                val footerView = LayoutInflater.from(context).inflate(R.layout.viewholder_section_footer, parent, false)
                sectionVH = this@SectionListFragment.SectionViewHolder(footerView)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_section_item, parent, false)
                sectionVH = this@SectionListFragment.SectionViewHolder(view)
            }

            return sectionVH
        }

        override fun getItemViewType(position: Int): Int {
            return if(position == sections.size) itemTypeFooter else itemTypeSection
        }

        override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {

            // Footer rows get only a click handler. Their title and icon are never bound.
            if (holder.getItemViewType() == itemTypeFooter) {

                holder.itemView.setOnClickListener {
                    val dialogFragment = AddSectionDialog()
                    val dialogArgs = Bundle()
                    // The dialog receives the experiment ID under "experimentID". A click does
                    // nothing when the host activity is not an ExperimentBrowserActivity.
                    val browserActivity = activity as? ExperimentBrowserActivity ?: return@setOnClickListener
                    dialogArgs.putInt("experimentID", browserActivity.experimentID)
                    dialogFragment.arguments = dialogArgs
                    dialogFragment.show(fragmentManager!!, "AddSection")
                }

            } else {

                // This branch is reached only when position < sections.size, because the footer
                // position is handled above.
                val section = sections[position]
                holder.iconView?.setImageDrawable(getIconForSectionType(section.sectionType))
                holder.titleView?.setText(section.sectionHeader)
                holder.itemView.setOnClickListener {
                    val currentPosition = holder.adapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    for (weakListener in mSectionNavigationListeners) {
                        val referenceListener = weakListener.get()
                        // The position is read at click time, so the listener gets the section's
                        // current index. Cleared weak references are skipped.
                        referenceListener?.navigateToSection(currentPosition)
                    }
                }
            }
        }


        /**
         * A null type and any type not listed fall back to the unsupported icon. Several types
         * share a drawable, such as CANVAS, IMAGE and MARVINJS.
         */
        private fun getIconForSectionType(sectionType: SectionType?): Drawable? {

            return if (null != sectionType) {
                when (sectionType) {

                    SectionType.CANVAS -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_img)
                    SectionType.COMMENT -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_text)
                    SectionType.PROCEDURE -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_text)
                    SectionType.IMAGE -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_img)
                    SectionType.MARVINJS -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_img)
                    SectionType.PARAGRAPH -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_text)
                    SectionType.DATATABLE -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_spreadsheet)
                    SectionType.SAMPLESIN -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_sample)
                    SectionType.SAMPLESOUT -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_sample)
                    SectionType.FILE -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_file)
                    SectionType.EXCEL -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_xls)
                    else -> return ContextCompat.getDrawable(context, R.drawable.ic_exp_section_unsupported)
                }
            } else {
                ContextCompat.getDrawable(context, R.drawable.ic_exp_section_unsupported)
            }
        }
    }

    /**
     * One holder class serves both layouts. findViewById returns null when the inflated layout
     * lacks a view, so both fields are nullable and are used through safe calls when bound.
     */
    inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var iconView: ImageView? = null
        var titleView: TextView? = null

        init {
            iconView = itemView.findViewById<ImageView>(R.id.imageview_section_icon)
            titleView = itemView.findViewById<TextView>(R.id.textview_section_title)
        }

    }

}
