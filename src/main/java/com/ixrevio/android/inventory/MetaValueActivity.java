/*
 * Shows one metadata value of a sample as a two-item list: a coloured header with the sample name
 * and metadata key, then the value text. The sample and metadata entry come from the saved state
 * or the launching intent's extras. The value comes from the saved state or is fetched over the
 * network. The parent activity supplies the list view, the progress bar and the error dialog that
 * closes the screen.
 */
package com.ixrevio.android.inventory;

import android.os.Bundle;
import android.view.View;

import com.ixrevio.android.R;
import com.ixrevio.android.inventory.model.MetaString;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.ixrevio.android.util.ColorUtils;
import com.ixrevio.android.widget.sectionedlist.BaseListItem;
import com.ixrevio.android.widget.sectionedlist.HeaderTwoLineListItem;
import com.ixrevio.android.widget.sectionedlist.MultiLineListItem;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaValueActivity extends MetaValueListActivity {

	public static final String KEY_SAMPLE = "sample";
	public static final String KEY_META = "meta";
	private static final String KEY_VALUE = "value";

	private Sample sample;
	private MetaString meta;
	private String value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All three keys must be present to restore. Because the value is saved even when still
		// null, a rotation before the download finishes restores a null value, so the code below
		// starts the fetch again.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_SAMPLE)
				&& savedInstanceState.containsKey(KEY_META)
				&& savedInstanceState.containsKey(KEY_VALUE)) {
			sample = (Sample) savedInstanceState.getSerializable(KEY_SAMPLE);
			meta = (MetaString) savedInstanceState.getSerializable(KEY_META);
			value = savedInstanceState.getString(KEY_VALUE);
		}

		if (sample != null && meta != null && value != null) {
			buildSampleValueList(value);
		} else {
			// With no usable saved state, the sample and metadata entry must arrive as
			// serializable extras; if either is missing, nothing loads and the list stays empty.
			Bundle args = getIntent().getExtras();
			if (args != null) {
				sample = (Sample) args.getSerializable(KEY_SAMPLE);
				meta = (MetaString) args.getSerializable(KEY_META);
				if (sample != null && meta != null) {
					loadDataForMeta(sample.getSampleID(), meta);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The value is written even if null, so containsKey for the value key can succeed while
		// the restored value is still null.
		if (sample != null && meta != null) {
			outState.putSerializable(KEY_SAMPLE, sample);
			outState.putSerializable(KEY_META, meta);
			outState.putString(KEY_VALUE, value);
		}
	}

	/**
	 * Shows the progress bar, then requests the value for this sample and metadata ID; every
	 * response path below hides the bar again.
	 */
	private void loadDataForMeta(int sampleID, MetaString metaString) {
		progressBar.setVisibility(View.VISIBLE);
		ELabRestClient.getSampleMetaValue(this, sampleID,
				metaString.getSampleMetaID(), new CustomJsonHttpResponseHandler(this) {
					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						// The maximum is reset only when the reported total changes, then the bar
						// moves to the byte count written so far.
						if (progressBar.getMax() != totalSize) {
							progressBar.setMax((int) (totalSize));
						}
						progressBar.setProgress((int) (bytesWritten));
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							ELabRestClient.checkStatusCode(response);
							onLoadSuccess(response);
						} catch (HttpResponseException e) {
							// A 403 status gets a permission message with no title, because the
							// one-argument overload passes -1 for the title.
							if (e.getStatus() == 403) {
								showFailureDialogAndFinish(R.string.dialog_message_sample_permission_denied_error);
							} else {
								showFailureDialogAndFinish(R.string.dialog_message_unknown_sample_error);
							}
						} catch (Exception e) {
							showFailureDialogAndFinish(R.string.dialog_title_download_sample_error, R.string.error_connection_error);
						} finally {
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						progressBar.setVisibility(View.GONE);
						showFailureDialogAndFinish(R.string.dialog_title_download_sample_error, R.string.error_connection_error);
					}
				});
	}

	private void onLoadSuccess(JSONObject response) throws JSONException {
		// Stores the value before building the list, so it survives in saved state from now on.
		this.value = response.getString("data");
		buildSampleValueList(value);
	}

	/**
	 * Replaces the whole adapter, so each call rebuilds the list from scratch.
	 */
	private void buildSampleValueList(String value) {
		List<BaseListItem> items = new ArrayList<BaseListItem>();
		buildSampleValueItems(items, value);
		SectionedListAdapter adapter = new SectionedListAdapter(this, items);
		listView.setAdapter(adapter);
	}

	private void buildSampleValueItems(List<BaseListItem> items, String value) {
		// Dereferences sample, meta and the sample type, so callers call this only after both
		// fields are set.
		HeaderTwoLineListItem sampleItem = new HeaderTwoLineListItem(
				sample.getName(), meta.getKey());
		sampleItem.setBackgroundColor(ColorUtils.colorFromHexString(sample
				.getSampleType().getBackgroundColor()));
		sampleItem.setForegroundColor(ColorUtils.colorFromHexString(sample
				.getSampleType().getForegroundColor()));
		items.add(sampleItem);
		MultiLineListItem metaValueItem = new MultiLineListItem(value);
		items.add(metaValueItem);
	}
}
