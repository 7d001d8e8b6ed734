package com.cw.vir

/** 一个应用实例。 */
data class AppInstanceInfo(
    val id: String,
    val packageName: String,
    val userId: Int,
    val name: String,
    val version: AppVersion
)
