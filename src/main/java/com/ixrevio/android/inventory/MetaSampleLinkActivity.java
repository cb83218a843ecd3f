/*
 * Lists the samples linked by one sample-link metadata field and opens a linked sample's screen
 * when its row is tapped. onCreate reads the Sample and MetaSampleLink from the intent extras and
 * builds the list only when both are present. The first item is a header with the sample name and
 * field key in the sample type's colours, followed by one disclosure row per linked sample, and
 * the adapter goes onto the inherited listView.
 */
package com.ixrevio.android.inventory;

import android.content.Intent;
import android.os.Bundle;

import com.ixrevio.android.inventory.model.MetaSampleLink;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.util.ColorUtils;
import com.ixrevio.android.widget.sectionedlist.BaseListItem;
import com.ixrevio.android.widget.sectionedlist.HeaderTwoLineListItem;
import com.ixrevio.android.widget.sectionedlist.OneLineDisclosureListItem;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MetaSampleLinkActivity extends MetaValueListActivity {

    public static final String KEY_SAMPLE = "sample";
    public static final String KEY_META = "meta";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent parentIntent = getIntent();
        if (parentIntent != null) {
            // Both values are read from the same extras bundle; nothing is built when either of
            // them is null.
            Sample sample = (Sample) parentIntent.getExtras().getSerializable(KEY_SAMPLE);
            MetaSampleLink metaSampleLink = (MetaSampleLink) parentIntent.getExtras().getSerializable(KEY_META);
            if (sample != null && metaSampleLink != null) {
                buildSampleLinkList(sample, metaSampleLink);
            }
        }
    }

    private void buildSampleLinkList(Sample sample, MetaSampleLink metaSampleLink) {
        ArrayList<BaseListItem> items = new ArrayList<>();
        buildSampleLinkItems(items, sample, metaSampleLink);

        SectionedListAdapter adapter = new SectionedListAdapter(this, items);
        listView.setAdapter(adapter);
    }

    private void buildSampleLinkItems(List<BaseListItem> list, Sample sample, final MetaSampleLink metaLink) {
        HeaderTwoLineListItem header = new HeaderTwoLineListItem(sample.getName(), metaLink.getKey());
        int sampleBackgroundColor = ColorUtils.colorFromHexString(sample.getSampleType().getBackgroundColor());
        header.setBackgroundColor(sampleBackgroundColor);
        int sampleForegroundColor = ColorUtils.colorFromHexString(sample.getSampleType().getForegroundColor());
        header.setForegroundColor(sampleForegroundColor);
        list.add(header);

        OneLineDisclosureListItem item;
        // Each row's action captures its own link, so a tap opens SampleActivity with that link's
        // sample ID under the sampleID extra, the same extra InventoryListFragment sends.
        for (final MetaSampleLink.SampleLink link : metaLink.getSamples()) {
            item = new OneLineDisclosureListItem(link.getName());
            item.setClickAction(new BaseListItem.Action() {
                @Override
                public void execute() {
                    Intent sampleIntent = new Intent(MetaSampleLinkActivity.this, SampleActivity.class);
                    sampleIntent.putExtra("sampleID", link.getSampleID());
                    startActivity(sampleIntent);
                }
            });
            list.add(item);
        }
    }
}
