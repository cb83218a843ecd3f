/*
 * Lists recorded recent actions, newest first by timeOfAction, in a RecyclerView. A CursorLoader
 * result is copied row by row into RecentAction objects in the list given to RecentActionsAdapter.
 * Each load clears and refills that list and reports the removed and inserted ranges to the
 * adapter. Tapping an item switches on its action type and starts the note editor, the sample
 * screen, the full-size image screen or the storage layer screen. It passes either the leading id
 * from the semicolon-separated content or the whole content as an image URI.
 */
package com.ixrevio.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.SampleActivity;
import com.ixrevio.android.inventory.StorageLayerActivity;
import com.ixrevio.android.inventory.model.RecentAction;
import com.ixrevio.android.listadapters.RecentActionsAdapter;
import com.ixrevio.android.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class RecentActionsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    Context mCtx;
    private View mEmptyView;
    /**
     * Given to the adapter in onCreate and refilled in place by onLoadFinished. Clicked items are
     * read back through mAdapter.getItem.
     */
    private List<RecentAction> mRecentActionList;
    private RecentActionsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();
        mRecentActionList = new ArrayList<RecentAction>();
        mAdapter = new RecentActionsAdapter(mCtx, mRecentActionList);
        LoaderManager.getInstance(this).initLoader(Constants.LOADER_RECENT_ACTIONS, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_recent_actions, container, false);

        RecyclerView listView = (RecyclerView) fragmentView.findViewById(R.id.recyclerview_recent_actions);
        listView.setLayoutManager(new LinearLayoutManager(mCtx));
        listView.setAdapter(mAdapter);
        mEmptyView = fragmentView.findViewById(R.id.container_empty_list_view);

        ItemClickSupport.addTo(listView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                RecentAction selectedItem = mAdapter.getItem(position);
                RecentAction.ActionType actionType = selectedItem.getActionType();
                String actionContent = selectedItem.getRecentActionContent();

                switch (actionType){
                    case NOTE_ADDED:
                    case NOTE_ADDED_SYNC:
                    case NOTE_EDITED:
                        Intent intent = new Intent(mCtx, NoteEditActivity.class);
                        // The content is split on ';' and its first field is the id. For example,
                        // "42;Groceries" gives noteID 42 as a long. A first field that is not
                        // numeric makes parseLong throw NumberFormatException.
                        String[] noteContents = actionContent.split(";");
                        String idString = noteContents.length > 0 ? noteContents[0] : "-1";
                        intent.putExtra("noteID", Long.parseLong(idString));
                        startActivityForResult(intent, Constants.ACTIVITY_NOTE_EDIT);
                        // Slides the new screen up from the bottom while the current one stays
                        // still.
                        getActivity().overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
                        break;
                    // The sample id uses the same first-field format but is parsed as an int for
                    // the sampleID extra.
                    case SAMPLE_QUANTITY_CHANGED:
                    case SAMPLE_MOVED:
                    case SAMPLE_ARCHIVED:
                         intent = new Intent(mCtx, SampleActivity.class);
                        String[] contents = actionContent.split(";");
                        String sampleIdString = contents.length > 0 ? contents[0] : "-1";
                        intent.putExtra("sampleID", Integer.parseInt(sampleIdString));
                        RecentActionsFragment.this.startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
                        break;
                    // For images the whole content string is passed on as the image URI.
                    case IMAGE_ADDED:
                    case IMAGE_ADDED_SYNC:
                        intent = new Intent(mCtx, FullSizeImageActivity.class);
                        intent.putExtra("fullSizeImageUri", actionContent);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
                        break;
                    // The storage layer id is also the first semicolon-separated field, parsed as
                    // an int.
                    case STORAGELAYER_MOVED:
                        intent = new Intent(mCtx, StorageLayerActivity.class);
                        String[] storageLayerContents = actionContent.split(";");
                        String storageLayerIdString = storageLayerContents.length > 0 ? storageLayerContents[0] : "-1";
                        intent.putExtra("storageLayerID", Integer.parseInt(storageLayerIdString));
                        RecentActionsFragment.this.startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
                        break;
                }
            }
        });

        ImageView emptyImageView = (ImageView) mEmptyView.findViewById(R.id.imageview_empty_list_image);
        TextView emptyTitleTextView = (TextView) mEmptyView.findViewById(R.id.textview_empty_list_title);
        TextView emptySubitleTextView = (TextView) mEmptyView.findViewById(R.id.textview_empty_list_subtitle);

        emptyImageView.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_history));
        emptyTitleTextView.setText(getResources().getString(R.string.header_empty_actions_list));
        emptySubitleTextView.setText(getResources().getString(R.string.description_empty_actions_list));

        return  fragmentView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader returnLoader =  new CursorLoader(mCtx,
                ELabContract.RecentAction.getContentUri(),
                ELabContract.RecentAction.PROJECTION_ALL,
                null,
                null,
                "timeOfAction DESC ");

        return returnLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The old size is read before clear() so the removal notice covers exactly the rows the
        // adapter was showing. For example, 5 old rows give notifyItemRangeRemoved(0, 5).
        int oldSize = mRecentActionList.size();
        mRecentActionList.clear();
        mAdapter.notifyItemRangeRemoved(0, oldSize);

        // With no rows, the list stays empty after the removal above and only the empty view is
        // shown.
        if (cursor.getCount() <= 0){
            mEmptyView.setVisibility(View.VISIBLE);
        }else{
            mEmptyView.setVisibility(View.GONE);

            // Walks every row from first to last, building one RecentAction from the current
            // cursor row. The descending sort order is kept in the list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RecentAction recentAction = new RecentAction(cursor);
                mRecentActionList.add(recentAction);
                cursor.moveToNext();
            }
            // Reports all new rows as inserted from position 0. For example, 3 loaded actions give
            // notifyItemRangeInserted(0, 3).
            mAdapter.notifyItemRangeInserted(0, mRecentActionList.size());
        }
    }

    /**
     * The fragment keeps no cursor reference after copying rows into mRecentActionList, so a reset
     * has nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to do
    }
}
