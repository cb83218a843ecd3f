/*
 * Shows the sections of one experiment. It reads the experiment ID and name from the launching
 * intent, titles the toolbar and registers the two layout fragments as section data listeners. It
 * then loads the sections from the experiment service. The results of each network call (the full
 * list, a newly created section or an archived section) are sent to every entry in
 * sectionDataListeners, in the order they were registered. A saved flag skips the reload after
 * recreation, because both fragments are retained. The activity also closes the drawer on
 * navigation, handles storage permission requests from sections and relays activity results to a
 * weakly held listener.
 */
package com.ixrevio.android.experimentbrowser

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.ixrevio.android.R
import com.ixrevio.android.account.ELabAccount
import com.ixrevio.android.experimentbrowser.interfaces.SectionDataListener
import com.ixrevio.android.experimentbrowser.interfaces.SectionNavigationListener
import com.ixrevio.android.experimentbrowser.sections.BaseSectionViewHolder
import com.ixrevio.android.inventory.model.ExperimentSection
import com.ixrevio.android.net.NetworkClient
import com.ixrevio.android.net.exceptions.HttpResponseException
import com.ixrevio.android.net.model.PagedResponse
import com.ixrevio.android.util.DialogUtils
import com.ixrevio.android.util.NetUtils

import java.lang.ref.WeakReference

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity where experiments are browsed.
 *
 * The actual experiment data is displayed in two fragments [SectionListFragment] &
 * [SectionContainerFragment]. This activity contains logic common to both of these fragments.
 */
class ExperimentBrowserActivity : AppCompatActivity(),
        BaseSectionViewHolder.SectionDeletionListener,
        AddSectionDialog.OnSectionCreatedListener, SectionNavigationListener  {

    /**
     * Assigned at the start of onCreate; the network callbacks use it for strings and dialogs, so
     * it must be set before any request is sent.
     */
    private lateinit var mCtx: Context
    /**
     * Checked for null before every use, so a layout without the drawer still works; navigation
     * and section creation then just skip closing it.
     */
    private var mDrawerLayout: DrawerLayout? = null

    /**
     * Whether the sections have already been passed to the fragments; if so they are not
     * reloaded when the activity is recreated.
     */
    private var mSectionsPassedToFragments: Boolean = false

    /**
     * Fragment representing list of experiment sections.
     */
    private lateinit var mSectionListFragment: SectionListFragment

    /**
     * Fragment representing the active experiment section.
     */
    private lateinit var mSectionContainer: SectionContainerFragment

    /**
     * Filled by setUpFragments with the list fragment first and the container second; every
     * callback notifies them in that order.
     */
    val sectionDataListeners: ArrayList<SectionDataListener> = ArrayList()

    /**
     * Holds -1 if the intent lacks the extra, and 0 before onCreate runs; the private setter means
     * only onCreate assigns it.
     */
    var experimentID: Int = 0
        private set

    // Listener receiving forwarded activity results.
    var mActivityResultListener: WeakReference<ActivityResultListener>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_experiment_browser)
        // On first launch the bundle is null, so the flag stays false and the sections are
        // requested.
        savedInstanceState?.let {
            mSectionsPassedToFragments  = it.getBoolean(SECTIONS_PASSED_TO_FRAGS, false)
        }

        mCtx = this@ExperimentBrowserActivity

        // A missing extra yields -1, which is sent to the API unchanged.
        experimentID = intent.getIntExtra(EXPERIMENT_ID, -1)

        val experimentName = intent.getStringExtra(EXPERIMENT_NAME) ?: ""

        findViewById<Toolbar>(R.id.toolbar_experiment_activity).apply {
            title = experimentName
            setTitleTextColor(ContextCompat.getColor(mCtx, android.R.color.white))
            // The navigation icon finishes the activity instead of navigating up.
            setNavigationOnClickListener { finish() }
        }

        // Must run before the request, so both fragments are in sectionDataListeners when the
        // response arrives.
        setUpFragments()

        // If the first request failed, or had not finished before recreation, the flag is still
        // false and the load is repeated.
        if(!mSectionsPassedToFragments){
            getExperimentSections() // reload the sections from API.
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SECTIONS_PASSED_TO_FRAGS, mSectionsPassedToFragments)
    }

    private fun setUpFragments(){
        mDrawerLayout = findViewById(R.id.drawerLayout_experiment_browser)

        // The cast throws if the layout holds no fragment with this ID or a fragment of another
        // type.
        mSectionListFragment  = supportFragmentManager.findFragmentById(R.id.fragment_section_list) as SectionListFragment
        // Retained fragments survive configuration changes with their data, which is why
        // recreation can skip the reload.
        mSectionListFragment.retainInstance = true
        sectionDataListeners.add(mSectionListFragment)

        mSectionContainer     = supportFragmentManager.findFragmentById(R.id.fragment_section_container) as SectionContainerFragment
        mSectionContainer.retainInstance = true
        sectionDataListeners.add(mSectionContainer)

        // Held weakly so the fragment does not keep this activity alive; this activity's
        // navigateToSection only closes the drawer.
        mSectionListFragment.mSectionNavigationListeners.add(WeakReference(this))
        mSectionListFragment.mSectionNavigationListeners.add(WeakReference(mSectionContainer))
    }

    /**
     * Loads sections from the API.
     */
    private fun getExperimentSections() {
        val elnServices = NetworkClient.getExperimentService()
        val authHeader = ELabAccount.getAuthToken(this@ExperimentBrowserActivity)

        elnServices.getExperimentSections(authHeader, experimentID)
                .enqueue(object : Callback<PagedResponse<ArrayList<ExperimentSection>>> {
                    override fun onResponse(call: Call<PagedResponse<ArrayList<ExperimentSection>>>?, response: Response<PagedResponse<ArrayList<ExperimentSection>>>?) {

                        // Every failure path throws HttpResponseException, so one catch block
                        // builds the dialog; status 0 marks a null response or a missing body.
                        try {
                            if (response == null) {
                                throw HttpResponseException(0)
                            }
                            if (!response.isSuccessful) {
                                throw HttpResponseException(response.code())
                            }

                            // A null body or null data is treated as status 0 rather than as an
                            // empty list.
                            val sections = response.body()?.data
                                    ?: throw HttpResponseException(0)

                            // Sort the sections by their order.
                            if (sections.size > 1) {
                                // Sorts in place, so every listener gets the same list; for
                                // example, orders 3, 1, 2 become 1, 2, 3.
                                sections.sortBy { it.order }
                            }

                            for (listener in sectionDataListeners) {
                                listener.onSectionsRetrieved(sections)
                            }

                            // Set only after all listeners have received the list;
                            // onSaveInstanceState persists it.
                            mSectionsPassedToFragments = true

                        } catch (exc: HttpResponseException) {
                            Log.e(TAG, "Failed to get experiment sections", exc)

                            val title: String
                            val message: String

                            // A 403 gets permission-specific text; any other status, such as 500
                            // or 0, gets its text from NetUtils.
                            if(exc.status == 403) {
                                title = getString(R.string.dialog_title_permission_denied)
                                message = getString(R.string.alert_message_no_sections_permission_denied)
                            } else {
                                title = NetUtils.generateRequestErrorTitle(mCtx, exc)
                                message = NetUtils.generateRequestErrorMessage(mCtx, exc)
                            }
                            // The dialog's action finishes the activity, so a failed load closes
                            // the browser.
                            DialogUtils.showAlertWithAction(mCtx,
                                    title,
                                    message,
                                    { finish() })
                        }
                    }

                    // Reached when no HTTP response arrived at all; it shows the same dialog and
                    // also finishes.
                    override fun onFailure(call: Call<PagedResponse<ArrayList<ExperimentSection>>>?, t: Throwable?) {
                        Log.e(TAG, "Failed to get sections: ${t?.message}")

                        val title = NetUtils.generateRequestErrorTitle(mCtx, t)
                        val message = NetUtils.generateRequestErrorMessage(mCtx, t)

                        DialogUtils.showAlertWithAction(mCtx,
                                title,
                                message,
                                { finish() })
                    }
                })
    }

    /**
     * Gets a specific section based on given id.
     */
    private fun getSection(expJournalID: Int) {
        // Fetches the complete section by its journal ID after creation, so listeners get the full
        // object and not just the ID.
        val elnService = NetworkClient.getExperimentService()
        val authHeader = ELabAccount.getAuthToken(mCtx)

        elnService.getExperimentSection(authHeader, expJournalID).enqueue(object : Callback<ExperimentSection> {

            override fun onResponse(call: Call<ExperimentSection>, response: Response<ExperimentSection>) {
                val responseBody = response.body()

                // Failures here are only logged; no dialog is shown and the listeners are not
                // told.
                if (response.isSuccessful && responseBody != null) {
                    for (listener in sectionDataListeners) {
                        listener.onSectionAdded(responseBody)
                    }
                } else {
                    Log.e(TAG, "Failed to get newly created section, response HTTP code: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<ExperimentSection>, t: Throwable) {
                Log.e(TAG, "Failed to get newly created section", t)
            }
        })
    }

    /**
     * Archives a section through the network service.
     *
     * @param section Section to be 'removed'.
     */
    private fun removeSection(section : ExperimentSection){

        val elnService = NetworkClient.getExperimentService()
        val authHeader = ELabAccount.getAuthToken(this@ExperimentBrowserActivity)

        // The section is archived on the server; listeners remove it only after a successful
        // response.
        elnService.archiveExperimentSection(authHeader, section.expJournalID).enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // Notify listeners of the change.
                    for (listener in sectionDataListeners) {
                        listener.onSectionRemoved(section)
                    }

                } else { // If the deletion request somehow fails.

                    val title = getString(R.string.alert_title_experiment_section_delete_fail)
                    val message: String

                    // A 403 gets a forbidden-specific message; every other status gets the generic
                    // unexpected-error text.
                    if(response.code() == 403){
                        message = getString(R.string.alert_message_experiment_section_delete_fail_forbidden)
                    } else {
                        message = getString(R.string.error_message_unexpected_error)
                    }

                    // Unlike a network failure, an HTTP error leaves the activity open.
                    DialogUtils.showAlert(mCtx, title, message)
                }
            }

            // A network failure while archiving finishes the activity after the dialog.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "Failed to delete section", t)

                val title = NetUtils.generateRequestErrorTitle(mCtx, t)
                val message = NetUtils.generateRequestErrorMessage(mCtx, t)

                DialogUtils.showAlertWithAction(mCtx,
                                                title,
                                                message,
                                                { finish() })
            }
        })
    }

    /**
     * Called by section view holders; the deletion is delegated to removeSection.
     */
    override fun onSectionDeleteRequest(section: ExperimentSection) {
        removeSection(section)
    }

    /**
     * The position is not used here; this only closes the drawer if it is open.
     */
    override fun navigateToSection(position: Int){
        // close drawer when an item clicked
        if(mDrawerLayout != null && mDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout!!.closeDrawer(GravityCompat.START)
        }
    }

    override fun onSectionPermissionRequest(permission: String) {
        // Only WRITE_EXTERNAL_STORAGE is handled; any other permission is logged and ignored.
        if(permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            requestWriteExtStoragePermission()
        } else {
            Log.w(TAG, "Irrelevant permission requested: $permission")
        }
    }

    private fun requestWriteExtStoragePermission(){
        val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE

        // True after the user has denied the permission without choosing not to be asked again;
        // the dialog then sends them to the system settings.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // The app name is passed twice because the format string takes two arguments.
            val message = resources.getString(R.string.dialog_message_write_storage_permission_request, resources.getString(R.string.app_name), resources.getString(R.string.app_name))

            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.dialog_title_permission_denied)
                    .setMessage(message)
                    .setPositiveButton(R.string.settings) { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // The package URI makes the settings screen open this app's details page.
                        val uri = Uri.fromParts("package", this.packageName, null)
                        intent.data = uri

                        // The user's return from settings arrives in onActivityResult with this
                        // request code.
                        this.startActivityForResult(intent, ACTIVITY_REQ_CODE_SYSTEM_SETTINGS)
                    }
                    .setNegativeButton(R.string.understood) { dialog, _ -> dialog?.dismiss() }
                    .setCancelable(false)
                    .show()
        } else {
            // The grant result arrives in onRequestPermissionsResult with
            // SECTION_READ_WRITE_PERMISSIONS as its request code.
            ActivityCompat.requestPermissions(this, arrayOf(permission), SECTION_READ_WRITE_PERMISSIONS)
        }
    }

    /**
     * Fetches the new section so listeners receive it, then closes the drawer with animation.
     */
    override fun onSectionCreated(expJournalID: Int) {
        getSection(expJournalID)

        if(mDrawerLayout != null) {
            mDrawerLayout!!.closeDrawer(GravityCompat.START, true)
        }
    }

    /**
     * Implemented by whatever object wants the results of activities started here, such as the
     * settings screen.
     */
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Relay function forwarding activity result to dynamically defined listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Once a reference is set, super is skipped even if the referent has been collected, in
        // which case the result is dropped.
        if(mActivityResultListener != null) {
            val listener = mActivityResultListener!!.get()

            if(listener != null) {
                listener.onActivityResult(requestCode, resultCode, data)
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        const val TAG               = "ExperimentBrowser"
        /**
         * Intent extra keys read in onCreate for the experiment ID and name.
         */
        private const val EXPERIMENT_ID     = "experimentID"
        private const val EXPERIMENT_NAME   = "experimentName"

        private const val SECTION_READ_WRITE_PERMISSIONS = 1001

        /**
         * Bundle key that carries mSectionsPassedToFragments across recreation.
         */
        private const val SECTIONS_PASSED_TO_FRAGS = "passedSectionsToFrags"

        private const val ACTIVITY_REQ_CODE_SYSTEM_SETTINGS = 1001
    }

}
