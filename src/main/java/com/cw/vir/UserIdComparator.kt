/*
 * Orders AppInstanceInfo values by ascending userId using compareValues.
 */
package com.cw.vir

import kotlin.comparisons.compareValues

private class UserIdComparator<T> internal constructor() : Comparator<AppInstanceInfo> {
    override fun compare(a: AppInstanceInfo, b: AppInstanceInfo): Int = compareValues(a.userId, b.userId)
}
