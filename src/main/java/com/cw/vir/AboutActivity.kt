/*
 * Builds an about screen that shows the app version and adds rows for the author, licenses,
 * contact and donate. Tapping the licenses row opens a list dialog. Picking an entry reads that
 * license's text off the main thread, from either a raw resource or an asset, and shows it in a
 * scrollable dialog whose neutral button returns to the list. The contact and donate rows open an
 * AboutSupportSheet with the matching choice. Every row comes from one helper, and only rows given
 * an action respond to taps.
 */
package com.cw.vir

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cw.vir.databinding.ActivityAboutBinding
import com.cw.vir.databinding.ItemTextActionBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setBackToolbar(binding.toolbar)
        binding.appVersion.text = versionText()
        // No action is passed, so row makes this entry non-clickable and non-focusable.
        row(
            binding.aboutRows,
            getString(R.string.about_author),
            getString(AboutConfig.AUTHOR)
        )
        row(
            binding.aboutRows,
            getString(R.string.about_licenses),
            getString(R.string.about_license_description)
        ) {
            showLicenses()
        }
        row(
            binding.aboutRows,
            getString(R.string.about_contact),
            getString(R.string.about_contact_message)
        ) {
            openSupport(AboutSupportSheet.CONTACT)
        }
        row(
            binding.aboutRows,
            getString(R.string.about_donate),
            getString(R.string.about_donate_desc)
        ) {
            openSupport(AboutSupportSheet.DONATE)
        }
    }

    private fun versionText(): String {
        // The PackageInfoFlags overload exists only from API 33, so older releases fall back to
        // the deprecated int-flag call.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
        }
        // longVersionCode is available from API 28; earlier releases widen the int versionCode to
        // Long so both branches produce the same type.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        }
        return getString(R.string.about_version, packageInfo.versionName, versionCode)
    }

    private fun showLicenses() {
        val licenses = AboutConfig.licenses
        // Labels are mapped in the same order as licenses, so the index from a tapped item picks
        // the matching License entry.
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.about_licenses))
            .setItems(
                licenses.map { getString(R.string.format_title_body, getString(it.component), getString(it.name)) }.toTypedArray()
            ) { _, index -> showLicense(licenses[index]) }
            .setNegativeButton(getString(R.string.common_close), null)
            .show()
    }

    private fun showLicense(license: AboutConfig.License) {
        lifecycleScope.launch {
            containerResult {
                // The read runs on the IO dispatcher to keep file access off the main thread, and
                // use closes the reader and its stream even if readText throws.
                withContext(Dispatchers.IO) {
                    when (val text = license.text) {
                        is AboutConfig.LicenseText.Resource -> {
                            resources.openRawResource(text.id)
                        }
                        is AboutConfig.LicenseText.Asset -> {
                            // Asset-backed licenses are looked up inside the licenses folder, so
                            // text.file is a name relative to it.
                            assets.open("licenses/${text.file}")
                        }
                    }.bufferedReader().use(BufferedReader::readText)
                }
            }.onSuccess { text ->
                val content = TextView(this@AboutActivity).apply {
                    setTextAppearance(R.style.TextAppearance_BrileDor_Subtitle)
                    // Converts 20 dp to pixels, so at density 3.0 pad is 60 px on the sides and
                    // bottom and 30 px on top.
                    val pad = (20 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad / 2, pad, pad)
                    setTextIsSelectable(true)
                    this.text = text
                }
                val scrollView = ScrollView(this@AboutActivity).apply { addView(content) }
                MaterialAlertDialogBuilder(this@AboutActivity)
                    .setTitle(getString(R.string.format_label_detail, getString(license.component), getString(license.name)))
                    .setView(scrollView)
                    .setNeutralButton(getString(R.string.about_license_list)) { _, _ ->
                        showLicenses()
                    }
                    .setPositiveButton(getString(R.string.common_close), null)
                    .show()
            }.onFailure { showError(it) }
        }
    }

    private fun openSupport(choice: String) {
        // Skips showing when a sheet with this tag is already attached, for example after a double
        // tap, or when state is saved, since committing a fragment after that point throws.
        if (supportFragmentManager.findFragmentByTag(AboutSupportSheet.TAG) == null &&
            !supportFragmentManager.isStateSaved
        ) {
            AboutSupportSheet.create(choice)
                .show(supportFragmentManager, AboutSupportSheet.TAG)
        }
    }

    private fun row(
        parent: ViewGroup,
        title: String,
        detail: String,
        action: (() -> Unit)? = null,
    ) {
        val item = ItemTextActionBinding.inflate(layoutInflater, parent, false)
        item.actionTitle.text = title
        item.actionDetail.text = detail
        // An empty detail string hides the second line.
        item.actionDetail.visibility = if (detail.isNotEmpty()) View.VISIBLE else View.GONE
        if (action == null) {
            item.root.isClickable = false
            item.root.isFocusable = false
        } else {
            // Clickable rows get an end chevron on the title to mark them as tappable.
            item.actionTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron, 0)
            item.root.setOnClickListener { action() }
        }
        // Rows are appended in call order, so the order of the row calls in onCreate sets the
        // order on screen.
        parent.addView(item.root)
    }
}
