/*
 * Lists the files attached to an experiment section in a RecyclerView nested inside the section,
 * and downloads a file when its row is tapped. getSectionContent requests the section's files
 * through Retrofit, stores the paged response's data list in mSection.content and calls
 * loadSectionContent. loadSectionContent copies that stored list into mFiles and toggles the empty
 * view. mFiles is the same list object the adapter reads, so every change to it is followed by an
 * adapter notification. A tap first checks storage permission, then starts either a form POST to
 * the file's hybrid storage URL or a GET to the API file endpoint, both carrying the auth token.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.Constants
import com.ixrevio.android.inventory.model.SectionFile
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.net.model.PagedResponse
import com.ixrevio.android.util.FileDownloader
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.message.BasicHeader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FileSectionViewHolder(itemView: View, mActivityContext: Context) : BaseSectionViewHolder(itemView, mActivityContext) {
    private var mFileList = NestedRecyclerView(mActivityContext)
    private val mFileListID = 1005
    /**
     * Backing list shared by reference with mAdapter; change it only together with the matching
     * notify calls.
     */
    private val mFiles = ArrayList<SectionFile>()
    private var mAdapter: FileSectionAdapter

    init {
        addSectionViewToContainer(mFileList, mFileListID)
        mAdapter = FileSectionAdapter(mFiles)
        mFileList.adapter = mAdapter
        val recyclerLayoutManager = LinearLayoutManager(mActivityContext)
        mFileList.layoutManager = recyclerLayoutManager
        val dividerItemDecoration = DividerItemDecoration(mActivityContext, recyclerLayoutManager.orientation)
        mFileList.addItemDecoration(dividerItemDecoration)
    }

    override fun getEmptyViewText(): String {
        return mActivityContext.getString(R.string.empty_view_file_section)
    }

    override fun getSectionContent() {
        // Hiding the retry control before the request means it reappears only if this attempt
        // fails.
        showRetryButton(false)
        val experimentService = NetworkClient.getExperimentService()
        val authToken = ELabAccount.getAuthToken(mActivityContext)
        experimentService.getSectionFiles(authToken, mSection.expJournalID)
                .enqueue(object : Callback<PagedResponse<ArrayList<SectionFile>>> {
                    override fun onResponse(call: Call<PagedResponse<ArrayList<SectionFile>>>, response: Response<PagedResponse<ArrayList<SectionFile>>>) {
                        // An unsuccessful status or a missing body is handled like a network
                        // failure and shows the retry control.
                        if (response != null && response.isSuccessful && response.body() != null) {
                            val fileList = response.body()?.data
                            // The data list is stored on the section so loadSectionContent can
                            // redraw from it without a new request.
                            mSection.content = fileList as ArrayList<SectionFile>
                            loadSectionContent()
                        } else {
                            showRetryButton(true)
                        }
                    }

                    override fun onFailure(call: Call<PagedResponse<ArrayList<SectionFile>>>, t: Throwable) {
                        Log.e(TAG, "Failed to get files", t)
                        showRetryButton(true)
                    }

                })
    }

    override fun loadSectionContent() {
        // If content is null or not an ArrayList, the safe cast gives null and the current list
        // and empty view stay unchanged.
        val fileList = mSection.content as? ArrayList<SectionFile>
        fileList?.let {
            // The old size is read before clearing so the removal notice covers exactly the rows
            // that were shown. With 3 old files and 5 new ones, rows 0 to 2 are reported removed,
            // then rows 0 to 4 inserted.
            val sizeOfList = mFiles.size
            mFiles.clear()
            mAdapter.notifyItemRangeRemoved(0, sizeOfList)
            mFiles.addAll(fileList)
            mAdapter.notifyItemRangeInserted(0, mFiles.size)
            if (mFiles.isEmpty()) {
                showEmptyView(true)
            } else {
                showEmptyView(false)
            }
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it passes the
     * permission to the section listener, if one is reachable, and returns false, so the tapped
     * download does not start and the user must tap again once permission is given.
     */
    internal fun requestStoragePermissionIfNeeded(): Boolean {
        var permissionGranted = true
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val permissionCheck = ContextCompat.checkSelfPermission(mActivityContext, permission)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            mSectionListener?.get()?.onSectionPermissionRequest(permission)
            permissionGranted = false
        }
        return permissionGranted

    }

    override fun getActionModeButtons(): ArrayList<ImageButton>? {
        return null
    }

    // NOTE: subclassed for nested recyclerview
    private class NestedRecyclerView : RecyclerView {
        constructor(context: Context) : super(context)
        /**
         * On a move gesture the parent is asked not to intercept touch events, so dragging inside
         * the file list scrolls it rather than the enclosing view. Other actions use the default
         * handling.
         */
        override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
            if (event != null) {
                if (event.action == MotionEvent.ACTION_MOVE) {
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }
            return super.onInterceptTouchEvent(event)
        }
    }

    /**
     * Row holder whose icon is set to the gray download drawable once, when the holder is created;
     * only the title changes per bind.
     */
    internal class FileViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var icon: ImageView = itemView.findViewById(R.id.icon)

        init {
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_download_gray))
        }
    }

    internal inner class FileSectionAdapter(val files: ArrayList<SectionFile>) : RecyclerView.Adapter<FileViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val listItemView = LayoutInflater.from(mActivityContext).inflate(R.layout.list_item_one_line_icon, parent, false)
            return FileViewHolder(listItemView, mActivityContext)
        }

        override fun getItemCount(): Int {
            return files.size
        }

        /**
         * The click listener captures the file bound at this position and is replaced each time
         * the holder is rebound.
         */
        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            val file = files[position]
            val hybridStorage = file.hybridStorage
            holder.title.text = file.realName
            holder.itemView.setOnClickListener {
                if (requestStoragePermissionIfNeeded()) {
                    // The auth token is sent as the Authorization header on both download paths.
                    val httpHeaders = arrayOf<Header>(BasicHeader("Authorization", ELabAccount.getAuthToken(mActivityContext)))
                    // With hybrid storage info, the download is a form-urlencoded POST to its url
                    // carrying action=download and the localStorageRequest value.
                    hybridStorage?.let { hybridStorageDownload ->
                        val params = RequestParams()
                        params.add("action", "download")
                        params.add("localStorageRequest", hybridStorageDownload.localStorageRequest)
                        FileDownloader.getInstance().startPostRequestDownload(mActivityContext,
                                hybridStorageDownload.url,
                                file.realName,
                                httpHeaders,
                                "application/x-www-form-urlencoded",
                                params
                        )
                    } ?: run {
                        //If hybridStorage is null, a normal get request could be used instead
                        val requestUrl = "${Constants.EU_CLOUD_API_V1_URL}experiments/sections/${mSection.expJournalID}/files/${file.experimentFileID}"
                        // The GET URL is built from the section's expJournalID and the file's
                        // experimentFileID.
                        FileDownloader.getInstance().startGetRequestDownload(mActivityContext, requestUrl, file.realName, httpHeaders, null)
                    }
                }
            }
        }

    }


    companion object {
        private const val TAG = "FileSection"
    }
}
