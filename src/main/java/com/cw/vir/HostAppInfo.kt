/*
 * Value for one host app, compared on all three fields by the adapter's diff.
 */
package com.cw.vir

data class HostAppInfo(
    val packageName: String,
    val label: String,
    val system: Boolean
)
