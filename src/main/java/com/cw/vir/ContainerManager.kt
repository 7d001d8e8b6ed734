package com.cw.vir

import android.net.Uri

/** Picks a file with [picker] and passes its URI to [importer]; a cancelled pick yields null. */
suspend fun <T> pickAndImport(
    picker: ContainerFilePicker,
    filter: ContainerFileFilter,
    importer: suspend (Uri) -> Result<T>
): Result<T?> = containerResult {
    val uri = picker.pick(filter)
    // A cancelled pick returns null without calling the importer; an importer failure is rethrown
    // here rather than returned as a value.
    if (uri == null) null else importer(uri).getOrThrow()
}

fun ContainerInstanceApi.info(id: ContainerInstanceId): AppInstanceInfo = AppInstanceInfo(
    instanceId = ContainerIds.app(id.packageName, id.userId),
    packageName = id.packageName,
    userId = id.userId,
    name = getAppName(id),
    versionName = getVersion(id)
)
