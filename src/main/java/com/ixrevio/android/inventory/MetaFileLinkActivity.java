/*
 * Lists the files attached to one file-type metadata field of a sample and downloads a file when
 * its row is tapped. onCreate reads the Sample and MetaFile from the intent extras under
 * KEY_SAMPLE and KEY_META, and the list stays empty if either is missing. buildFileItems adds a
 * header in the sample type's colours and then one row per file link, and the adapter is set on
 * the inherited listView. A tap builds an authenticated GET request for that file and hands it to
 * the shared FileDownloader.
 */
package com.ixrevio.android.inventory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.inventory.model.MetaFile;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.util.ColorUtils;
import com.ixrevio.android.util.FileDownloader;
import com.ixrevio.android.widget.sectionedlist.BaseListItem;
import com.ixrevio.android.widget.sectionedlist.HeaderTwoLineListItem;
import com.ixrevio.android.widget.sectionedlist.OneLineIconListItem;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

public class MetaFileLinkActivity extends MetaValueListActivity {

    public static final String KEY_SAMPLE = "sample";
    public static final String KEY_META = "meta";

    Context mCtx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Sample sample = (Sample) bundle.getSerializable(KEY_SAMPLE);
            MetaFile metaFile = (MetaFile) bundle.getSerializable(KEY_META);
            if (sample != null && metaFile != null) {
                buildFileList(sample, metaFile);
            }
        }
    }

    private void buildFileList(Sample sample, MetaFile metaFile) {
        ArrayList<BaseListItem> items = new ArrayList<>();
        buildFileItems(items, sample, metaFile);

        SectionedListAdapter adapter = new SectionedListAdapter(this, items);
        listView.setAdapter(adapter);
    }

    private void buildFileItems(List<BaseListItem> list, Sample sample, final MetaFile metaFile) {
        // The header shows the sample name and the metadata key; its colours are parsed from the
        // sample type's hex strings.
        HeaderTwoLineListItem header = new HeaderTwoLineListItem(sample.getName(), metaFile.getKey());
        int sampleBackgroundColor = ColorUtils.colorFromHexString(sample.getSampleType().getBackgroundColor());
        header.setBackgroundColor(sampleBackgroundColor);
        int sampleForegroundColor = ColorUtils.colorFromHexString(sample.getSampleType().getForegroundColor());
        header.setForegroundColor(sampleForegroundColor);
        list.add(header);

        OneLineIconListItem item;
        for (final MetaFile.FileLink fileLink : metaFile.getFiles()) {
            item = new OneLineIconListItem(fileLink.getName());
            item.setIcon(R.drawable.ic_action_attachment);
            // The primary group ID is read while the list is built and captured by each row's
            // action, so changing the preference later does not affect rows already shown; -1 is
            // used when none is stored.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
            final int primaryGroupID = preferences.getInt("primaryGroupID", -1);
            item.setClickAction(new BaseListItem.Action() {
                @Override
                public void execute() {
                    downloadFile(primaryGroupID, fileLink);
                }
            });
            list.add(item);
        }
    }

    private void downloadFile(int primaryGroupID, MetaFile.FileLink fileLink) {
        // Example: group 7 and file 42 give the base URL followed by groups/7/files/42/. The
        // bearer token is fetched at tap time, not when the list is built.
        String url = Constants.EU_CLOUD_API_V1_URL + "groups/" + primaryGroupID + "/files/" + fileLink.getFileID() + "/";
        Header[] headers = {
                new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(mCtx)),
                new BasicHeader("Content-Type", "application/json; charset=utf-8")};
        FileDownloader fileDownloader = FileDownloader.getInstance();
        fileDownloader.startGetRequestDownload(mCtx, url, fileLink.getName(), headers, null);
    }
}
