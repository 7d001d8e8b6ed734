package com.cw.vir

/**
 * Lets the user pick a package file and imports it; failures come back in the Result.
 */
internal suspend fun MainActivity.confirmFileImportAction(): Result<ContainerImportApi.PackageImportResult?> {
    val current = container
    return current.pickAndImportPackage(packagePicker)
}
