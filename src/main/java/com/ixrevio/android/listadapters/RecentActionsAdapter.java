/*
 * Shows a timeline of RecentAction entries in a RecyclerView, with every row built from the same
 * layout. getItemViewType sorts each action type into one of five view-type codes.
 * onCreateViewHolder builds the holder subclass for that code. onBindViewHolder then switches on
 * the same action type and casts the holder back to that subclass before calling its bindData. The
 * base holder looks up the shared views and shows or hides the timeline lines. Each subclass fills
 * in the title, a relative-time subtitle, the icon and the colour of the icon circle. The grouping
 * in getItemViewType and the casts in onBindViewHolder must agree, or a cast fails.
 */
package com.ixrevio.android.listadapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.R;
import com.ixrevio.android.inventory.model.RecentAction;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.joda.time.DateTime;

public class RecentActionsAdapter extends RecyclerView.Adapter<RecentActionsAdapter.BaseRecentActionsViewHolder> {

    private Context mCtx;
    /**
     * Held by reference; positions passed in by the RecyclerView index straight into this list.
     */
    private List<RecentAction> itemList;

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; each code
     * selects one holder subclass.
     */
    private static final int IMAGE = 0;
    private static final int NOTE = 1;
    private static final int SCAN = 2;
    private static final int SAMPLE = 3;
    private static final int STORAGELAYER = 4;

    public RecentActionsAdapter(Context mCtx, List<RecentAction> itemList) {
        this.mCtx = mCtx;
        this.itemList = itemList;
    }

    @Override
    public BaseRecentActionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        BaseRecentActionsViewHolder recentActionsViewHolder = null;

        //inflate your layout and pass it to view holder
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // All five holders inflate the same layout; attachToRoot is false because the RecyclerView
        // attaches the row itself.
        view = inflater.inflate(R.layout.list_item_recent_action, parent, false);

        switch(viewType){
            case IMAGE:
                recentActionsViewHolder = new ImageRecentActionsViewHolder(view);
                break;
            case NOTE:
                recentActionsViewHolder = new NoteRecentActionsViewHolder(view);
                break;
            case SCAN:
                recentActionsViewHolder = new ScanRecentActionsViewHolder(view);
                break;
            case SAMPLE:
                recentActionsViewHolder = new SampleRecentActionsViewHolder(view);
                break;
            case STORAGELAYER:
                recentActionsViewHolder = new StorageLayerRecentActionsViewHolder(view);
                break;

        }

        return recentActionsViewHolder;

    }

    @Override
    public void onBindViewHolder(BaseRecentActionsViewHolder holder, int position) {

        RecentAction item = itemList.get(position);

        // timeline has no line above the first item and none below the last one
        holder.showVerticalLineTop(position != 0);
        // With a single item, position 0 is also the last, so both lines are hidden.
        holder.showVerticalLineBottom(position != itemList.size()-1);

        // The casts below hold only because getItemViewType returned the matching code for this
        // position, so the holder was created as that subclass.
        switch(item.getActionType()){
            case IMAGE_ADDED:
            case IMAGE_ADDED_SYNC:
                ((ImageRecentActionsViewHolder) holder).bindData(item);
                break;
            case SAMPLE_QUANTITY_CHANGED:
            case SAMPLE_MOVED:
            case SAMPLE_ARCHIVED:
                ((SampleRecentActionsViewHolder) holder).bindData(item);
                break;
            case STORAGELAYER_MOVED:
                ((StorageLayerRecentActionsViewHolder) holder).bindData(item);
                break;
            case NOTE_ADDED:
            case NOTE_ADDED_SYNC:
            case NOTE_EDITED:
                ((NoteRecentActionsViewHolder) holder).bindData(item);
                break;
            case SCAN:
                ((ScanRecentActionsViewHolder) holder).bindData(item);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Plain positional lookup; an out-of-range position throws IndexOutOfBoundsException from the
     * list.
     */
    public RecentAction getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public int getItemViewType(int position){

        RecentAction item = itemList.get(position);

        // Groups the action types into view-type codes: both image types give IMAGE, the three
        // note types give NOTE, the three sample types give SAMPLE.
        switch(item.getActionType()){
            case IMAGE_ADDED:
            case IMAGE_ADDED_SYNC:
                return IMAGE;
            case NOTE_ADDED:
            case NOTE_ADDED_SYNC:
            case NOTE_EDITED:
                return NOTE;
            case SCAN:
                return SCAN;
            case SAMPLE_MOVED:
            case SAMPLE_ARCHIVED:
            case SAMPLE_QUANTITY_CHANGED:
               return SAMPLE;
            case STORAGELAYER_MOVED:
                return STORAGELAYER;
        }

        // Reached only for action types not listed above.
        return -1;
    }

    /**
     * Looks up the views every row type shares, once per holder, so bindData in the subclasses can
     * set them directly.
     */
    class BaseRecentActionsViewHolder extends RecyclerView.ViewHolder {

        View verticalLineTop;
        View verticalLineBottom;
        RelativeLayout iconContainer;
        ImageView icon;
        TextView title;
        TextView subtitle;

        ImageView previewImageView;

        BaseRecentActionsViewHolder(View itemView) {
            super(itemView);
            verticalLineTop = itemView.findViewById(R.id.vertical_line_top);
            verticalLineBottom = itemView.findViewById(R.id.vertical_line_bottom);
            iconContainer = (RelativeLayout) itemView.findViewById(R.id.container_recent_action_icon);
            // mutate() gives this row's background drawable its own state, so the setColor calls
            // in bindData recolour only this row and not other rows built from the same resource.
            iconContainer.getBackground().mutate();
            icon = (ImageView) itemView.findViewById(R.id.imageview_recent_action_circle);
            title = (TextView) itemView.findViewById(R.id.textview_recent_action_title);
            subtitle = (TextView) itemView.findViewById(R.id.textview_recent_action_subtitle);
            previewImageView = (ImageView) itemView.findViewById(R.id.imageview_recent_action_preview);

        }


        /**
         * INVISIBLE rather than GONE keeps the line's space in the layout, so the icon stays in
         * place.
         */
        void showVerticalLineTop(boolean visible) {
            if (visible) {
                verticalLineTop.setVisibility(View.VISIBLE);
            } else {
                verticalLineTop.setVisibility(View.INVISIBLE);
            }
        }

        void showVerticalLineBottom(boolean visible) {
            if (visible) {
                verticalLineBottom.setVisibility(View.VISIBLE);
            } else {
                verticalLineBottom.setVisibility(View.INVISIBLE);
            }
        }

    }

    private class ImageRecentActionsViewHolder extends BaseRecentActionsViewHolder {

        ImageRecentActionsViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * new DateTime(String) parses an ISO 8601 timestamp string.
         */
        void bindData(RecentAction recentAction) {
            String timeOfAction = recentAction.getTimeOfAction();
            DateTime dt = new DateTime(timeOfAction);

            if (recentAction.getActionType() == RecentAction.ActionType.IMAGE_ADDED) {
                title.setText(mCtx.getResources().getString(R.string.title_image_item));
            } else if (recentAction.getActionType() == RecentAction.ActionType.IMAGE_ADDED_SYNC) {
                title.setText(mCtx.getResources().getString(R.string.title_image_item_synced));
            } else {
                // Any other action type returns here, before any view is touched.
                return;
            }

            // The minimum resolution of one minute (60000 ms) makes, for example, an action 90
            // seconds old read as one minute ago rather than a count of seconds.
            subtitle.setText(DateUtils.getRelativeTimeSpanString(dt.getMillis(), new DateTime().getMillis(), 1000 * 60));

            // mutate() before tinting keeps the white tint off the drawable state shared with
            // other users of the same resource.
            Drawable imageDrawable = ContextCompat.getDrawable(mCtx, R.drawable.ic_image).mutate();
            DrawableCompat.setTint(imageDrawable, ContextCompat.getColor(mCtx, android.R.color.white));
            icon.setImageDrawable(imageDrawable);
            GradientDrawable background = (GradientDrawable)iconContainer.getBackground();
            background.setColor(ContextCompat.getColor(mCtx, R.color.recent_action_image_color));

            // Only this holder makes the preview visible. Holders are reused only within their own
            // view type, so rows of other types keep the preview as the layout defines it.
            previewImageView.setVisibility(View.VISIBLE);

            // The action content is used as the image location for Picasso, which loads it, scales
            // and centre-crops it to 150×150 px, and rounds the corners with radius 10 and margin
            // 10.
            String imageEndPoint = recentAction.getRecentActionContent();
            Picasso.get()
                    .load(imageEndPoint)
                    .resize(150, 150)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(10, 10))
                    .into(previewImageView);
        }

    }

    private class NoteRecentActionsViewHolder extends BaseRecentActionsViewHolder {

        NoteRecentActionsViewHolder(View itemView) {
            super(itemView);
        }

        void bindData(RecentAction recentAction) {
            String timeOfAction = recentAction.getTimeOfAction();
            DateTime dt = new DateTime(timeOfAction);

            // Splits at the first ";" only. For "7;Buffer; pH 7" the note is "Buffer; pH 7".
            // Content with no ";" gives an empty note.
            String[] recentActionContents = recentAction.getRecentActionContent().split(";", 2);
            String recentActionNote = recentActionContents.length > 1 ? recentActionContents[1] : "";

            if (recentAction.getActionType() == RecentAction.ActionType.NOTE_ADDED) {
                title.setText(mCtx.getResources().getString(R.string.title_note_item, recentActionNote));
            } else if (recentAction.getActionType() == RecentAction.ActionType.NOTE_EDITED) {
                title.setText(mCtx.getResources().getString(R.string.title_note_edited, recentActionNote));
            } else if (recentAction.getActionType() == RecentAction.ActionType.NOTE_ADDED_SYNC) {
                title.setText(mCtx.getResources().getString(R.string.title_note_synced, recentActionNote));
            } else {
                return;
            }

            // Same one-minute relative-time subtitle as the other holders.
            subtitle.setText(DateUtils.getRelativeTimeSpanString(dt.getMillis(), new DateTime().getMillis(), 1000 * 60));

            // Mutated and tinted white, as in the image holder.
            Drawable noteDrawable = ContextCompat.getDrawable(mCtx, R.drawable.ic_note).mutate();
            DrawableCompat.setTint(noteDrawable, ContextCompat.getColor(mCtx, android.R.color.white));
            icon.setImageDrawable(noteDrawable);
            GradientDrawable background = (GradientDrawable)iconContainer.getBackground();
            background.setColor(ContextCompat.getColor(mCtx, R.color.recent_action_note_color));
        }

    }

    private class ScanRecentActionsViewHolder extends BaseRecentActionsViewHolder {

        ScanRecentActionsViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Scan rows have a fixed title, and the action content is not read.
         */
        void bindData(RecentAction recentAction) {
            String timeOfAction = recentAction.getTimeOfAction();
            DateTime dt = new DateTime(timeOfAction);

            title.setText(mCtx.getResources().getString(R.string.title_scan_item));
            subtitle.setText(DateUtils.getRelativeTimeSpanString(dt.getMillis(), new DateTime().getMillis(), 1000 * 60));

            // The gray scan icon is mutated and then tinted white, so it shows white on the
            // coloured circle.
            Drawable scanDrawable = ContextCompat.getDrawable(mCtx, R.drawable.ic_scan_gray).mutate();
            DrawableCompat.setTint(scanDrawable, ContextCompat.getColor(mCtx, android.R.color.white));
            icon.setImageDrawable(scanDrawable);

            GradientDrawable background = (GradientDrawable)iconContainer.getBackground();
            background.setColor(ContextCompat.getColor(mCtx, R.color.recent_action_scan_color));
        }

    }

    private class SampleRecentActionsViewHolder extends BaseRecentActionsViewHolder {

        SampleRecentActionsViewHolder(View itemView) {
            super(itemView);
        }

        void bindData(RecentAction recentAction) {
            String timeOfAction = recentAction.getTimeOfAction();
            DateTime dt = new DateTime(timeOfAction);

            // The split limit of 2 keeps any further ";" inside the sample text.
            String[] recentActionContents = recentAction.getRecentActionContent().split(";", 2);
            String recentActionSample = recentActionContents.length > 1 ? recentActionContents[1] : "";

            if (recentAction.getActionType() == RecentAction.ActionType.SAMPLE_QUANTITY_CHANGED) {
                title.setText(mCtx.getResources().getString(R.string.title_sample_quantity_changed, recentActionSample));
            } else if (recentAction.getActionType() == RecentAction.ActionType.SAMPLE_MOVED) {
                title.setText(mCtx.getResources().getString(R.string.title_sample_moved, recentActionSample));
            } else if (recentAction.getActionType() == RecentAction.ActionType.SAMPLE_ARCHIVED) {
                title.setText(mCtx.getResources().getString(R.string.title_sample_archived, recentActionSample));
            } else {
                return;
            }

            subtitle.setText(DateUtils.getRelativeTimeSpanString(dt.getMillis(), new DateTime().getMillis(), 1000 * 60));

            // This drawable is used as the resource gives it, without mutate or tint.
            Drawable sampleDrawable = ContextCompat.getDrawable(mCtx, R.drawable.ic_sample_white);
            icon.setImageDrawable(sampleDrawable);
            GradientDrawable background = (GradientDrawable)iconContainer.getBackground();
            background.setColor(ContextCompat.getColor(mCtx, R.color.recent_action_sample_color));
        }

    }

    private class StorageLayerRecentActionsViewHolder extends BaseRecentActionsViewHolder {

        StorageLayerRecentActionsViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Unlike the image, note and sample holders, this one has no action-type check; every item
         * routed here gets the storage-layer title.
         */
        void bindData(RecentAction recentAction) {
            String timeOfAction = recentAction.getTimeOfAction();
            DateTime dt = new DateTime(timeOfAction);

            String[] recentActionContents = recentAction.getRecentActionContent().split(";", 2);
            // An empty string is used when the content has no ";".
            String recentActionStorageLayer = recentActionContents.length > 1 ? recentActionContents[1] : "";

            title.setText(mCtx.getResources().getString(R.string.title_storagelayer_moved, recentActionStorageLayer));
            subtitle.setText(DateUtils.getRelativeTimeSpanString(dt.getMillis(), new DateTime().getMillis(), 1000 * 60));

            Drawable storageDrawable = ContextCompat.getDrawable(mCtx, R.drawable.ic_storage_white);
            icon.setImageDrawable(storageDrawable);
            GradientDrawable background = (GradientDrawable)iconContainer.getBackground();
            background.setColor(ContextCompat.getColor(mCtx, R.color.recent_action_storagelayer_color));
        }

    }
}
