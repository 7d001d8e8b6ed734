/*
 * Holds Int resource ids for the author's contact details, project links and donation wallet, plus
 * an ordered list of third-party licenses. Each License pairs a component name and a license name,
 * both string resource ids, with a LicenseText that says where the full text lives: a raw resource
 * id or an asset file name. AboutSupportSheet resolves the contact and wallet ids with getString
 * when it builds its rows.
 */
package com.cw.vir

/** Centralized About content and bundled open-source license text. */

object AboutConfig {
    /**
     * These vals are resource ids, not text, so callers must resolve them with getString before
     * use.
     */
    val AUTHOR = R.string.about_author_name
    val PROJECT_URL = R.string.about_project_url
    val UPSTREAM_URL = R.string.about_upstream_url
    val CHAT_URL = R.string.about_chat_url
    val EMAIL = R.string.about_author_email
    val WECHAT = R.string.about_author_wechat
    val TELEGRAM = R.string.about_author_telegram

    /**
     * If this string resolves to a blank value, AboutSupportSheet shows the wallet copy row dimmed
     * and ignores clicks on it.
     */
    val DONATION_WALLET = R.string.about_donation_wallet

    private val apache2 = LicenseText.Resource(R.raw.license_apache_2_0)
    /**
     * List order is kept as written, and every Apache entry reuses the single apache2 instance.
     */
    internal val licenses = listOf(
        License(R.string.license_kotlin, R.string.license_id_apache, apache2),
        License(R.string.license_coroutines, R.string.license_id_apache, apache2),
        License(R.string.license_androidx, R.string.license_id_apache, apache2),
        License(R.string.license_material, R.string.license_id_apache, apache2),
        License(R.string.license_virtual_app, R.string.license_id_apache, apache2),
        License(R.string.license_hidden_api, R.string.license_id_apache, LicenseText.Resource(R.raw.license_hidden_api_bypass)),
        License(R.string.license_and64, R.string.license_id_mit, LicenseText.Resource(R.raw.license_and64_inline_hook)),
        License(R.string.license_substrate, R.string.license_id_lgpl_later, LicenseText.Resource(R.raw.license_lgpl_3_0)),
        License(R.string.license_gpl_reference, R.string.license_id_gpl, LicenseText.Resource(R.raw.license_gpl_3_0)),
        License(R.string.license_facebook, R.string.license_id_bsd, LicenseText.Resource(R.raw.license_facebook_bsd)),
        License(R.string.license_pine, R.string.license_id_anti996, LicenseText.Asset("Anti-996-LICENSE.txt")),
        License(R.string.license_aliuhook, R.string.license_id_osl, LicenseText.Asset("AliuHook-OSL-3.0.txt")),
        License(R.string.license_lsplant, R.string.license_id_lgpl, LicenseText.Asset("LSPlant-LGPL-3.0.txt")),
    )

    /**
     * component and name are string resource ids, not display text.
     */
    data class License(val component: Int, val name: Int, val text: LicenseText)

    /**
     * Sealed, so a when over Resource and Asset covers every case without an else branch.
     */
    sealed interface LicenseText {
        data class Resource(val id: Int) : LicenseText
        data class Asset(val file: String) : LicenseText
    }
}
