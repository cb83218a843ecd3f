package com.ixrevio.android.net.model

/**
 * A group as GET groups and GET groups/active return it. ChangeGroupActivity sets active from the
 * active group's ID before sorting with GroupComparator.
 */
class Group {
    var groupID: Int = -1
    var name: String? = null
    var active: Boolean = false
}
