/*
 * Orders app instance entries by name; compareValues places a null name before any other.
 */
package com.cw.vir

import kotlin.comparisons.compareValues

private class AppInstanceNameComparator : Comparator<AppInstanceInfo> {
    override fun compare(o1: AppInstanceInfo, o2: AppInstanceInfo): Int {
        return compareValues(o1.name, o2.name)
    }
}
