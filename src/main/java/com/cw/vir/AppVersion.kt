/*
 * Pairs an optional version name with a numeric version code.
 */
package com.cw.vir

data class AppVersion(
    val versionName: String?,
    val versionCode: Long
)
