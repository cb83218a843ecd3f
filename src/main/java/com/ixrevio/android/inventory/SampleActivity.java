/*
 * Shows one inventory sample as a sectioned list and offers actions on it. onCreate takes the
 * Sample from saved state, from a serialized intent extra, or by fetching it by ID over the
 * network. buildSampleList then sets the banners and the bottom toolbar and fills a
 * SectionedListAdapter whose rows carry their own click actions. The move, quantity and archive
 * actions each write a recent-action row through the content provider, and a finished move or
 * quantity change fetches the sample again. The shared field mSample must be set before any
 * toolbar button or action handler runs, because those handlers read it directly.
 */
package com.ixrevio.android.inventory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixrevio.android.Constants;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.ScanActivity;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.experimentbrowser.ExperimentBrowserActivity;
import com.ixrevio.android.inventory.model.BarcodeType;
import com.ixrevio.android.inventory.model.ExperimentData;
import com.ixrevio.android.inventory.model.Location;
import com.ixrevio.android.inventory.model.Meta;
import com.ixrevio.android.inventory.model.MetaFile;
import com.ixrevio.android.inventory.model.MetaSampleLink;
import com.ixrevio.android.inventory.model.MetaString;
import com.ixrevio.android.inventory.model.RecentAction;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.inventory.model.SampleSeries;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.util.ColorUtils;
import com.ixrevio.android.util.DateUtils;
import com.ixrevio.android.util.DialogUtils;
import com.ixrevio.android.util.FileDownloader;
import com.ixrevio.android.util.NetUtils;
import com.ixrevio.android.widget.sectionedlist.BaseListItem;
import com.ixrevio.android.widget.sectionedlist.HeaderListItem;
import com.ixrevio.android.widget.sectionedlist.OneLineDisclosureListItem;
import com.ixrevio.android.widget.sectionedlist.SectionListItem;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter;
import com.ixrevio.android.widget.sectionedlist.TwoLineDisclosureListItem;
import com.ixrevio.android.widget.sectionedlist.TwoLineIconListItem;
import com.ixrevio.android.widget.sectionedlist.TwoLineListItem;
import com.ixrevio.android.widget.sectionedlist.UnspecifiedListItem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the scanner callback through saveScannedBarcode and as the quantity fragment's listener
 * through onQuantityChange.
 */
public class SampleActivity extends AppCompatActivity
		implements ScanActivity.ScannerCallback, SampleQuantityFragment.SampleQuantityListener {

	private static final String TAG = "SampleActivity";

	private ListView mLv;
	private Button mSampleSeriesButton;
	private TextView mExpiredSampleHeader;
	private TextView mArchivedSampleHeader;
	private Toolbar mSampleActionsToolbar;
	/**
	 * Set only after a move succeeds, so the next onResume fetches fresh sample data.
	 */
	private boolean needsUpdate = false;
	/**
	 * The sample currently shown. Each successful fetch replaces it, and it is serialized into the
	 * instance state.
	 */
	private Sample mSample;
	/**
	 * Holds the activity itself, so anonymous callbacks can use it where "this" would mean the
	 * callback.
	 */
	private Context mCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
		setContentView(R.layout.activity_sample_view);
		mLv = findViewById(R.id.listview_sample_sheet);
		// Each row handles its own click. Entries that are not BaseListItem are ignored.
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Object details = mLv.getItemAtPosition(position);
				if (details instanceof BaseListItem) {
					BaseListItem item = (BaseListItem) details;
					item.executeClickAction();
				}
			}
		});
		TextView mActivityTitle = findViewById(R.id.textview_inventory_title);
		mActivityTitle.setText(R.string.title_activity_sample);
		mSampleSeriesButton = findViewById(R.id.button_sample_series_header);
		mExpiredSampleHeader = findViewById(R.id.textview_expired_sample_header);
		mArchivedSampleHeader = findViewById(R.id.textview_archived_sample_header);
		mSampleActionsToolbar = findViewById(R.id.toolbar_bottom);

		// Restoring from saved state first means a recreated activity, for example after rotation,
		// shows the sample without a network call.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("sampleInstance")) {
				mSample = (Sample) savedInstanceState.getSerializable("sampleInstance");
			}
		}
		if (mSample == null) {
			Intent i = getIntent();
			// Defaults to -1 when the extra is absent. That value is only used when no serialized
			// sample was passed either.
			int sampleID = i.getIntExtra("sampleID", -1);
			mSample = (Sample) i.getSerializableExtra("sampleSerialized");
			if (mSample == null) {
				// No serialized sample was passed, so retrieve it by ID
				getSampleByID(sampleID);
			} else {
				buildSampleList(mSample);
			}
		} else {
			buildSampleList(mSample);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needsUpdate) {
			// needsUpdate is only set in onActivityResult after a move started from the toolbar,
			// and that move needed mSample, so mSample is set here.
			getSampleByID(mSample.getSampleID());
		}
	}

	/**
	 * Chooses the bottom toolbar layout from the intentSelectSample extra. It is called from
	 * showArchivedHeaderIfNeeded right after removeAllViews, so each rebuild inflates exactly one
	 * layout into the toolbar.
	 */
	private void configureActionsToolbar(){
		Intent intent = getIntent();
		Boolean isLaunchedWithSampleSelectToolbar = intent.getBooleanExtra("intentSelectSample", false);
		// In select mode, "select sample" returns mSample as the activity result and closes the
		// screen.
		if (isLaunchedWithSampleSelectToolbar) {
			LayoutInflater.from(this).inflate(R.layout.toolbar_sample_sheet_select, mSampleActionsToolbar, true);
			Button selectSampleButton = findViewById(R.id.button_select_sample_section);
			selectSampleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent();
					i.putExtra("resultIntentSelectedSample", mSample);
					setResult(RESULT_OK, i);
					finish();
				}
			});
			// A series ID of 0 means the sample has no series, so the series-select button stays
			// in its layout-defined state. Otherwise it is shown and returns the fetched series.
			if (mSample.getSeriesID() != 0) {
				Button selectSeriesButton = findViewById(R.id.button_select_series_section);
				selectSeriesButton.setVisibility(View.VISIBLE);
				selectSeriesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getSeriesForSection(mSample.getSeriesID());
					}
				});
			}
		} else {
			LayoutInflater.from(this).inflate(R.layout.toolbar_sample_sheet_default, mSampleActionsToolbar, true);
		}
	}

	private void getSampleByID(int sampleID) {
		// The comma-separated value is passed as the third argument of the service call together
		// with the auth token and ID.
		String emptyRequest = "experiments,location,meta,quantity,experimentData";
		Call<Sample> request = NetworkClient.getSampleService()
				.getSampleByID(ELabAccount.getAuthToken(mCtx), sampleID, emptyRequest);
		// Runs asynchronously. On success with a body it rebuilds the list and, if the screen was
		// opened from a barcode scan, records the scan. A success with a null body changes nothing
		// on screen.
		request.enqueue(new Callback<Sample>() {
			@Override
			public void onResponse(Call<Sample> call, Response<Sample> response) {
				if (response.isSuccessful()) {
					mSample = response.body();
					if (mSample != null) {
						buildSampleList(mSample);
						boolean obtainedViaBarcode = getIntent().getBooleanExtra("obtainedViaBarcode", false);
						if (obtainedViaBarcode) {
							saveScannedBarcode(BarcodeType.SAMPLE, mSample);
						}
					}
				} else {
					// Error codes go through handleResponse with shouldFinish true, so the screen
					// closes once the dialog is confirmed.
					handleResponse(response.code(), true);
				}
			}

			@Override
			public void onFailure(Call<Sample> call, Throwable t) {
				Log.e("SampleActivity", "Failed to get Sample", t);
				String errorTitle = NetUtils.generateRequestErrorTitle(mCtx, t);
				String errorMessage = NetUtils.generateRequestErrorMessage(mCtx, t);
				showFailureDialog(errorTitle, errorMessage, true);
			}
		});
	}

	/**
	 * Fetches the series with its location and returns it as the activity result. Both an error
	 * response and a network failure only show an alert and keep the activity open.
	 */
	private void getSeriesForSection(final int seriesID){
		Call<SampleSeries> request = NetworkClient.getSampleService().getSampleSeriesByID(
				ELabAccount.getAuthToken(mCtx), seriesID, "location");
		request.enqueue(new Callback<SampleSeries>() {
			@Override
			public void onResponse(Call<SampleSeries> call, Response<SampleSeries> response) {
				SampleSeries receivedSeries = response.body();
				if (response.isSuccessful() && receivedSeries != null) {
					Intent i = new Intent();
					i.putExtra("resultIntentSelectedSeries", receivedSeries);
					setResult(RESULT_OK, i);
					finish();
				} else {
					DialogUtils.Companion.showAlert(mCtx,
							getString(R.string.alert_title_get_series_samples_section_fail),
							getString(R.string.alert_message_get_series_samples_section_fail));
				}
			}

			@Override
			public void onFailure(Call<SampleSeries> call, Throwable t) {
				Log.e(TAG, "Error occurred while retrieving series with ID " + seriesID, t);
				DialogUtils.Companion.showAlert(mCtx,
						getString(R.string.alert_title_get_series_samples_section_fail),
						getString(R.string.alert_message_get_series_samples_section_fail));
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The sample is stored as Serializable under the same key onCreate reads back.
		if (mSample != null) {
			outState.putSerializable("sampleInstance", mSample);
		}
	}

	/**
	 * Banners and toolbar are set before the adapter is replaced. The whole adapter is rebuilt on
	 * every call, so a refetch shows only the new data.
	 */
	private void buildSampleList(Sample sample) {
		List<BaseListItem> eList = new ArrayList<>();
		showExpiredHeaderIfNeeded(sample);
		showArchivedHeaderIfNeeded(sample);
		// A series ID of 0 hides the series header button and makes it unclickable.
		showSeriesHeader(sample.getSeriesID() == 0 ? false : true);
		buildSampleListItems(eList, sample);
		SectionedListAdapter adapter = new SectionedListAdapter(this, eList);
		mLv.setAdapter(adapter);
	}

	/**
	 * The expired banner appears only when an expiration exists, lies before today and the sample
	 * is not archived. An archived sample shows the archived banner instead.
	 */
	private void showExpiredHeaderIfNeeded(Sample sample) {
		Date expirationDate = sample.getExpiration();
		Boolean isArchived = sample.getArchived();
		if (expirationDate != null
				&& DateUtils.isBeforeToday(expirationDate)
				&& !isArchived) {
			mExpiredSampleHeader.setVisibility(View.VISIBLE);
		} else {
			mExpiredSampleHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * An archived sample hides the bottom action toolbar entirely and shows the archived banner. A
	 * non-archived sample shows the toolbar and hides the banner.
	 */
	private void showArchivedHeaderIfNeeded(Sample sample) {

		Boolean isArchived = sample.getArchived();
		if (isArchived) {
			mSampleActionsToolbar.setVisibility(View.GONE);
			mArchivedSampleHeader.setVisibility(View.VISIBLE);
		} else {
			mSampleActionsToolbar.setVisibility(View.VISIBLE);
			mArchivedSampleHeader.setVisibility(View.GONE);
		}
		// Inflation attaches to mSampleActionsToolbar, so any earlier copy of the toolbar layout
		// is removed first.
		mSampleActionsToolbar.removeAllViews();
		configureActionsToolbar();
		showSeriesHeader(sample.getSeriesID() == 0 ? false : true);
	}

	private void showSeriesHeader(boolean b) {
		if (b) {
			mSampleSeriesButton.setVisibility(View.VISIBLE);
		} else {
			mSampleSeriesButton.setVisibility(View.GONE);
		}
		// Clickability follows visibility, so a hidden header cannot fire
		// handleSampleSeriesHeaderClick.
		mSampleSeriesButton.setClickable(b);
	}

	/**
	 * Takes a View, which matches a layout onClick handler. FLAG_ACTIVITY_CLEAR_TOP removes
	 * activities above an existing MainActivity instead of stacking a new one.
	 */
	public void inventoryFinished(View view) {
		finish();
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
	}

	/**
	 * Opens the series screen with the current sample's series ID. The header is only clickable
	 * when that ID is nonzero.
	 */
	public void handleSampleSeriesHeaderClick(View view) {
		Intent i = new Intent(this, SampleSeriesActivity.class);
		i.putExtra("sampleSeriesID", mSample.getSeriesID());
		startActivity(i);
		overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
	}

	/**
	 * Starts the scanner in move mode with the sample attached. FLAG_ACTIVITY_NO_HISTORY keeps the
	 * scanner out of the back stack, and the outcome arrives in onActivityResult under
	 * ACTIVITY_REQUEST_MOVE.
	 */
	public void onMoveClick(View view) {
		Intent scanIntent = new Intent(SampleActivity.this, ScanActivity.class);
		scanIntent.putExtra("movableObject", mSample);
		scanIntent.putExtra("pref_scan_mode", Constants.PREF_SCAN_MODE_MOVE);
		scanIntent.setFlags(scanIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(scanIntent, Constants.ACTIVITY_REQUEST_MOVE);
	}

	/**
	 * The listener is assigned to the fragment's field directly and the sample goes in as an
	 * argument.
	 */
	public void onQuantityClick(View view) {
		FragmentManager fm = getSupportFragmentManager();
		SampleQuantityFragment sampleQuantityFragment = new SampleQuantityFragment();
		sampleQuantityFragment.mSampleQuantityListener = this;
		Bundle args = new Bundle();
		args.putSerializable("sampleSerialized", mSample);
		sampleQuantityFragment.setArguments(args);
		// Tablets show the fragment as a dialog. Other devices add it over android.R.id.content on
		// the back stack, so Back removes it.
		if (getResources().getBoolean(R.bool.isTab)) {
			sampleQuantityFragment.show(fm, "SampleQuantityFragment");
		} else {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(android.R.id.content, sampleQuantityFragment).addToBackStack("SampleQuantityFragment").commit();
		}
	}

	/**
	 * Archiving runs only after the user confirms with "yes". "No" just dismisses the dialog.
	 */
	public void onArchiveClick(View view) {
		Drawable drawable = ContextCompat.getDrawable(mCtx, R.drawable.ic_sample_white);
		new AlertDialog.Builder(SampleActivity.this)
				.setTitle(getResources().getString(R.string.dialog_confirm_title_archive_sample))
				.setMessage(getResources().getString(R.string.dialog_confirm_message_archive_sample))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						archiveSample();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setIcon(drawable)
				.show();
	}

	/**
	 * On success it shows a toast, sets ACTIVITY_RESULT_CODE_UPDATE_REQUIRED so the caller can
	 * refresh, records the action and finishes. The action is written before finish while mSample
	 * is still available.
	 */
	private void archiveSample() {
		Call<ResponseBody> request = NetworkClient.getSampleService()
				.archiveSample(ELabAccount.getAuthToken(mCtx), mSample.getSampleID());
		request.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.isSuccessful()) {
					Toast.makeText(mCtx, getResources().getString(R.string.toast_message_sample_archived),
							Toast.LENGTH_SHORT).show();
					setResult(Constants.ACTIVITY_RESULT_CODE_UPDATE_REQUIRED);
					saveSampleArchivingAsAction();
					finish();
				} else {
					// shouldFinish is false here, so a refused archive leaves the sample screen
					// open. A network failure, by contrast, closes it.
					handleResponse(response.code(), false);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				String errorTitle = NetUtils.generateRequestErrorTitle(mCtx, t);
				String errorMessage = NetUtils.generateRequestErrorMessage(mCtx, t);
				showFailureDialog(errorTitle, errorMessage, true);
			}
		});
	}

	/**
	 * Fills the list in a fixed order: a header coloured from the sample type's hex colours, then
	 * the information, storage, specifications and experiment data sections. Each section is a
	 * SectionListItem title followed by its rows.
	 */
	private void buildSampleListItems(List<BaseListItem> eList, Sample sample) {

		HeaderListItem headerItem = new HeaderListItem(sample.getName());
		int bg = ColorUtils.colorFromHexString(sample.getSampleType().getBackgroundColor());
		int fg = ColorUtils.colorFromHexString(sample.getSampleType().getForegroundColor());
		headerItem.setBackgroundColor(bg);
		headerItem.setForegroundColor(fg);
		eList.add(headerItem);
		SectionListItem infoSectionItem = new SectionListItem(
				getResources().getString(R.string.section_information, sample.getSampleType().getName()));
		eList.add(infoSectionItem);
		List<BaseListItem> infoList = addSampleInfo(sample);
		eList.addAll(infoList);
		SectionListItem storageSectionItem = new SectionListItem(
				getResources().getString(R.string.section_storage_information));
		eList.add(storageSectionItem);
		List<BaseListItem> storageList = addSampleStorageInfo(sample);
		eList.addAll(storageList);
		SectionListItem specSectionItem = new SectionListItem(
				getResources().getString(R.string.section_specifications, sample.getSampleType().getName()));
		eList.add(specSectionItem);
		List<BaseListItem> specList = addSampleSectionSpecs(sample);
		eList.addAll(specList);
		SectionListItem experimentDataSectionItem = new SectionListItem(
				getResources().getString(R.string.section_experiment_data));
		eList.add(experimentDataSectionItem);
		List<BaseListItem> experimentDataList = addExperimentData(sample);
		eList.addAll(experimentDataList);
	}

	/**
	 * The owner row is always present. The description, note and quantity rows appear only when
	 * non-null and non-empty, and expiration only when set.
	 */
	private List<BaseListItem> addSampleInfo(Sample sample) {
		List<BaseListItem> list = new ArrayList<>();
		TwoLineListItem ownerItem = new TwoLineListItem(getResources().getString(R.string.row_owner),
				sample.getOwner());
		list.add(ownerItem);
		String description = sample.getDescription();
		String note = sample.getNote();
		String quantity = sample.getQuantity();
		Date expiration = sample.getExpiration();
		if (description != null && !description.isEmpty()) {
			TwoLineListItem descriptionItem = new TwoLineListItem(
					getResources().getString(R.string.row_description), description);
			list.add(descriptionItem);
		}
		if (note != null && !note.isEmpty()) {
			TwoLineListItem noteItem = new TwoLineListItem(getResources().getString(R.string.row_note), note);
			list.add(noteItem);
		}
		if (quantity != null && !quantity.isEmpty()) {
			TwoLineListItem quantityItem = new TwoLineListItem(getResources().getString(R.string.row_quantity),
					quantity);
			list.add(quantityItem);
		}
		if (expiration != null) {
			// The Date is wrapped in a Joda DateTime and rendered in the account's preferred date
			// format.
			DateTime expDateTime = new DateTime(expiration);
			String expDateStr = DateUtils.getLocalDateStringInPreferredFormat(expDateTime,
					ELabAccount.getPreferredDateFormat(mCtx));
			TwoLineListItem expirationItem = new TwoLineListItem(
					getResources().getString(R.string.row_expiration), expDateStr);
			list.add(expirationItem);
		}
		return list;
	}

	/**
	 * The location row appears only when a location exists. The storage date row is always added,
	 * with an empty value when the creation date is null.
	 */
	private List<BaseListItem> addSampleStorageInfo(Sample sample) {
		List<BaseListItem> list = new ArrayList<>();
		final Location location = sample.getLocation();
		if (location != null) {
			String locationString = location.toString();

			String position = location.getPositionName();

			// A non-empty position is appended after a dash. For example, location "Freezer A"
			// with position "B3" gives "Freezer A - B3".
			if (!position.isEmpty()) {
				locationString = locationString.concat(" - " + position);
			}
			TwoLineDisclosureListItem locationItem = new TwoLineDisclosureListItem(
					getResources().getString(R.string.row_location), locationString);
			// Tapping the location opens the storage layer that holds the sample, identified by
			// the location's storage layer ID.
			locationItem.setClickAction(new BaseListItem.Action() {
				@Override
				public void execute() {
					Intent intent = new Intent(SampleActivity.this, StorageLayerActivity.class);
					intent.putExtra("storageLayerID", location.getStorageLayerID());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
				}
			});
			list.add(locationItem);
		}
		Date storedDate = sample.getCreated();
		if (storedDate == null) {
			TwoLineListItem storedItem = new TwoLineListItem(
					getResources().getString(R.string.row_storage_date), "");
			list.add(storedItem);
		} else {
			DateTime storedDTime = new DateTime(storedDate);
			String date = DateUtils.getLocalDateStringInPreferredFormat(storedDTime,
					ELabAccount.getPreferredDateFormat(mCtx));
			String time = DateUtils.getLocalTimeStringInPreferredFormat(storedDTime,
					ELabAccount.getPreferredTimeFormat(mCtx));
			TwoLineListItem storedItem = new TwoLineListItem(getResources().getString(R.string.row_storage_date),
					date + " " + time);
			list.add(storedItem);
		}
		return list;
	}

	/**
	 * Dispatches each meta entry by its subtype. Entries of any other subtype add nothing. A null
	 * or empty meta list yields one UnspecifiedListItem with its default text, but a non-empty
	 * list whose entries all add nothing leaves the section with no rows.
	 */
	private List<BaseListItem> addSampleSectionSpecs(final Sample sample) {
		List<BaseListItem> list = new ArrayList<>();
		List<Meta> metaList = sample.getMeta();
		if (metaList != null && !metaList.isEmpty()) {
			for (Meta m : sample.getMeta()) {
				if (m instanceof MetaString) {
					MetaString meta = (MetaString) m;
					buildMetaStringItems(list, sample, meta);
				} else if (m instanceof MetaSampleLink) {
					MetaSampleLink meta = (MetaSampleLink) m;
					buildMetaSampleLinkItems(list, sample, meta);
				} else if (m instanceof MetaFile) {
					MetaFile meta = (MetaFile) m;
					buildMetaFileItems(list, sample, meta);
				}
			}
		} else {
			UnspecifiedListItem noDataItem = new UnspecifiedListItem();
			list.add(noDataItem);
		}
		return list;
	}

	/**
	 * Input entries come first and output entries second. The "none" placeholder appears only when
	 * neither list adds a row.
	 */
	private List<BaseListItem> addExperimentData(final Sample sample) {
		List<BaseListItem> list = new ArrayList<>();
		List<ExperimentData> input = sample.getExperimentData();
		List<ExperimentData> output = sample.getOutputExperimentData();
		if (input != null && !input.isEmpty()) {
			addExperimentDataList(input, list);
		}
		if (output != null && !output.isEmpty()) {
			addExperimentDataList(output, list);
		}
		if (list.size() == 0) {
			UnspecifiedListItem noDataItem = new UnspecifiedListItem(getResources().getString(R.string.none));
			list.add(noDataItem);
		}
		return list;
	}

	/**
	 * Each experiment becomes one disclosure row. Its ID and name are copied into final locals so
	 * the click action can use them later.
	 */
	private void addExperimentDataList(List<ExperimentData> experimentList, List<BaseListItem> itemList) {
		for (final ExperimentData experiment : experimentList) {
			final int experimentID = experiment.getExperimentID();
			final String experimentName = experiment.getExperimentName();
			OneLineDisclosureListItem experimentItem = new OneLineDisclosureListItem(experimentName);
			// Rows open the experiment browser only when the isElabInventory resource is false.
			// Otherwise they are shown but do nothing on tap.
			if (!getResources().getBoolean(R.bool.isElabInventory)) {
				experimentItem.setClickAction(new BaseListItem.Action() {
					@Override
					public void execute() {
						Intent i = new Intent(mCtx, ExperimentBrowserActivity.class);
						i.putExtra("experimentID", experimentID);
						i.putExtra("experimentName", experimentName);
						startActivity(i);
					}
				});
			}
			itemList.add(experimentItem);
		}
	}

	private void buildMetaStringItems(List<BaseListItem> list, final Sample sample, final MetaString meta) {
		// A truncated value is not shown inline. The row opens MetaValueActivity with the sample
		// and the meta entry instead.
		if (meta.isTruncated()) {
			OneLineDisclosureListItem item = new OneLineDisclosureListItem(meta.getKey());
			item.setClickAction(new BaseListItem.Action() {
				@Override
				public void execute() {
					Intent intent = new Intent(SampleActivity.this, MetaValueActivity.class);
					intent.putExtra("sample", sample);
					intent.putExtra("meta", meta);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
				}
			});
			list.add(item);
		} else if (meta.getValue() != null && !meta.getValue().isEmpty()) {
			TwoLineListItem item = new TwoLineListItem(meta.getKey(), meta.getValue());
			list.add(item);
		}
	}

	private void buildMetaSampleLinkItems(List<BaseListItem> list, final Sample sample,
			final MetaSampleLink meta) {
		// A null sample list adds no row for this meta.
		if (meta.getSamples() == null) {
			return;
		}
		// Exactly one linked sample shows its name and opens another SampleActivity by ID, which
		// then fetches that sample over the network. Zero or several links fall through to the
		// single-line row that opens MetaSampleLinkActivity.
		if (meta.getSamples().size() == 1) {
			final MetaSampleLink.SampleLink sampleLink = meta.getSamples().get(0);
			TwoLineDisclosureListItem item = new TwoLineDisclosureListItem(meta.getKey(), sampleLink.getName());
			item.setClickAction(new BaseListItem.Action() {
				@Override
				public void execute() {
					Intent i = new Intent(SampleActivity.this, SampleActivity.class);
					i.putExtra("sampleID", sampleLink.getSampleID());
					startActivity(i);
					overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
				}
			});
			list.add(item);
		} else {
			OneLineDisclosureListItem item = new OneLineDisclosureListItem(meta.getKey());
			item.setClickAction(new BaseListItem.Action() {
				@Override
				public void execute() {
					Intent i = new Intent(SampleActivity.this, MetaSampleLinkActivity.class);
					i.putExtra("sample", sample);
					i.putExtra("meta", meta);
					startActivity(i);
					overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
				}
			});
			list.add(item);
		}
	}

	private void buildMetaFileItems(List<BaseListItem> list, final Sample sample,
			final MetaFile meta) {
		// A null file list adds no row. With exactly one file the row downloads it directly;
		// otherwise the row opens MetaFileLinkActivity.
		if (meta.getFiles() == null) {
			return;
		}
		if (meta.getFiles().size() == 1) {
			final MetaFile.FileLink fileLink = meta.getFiles().get(0);
			TwoLineIconListItem item = new TwoLineIconListItem(meta.getKey(), fileLink.getName());
			item.setIcon(R.drawable.ic_action_attachment);
			// The group ID is read from default preferences when the list is built, falling back
			// to -1, and the click action captures that value.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
			final int groupID = sp.getInt("primaryGroupID", -1);
			item.setClickAction(new BaseListItem.Action() {
				@Override
				public void execute() {
					downloadFile(groupID, fileLink);
				}
			});
			list.add(item);
		} else {
			TwoLineIconListItem item = new TwoLineIconListItem(meta.getKey(),
					getResources().getString(R.string.section_multiple_files_attached));
			item.setClickAction(new BaseListItem.Action() {
				@Override
				public void execute() {
					Intent intent = new Intent(SampleActivity.this, MetaFileLinkActivity.class);
					intent.putExtra("sample", sample);
					intent.putExtra("meta", meta);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
				}
			});
			list.add(item);
		}
	}

	/**
	 * Builds the file URL from the API base constant. For example, group 12 and file 345 give the
	 * base followed by "groups/12/files/345/". The request carries the bearer token, and
	 * FileDownloader saves the file under the link's name.
	 */
	private void downloadFile(final int groupID, final MetaFile.FileLink fileLink) {
		String url = Constants.EU_CLOUD_API_V1_URL
				+ "groups/"
				+ groupID
				+ "/files/"
				+ fileLink.getFileID()
				+ "/";
		Header[] headers = new Header[2];
		headers[0] = new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(mCtx));
		headers[1] = new BasicHeader("Content-Type", "application/json; charset=utf-8");
		FileDownloader.getInstance().startGetRequestDownload(mCtx, url, fileLink.getName(), headers, null);
	}

	/**
	 * Finishes without calling super. The exit animation depends on the activityLaunchedFromRoot
	 * extra: a bottom slide when launched from the root, a right slide otherwise.
	 */
	@Override
	public void onBackPressed() {
		finish();
		boolean isRoot = getIntent().getBooleanExtra("activityLaunchedFromRoot", false);
		if (isRoot) {
			overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
		} else {
			overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_exit_right);
		}
	}

	/**
	 * Posts the dialog to the UI thread. Codes 403 and 404 both produce the permission-denied
	 * message; any other code gets the generic error.
	 */
	private void handleResponse(final int responseCode, final boolean shouldFinish) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				String errorTitle;
				String errorMessage;
				switch (responseCode) {
					case 403:
					case 404:
						errorTitle = getResources().getString(R.string.dialog_title_permission_denied);
						errorMessage = getResources().getString(
								R.string.dialog_message_sample_permission_denied_error);
						break;
					default:
						errorTitle = getResources().getString(R.string.dialog_title_generic_error);
						errorMessage = getResources().getString(R.string.error_message_unexpected_error);
				}
				showFailureDialog(errorTitle, errorMessage, shouldFinish);
			}
		});
	}

	/**
	 * The OK button dismisses the dialog and closes the activity only when shouldFinish is true. A
	 * failed sample fetch therefore never leaves an empty screen open.
	 */
	private void showFailureDialog(String title, String message, final boolean shouldFinish) {
		new AlertDialog.Builder(mCtx)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.ic_elab)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (shouldFinish) {
							finish();
						}
					}
				})
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful move is handled. The refetch is deferred to onResume through
		// needsUpdate, because onResume runs after onActivityResult when returning to this
		// activity.
		if (requestCode == Constants.ACTIVITY_REQUEST_MOVE) {
			if (resultCode == Constants.ACTIVITY_RESULT_CODE_SUCCESS) {
				saveSampleMoveAsAction();
				needsUpdate = true;
			}
		}
	}

	/**
	 * The object is cast to Sample, so callers must pass one. Older rows for the same sample are
	 * deleted first, so the stored scans keep a single row per sample carrying the newest UTC
	 * timestamp in ISO-8601 form.
	 */
	@Override
	public void saveScannedBarcode(BarcodeType barcodeType, Object object) {
		ContentResolver resolver = getContentResolver();
		DateTime now = new DateTime(DateTimeZone.UTC);
		String dateString = now.toString(ISODateTimeFormat.dateTime());
		ContentValues values = new ContentValues();
		Sample sample = (Sample) object;

		// we will make sure duplicate scans are deleted (if there are any)
		removeDuplicateScannedSamples(sample.getSampleID());

		values.put("barcode_ID", sample.getSampleID());
		values.put("barcode_type", BarcodeType.SAMPLE.getScope());
		values.put("name", sample.getName());
		values.put("device_type", sample.getSampleType().getName());
		// Stores an empty barcode string; the sample is identified by barcode_ID and the sample
		// scope.
		values.put("barcode", "");
		values.put("date_added", dateString);
		Uri newUri = resolver.insert(ELabContract.ScannedBarcode.getContentUri(), values);
		if (newUri != null) {
			Log.i(TAG, "Barcode stored in DB");
		}
	}

	/**
	 * Deletes rows with this barcode_ID that have the sample barcode type.
	 */
	private void removeDuplicateScannedSamples(int sampleID) {
		// Matches on both the ID and the sample scope, so rows of other barcode types that share
		// the same ID are kept.
		ContentResolver resolver = getContentResolver();
		String selection = "barcode_ID=? AND barcode_type=?";
		String[] selectionArgs = new String[]{String.valueOf(sampleID),
				String.valueOf(BarcodeType.SAMPLE.getScope())};
		int rowsDeleted = resolver.delete(ELabContract.ScannedBarcode.getContentUri(), selection, selectionArgs);
		if (rowsDeleted > 0) {
			Log.i(TAG, rowsDeleted + " duplicate barcodes removed from database");
		}
	}

	@Override
	public void onQuantityChange() {
		saveQuantityChangeAsAction();
		if (mSample != null) {
			getSampleByID(mSample.getSampleID());
		}
		Toast.makeText(mCtx, getResources().getString(R.string.title_sample_quantity_changed, mSample.getName()),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Stores the action type, the current time from DateTime.toString and the content as
	 * "ID;name". For example, sample 42 named "Buffer" gives "42;Buffer".
	 */
	private void saveSampleArchivingAsAction() {
		ContentResolver resolver = mCtx.getContentResolver();
		ContentValues recentActionItem = new ContentValues();
		recentActionItem.put("actionType", RecentAction.ActionType.SAMPLE_ARCHIVED.toString());
		recentActionItem.put("timeOfAction", new DateTime().toString());
		recentActionItem.put("itemContent", String.valueOf(mSample.getSampleID()) + ";" + mSample.getName());
		resolver.insert(ELabContract.RecentAction.getContentUri(), recentActionItem);
	}

	/**
	 * Same row layout as the archive record, tagged SAMPLE_MOVED. It is called from
	 * onActivityResult before the refetch replaces mSample.
	 */
	private void saveSampleMoveAsAction() {
		ContentResolver resolver = mCtx.getContentResolver();
		ContentValues recentActionItem = new ContentValues();
		recentActionItem.put("actionType",
				RecentAction.ActionType.SAMPLE_MOVED.toString());
		recentActionItem.put("timeOfAction",
				new DateTime().toString());
		recentActionItem.put("itemContent",
				String.valueOf(mSample.getSampleID()) + ";" + mSample.getName());
		resolver.insert(ELabContract.RecentAction.getContentUri(), recentActionItem);
	}

	/**
	 * Same row layout, tagged SAMPLE_QUANTITY_CHANGED. It runs before the refetch, so it records
	 * the name currently held in mSample.
	 */
	private void saveQuantityChangeAsAction() {
		ContentResolver resolver = mCtx.getContentResolver();
		ContentValues recentActionItem = new ContentValues();
		recentActionItem.put("actionType",
				RecentAction.ActionType.SAMPLE_QUANTITY_CHANGED.toString());
		recentActionItem.put("timeOfAction",
				new DateTime().toString());
		recentActionItem.put("itemContent",
				String.valueOf(mSample.getSampleID()) + ";" + mSample.getName());
		resolver.insert(ELabContract.RecentAction.getContentUri(), recentActionItem);
	}
}
