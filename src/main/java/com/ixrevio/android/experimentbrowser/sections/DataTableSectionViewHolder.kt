/*
 * Renders a data table section as a TableLayout filled from a two-dimensional string array fetched
 * through Retrofit. getSectionContent hides the retry control and requests the table with the
 * account's auth token. A successful body is stored in mSection.content and then drawn by
 * loadSectionContent. An unsuccessful response, a null body or a network failure brings the retry
 * control back instead. loadSectionContent only reads the stored content, so it can redraw without
 * another request.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.net.NetworkClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DataTableSectionViewHolder(itemView: View, mActivityContext: Context) : BaseSectionViewHolder(itemView, mActivityContext) {
    private var mTableLayout = TableLayout(mActivityContext)
    private val mTableLayoutID = 1011

    init {
        mTableLayout.id = mTableLayoutID
        addSectionViewToContainer(mTableLayout, mTableLayoutID)
    }

    override fun getSectionContent() {
        showRetryButton(false)
        val experimentService = NetworkClient.getExperimentService()
        val authToken = ELabAccount.getAuthToken(mActivityContext)
        experimentService.getSectionTable(authToken, mSection.expJournalID)
                .enqueue(object: Callback<Array<Array<String>>> {
                    override fun onResponse(call: Call<Array<Array<String>>>, response: Response<Array<Array<String>>>) {
                        if (response != null && response.isSuccessful && response.body() != null) {
                            mSection.content = response.body()!!
                            loadSectionContent()
                        } else {
                            showRetryButton(true)
                        }
                    }

                    override fun onFailure(call: Call<Array<Array<String>>>, t: Throwable) {
                        Log.e(TAG, "Failed to get datatable content", t)
                        showRetryButton(true)
                    }

                })
    }

    override fun loadSectionContent() {
        // If content is null or of another type, the safe cast yields null and the table is left
        // as it is.
        val tableContents = mSection.content as? Array<Array<String>>
        tableContents?.let {
            loadTableContents(it)
        }
    }

    private fun loadTableContents(tableContents: Array<Array<String>>) {
        // Clearing first keeps a re-fetch or rebind from appending a second copy of the rows.
        mTableLayout.removeAllViews()
        // Each inner array becomes one row and each string one cell. For example,
        // [["a","b"],["c"]] gives a first row of two cells and a second row of one, and an empty
        // outer array leaves the table empty.
        for (rowCols in tableContents) {
            val tableRow = TableRow(mActivityContext)
            for (tableColData in rowCols) {
                // Inflating with the row as parent but attachToRoot false applies the row's layout
                // params, while the cell is added explicitly on the next lines.
                val tableDataView = LayoutInflater.from(mActivityContext).inflate(R.layout.content_experiment_section_datatable_cell, tableRow, false) as TextView
                tableDataView.text = tableColData
                tableRow.addView(tableDataView)
            }
            mTableLayout.addView(tableRow)
        }
    }

    override fun getEmptyViewText(): String {
        return ""
    }

    override fun getActionModeButtons(): ArrayList<ImageButton>? {
        return null
    }

    companion object {
        const val TAG = "DataTableSection"
    }
}
