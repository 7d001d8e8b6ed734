/*
 * Has the user pick a package through packagePicker, then imports it into the container.
 */
package com.cw.vir

internal suspend fun MainActivity.importPickedPackage(): Result<ContainerImportApi.PackageImportResult?> {
    return container.pickAndImportPackage(packagePicker)
}
