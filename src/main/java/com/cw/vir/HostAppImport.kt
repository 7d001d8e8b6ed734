/*
 * Imports an app already installed on the host into the container by its package name.
 */
package com.cw.vir

import com.elrozo.virtual.remote.InstallResult

internal suspend fun MainActivity.importHostApp(app: HostAppInfo): Result<InstallResult> =
    container.importInstalledApp(app.packageName)
