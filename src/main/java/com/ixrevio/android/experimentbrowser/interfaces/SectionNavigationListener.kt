/*
 * Callback for asking a host to move to the section at a given position.
 */
package com.ixrevio.android.experimentbrowser.interfaces

interface SectionNavigationListener {
    fun navigateToSection(position: Int)
}
