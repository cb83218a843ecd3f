/*
 * Shows the user's locally stored note pictures in a grid, adds new ones from the camera or a
 * gallery picker, stores each in the content provider, logs it as a recent action and uploads it
 * with per-item progress. Loading goes from onCreate through RetrieveNoteImagesTask, which queries
 * the provider off the main thread, to onNoteImagesRetrieved, which refills mNoteImageShortList.
 * The adapter reads that same list, so every change to it is followed by a matching notify call.
 * Long presses enter a multi-select mode with an action-mode counter and a share intent. When
 * launched for section selection, the grid starts in multi-select and the chosen URIs go to a
 * weakly held listener before the fragment pops its back stack entry. onAttach must set mCtx, and
 * onCreateView must build the views, before onNoteImagesRetrieved and the other view-touching
 * methods can run.
 */
package com.ixrevio.android.listactivities

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixrevio.android.Constants
import com.ixrevio.android.MainActivity
import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.content.ELabContract
import com.ixrevio.android.content.sync.SyncCompleteListener
import com.ixrevio.android.enums.NavigationButtonType
import com.ixrevio.android.inventory.model.NoteImageShort
import com.ixrevio.android.inventory.model.RecentAction
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.net.model.ProgressRequestBody
import com.ixrevio.android.noteimages.NoteImageActivity
import com.ixrevio.android.recyclerviewitemdecorations.PictureListItemDecorations
import com.ixrevio.android.util.FileUtils
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference

import org.joda.time.DateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NoteImagesFragment : Fragment(){

    /**
     * Set in onAttach before onCreate runs. The background task also uses it to reach the content
     * resolver.
     */
    internal lateinit var mCtx: Context
    internal lateinit var mRecyclerView: RecyclerView
    private lateinit var mToolbar: Toolbar
    internal lateinit var mSwipeContainer: SwipeRefreshLayout
    /**
     * The FileProvider URI handed to the camera app for its output. It is kept in saved state so
     * it survives recreation while the camera is in front, and is cleared once the capture result
     * arrives.
     */
    private var lastPictureUri: Uri? = null
    /**
     * Confirms a section selection. It is visible only in section-selection launches and is hidden
     * whenever multi-select is switched off.
     */
    internal lateinit var mAddImageSectionImages : Button
    internal lateinit var mAdapter : NoteImageListAdapter
    private lateinit var mEmptyView : View
    /**
     * Held weakly, so this fragment does not keep the listener alive. If get() returns null, the
     * selected URIs are dropped without notice.
     */
    var noteImageSelectionListener: WeakReference<NoteImageSelectionListener>? = null

    /**
     * The filter and receiver are built in onCreate, registered in onResume and unregistered in
     * onPause, so sync broadcasts are handled only while the fragment is resumed.
     */
    private var filter: IntentFilter? = null
    private var broadcastReceiver: SyncCompleteListener? = null

    /**
     * Non-null while the contextual bar is showing. mActionModeActive is switched by the
     * callback's create and destroy hooks, and the long-press path checks both.
     */
    internal var mActionMode: ActionMode? = null
    internal var mShareIntent: Intent? = null
    internal var mActionModeActive = false
    /**
     * This is the same ArrayList instance the adapter reads, so in-place edits plus notify calls
     * keep the grid consistent. It is saved and restored through the instance-state bundle.
     */
    internal var mNoteImageShortList= ArrayList<NoteImageShort>()

    /**
     * Matched by exact name against the "launchIntentNoteImages" argument. A missing or unknown
     * value makes getLaunchIntent return null, which every caller treats like NORMAL.
     */
    enum class LaunchIntent{
        NORMAL, SELECT_IMAGE_FOR_SECTION
    }
    /**
     * The mode adds no menu items and handles no item clicks. Its only visible effect is the title
     * counter set by updateActionModeSelectionCounter.
     */
    internal val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mActionModeActive = true
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu needed no update.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        // Resets both flags so a later long press can start a fresh mode.
        override fun onDestroyActionMode(mode: ActionMode) {
            mActionMode = null
            mActionModeActive = false
            // in section selection mode the adapter keeps its multi select state
            if (getLaunchIntent() != LaunchIntent.SELECT_IMAGE_FOR_SECTION) {
                // In normal launches this clears the selection and hides the add button. In
                // section selection the choices survive the bar closing.
                mAdapter.setMultiSelectMode(false)
            }
            // Rebinds every holder so each one re-runs setSelected and drops or keeps its tilt to
            // match the selection.
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Sets the title to the selection count and rebuilds mShareIntent from the selected items. For
     * example, with 3 items selected, one of them with an empty pictureURI, the title shows 3 but
     * EXTRA_STREAM carries 2 URIs. The intent is only prepared here, not sent.
     */
    internal fun updateActionModeSelectionCounter(){
        val selectedItemCount = mAdapter.selectedPictures.size
        val ctx = activity
        ctx?.let { mActionMode?.title = it.resources.getString(R.string.generic_selected_counter, selectedItemCount) }
        val pictureUriList = ArrayList<Uri>()
        for(noteImageShort in mAdapter.selectedPictures){
            val stringUri = noteImageShort.pictureURI
            // An empty string would parse to an empty Uri, so it is left out of the share list.
            if(stringUri.isEmpty()) continue
            val pictureUri = Uri.parse(stringUri)
            pictureUriList.add(pictureUri)
        }
        mShareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        mShareIntent?.type = "image/*"
        mShareIntent?.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictureUriList)
    }

    /**
     * Selection is a list of NoteImageShort objects matched with contains and remove, so
     * NoteImageShort's equals decides whether two entries count as the same picture.
     */
    inner class NoteImageListAdapter(private val mCtx: Context,
                               private val noteImageShortList: List<NoteImageShort>) : RecyclerView.Adapter<NoteImageViewHolder>() {
        val fragment get() = this@NoteImagesFragment
        private var mMultiSelectMode = false
        /**
         * Items are kept in tap order, which is the order the add button later hands the URIs to
         * the listener.
         */
        var selectedItemList = ArrayList<NoteImageShort>()

        val selectedPictures: List<NoteImageShort>
            get() = selectedItemList

        /**
         * Toggles membership of the item at that list position. The position must be a valid index
         * into the shared list.
         */
        fun handleMultiSelectModeItemTap(position: Int) {
            val noteImageShort = noteImageShortList[position]
            if (selectedItemList.contains(noteImageShort)) {
                removeFromSelection(position)
            } else {
                addItemToSelection(position)
            }
        }

        /**
         * Turning the mode on leaves the current selection as it is. Turning it off empties it and
         * hides the section add button.
         */
        fun setMultiSelectMode(enable: Boolean) {
            mMultiSelectMode = enable
            if (!enable) {
                selectedItemList.clear()
                mAddImageSectionImages.visibility = View.GONE
            }
        }

        fun multiSelectModeActive(): Boolean {
            return mMultiSelectMode
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteImageViewHolder {
            val view = LayoutInflater
                .from(mCtx)
                .inflate(R.layout.item_note_image, parent, false)
            return NoteImageViewHolder(view)
        }

        private fun addItemToSelection(position: Int) {
            val noteImage = noteImageShortList[position]
            selectedItemList.add(noteImage)
        }

        private fun removeFromSelection(position: Int) {
            val noteImage = noteImageShortList[position]
            selectedItemList.remove(noteImage)
        }

        /**
         * Holders are recycled, so the selection tilt is re-applied on every bind. Otherwise a
         * reused holder would keep the tilt of the item it showed before.
         */
        override fun onBindViewHolder(holder: NoteImageViewHolder, position: Int) {
            val imageView = holder.imageView

            val noteImageShort = noteImageShortList[position]
            if (selectedItemList.contains(noteImageShort)) {
                holder.setSelected(true)
            } else {
                holder.setSelected(false)
            }

            val imageUri = noteImageShortList[position].pictureURI.toString()
            // Caches on disk. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. EXACTLY
            // scales to the view size, EXIF orientation is honoured, and the old bitmap stays
            // visible while the new one loads.
            val options = DisplayImageOptions.Builder().cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true).resetViewBeforeLoading(false).build()

            ImageLoader.getInstance().displayImage(imageUri, imageView, options)

            // Click and long-click listeners are rebuilt on each bind, so the position they
            // capture is the one from this bind.
            holder.imageView.setOnClickListener(
                NoteImageListAdapterOnClick(
                    this,
                    position
                )
            )
            holder.imageView.setOnLongClickListener(
                NoteImageListAdapterOnLongClick(
                    this,
                    position
                )
            )
        }

        override fun getItemCount(): Int {
            return noteImageShortList.size
        }

        /**
         * A plain tap opens the viewer. In multi-select it toggles the item, starts the action
         * mode the first time something is selected, and refreshes the counter and share intent.
         */
        inner class ItemClickListener(private val mAdapter: NoteImageListAdapter, private val position: Int) : View.OnClickListener {

            override fun onClick(view: View) {
                if (!mAdapter.multiSelectModeActive()) {
                    openDisplayPictureActivity(position)
                } else {
                    mAdapter.handleMultiSelectModeItemTap(position)
                    // The mode starts only when none is running, so repeated taps reuse one bar
                    // instead of stacking modes.
                    if (mAdapter.selectedPictures.size > 0 && mActionMode == null) {
                        mActionMode = activity!!.startActionMode(actionModeCallback)
                    }
                    updateActionModeSelectionCounter()
                }
            }
        }

        /**
         * Outside multi-select, a long press selects the item and switches on multi-select with a
         * new action mode. Inside multi-select, a long press opens the viewer instead.
         */
        inner class ItemLongClickListener(private val mAdapter: NoteImageListAdapter, private val position: Int) : View.OnLongClickListener {

            override fun onLongClick(view: View): Boolean {
                if (!mAdapter.multiSelectModeActive()) {
                    mAdapter.handleMultiSelectModeItemTap(position)
                    // Requires both that no mode object exists and that the callback flag is off.
                    // This blocks a second mode while one is still being torn down.
                    if (mAdapter.selectedPictures.size > 0 && mActionMode == null && !mActionModeActive) {
                        mAdapter.setMultiSelectMode(true)
                        mActionMode = activity!!.startActionMode(actionModeCallback)
                    }
                    return true
                } else {
                    // Returning false reports the long press as not consumed.
                    openDisplayPictureActivity(position)
                    return false
                }
            }
        }
    }

    /**
     * Only the list index travels in the intent. The result comes back to onActivityResult under
     * ACTIVITY_REQUEST_VIEW_NOTE_IMAGE, where ACTIVITY_RESULT_CODE_UPDATE_REQUIRED triggers a
     * reload.
     */
    internal fun openDisplayPictureActivity(position: Int) {
        val displayPictureIntent = Intent(mCtx, NoteImageActivity::class.java)
        displayPictureIntent.putExtra("picturePosition", position)
        startActivityForResult(displayPictureIntent, Constants.ACTIVITY_REQUEST_VIEW_NOTE_IMAGE)
    }

    /**
     * Each grid cell has an image, an upload progress bar and a retry overlay. The onUpload*
     * methods switch between these states for one cell.
     */
    inner class NoteImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val fragment get() = this@NoteImagesFragment
        var imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageview_note_image)
        private val progressbar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.progressbar_note_image)
        private val retryView: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.container_retry_upload)

        /* controlling progressbar for uploading images */

        fun onUploadStarted() {
            // A restarted upload hides the retry overlay. INVISIBLE keeps its layout space so the
            // cell does not resize.
            this.progressbar.visibility = View.VISIBLE
            this.retryView.visibility = View.INVISIBLE
        }

        fun onUploadProgress(progress: Int) {
            this.progressbar.progress = progress
        }

        fun onUploadFinish() {
            this.progressbar.visibility = View.GONE
        }

        /**
         * Retry picks the item at the holder's current adapter position from the fragment's list.
         */
        fun onUploadFail(viewHolderAdapterPosition: Int) {
            // A failed upload swaps the progress bar for the retry overlay.
            this.progressbar.visibility = View.GONE
            this.retryView.visibility = View.VISIBLE
            this.retryView.setOnClickListener(NoteImageViewHolderUploadFailClick(this, viewHolderAdapterPosition))
        }

        /**
         * Tilts the image 30 degrees around its centre over 300 ms when selected. When unselected
         * it runs a 0-degree animation, which replaces any earlier tilt.
         */
        fun setSelected(selected: Boolean) {
            // The target angle is scaled by interpolatedTime below. At half time a selected image
            // is at 15 degrees, and at the end at 30.
            val fromDegrees = if (selected) 2 * 15 else 0
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    t.matrix.setRotate(fromDegrees * interpolatedTime, imageView.width / 2f, imageView.height / 2f)
                }
            }
            animation.duration = 300
            // fillAfter keeps the final rotation applied after the animation ends, so the tilt
            // persists as the selection marker.
            animation.fillAfter = true
            imageView.startAnimation(animation)
        }
    }

    /**
     * Restores the pending camera URI and the last list, builds the sync receiver, then starts a
     * fresh load whose result replaces the restored list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(savedInstanceState != null){
            lastPictureUri = savedInstanceState.getParcelable("lastPictureUri")
            mNoteImageShortList = savedInstanceState.getSerializable(BUNDLE_KEY_PICTURE_LIST) as ArrayList<NoteImageShort>
        }
        filter = IntentFilter()
        filter?.addAction("broadcast_elab_sync_finished")
        // When a sync finishes, the spinner stops and the list is reloaded from the provider.
        broadcastReceiver = object: SyncCompleteListener() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                if(action == "broadcast_elab_sync_finished"){
                    mSwipeContainer.isRefreshing = false
                    getNoteImages()
                }
            }
        }
        setHasOptionsMenu(true)
        // The load runs asynchronously. Its result reaches mAdapter and mEmptyView, which
        // onCreateView creates.
        getNoteImages()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_noteimage_list, container, false)
        setUpViews(rootView)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps registrations balanced across each
        // resume and pause.
        activity?.registerReceiver(broadcastReceiver,filter)
        // An exact class comparison, so only a host whose runtime class is MainActivity itself
        // gets the navigation highlight.
        if(activity?.javaClass == MainActivity::class.java){
            val mainActivity: MainActivity = activity as MainActivity
            mainActivity.highlightNavigationButton(NavigationButtonType.MORE)
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(broadcastReceiver)
    }

    override fun onStop() {
        super.onStop()
        // Finishing the mode runs onDestroyActionMode, which clears the selection in normal
        // launches when the fragment leaves the screen.
        mActionMode?.finish()
    }

    /**
     * The list is written as a Serializable ArrayList under the companion key and read back with a
     * cast in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("lastPictureUri", lastPictureUri)
        outState.putSerializable(BUNDLE_KEY_PICTURE_LIST, mNoteImageShortList)
        super.onSaveInstanceState(outState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mCtx = context
    }

    /**
     * The toolbar is set up first because the launch-mode branch below hides its menu items. The
     * recycler view comes before the empty view, and the swipe container comes last.
     */
    private fun setUpViews(view: View){
        setUpToolbar(view)
        mAddImageSectionImages = view.findViewById(R.id.button_add_images_to_section)
        // Collects the selected URIs in tap order, passes them to the listener if it is still
        // reachable, then leaves the selection screen.
        mAddImageSectionImages.setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                val imageUris = ArrayList<String>()
                for(noteImageShort in mAdapter.selectedPictures){
                    imageUris.add(noteImageShort.pictureURI)
                }

                val listener = noteImageSelectionListener?.get()
                listener?.onNoteImagesSelected(imageUris)

                val fragmentManager = fragmentManager
                if(fragmentManager != null) {
                    val backStackName = "selectImagesForSection"
                    // POP_BACK_STACK_INCLUSIVE also removes the "selectImagesForSection" entry
                    // itself, not only the entries above it.
                    fragmentManager.popBackStack(backStackName, POP_BACK_STACK_INCLUSIVE)
                }
            }
        })

        // This compares the enum's name string directly. When there are no arguments the value is
        // null, which matches nothing, so the normal branch runs.
        val launchIntentValue = arguments?.getString("launchIntentNoteImages", "")
        // Section selection only picks from existing pictures, so the camera and device add
        // actions are hidden.
        if(launchIntentValue == LaunchIntent.SELECT_IMAGE_FOR_SECTION.toString()){
            mToolbar.menu.findItem(R.id.action_add_note_image_camera).isVisible = false
            mToolbar.menu.findItem(R.id.action_add_note_image_device).isVisible = false
        }else{
            setHasOptionsMenu(true)
            mAddImageSectionImages.visibility = View.GONE
        }

        setUpRecyclerView(view)
        setUpEmptyView(view)
        mSwipeContainer = view.findViewById(R.id.container_picture_gridview_refresh)
        // A pull asks for a pictures sync; its finished broadcast stops the spinner and reloads
        // the list.
        mSwipeContainer.setOnRefreshListener(NoteImagesFragmentSwipeRefreshListener(this))
    }

    /**
     * Inflates the menu and routes its two add actions through permission checks. The device
     * action leads to the gallery picker and the camera action to image capture.
     */
    private fun setUpToolbar(view:View){
        mToolbar = view.findViewById(R.id.toolbar_note_images)
        mToolbar.inflateMenu(R.menu.menu_note_images)
        // Returns true for every item, including ids not handled here.
        mToolbar.setOnMenuItemClickListener {menuItem ->
            val id = menuItem?.itemId
            when(id){
                (R.id.action_add_note_image_device) ->{
                    checkWritePermission()
                }
                (R.id.action_add_note_image_camera) ->{
                    checkCameraPermission()
                }
            }
            true
        }

        mToolbar.title = mCtx.getString(R.string.title_activity_picture_list)
        mToolbar.setTitleTextColor(ContextCompat.getColor(mCtx, android.R.color.white))
        // Navigation follows the launch mode: section selection pops the same back stack entry as
        // the add button, and other launches go back through the activity.
        mToolbar.setNavigationOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val launchIntent = getLaunchIntent()
                // Leaving this way does not call the selection listener, so the picks are
                // discarded.
                if(launchIntent == LaunchIntent.SELECT_IMAGE_FOR_SECTION) {
                    val fragmentManager = fragmentManager
                    if(fragmentManager != null){
                        val backStackName = "selectImagesForSection"
                        fragmentManager.popBackStack(backStackName, POP_BACK_STACK_INCLUSIVE)
                    }
                }else{
                    activity?.onBackPressed()
                }
            }
        })
    }

    /**
     * Builds the grid on the shared list. Change animations are disabled so the notify calls made
     * when selection changes redraw cells in place instead of cross-fading.
     */
    private fun setUpRecyclerView(view: View){
        mRecyclerView = view.findViewById(R.id.recyclerview_pictures)
        (mRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        mAdapter = NoteImageListAdapter(mCtx, mNoteImageShortList)
        mRecyclerView.adapter = mAdapter
        // The column count comes from the isTab resource, and the item decoration is given the
        // same count so spacing matches the grid.
        if(resources.getBoolean(R.bool.isTab)) {
            mRecyclerView.layoutManager = GridLayoutManager(mCtx, Constants.NUMBER_OF_COLUMNS_TAB)
            mRecyclerView.addItemDecoration(PictureListItemDecorations(Constants.NUMBER_OF_COLUMNS_TAB, Constants.PICTURE_SPACING, true))
        }else{
            mRecyclerView.layoutManager = GridLayoutManager(mCtx, Constants.NUMBER_OF_COLUMNS_PHONE)
            mRecyclerView.addItemDecoration(PictureListItemDecorations(Constants.NUMBER_OF_COLUMNS_PHONE, Constants.PICTURE_SPACING, true))
        }

        // Section-selection launches start directly in multi-select, so taps select items without
        // a long press first.
        if(getLaunchIntent() == LaunchIntent.SELECT_IMAGE_FOR_SECTION)
            mAdapter.setMultiSelectMode(true)
        else
            mAdapter.setMultiSelectMode(false)
    }


    /**
     * Fills in the fixed image and texts of the empty-list view. Whether it shows is decided later
     * by displayEmptyView.
     */
    private fun setUpEmptyView(view: View){
        mEmptyView = view.findViewById(R.id.container_empty_list_view)
        val emptyListImage = mEmptyView.findViewById<ImageView>(R.id.imageview_empty_list_image)
        val emptyListTitle = mEmptyView.findViewById<TextView>(R.id.textview_empty_list_title)
        val emptyListSubtitle = mEmptyView.findViewById<TextView>(R.id.textview_empty_list_subtitle)

        emptyListImage.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_image_gray))
        emptyListTitle.text = resources.getString(R.string.header_empty_picture_list)
        emptyListSubtitle.text = resources.getString(R.string.description_empty_pictures_list)
    }

    private fun displayEmptyView(display: Boolean){
        if(display){
            mEmptyView.visibility = View.VISIBLE
        }else{
            mEmptyView.visibility = View.GONE
        }
    }

    /**
     * Returns null when there are no arguments or when the string is not an enum name.
     */
    internal fun getLaunchIntent(): LaunchIntent? {
        val arguments = arguments
        var launchIntent: LaunchIntent? = null
        arguments?.let {
            // A missing key yields the empty-string default, which valueOf rejects. For example,
            // "" produces a logged warning and null, while "NORMAL" yields NORMAL.
            val launchIntentValue = arguments.getString("launchIntentNoteImages", "")
            try{
                // valueOf is case-sensitive and matches whole names only.
                launchIntent = LaunchIntent.valueOf(launchIntentValue)
            } catch(e: IllegalArgumentException) {
                Log.w(TAG, "Unknown launch intent was passed along: $launchIntentValue")
            }
        }
        return launchIntent
    }

    /**
     * Copies the picked content into a new temp file in 8 KiB chunks. It returns null on any I/O
     * failure, including a missing temp file or a null input stream.
     */
    private fun createTempFileFromURI(uri: Uri): File? {
        val ctx = mCtx
        val copyFile = FileUtils.getNewTempFile(ctx)
        var i: InputStream? = null
        var o: OutputStream? = null
        try {
            val buffer = ByteArray(8 * 1024)
            var read: Int
            if(copyFile == null){
                throw IOException("Failed to create temporary file")
            }
            i = ctx.contentResolver.openInputStream(uri)
            o = FileOutputStream(copyFile)

            if(i == null) throw IOException("Inputstream was null")
            // read returns -1 at end of stream. Each chunk writes only the bytes actually read, so
            // a short final read does not copy stale buffer data.
            while ((i.read(buffer)).also { read = it } != -1) {
                o.write(buffer, 0, read)
            }
            o.flush()
            return copyFile
        } catch (fnfe: FileNotFoundException) {
            Log.e(TAG, "File with uri $uri was not found", fnfe)
            return null
        } catch (ex: IOException) {
            Log.e(TAG, ex.localizedMessage)
            return null
        } finally {
            // Both streams are closed whatever the outcome. A close failure is only logged.
            try {
                i?.close()
                o?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Error occurred while trying to close streams", e)
            }
        }
    }


    /**
     * Receives the selected pictures' URI strings, in the order they were tapped.
     */
    interface NoteImageSelectionListener{
        fun onNoteImagesSelected(noteImageUris: List<String>)
    }

    /**
     * Appends the picture and notifies a single-item insert. For example, with 4 items the new one
     * lands at index 4, and position 4 is reported.
     */
    private fun addNoteImageToList(noteImageShort: NoteImageShort) {
        mNoteImageShortList.add(noteImageShort)
        val indexOfPictureInList = mNoteImageShortList.indexOf(noteImageShort)
        mAdapter.notifyItemRangeInserted(indexOfPictureInList, 1)
    }

    /**
     * Each call starts a new task. Its result is applied on the main thread by onPostExecute.
     */
    private fun getNoteImages() {
        RetrieveNoteImagesTask(this).execute()
    }

    /**
     * Replaces the list's contents in place so the adapter keeps the same list object.
     */
    private fun onNoteImagesRetrieved(noteImageShortList: List<NoteImageShort>) {
        val previousListSize = mNoteImageShortList.size
        mNoteImageShortList.clear()
        // Removal is reported for the old size before the new items are added, so the adapter's
        // count stays in step. For example, 5 old and 3 new items give a removal of 0..5 followed
        // by an insert of 0..3.
        mAdapter.notifyItemRangeRemoved(0, previousListSize)
        mNoteImageShortList.addAll(noteImageShortList)

        // mEmptyView and mAdapter must already exist, so this needs the views built in
        // onCreateView.
        displayEmptyView(mNoteImageShortList.isEmpty())
        mAdapter.notifyItemRangeInserted(0, mNoteImageShortList.size)
    }

    /**
     * Uploads one stored picture and reports progress to the cell at positionInAdapter. Failing to
     * resolve the file, its info or its MIME type only logs a warning and returns, leaving no
     * progress or retry state shown.
     */
    internal fun uploadNoteImage(noteImageShort: NoteImageShort, positionInAdapter: Int){
        val fileUri = Uri.parse(noteImageShort.pictureURI)
        val outputFile = FileUtils.getFileFromContentUri(mCtx, fileUri)
        if(outputFile == null){
            Log.w(TAG, "Failed to create file from uri")
            return
        }
        val fileInfo = FileUtils.getFileInfoFromContentUri(mCtx, fileUri)
        if(fileInfo == null){
            Log.w(TAG, "Could not get file info from uri")
            return
        }
        // The MIME type is looked up from the extension FileUtils extracts from the file name. An
        // extension MimeTypeMap does not know gives null, and the upload is skipped.
        val imageType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            FileUtils.getFileExtension(fileInfo.fileName)
        )
        if(imageType == null){
            Log.w(TAG, "File has unknown mimeType")
            return
        }
        // Progress callbacks are tied to the adapter position at upload time, not to the picture's
        // id.
        val progressRequestBody = ProgressRequestBody(outputFile, imageType, ProgressUploadCallbacks(this, positionInAdapter))

        val noteService = NetworkClient.getNoteService()
        val call = noteService.uploadNoteImage(ELabAccount.getAuthToken(mCtx), imageType, fileInfo.fileName, progressRequestBody)
        // The call is asynchronous. An unsuccessful HTTP status or a null body changes nothing
        // here.
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if(response.isSuccessful){
                    val remotePictureID = response.body()
                    remotePictureID?.let {
                        // Returns null when that position is not currently laid out, for example
                        // when it is scrolled off screen. In that case only the database row is
                        // updated.
                        val holder = mRecyclerView.findViewHolderForAdapterPosition(positionInAdapter)
                        if(holder is NoteImageViewHolder){
                            // hide the progress bar on the main thread
                            val t = Handler(Looper.getMainLooper())
                            t.post(Runnable {
                                holder.onUploadFinish()
                            })
                        }
                        // The row is marked as uploaded whether or not the cell is visible.
                        markNoteImageAsUploaded(noteImageShort.pictureID, remotePictureID)
                    }
                }
            }

            // Transport failures are only logged. This callback does not switch the cell to its
            // retry state.
            override fun onFailure(call: Call<Int>, t: Throwable) {
                Log.w(TAG, "Note image upload failed", t)
            }
        })
    }

    /**
     * Opens a content picker for any image type. The chosen URI arrives under ACTIVITY_PICK_IMAGE.
     */
    private fun showImagePicker(){
        val pictureGalleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        pictureGalleryIntent.type = "image/*"
        startActivityForResult(pictureGalleryIntent, Constants.ACTIVITY_PICK_IMAGE)
    }

    /**
     * The camera writes to a FileProvider URI for a new app-owned file. That URI is kept in
     * lastPictureUri because the stored image is located from it, not from the result intent.
     */
    private fun startImageCapture(){
        val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoFile = FileUtils.getNewPictureFile(mCtx)
        // The provider authority comes from a string resource and must match the FileProvider
        // declared for the app.
        lastPictureUri = FileProvider.getUriForFile(mCtx, mCtx.getString(R.string.file_provider_name), photoFile)
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastPictureUri)
        startActivityForResult(imageCaptureIntent, Constants.ACTIVITY_CAPTURE_IMAGE)
    }

    /**
     * Dispatches on the request code: camera capture, gallery pick, or the return from the picture
     * viewer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.ACTIVITY_CAPTURE_IMAGE) {

            // The URI is read before being cleared, so a result arriving after recreation still
            // uses the value restored from saved state.
            val capturedFileUri = lastPictureUri
            if (resultCode == Activity.RESULT_OK && capturedFileUri != null) {
                storePicture(capturedFileUri)
            }
            // Cleared whatever the outcome, so a later capture never reuses an old target.
            lastPictureUri = null
        } else if(requestCode == Constants.ACTIVITY_PICK_IMAGE){
            if(resultCode == Activity.RESULT_OK && data != null){
                val pickedFileUri = data.data
                if(pickedFileUri == null){
                    Toast.makeText(mCtx,
                        resources.getString(R.string.toast_image_copy_failed),
                        Toast.LENGTH_SHORT).show()
                    return
                }

                // The picked content is copied to a temp file, then to a new picture file, and
                // that copy is what gets stored and uploaded. If the temp copy fails, nothing is
                // stored and no message is shown.
                val tempCopy = createTempFileFromURI(pickedFileUri)
                val copyLocation = FileUtils.getNewPictureFile(mCtx)

                if(tempCopy != null) {
                    try{
                        FileUtils.copy(tempCopy, copyLocation)
                        val fileUri = FileProvider.getUriForFile(mCtx, mCtx.applicationContext.packageName + ".fileprovider", copyLocation)
                        storePicture(fileUri)
                    }catch(e: IOException){
                        Log.e(javaClass.name, "Picture copy failed", e)
                    }finally {
                        // The temp copy is deleted whether or not the second copy succeeded.
                        tempCopy.delete()
                    }
                }
            }
        } else if (requestCode == Constants.ACTIVITY_REQUEST_VIEW_NOTE_IMAGE) {

            // Any other result code from the viewer leaves the list as it is.
            if (resultCode == Constants.ACTIVITY_RESULT_CODE_UPDATE_REQUIRED) {
                val noteImagesTask = RetrieveNoteImagesTask(this)
                noteImagesTask.execute()
            }
        }
    }

    /**
     * Starts image capture directly when the camera permission is already granted. Otherwise the
     * permission is requested and onRequestPermissionsResult continues the flow.
     */
    private fun checkCameraPermission(){
        if (ContextCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf<String>(Manifest.permission.CAMERA), Constants.REQUEST_CAMERA_PERMISSION)
        }else{
            startImageCapture()
        }
    }

    /**
     * Same pattern for storage: open the picker directly, or request the permission first.
     */
    private fun checkWritePermission(){
        if (ContextCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION)
        }else{
            showImagePicker()
        }
    }


    /**
     * Routes permission results by request code to the camera or storage handler.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Empty arrays, for example when the request was interrupted, are ignored.
        if(permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            when (requestCode) {
                Constants.REQUEST_CAMERA_PERMISSION -> {
                    handleCameraPermission(permissions, grantResults)
                }
                Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION -> {
                    handleStoragePermissionResult(permissions, grantResults)
                }
            }
        }
    }

    /**
     * Goes through the results in order. A granted CAMERA entry starts capture and ends the
     * method.
     */
    private fun handleCameraPermission(permissions: Array<out String>, grantResults: IntArray){
        // Dialogs are built before any grant is found, so an earlier denied entry can show its
        // dialog even when a later one is granted.
        permissions.forEachIndexed {i, permission ->
            if(permissions[i] == Manifest.permission.CAMERA && grantResults[i] == PackageManager.PERMISSION_GRANTED){
                startImageCapture()
                // A non-local return out of the inline forEachIndexed, so no further entries are
                // checked.
                return
            } else {
                // When the system would not show a rationale, for example after "don't ask again",
                // the dialog points the user to the app's settings page. It can be closed only
                // through its buttons.
                if (!shouldShowRequestPermissionRationale(permission)) {
                    val builder = AlertDialog.Builder(mCtx)
                    builder.setTitle(R.string.dialog_title_permission_denied)
                        .setMessage(resources.getString(R.string.dialog_message_camera_permission_request, resources.getString(R.string.app_name)))
                        .setPositiveButton(R.string.settings,
                            DialogInterface.OnClickListener { dialog, which ->
                                val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.fromParts("package", mCtx.packageName, null)
                                startActivityForResult(intent, 1000)
                                dialog.dismiss()
                            })
                        .setNegativeButton(R.string.understood,
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .setCancelable(false).show()
                }
            }
        }

    }

    /**
     * Same flow as the camera handler, but it checks only the grant result, not which permission
     * it belongs to.
     */
    private fun handleStoragePermissionResult(permissions: Array<out String>, grantResults: IntArray){
        permissions.forEachIndexed {i, permission ->
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                showImagePicker()
                return
            }else{
                // Denied without rationale: offers the app settings page, just as for the camera.
                if(!shouldShowRequestPermissionRationale(permission)){
                    val builder = AlertDialog.Builder(mCtx)
                    builder.setTitle(R.string.dialog_title_permission_denied)
                        .setMessage(resources.getString(R.string.dialog_message_storage_permission_request,
                            resources.getString(R.string.app_name)))
                        .setPositiveButton(R.string.settings,
                            DialogInterface.OnClickListener { dialog, which ->
                                val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.fromParts("package", mCtx.packageName, null)
                                startActivityForResult(intent, 1001)
                                dialog.dismiss()
                            })
                        .setNegativeButton(R.string.understood,
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() });
                    builder.setCancelable(false).show();
                }
            }
        }
    }

    /**
     * Inserts a provider row for the picture. If the insert returns a URI, it records the recent
     * action, appends the item and starts its upload. The empty view is refreshed either way.
     */
    private fun storePicture(pictFileUri: Uri) {
        val resolver = mCtx.contentResolver
        val values = ContentValues()

        // localUpdated=1 marks the row as not yet uploaded. markNoteImageAsUploaded later sets it
        // back to 0.
        values.put("created", System.currentTimeMillis())
        values.put("_data", pictFileUri.toString())
        values.put("localUpdated", 1)
        // A null result means the row was not created, so the rest of the flow is skipped.
        val uri = resolver.insert(ELabContract.Picture.getContentUri(), values)

        uri?.let{
            saveAction(pictFileUri.toString())

            val id = ContentUris.parseId(it)
            addNoteImageToList(NoteImageShort(id, pictFileUri.toString()))
            // Depends on addNoteImageToList having just appended. The new item is the last one,
            // and its index is its adapter position.
            uploadNoteImage(mNoteImageShortList.last(), mNoteImageShortList.size - 1)
        }
        // After the first successful add to an empty list, this hides the empty view.
        displayEmptyView(mNoteImageShortList.isEmpty())
    }

    /**
     * Stores the server id on the local row and clears its pending-upload flag.
     */
    private fun markNoteImageAsUploaded(noteImageID: Long, remoteNoteID: Int){
        val resolver = mCtx.contentResolver
        val uri = ContentUris.withAppendedId(ELabContract.Picture.getContentUri(), noteImageID)
        val values = ContentValues()
        values.put("remoteID", remoteNoteID)
        values.put("localUpdated", 0)

        val updateCount = resolver.update(uri, values, null, null)
        // Exactly one row is expected for a single id. Zero or several rows are only logged.
        if(updateCount != 1){
            Log.w(TAG, "Failed to mark NoteImage with ID $noteImageID as uploaded")
        }
    }

    /**
     * Records an IMAGE_ADDED entry for the recent-actions list, with the picture URI string as its
     * content.
     */
    private fun saveAction(filePath: String) {
        val contentResolver = mCtx.contentResolver
        val values = ContentValues()
        values.put("actionType", RecentAction.ActionType.IMAGE_ADDED.toString())
        // Joda's DateTime.toString gives an ISO-8601 timestamp with the local offset.
        values.put("timeOfAction", DateTime().toString())
        values.put("itemContent", filePath)

        // The insert result is not checked, so a failed insert goes unreported.
        contentResolver.insert(ELabContract.RecentAction.getContentUri(), values)
    }

    companion object {
        /**
         * TAG is shared by all log calls here and in the task.
         */
        const val TAG = "PictureList"
        private const val BUNDLE_KEY_PICTURE_LIST = "bundle_key_pictures"

        /**
         * Holds the fragment directly and reads mCtx from it on the background thread. Results are
         * delivered through onNoteImagesRetrieved.
         */
        class RetrieveNoteImagesTask(private val noteImagesFragment: NoteImagesFragment) : AsyncTask<Void, Void, List<NoteImageShort>>() {

            override fun doInBackground(vararg params: Void): List<NoteImageShort> {
                // Rows are read in ascending creation order, so pictures added later append to the
                // end in the same order a reload would produce.
                val NoteImageShortList = ArrayList<NoteImageShort>()
                val cursor = noteImagesFragment.mCtx.contentResolver.query(ELabContract.Picture.getContentUri(),
                    arrayOf("_id", "_data"),
                    "localDeleted=0", null,
                    "created asc")
                // A null cursor yields an empty list, which clears the grid and shows the empty
                // view.
                cursor?.let {
                    while (it.moveToNext()) {
                        val stringPictureID = it.getString(cursor.getColumnIndex("_id"))
                        // A row whose id does not parse, or whose fields throw the caught
                        // exceptions, is logged and skipped. The remaining rows still load.
                        try {
                            val pictureID = java.lang.Long.parseLong(stringPictureID)
                            val pictureURI = it.getString(cursor.getColumnIndex("_data"))
                            NoteImageShortList.add(NoteImageShort(pictureID, pictureURI))
                        } catch (nfe: NumberFormatException) {
                            Log.e(TAG, "Invalid pictureID", nfe)
                        } catch (npe: NullPointerException) {
                            Log.e(TAG, "Invalid pictureURI", npe)
                        }

                    }
                    it.close()
                }
                // Returned on the background thread and handed to onPostExecute on the main
                // thread.
                return NoteImageShortList
            }

            /**
             * Runs on the main thread, where the shared list and adapter may be changed.
             */
            override fun onPostExecute(noteImageShortList: List<NoteImageShort>) {
                super.onPostExecute(noteImageShortList)
                noteImagesFragment.onNoteImagesRetrieved(noteImageShortList)
            }
        }
    }
}
