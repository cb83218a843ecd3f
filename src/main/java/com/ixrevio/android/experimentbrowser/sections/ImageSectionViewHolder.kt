/*
 * Shows an experiment section's images in a three-column grid and keeps that grid in step with the
 * server. getSectionContent fetches the list, stores it in mSection.content and loadSectionContent
 * copies it into mImages. mImages is the same list the adapter reads, so every change to it is
 * followed by a notify call. New images come from the file picker, the camera or the note image
 * fragment. Each one is added at once as a temporary row and then uploaded, with progress and
 * retry shown on its ImageViewHolder. Long-press multi-select feeds removeImagesFromSection, which
 * deletes uploaded images on the server before dropping their rows.
 */
package com.ixrevio.android.experimentbrowser.sections

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrevio.android.Constants
import com.ixrevio.android.FullSizeImageActivity
import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.experimentbrowser.ExperimentBrowserActivity
import com.ixrevio.android.inventory.model.ElabImage
import com.ixrevio.android.listactivities.NoteImagesFragment
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.net.model.PagedResponse
import com.ixrevio.android.net.model.ProgressRequestBody
import com.ixrevio.android.util.DialogUtils
import com.ixrevio.android.util.FileUtils
import com.ixrevio.android.util.NetUtils
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both listener interfaces end in addImageFromUriToList: activity results cover the picker and the
 * camera, and note image selection covers the fragment.
 */
class ImageSectionViewHolder(itemView: View, mActivityContext: Context)
    : BaseSectionViewHolder(itemView, mActivityContext)
     , ExperimentBrowserActivity.ActivityResultListener
    , NoteImagesFragment.NoteImageSelectionListener {

    companion object {
        private const val TAG = "ImageSection"
    }

    // This is the grid's column count and also the divisor in resolveImageSize, so changing it
    // changes both the layout and the maxWidth asked of the server.
    private val mMaxImagesPerRow = 3
    // One fixed ID is used both when adding the list to the section container and as the list's
    // own view id.
    private val mImageListID = 1010

    private lateinit var mAddImageButton: ImageButton
    private lateinit var mRemoveImagesButton: ImageButton
    internal lateinit var mImageList: NestedRecyclerView
    val mImages = ArrayList<ElabImage>()
    private lateinit var mLayoutManager: GridLayoutManager
    internal lateinit var mAdapter: ImageListAdapter
    // The image click handlers read this flag: when true, clicks toggle selection instead of
    // opening the full-size viewer.
    var mMultiSelectMode: Boolean = false
    // This is the content URI given to the camera as its output target. It is read back in
    // onActivityResult, whose capture branch does not look at the result Intent.
    private var newPhotoUri: Uri? = null

    init {
        mImageList = NestedRecyclerView(mActivityContext)
        addSectionViewToContainer(mImageList, mImageListID)
        createImageSectionMenuButtons()

        mLayoutManager = GridLayoutManager(mActivityContext, mMaxImagesPerRow)
        mImageList.layoutManager = mLayoutManager

        // Attach adapter
        mAdapter = ImageListAdapter(mImages)
        // The adapter holds mImages by reference, so every add or remove on mImages must be
        // matched by a notify call on mAdapter or the grid and list drift apart.
        mImageList.adapter = mAdapter

        // Set IDs
        mImageList.id = mImageListID
    }

    override fun getEmptyViewText(): String {
        return mActivityContext.getString(R.string.empty_view_image_section)
    }

    // Add and configure the menu buttons for image sections. Adds add/attach button as well as
    // a delete button used in multi-select mode
    private fun createImageSectionMenuButtons() {
        // Create buttons
        mAddImageButton = ImageButton(mActivityContext).apply {
            setImageDrawable(ContextCompat.getDrawable(mActivityContext, R.drawable.ic_add))
            // Each click builds a fresh popup, and its item clicks are routed to this holder's
            // onMenuItemClick.
            setOnClickListener {
                // Show menu
                val popup = PopupMenu(mActivityContext, it)
                val inflater: MenuInflater = popup.menuInflater
                popup.setOnMenuItemClickListener(this@ImageSectionViewHolder)
                inflater.inflate(R.menu.menu_image_section, popup.menu)
                popup.show()
            }
        }

        mRemoveImagesButton = ImageButton(mActivityContext).apply {
            visibility = View.GONE
            setImageDrawable(ContextCompat.getDrawable(mActivityContext, R.drawable.ic_delete))
            setOnClickListener {
                val alertTitle = mActivityContext.getString(R.string.alert_title_delete_image_from_section)
                val message = mActivityContext.getString(R.string.alert_message_delete_image_from_section)
                val actionTitle = mActivityContext.getString(R.string.alert_button_text_remove_images_from_section)
                val cancelText = mActivityContext.getString(R.string.cancel)

                // The confirm action copies the selection because getSelectedItems returns the
                // live list that clearSelection empties right after. The copy is what
                // removeImagesFromSection keeps for its asynchronous callback.
                DialogUtils.showAlertWithAction(mActivityContext, alertTitle, message, actionTitle, cancelText, {
                    // Delete selected images from multi-selection
                    val selectedImages = ArrayList<ElabImage>()
                    mAdapter.getSelectedItems().forEach {
                        selectedImages.add(it)
                    }
                    removeImagesFromSection(selectedImages)
                    mAdapter.clearSelection()
                })
            }
        }

        // Add buttons to layout container
        addSectionMenuButtons(arrayOf(mAddImageButton, mRemoveImagesButton))
    }

    // Handles the three add options; any other item falls through to the base class.
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val handled : Boolean = when (item?.itemId) {

            // If the context is not an ExperimentBrowserActivity, no picker opens, yet the item is
            // still reported as handled.
            R.id.action_add_image_list -> {
                (mActivityContext as? ExperimentBrowserActivity)?.let {
                    showImagePicker(it)
                }
                 true
            }

            R.id.action_add_image_camera -> {
                // This return true leaves onMenuItemClick at once, reporting the click as handled
                // without doing anything when the host is not an ExperimentBrowserActivity.
                val parentActivity = mActivityContext as? ExperimentBrowserActivity ?: return true

                // When permission is missing, only the request tagged
                // Constants.REQUEST_CAMERA_PERMISSION is sent. startCamera runs only if permission
                // was already granted at click time.
                if (ContextCompat.checkSelfPermission(mActivityContext,
                        android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(parentActivity,
                        arrayOf(android.Manifest.permission.CAMERA),
                        Constants.REQUEST_CAMERA_PERMISSION)
                } else {
                    startCamera(parentActivity)
                }
                true
            }

            R.id.action_add_image_elab -> {
                val parentActivity = mActivityContext as? ExperimentBrowserActivity ?: return true

                val manager = parentActivity.supportFragmentManager
                // Reuses a fragment already registered under the tag "PictureList" or creates a
                // new one. The listener is set in both cases so selections reach this holder.
                val fragment = manager.findFragmentByTag("PictureList") as? NoteImagesFragment
                    ?: NoteImagesFragment()
                // The fragment holds this listener weakly, so it does not keep this view holder
                // alive.
                fragment.noteImageSelectionListener = WeakReference(this)

                // Launch select images view
                val args = Bundle()
                // The launch mode is passed as the enum's toString() under the key
                // "launchIntentNoteImages".
                args.putString("launchIntentNoteImages", NoteImagesFragment.LaunchIntent.SELECT_IMAGE_FOR_SECTION.toString())
                fragment.arguments = args

                val transaction = manager.beginTransaction()
                transaction.add(android.R.id.content, fragment)
                // The fragment is placed over android.R.id.content and put on the back stack, so
                // Back pops it.
                transaction.addToBackStack("selectImagesForSection")
                transaction.commit()
                true
            }
            else -> super.onMenuItemClick(item)
        }


        return handled
    }

    // Fetches the section's images. On success it stores them in mSection.content and hands off to
    // loadSectionContent; on an HTTP error, an empty body or a network failure it shows the retry
    // button.
    override fun getSectionContent() {
        // Retry is hidden while the request is in flight; both failure paths show it again.
        showRetryButton(false)
        val expService = NetworkClient.getExperimentService()
        val authToken = ELabAccount.getAuthToken(mActivityContext)
        val getImagesCall = expService.getSectionImages(authToken, mSection.expJournalID)
        getImagesCall.enqueue(object : Callback<PagedResponse<ArrayList<ElabImage>>> {
            override fun onResponse(call: Call<PagedResponse<ArrayList<ElabImage>>>, response: Response<PagedResponse<ArrayList<ElabImage>>>) {
                if (response.isSuccessful && response.body() != null) {
                    val images = response.body()?.data as ArrayList<ElabImage>
                    for (image in images) {
                        // Each image's remoteURL is built from the API base, the section's
                        // expJournalID and its experimentFileID; for example, section 12 and file
                        // 34 give ".../experiments/sections/12/images/34".
                        image.remoteURL = "${Constants.EU_CLOUD_API_V1_URL}experiments/sections/${mSection.expJournalID}/images/${image.experimentFileID}"
                    }
                    mSection.content = images
                    loadSectionContent()
                } else {
                    showRetryButton(true)
                }
            }

            override fun onFailure(call: Call<PagedResponse<ArrayList<ElabImage>>>, t: Throwable) {
                Log.e(TAG, "Failed to load images", t)
                showRetryButton(true)
            }
        })
    }

    // Replaces the grid's contents with mSection.content, and returns with no change if that
    // content is not an ArrayList.
    override fun loadSectionContent() {
        val images = mSection.content as? ArrayList<ElabImage> ?: return
        val oldImageListSize = mImages.size
        mImages.clear()
        // Removal is notified before the insert so the adapter's counts match mImages at each
        // step: 4 old images and 6 new ones give remove 0..3, then insert 0..5.
        mAdapter.notifyItemRangeRemoved(0, oldImageListSize)
        mImages.addAll(images)
        mAdapter.notifyItemRangeInserted(0, images.size)
    }

    // This holder is registered as the activity's result listener before launching, because the
    // ACTIVITY_PICK_IMAGE result comes back through ExperimentBrowserActivity.
    private fun showImagePicker(parentActivity: ExperimentBrowserActivity) {
        val getFileIntent = Intent(Intent.ACTION_GET_CONTENT)
        getFileIntent.type = "image/*"
        parentActivity.mActivityResultListener = WeakReference(this)
        ActivityCompat.startActivityForResult(parentActivity,
            getFileIntent,
            Constants.ACTIVITY_PICK_IMAGE,
            null)
    }

    private fun startCamera(parentActivity: ExperimentBrowserActivity) {
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A new temporary file is exposed through the FileProvider authority named by
        // file_provider_name, so the camera app can write into it.
        val photoFile = FileUtils.getNewTempImage(mActivityContext)

        val urlBase = mActivityContext.getString(R.string.file_provider_name)
        newPhotoUri = FileProvider.getUriForFile(mActivityContext, urlBase, photoFile)
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoUri)
        parentActivity.mActivityResultListener = WeakReference(this)
        ActivityCompat.startActivityForResult(parentActivity,
            takePhotoIntent,
            Constants.ACTIVITY_CAPTURE_IMAGE,
            null)
    }

    // Both launch paths lead into addImageFromUriToList; any other request code or a non-OK result
    // is ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.ACTIVITY_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            // Got image from camera
            val uri = newPhotoUri ?: return
            addImageFromUriToList(uri.toString())
        } else if (requestCode == Constants.ACTIVITY_PICK_IMAGE
            && resultCode == Activity.RESULT_OK && data != null) {
            // Got image from files. Either copied from external source or file:// path
            val imageUri = data.data
            // A picker result without a data URI shows the copy-failed toast instead of adding an
            // empty row.
            if (imageUri == null) {
                Toast.makeText(mActivityContext, mActivityContext.getString(R.string.toast_image_copy_failed), Toast.LENGTH_SHORT)
                    .show()
                return
            }
            val path = imageUri.toString()
            addImageFromUriToList(path)
        }
    }

    // Each selected note image becomes its own temporary row and its own upload, in list order.
    override fun onNoteImagesSelected(noteImageUris: List<String>) {
        // Got images from note image picker
        for (path in noteImageUris) {
            addImageFromUriToList(path)
        }
    }

    // Shows the image straight away from its URI and then starts the upload. The row stays in the
    // grid whatever the upload's outcome.
    private fun addImageFromUriToList(uriString: String) {
        // Temporary object that Adapter can refer to while file is being uploaded
        val image = ElabImage(mSection.expJournalID, mSection.experimentID, -1).apply { localURL = uriString }
        mImages.add(image)
        // This index is passed to addImageToSection, which uses it to pick the ElabImage that
        // receives the server file ID. Most upload callbacks also use it to find the row's holder.
        val insertIndex = mImages.indexOf(image)
        mAdapter.notifyItemInserted(insertIndex)
        // Scrolls so the newly appended row is in view.
        mLayoutManager.scrollToPosition(insertIndex)

        // Start adding image to section
        val imageUri = Uri.parse(uriString)
        addImageToSection(imageUri, insertIndex)
    }

    // Resolves the file and its name from the URI, takes the MIME type from the name's extension,
    // then uploads. Any lookup failure only logs and returns, leaving the row with no progress or
    // retry state.
    internal fun addImageToSection(fileURI: Uri, positionInAdapter: Int) {
        val file = FileUtils.getFileFromContentUri(mActivityContext, fileURI)
        val fileInfo = FileUtils.getFileInfoFromContentUri(mActivityContext, fileURI)

        if (file == null || fileInfo == null) {
            Log.w(TAG, "Could not get file or file info from uri $fileURI")
            return
        }

        val extension = FileUtils.getFileExtension(fileInfo.fileName)
        // For example, the extension "jpg" maps to image/jpeg; an extension MimeTypeMap does not
        // know stops the upload below.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        if (mimeType == null) {
            Log.w(TAG, "File has unknown mimeType")
            return
        }

        // The object is captured now so the success path updates this exact ElabImage, while the
        // view lookups work by position.
        val uploadImage = mImages[positionInAdapter]

        // Each upload callback finds the row's holder by positionInAdapter and posts the view
        // change to the main looper, so it runs on the UI thread whichever thread calls it.
        val requestBody = ProgressRequestBody(file, mimeType, object : ProgressRequestBody.UploadCallbacks {
            override fun onProgressUpdate(percentage: Int) {

                // The holder is null when the row is not currently laid out; the update is then
                // skipped, not queued.
                val holder = mImageList.findViewHolderForAdapterPosition(positionInAdapter) as? ImageViewHolder

                Handler(Looper.getMainLooper()).post {
                    holder?.onUploadProgress(percentage)
                }
            }

            override fun onError(e: Exception) {
                Log.e(TAG, "Error occurred during image upload", e)
                val holder = mImageList.findViewHolderForAdapterPosition(positionInAdapter) as? ImageViewHolder

                Handler(Looper.getMainLooper()).post {
                    holder?.onUploadFail(positionInAdapter)
                }
            }

            override fun onUploadStart() {
                val holder = mImageList.findViewHolderForAdapterPosition(positionInAdapter) as? ImageViewHolder

                Handler(Looper.getMainLooper()).post {
                    holder?.onUploadStarted()
                }
            }

        })

        // The request sends the section's expJournalID, the file body and the original file name,
        // and the response body is read as the new file ID.
        val expService = NetworkClient.getExperimentService()
        val authToken = ELabAccount.getAuthToken(mActivityContext)
        val uploadImageCall = expService.addSectionImage(authToken, mSection.expJournalID, requestBody, fileInfo.fileName)
        uploadImageCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // uploadImage is the temporary image added by addImageFromUriToList. Giving it the
                // returned file ID lets a later delete send the ID to the server instead of only
                // dropping the row.
                val fileID = response.body()?.toIntOrNull()

                // Both an HTTP success and a body that parses as an Int are needed; for example, a
                // 200 with body "abc" goes to the failure branch.
                if (response.isSuccessful && fileID != null) {
                    // Success
                    uploadImage.experimentFileID = fileID

                    // Here the row is found by uploadImage's current index in mImages rather than
                    // by positionInAdapter.
                    val holder = mImageList.findViewHolderForAdapterPosition(mImages.indexOf(uploadImage)) as? ImageViewHolder

                    Handler(Looper.getMainLooper()).post {
                        holder?.onUploadFinish()
                    }

                } else {
                    Log.e(TAG, "Image upload failed, HTTP: ${response.code()}")
                    Log.e(TAG, "Failure reason: ${response.errorBody()}")

                    val holder = mImageList.findViewHolderForAdapterPosition(positionInAdapter) as? ImageViewHolder

                    Handler(Looper.getMainLooper()).post {
                        holder?.onUploadFail(positionInAdapter)
                    }
                }
            }

            // A network-level failure marks the row as failed, in the same way as an HTTP error.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e(TAG, "Image upload failed", t)
                val holder = mImageList.findViewHolderForAdapterPosition(positionInAdapter) as? ImageViewHolder
                Handler(Looper.getMainLooper()).post {
                    holder?.onUploadFail(positionInAdapter)
                }
            }
        })
    }

    // Sends a delete request only for images that have a file ID, and removes rows only after that
    // request succeeds. If it fails, the rows and multi-select mode stay as they are and an alert
    // is shown.
    internal fun removeImagesFromSection(imagesToDelete: ArrayList<ElabImage>) {
        // Collect FileIDs
        val fileIDs = ArrayList<Int>()
        for (image in imagesToDelete) {
            if (image.experimentFileID != -1) {
                // Skip images that have not been uploaded yet
                fileIDs.add(image.experimentFileID)
            }
        }
        
        // Just delete the image views if no images returned FileIDs
        if (fileIDs.isEmpty()) {
            // For example, a selection made only of rows whose upload never returned an ID sends
            // no request; those rows are dropped locally at once.
            exitMultiSelectMode()
            removeDeletedImages(imagesToDelete)
            return
        }

        // Perform request for selected images
        val experimentService = NetworkClient.getExperimentService()
        val authToken = ELabAccount.getAuthToken(mActivityContext)
        // One request carries every collected ID, along with the section's expJournalID.
        val deleteImagesCall = experimentService.deleteSectionImages(authToken, fileIDs.toTypedArray(), mSection.expJournalID)

        deleteImagesCall.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    exitMultiSelectMode()
                    // On success, every image in imagesToDelete is removed, including those
                    // without an ID that were not part of the request.
                    removeDeletedImages(imagesToDelete)
                } else {
                    val alertTitle = mActivityContext.getString(R.string.alert_title_delete_image_fail)
                    val message = when (response.code()) {
                        // A 403 gets a permission-specific message; any other error code gets the
                        // generic one.
                        403 -> mActivityContext.getString(R.string.alert_message_delete_image_fail_permission)
                        else -> mActivityContext.getString(R.string.error_message_unexpected_error)

                    }
                    DialogUtils.showAlert(mActivityContext, alertTitle, message)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                Log.e(TAG, "Failed to delete images", t)
                // The alert's title and message are built from the throwable by NetUtils.
                val errorTitle = NetUtils.generateRequestErrorTitle(mActivityContext, t)
                val errorMessage = NetUtils.generateRequestErrorMessage(mActivityContext, t)
                DialogUtils.showAlert(mActivityContext, errorTitle, errorMessage)

            }
        })
    }

    // Walks mImages with its iterator so rows can be removed during the walk. The index is read
    // before removal, so each notifyItemRemoved names the row's position at that moment. For
    // example, deleting A and C from [A,B,C] notifies 0, then 1.
    private fun removeDeletedImages(imagesToDelete: ArrayList<ElabImage>) {
        val iterator = mImages.iterator()
        while (iterator.hasNext()) {
            val image = iterator.next()
            if (imagesToDelete.contains(image)) {
                val index = mImages.indexOf(image)
                iterator.remove()
                mAdapter.notifyItemRemoved(index)
            }
        }

        val snackbarText = mActivityContext.getString(R.string.snackbar_text_images_removed)
        // The snackbar is shown on every call, anchored to this section's itemView.
        Snackbar.make(itemView, snackbarText, Snackbar.LENGTH_SHORT).show()
    }

    /*
        Multi-selection
     */

    // Start the Action Mode for multiple selected images (to be deleted)
    internal fun startMultiSelectMode() {
        mMultiSelectMode = true
        requestActionMode()
        // The date is hidden with INVISIBLE, which keeps its space, while updateSelectionCounter
        // takes over the header text.
        mSectionDate.visibility = View.INVISIBLE

        // Hide standard buttons, show delete selected image button
        mAddImageButton.visibility = View.GONE
        // Only the remove button stays visible while selecting.
        mSectionMenuButton.visibility = View.GONE
        mRemoveImagesButton.visibility = View.VISIBLE
    }

    // Writes the selected count into the section header using the generic_selected_counter format.
    private fun updateSelectionCounter() {
        val counterText = mActivityContext.getString(R.string.generic_selected_counter, mAdapter.getSelectedItemCount())
        mSectionHeader.text = counterText
    }

    private fun exitMultiSelectMode() {
        mMultiSelectMode = false
        // Clearing the selection here means re-entering the mode starts from an empty selection.
        // This runs both when the last image is deselected and after a removal.
        mAdapter.clearSelection()
        dismissActionMode()

        // Reset the section header
        mSectionHeader.text = mSection.sectionHeader
        mSectionDate.visibility = View.VISIBLE

        // Restore menu buttons visibility
        mAddImageButton.visibility = View.VISIBLE
        mSectionMenuButton.visibility = View.VISIBLE
        mRemoveImagesButton.visibility = View.GONE
    }

    // In action mode, the remove button is the only action offered.
    override fun getActionModeButtons(): ArrayList<ImageButton> {
        val buttons = ArrayList<ImageButton>()
        buttons.add(mRemoveImagesButton)
        return buttons
    }

    /*
        Image Adapter
     */
    inner class ImageListAdapter constructor(val imageList: ArrayList<ElabImage>) : RecyclerView.Adapter<ImageViewHolder>() {

        /**
         * Cell size in pixels, set on first use by resolveImageSize and reused afterwards.
         */
        var imageSize: Int? = null
        private val selectedImages = ArrayList<ElabImage>()

        /**
         * Returns the live list, not a copy; callers that keep it past clearSelection must copy it
         * first.
         */
        fun getSelectedItems(): ArrayList<ElabImage> {
            return selectedImages
        }

        fun getSelectedItemCount(): Int {
            return selectedImages.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val inflater = LayoutInflater.from(mActivityContext)
            val imageView = inflater.inflate(R.layout.experiment_section_image, parent, false)

            // Set image size to match optimal size
            imageView.minimumWidth = resolveImageSize()
            imageView.minimumHeight = resolveImageSize()

            return ImageViewHolder(imageView)
        }

        /**
         * Toggles one image in the selection, and removing the last selected image ends
         * multi-select mode. For example, with two selected, deselecting one shows a count of 1
         * and deselecting the other exits the mode.
         */
        internal fun handleSelection(holder: ImageViewHolder, position: Int) {
            // Selection is tracked by ElabImage object through contains and remove, not by
            // position.
            val image = imageList[position]
            if (selectedImages.contains(image)) {
                holder.setSelected(false)
                selectedImages.remove(image)
                updateSelectionCounter()
                if (selectedImages.isEmpty()) {
                    exitMultiSelectMode()
                }
            } else {
                holder.setSelected(true)
                selectedImages.add(image)
                updateSelectionCounter()
            }
        }

        fun clearSelection() {
            selectedImages.clear()
        }

        override fun getItemCount(): Int {
            return imageList.size
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {

            val image = imageList[position]
            // Selection scale is reapplied on every bind because holders are reused for other
            // rows.
            val isSelected = selectedImages.contains(image)

            if (isSelected) {
                holder.setSelected(true)
            } else {
                holder.setSelected(false)
            }

            // A local URI takes precedence, so a freshly added image shows before it is uploaded.
            // Remote images are requested at cell width; for example, a 900 px wide list asks for
            // ?maxWidth=300.
            val imageURL = if (!image.localURL.isNullOrEmpty()) {
                // Use local URL version if available
                image.localURL!!

            } else if (!image.remoteURL.isNullOrEmpty()) {
                // Use optimized (smaller) image from server
                "${image.remoteURL}?maxWidth=${resolveImageSize()}"

            } else {
                // No URL set
                ""
            }

            // The spinner stays visible until Picasso reports success or error, and the load is
            // tagged with TAG.
            holder.progressView.visibility = View.VISIBLE
            Picasso.get()
                .load(imageURL)
                .error(R.drawable.ic_image_broken)
                .fit()
                .centerCrop()
                .tag(TAG)
                .into(holder.imageView, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        holder.progressView.visibility = View.GONE
                    }

                    override fun onError(e: Exception) {
                        Log.e(TAG, "Error occurred while loading image", e)
                        holder.progressView.visibility = View.GONE
                    }

                })
            // The listeners are reassigned on every bind and capture this bind's imageURL.
            holder.imageView.setOnClickListener {

                // The click handlers read holder.adapterPosition at click time instead of the
                // bound position, because rows may shift after binding.
                if (mMultiSelectMode) {
                    // Clicking will mark item as selected/deselected
                    handleSelection(holder, holder.adapterPosition)

                } else {
                    // Start the FullSizeImageActivity with the selected image as extra to display
                    val intent = Intent(mActivityContext, FullSizeImageActivity::class.java)
                    // Strips the maxWidth query so the viewer gets the full-size URL. Local URIs
                    // carry no such suffix and pass through unchanged. The match relies on
                    // resolveImageSize returning the same cached value used when imageURL was
                    // built.
                    val fullSizeUri = imageURL.removeSuffix("?maxWidth=${resolveImageSize()}")
                    intent.putExtra("fullSizeImageUri", fullSizeUri)
                    ContextCompat.startActivity(mActivityContext, intent, null)
                }
            }
            // A long click only starts the mode and selects the row. While the mode is already on
            // it does nothing, but it still consumes the event by returning true.
            holder.imageView.setOnLongClickListener {
                if (!mMultiSelectMode) {
                    startMultiSelectMode()
                    handleSelection(holder, holder.adapterPosition)
                }
                true
            }
        }


        /**
         * The size is computed once, on the first call, from the list's width and then reused; for
         * example, a width of 900 px with 3 per row gives 300.
         */
        internal fun resolveImageSize(): Int {
            if (imageSize == null) {
                // Resolve the optimal size of the image based on the total width and number of images per row
                imageSize = mImageList.width / mMaxImagesPerRow
            }
            return imageSize!!
        }
    }

    // Each cell has an image, a load spinner, an upload progress bar and a retry container, all
    // found in the inflated experiment_section_image layout.
    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView = itemView.findViewById<ImageView>(R.id.imageview_experiment_image)
        val progressView = itemView.findViewById<ProgressBar>(R.id.progressBar_image)
        val uploadProgressView = itemView.findViewById<ProgressBar>(R.id.progressbar_image_upload)
        val retryView = itemView.findViewById<RelativeLayout>(R.id.container_retry_upload)

        // Functions to show upload/fail/success states
        fun onUploadStarted() {
            // INVISIBLE hides retry but keeps its layout space, unlike the GONE used for the
            // upload bar.
            uploadProgressView.visibility = View.VISIBLE
            retryView.visibility = View.INVISIBLE
        }

        fun onUploadProgress(progress: Int) {
            uploadProgressView.progress = progress
        }

        fun onUploadFinish() {
            uploadProgressView.visibility = View.GONE
        }

        /**
         * Shows the retry container and wires its click to a fresh upload of the same row.
         */
        fun onUploadFail(viewHolderAdapterPosition: Int) {
            uploadProgressView.visibility = View.GONE
            retryView.visibility = View.VISIBLE
            retryView.setOnClickListener {
                // A retry re-uploads from the temporary image's localURL at the row's current
                // adapter position.
                val position = adapterPosition
                // NO_POSITION means the row was removed or is not bound to a position; the click
                // is then ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val image = mImages[position]
                val imageURI = Uri.parse(image.localURL)
                // The retry passes the row's current position, so its callbacks use that index
                // rather than the one from the first attempt.
                addImageToSection(imageURI, position)
            }
        }

        /**
         * Selected cells shrink to 80% over 300 ms; deselected cells scale back to full size.
         */
        fun setSelected(selected: Boolean) {
            if (selected) {
                imageView.animate()
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(300)
                    .start()

            } else {
                imageView.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(300)
                    .start()
            }
        }
    }

    // RecyclerView that keeps its parent from intercepting touch down/move events while nested
    class NestedRecyclerView(context: Context) : RecyclerView(context) {

        /**
         * On each DOWN and MOVE the parent is told not to intercept, so the gesture stays with
         * this nested grid. Normal RecyclerView handling still decides the return value.
         */
        override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
            if (e?.action == MotionEvent.ACTION_MOVE || e?.action == MotionEvent.ACTION_DOWN) {
                parent.requestDisallowInterceptTouchEvent(true)
            }
            return super.onInterceptTouchEvent(e)
        }
    }
}
