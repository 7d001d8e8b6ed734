/*
 * Pairs a raw byte count of user data with its display text.
 */
package com.cw.vir

data class UserDataSize(
    val bytes: Long,
    val formatted: String,
)
