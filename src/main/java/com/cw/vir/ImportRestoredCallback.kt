/*
 * Wraps MainActivity.finishPackageImport as a callback that receives a PackageImportResult.
 */
package com.cw.vir

private class ImportRestoredCallback internal constructor(
    private val receiver: MainActivity,
) : Function1<ContainerImportApi.PackageImportResult, Unit> {
    override fun invoke(result: ContainerImportApi.PackageImportResult) {
        receiver.finishPackageImport(result)
    }
}
