/*
 * Callback with one method per row kind: project, study and experiment. Each method receives the
 * matching model object of the clicked item.
 */
package com.ixrevio.android.interfaces;

import com.ixrevio.android.inventory.model.ElabExperiment;
import com.ixrevio.android.inventory.model.ElabProject;
import com.ixrevio.android.inventory.model.ElabStudy;

public interface ProjectListItemClickListener {
    void onProjectClick(ElabProject elabProject);
    void onStudyClick(ElabStudy elabStudy);
    void onExperimentClick(ElabExperiment elabExperiment);
}
