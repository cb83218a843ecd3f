/*
 * Shows sample aggregates, both single samples and sample series, in a RecyclerView. Rows are read
 * from one of two lists chosen by the search-mode flag: the recently created list normally, the
 * found list while searching. getItemCount and onBindViewHolder both check that flag, and
 * setSearchMode does not notify, so the caller must refresh the view after switching. Each row
 * gets a circle in its sample-type colour, a title and a location subtitle, and series rows get
 * their own background. Taps go through the view holder to the InventoryItemObserver, which
 * receives the aggregate bound to that row.
 */
package com.ixrevio.android.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.AttributedCircleView;
import com.ixrevio.android.R;
import com.ixrevio.android.inventory.model.Location;
import com.ixrevio.android.inventory.model.SampleAggregate;
import com.ixrevio.android.inventory.model.SampleSeriesShort;
import com.ixrevio.android.inventory.model.SampleShort;
import com.ixrevio.android.util.ColorUtils;

import java.util.List;

public class InventoryListAdapter extends RecyclerView.Adapter<InventoryListAdapter.SampleViewHolder> {

    /**
     * Both lists are kept by reference and never changed here, so callers update them and then
     * notify the adapter.
     */
    private List<SampleAggregate> recentlyCreatedSampleList;
    private List<SampleAggregate> foundSampleList;

    private LayoutInflater mInflater;
    private InventoryItemObserver mClickListener;
    private boolean mSearchMode = false;

    private Context mCtx;

    public InventoryListAdapter(Context ctx, List<SampleAggregate> sampleList, List<SampleAggregate> updateSampleList, InventoryItemObserver listener) {
        this.recentlyCreatedSampleList = sampleList;
        this.foundSampleList = updateSampleList;
        mCtx = ctx;
        this.mInflater = LayoutInflater.from(ctx);
        this.mClickListener = listener;

    }

    @NonNull
    @Override
    public SampleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // inflate recycler view layout
        View view = mInflater.inflate( R.layout.list_item_color_coded_two_line_icon, parent, false);

        // object reference to pass to view holder constructor
        SampleViewHolder viewHolder = new SampleViewHolder(view, mCtx);

        // return valid view holder object
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SampleViewHolder holder, int position) {

        // init base item
        SampleAggregate sampleAggregate;
        // read item from data set
        if(mSearchMode) {
            sampleAggregate = foundSampleList.get(position);
        } else {
            sampleAggregate = recentlyCreatedSampleList.get(position);
        }

        // Defaults for an aggregate that matches neither branch or lacks data: empty texts and a
        // white circle.
        String title = "";
        String subtitle = "";
        String typeColor = "#FFFFFF";

        // The type tag and the runtime class must agree. An aggregate tagged SAMPLE that is not a
        // SampleShort falls through to the defaults and keeps whatever background the recycled row
        // last had.
        if(sampleAggregate.type == SampleAggregate.AggregateType.SAMPLE && sampleAggregate instanceof SampleShort) {
            SampleShort sample = (SampleShort) sampleAggregate;
            title = sample.getName();
            Location location = sample.getLocation();
            if (location != null) {
                subtitle = location.getRootName();
            }

            if (sample.getSampleType() != null) {
                typeColor = sample.getSampleType().getBackgroundColor();
            }
            // The background is set on every sample bind because a recycled row may still carry
            // the series background.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(this.mCtx, android.R.color.white));

        } else if(sampleAggregate.type == SampleAggregate.AggregateType.SERIES && sampleAggregate instanceof SampleSeriesShort) {
            SampleSeriesShort sampleSeries = (SampleSeriesShort) sampleAggregate;
            String seriesName = sampleSeries.getName() != null ? sampleSeries.getName() : "";
            // A missing name or size becomes "" or 0. A series named "Plates" with 12 members
            // shows "Plates (12)", and one with neither name nor size shows " (0)".
            int seriesSize = sampleSeries.getSize() != null ? sampleSeries.getSize() : 0;

            title = seriesName + " (" + seriesSize + ")";

            if (sampleSeries.getLocation() != null) {
                subtitle = sampleSeries.getLocation().getRootName();
            }
            if (sampleSeries.getSampleType() != null) {
                typeColor = sampleSeries.getSampleType().getBackgroundColor();
            }
            holder.itemView.setBackgroundColor(ContextCompat.getColor(this.mCtx, R.color.sample_series_header));
        }

        // bind data to holder views
        holder.circleView.setCircleColor(ColorUtils.colorFromHexString(typeColor));
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);

        // Stored so the click handler reports the aggregate currently shown in this recycled row.
        holder.sampleAggregate = sampleAggregate;
    }

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
    }

    @Override
    public int getItemCount() {
        // Must pick the same list as onBindViewHolder, or positions would index past the end of
        // the shorter list.
        if(mSearchMode) {
            return this.foundSampleList.size();
        } else {
            return this.recentlyCreatedSampleList.size();
        }
    }

    // view holder inner class
    public class SampleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SampleAggregate sampleAggregate;

        AttributedCircleView circleView;
        TextView title;
        TextView subtitle;
        ImageView disclosureIcon;

        Context mCtx;

        // constructor that creates new view holder, sets listeners
        SampleViewHolder(View itemView, Context ctx) {
            super(itemView);

            // assign reference to to UI elements
            circleView = itemView.findViewById(R.id.sample_type_color);
            title= itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.value);
            disclosureIcon = itemView.findViewById(R.id.icon);

            mCtx = ctx;
            // The chevron is set once per holder, since it is the same on every row.
            disclosureIcon.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_chevron_right_gray));

            // assign observer
            itemView.setOnClickListener(this);
        }

        // Forward the click on a bound item to the observer
        @Override
        public void onClick(View view) {

            // Guards against a tap before the first bind, when no aggregate is attached yet.
            if (this.sampleAggregate != null) {
                InventoryListAdapter.this.mClickListener.onItemClick(this.sampleAggregate);
            }
        }
    }

    // observer notified when an inventory item is clicked
    public interface InventoryItemObserver {

        void onItemClick(SampleAggregate ag);
    }
}
