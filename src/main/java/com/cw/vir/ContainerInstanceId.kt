package com.cw.vir

/** Identifies an app instance by package name and user id. */
data class ContainerInstanceId(val packageName: String, val userId: Int)
