/*
 * Resolves, validates and stores the download location of each microG component. source returns
 * the bundled default URL with its pinned SHA-256 digest unless a saved, non-blank override
 * differs from that default; an override comes back with no digest. save trims the input and
 * checks every non-empty value before writing, and it stores only values that differ from the
 * default. Extension properties map each component to its package name and its label resource.
 */
package com.cw.vir

import android.content.Context
import com.cw.vir.ContainerImportApi.MicrogComponent
import java.net.MalformedURLException
import java.net.URL

/**
 * User-selected HTTPS microG server URLs. The built-in defaults carry their
 * expected SHA-256 digests; user-supplied URLs carry none.
 */
object MicrogServerConfig {
    data class Source(val url: String, val sha256: String?)

    private data class DefaultSource(val urlRes: Int, val sha256: String)

    private val DEFAULT_GMS_CORE_URL = R.string.microg_default_gms_url
    private val DEFAULT_VENDING_CORE_URL = R.string.microg_default_vending_url
    private val DEFAULT_GSF_CORE_URL = R.string.microg_default_gsf_url

    // Default download URLs with the SHA-256 digests expected for them.
    private val defaults = mapOf(
        MicrogComponent.GMS_CORE to DefaultSource(R.string.microg_default_gms_url, "848cf7b4ba6b7b8bcecee30b4eb76967b5431114813339d2c583f6ef31ef55f0"),
        MicrogComponent.VENDING_CORE to DefaultSource(R.string.microg_default_vending_url, "dcc53e66ba699bd8f11d3b8d3016d51f39a6591a6520182264cc2ee0bd1565ef"),
        MicrogComponent.GSF_CORE to DefaultSource(R.string.microg_default_gsf_url, "86891b174301f06a1c84187b545a0a2a57044c6b768f3e84e865908743349692")
    )

    internal fun source(context: Context, component: MicrogComponent): Source {
        val default = defaults.getValue(component)
        val defaultSource = Source(context.getString(default.urlRes), default.sha256)
        val override = prefs(context).getString(component.name, null)
        if (override.isNullOrBlank()) return defaultSource
        // A saved value equal to the default string still returns the default with its digest, so
        // entering the default URL by hand keeps digest checking.
        return if (override == defaultSource.url) defaultSource else Source(override, null)
    }

    internal fun save(context: Context, values: Map<MicrogComponent, String>) {
        val normalized = values.mapValues { it.value.trim() }
        // Every value is checked before the editor opens, so one bad URL throws
        // IllegalArgumentException and no preference changes.
        normalized.values.filter { it.isNotEmpty() }.forEach { httpsUrl(it) }
        prefs(context).edit().apply {
            normalized.forEach { (component, value) ->
                // Store only values that differ from the default URL.
                if (value.isEmpty() || value == context.getString(defaults.getValue(component).urlRes)) {
                    remove(component.name)
                } else {
                    putString(component.name, value)
                }
            }
            // apply commits in memory at once and writes to disk in the background.
            apply()
        }
    }

    internal fun httpsUrl(value: String): URL {
        val url = try {
            URL(value)
        } catch (e: MalformedURLException) {
            throw IllegalArgumentException(AppStrings.get(R.string.microg_server_direct_url), e)
        }
        // This rejects http and other schemes, URLs with a blank host, and any user-info part,
        // such as user:pass@host.
        if (!url.protocol.equals("https", ignoreCase = true) || url.host.isNullOrBlank() ||
            url.userInfo != null) {
            throw IllegalArgumentException(
                AppStrings.get(R.string.microg_server_no_credentials)
            )
        }
        return url
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("microg_server", Context.MODE_PRIVATE)
}

/**
 * The linked set keeps the enum's declaration order and drops duplicate package names.
 */
val microgPackages = MicrogComponent.entries.mapTo(linkedSetOf()) { it.packageName }

val MicrogComponent.packageName: String get() = MicroGInstaller.EXPECTED_PACKAGE[slot]

val MicrogComponent.displayNameRes: Int get() = when (this) {
    MicrogComponent.GMS_CORE -> R.string.microg_component_gms
    MicrogComponent.VENDING_CORE -> R.string.microg_component_vending
    MicrogComponent.GSF_CORE -> R.string.microg_component_gsf
}
