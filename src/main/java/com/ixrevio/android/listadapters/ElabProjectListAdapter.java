/*
 * Feeds a RecyclerView with one flat, mixed list of projects, studies, experiments and plain
 * String section headers. getItemViewType picks a row type from each element's runtime class,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the element back and
 * fills the holder. In search mode, project and study rows also show a badge with their child
 * count; otherwise the badge is hidden. Taps on the three item kinds go to the
 * ProjectListItemClickListener given at construction, while header rows take no clicks.
 */
package com.ixrevio.android.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.AttributedCircleView;
import com.ixrevio.android.R;
import com.ixrevio.android.interfaces.ProjectListItemClickListener;
import com.ixrevio.android.inventory.model.ElabExperiment;
import com.ixrevio.android.inventory.model.ElabProject;
import com.ixrevio.android.inventory.model.ElabStudy;
import com.ixrevio.android.widget.DipToPixelConverter;

import java.util.List;

public class ElabProjectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Class members
    private Context mCtx;
    private ProjectListItemClickListener mItemClickListener;
    /**
     * Kept by reference. Any element that is not a project, study or experiment is treated as a
     * header and must be a String, or binding it throws ClassCastException.
     */
    private List<Object> itemArrayList;

    // In search mode, projects and studies show their child counts
    private boolean searchMode = false;

    // View types for recycler view
    private static final int TYPE_PROJECT_ITEM = 0;
    private static final int TYPE_STUDY_ITEM = 1;
    private static final int TYPE_EXPERIMENT_ITEM = 2;
    private static final int TYPE_PROJECT_HEADER = 3;

    public ElabProjectListAdapter(Context context, List<Object> projectList, ProjectListItemClickListener clickListener) {
        this.itemArrayList = projectList;
        mCtx = context;
        mItemClickListener = clickListener;
    }

    /**
     * Swaps the whole backing list and asks for a full rebind, because row types, counts and
     * positions may all change.
     */
    public void switchDataset(List<Object> projectList) {
        this.itemArrayList = projectList;
        this.notifyDataSetChanged();
    }

    /**
     * Only changes how rows bind and does not notify the RecyclerView. Rows already on screen keep
     * their old badge state until the caller triggers a rebind, for example through switchDataset.
     */
    public void setSearchMode(boolean mode) {
        searchMode = mode;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {

        View v;
        RecyclerView.ViewHolder viewHolder;
        // viewType comes from getItemViewType. Anything other than the three item types,
        // TYPE_PROJECT_HEADER included, lands in the default branch and gets the section header
        // layout.
        switch (viewType) {
            case TYPE_PROJECT_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_project, parent, false);
                viewHolder = new ProjectViewHolder(v);
                break;
            case TYPE_STUDY_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_study, parent, false);
                viewHolder = new StudyViewHolder(v);
                break;
            case TYPE_EXPERIMENT_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_experiment, parent, false);
                viewHolder = new ExperimentViewHolder(v);

                break;
            default:
                // list header
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_header, parent, false);
                viewHolder = new ProjectHeaderViewHolder(v);
        }
        // Every row type, headers included, gets a minimum height of 48dp converted to pixels. On
        // a screen with density 2.0 that is 96 px.
        v.setMinimumHeight(Math.round(DipToPixelConverter.convertDipToPixel(mCtx, 48)));

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Switches on the holder's view type, not on the element. The cast below matches the
        // holder because both come from the same element through getItemViewType.
        switch (holder.getItemViewType()) {
            case TYPE_PROJECT_ITEM:
                ElabProject project = (ElabProject) itemArrayList.get(position);
                int studyCount = project.getStudyCount();
                // The count is read in both modes but is only shown in search mode, where it
                // becomes the badge label; a project with 3 studies shows "3".
                if(searchMode)
                    ((ProjectViewHolder) holder).bindData(project, studyCount);
                else
                    ((ProjectViewHolder) holder).bindData(project);
                break;
            case TYPE_STUDY_ITEM:
                ElabStudy study = (ElabStudy) itemArrayList.get(position);
                int experimentCount = study.getExperimentCount();
                if(searchMode)
                    ((StudyViewHolder) holder).bindData(study, experimentCount);
                else
                    ((StudyViewHolder) holder).bindData(study);
                break;
            case TYPE_EXPERIMENT_ITEM:
                ElabExperiment experiment = (ElabExperiment) itemArrayList.get(position);
                ((ExperimentViewHolder) holder).bindData(experiment);
                break;
            case TYPE_PROJECT_HEADER:
                String header = (String) itemArrayList.get(position);
                ((ProjectHeaderViewHolder) holder).bindData(header);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each element is tested by runtime class. Anything unmatched, including null, is reported
        // as a header and later cast to String.
        if(itemArrayList.get(position) instanceof ElabProject) {
            return TYPE_PROJECT_ITEM;
        } else if(itemArrayList.get(position) instanceof ElabStudy) {
            return TYPE_STUDY_ITEM;
        } else if(itemArrayList.get(position) instanceof ElabExperiment) {
            return TYPE_EXPERIMENT_ITEM;
        }
        // item of list is header
        return TYPE_PROJECT_HEADER;
    }

    public Object getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public int getItemCount() {
        return itemArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id follows the position rather than the item and
        // changes when the list is reordered.
        return position;
    }

    private class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set on every bind, so a tap reports the project this recycled row shows now, not the one
         * it first showed.
         */
        private ElabProject mProject;

        private TextView title;
        private AttributedCircleView circleView;

        private ProjectViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.textview_project_title);
            circleView = itemView.findViewById(R.id.circleView_project_search_results);
            itemView.setOnClickListener(this);
        }

        private void bindData(ElabProject project) {
            mProject = project;
            title.setText(mProject.getName());
            // INVISIBLE rather than GONE keeps the badge's space, so titles line up whether or not
            // search mode is on.
            circleView.setVisibility(View.INVISIBLE);
        }

        private void bindData(ElabProject project, int studyCount) {
            mProject = project;
            title.setText(mProject.getName());
            circleView.setLabelText(String.valueOf(studyCount));
            circleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onProjectClick(mProject);
        }
    }

    private class StudyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ElabStudy mStudy;

        private TextView title;
        private TextView studyStatus;
        private AttributedCircleView circleView;

        private StudyViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.textview_study_title);
            studyStatus = itemView.findViewById(R.id.textview_study_status);
            circleView = itemView.findViewById(R.id.circleView_study_search_results);
            itemView.setOnClickListener(this);
        }

        private void bindData(ElabStudy study) {
            mStudy = study;
            title.setText(mStudy.getName());
            studyStatus.setText(mStudy.getStudyStatus().getStatus());
            // The status colour must be a string Color.parseColor accepts, such as "#RRGGBB" or a
            // known colour name. Any other value throws IllegalArgumentException during binding.
            studyStatus.setTextColor(Color.parseColor(mStudy.getStudyStatus().getColor()));
            circleView.setVisibility(View.INVISIBLE);
        }

        private void bindData(ElabStudy study, int experimentCount) {
            mStudy = study;
            title.setText(mStudy.getName());
            studyStatus.setText(mStudy.getStudyStatus().getStatus());
            studyStatus.setTextColor(Color.parseColor(mStudy.getStudyStatus().getColor()));
            circleView.setLabelText(String.valueOf(experimentCount));
            circleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onStudyClick(mStudy);
        }
    }

    private class ExperimentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ElabExperiment mExperiment;

        private TextView title;
        private TextView subtitle;

        private ExperimentViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.textview_experiment_title);
            subtitle = itemView.findViewById(R.id.textview_experiment_status);
            itemView.setOnClickListener(this);
        }

        private void bindData(ElabExperiment experiment) {
            mExperiment = experiment;
            title.setText(mExperiment.getName());
            subtitle.setText(mExperiment.getExperimentStatus().getStatus());
            // Same colour rule as for studies: an unparsable experiment status colour throws while
            // binding.
            subtitle.setTextColor(Color.parseColor(mExperiment.getExperimentStatus().getColor()));
        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onExperimentClick(mExperiment);
        }
    }

    /**
     * Static because, unlike the item holders, it needs neither the click listener nor any other
     * adapter state.
     */
    private static class ProjectHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView title;

        private ProjectHeaderViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.textview_section_header);
        }

        private void bindData(String text) {
            title.setText(text);
        }
    }
}
