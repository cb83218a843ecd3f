/*
 * Callback contract for receiving the retrieved section list and for single sections being added
 * or removed.
 */
package com.ixrevio.android.experimentbrowser.interfaces

import com.ixrevio.android.inventory.model.ExperimentSection

interface SectionDataListener {
    fun onSectionsRetrieved(sections: ArrayList<ExperimentSection>)
    fun onSectionAdded(section: ExperimentSection)
    fun onSectionRemoved(section: ExperimentSection)
}
