/*
 * Orders groups so active ones come first, and sorts inactive ones by name.
 */
package com.ixrevio.android.net.model

import java.util.Comparator

class GroupComparator : Comparator<Group> {
  /**
   * Two active groups compare as equal, so their names are not checked. An active group sorts
   * before an inactive one. Two inactive groups compare by name, and both names must be non-null.
   */
  override fun compare(o1: Group, o2: Group): Int {
    if (o1.active) {
      return if (o2.active) 0 else -1
    }

    if (o2.active) {
      return 1
    }

    return o1.name!!.compareTo(o2.name!!)
  }
}
