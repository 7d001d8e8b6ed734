/*
 * Orders AppCard values by main.name, handing the string comparison to the supplied comparator.
 */
package com.cw.vir

private class CatalogNameComparator<T> internal constructor(
    private val comparator: Comparator<String>,
) : Comparator<AppCard> {
    override fun compare(a: AppCard, b: AppCard): Int = comparator.compare(a.main.name, b.main.name)
}
