/*
 * Shows a bottom sheet of either contact rows or a single donation row, chosen by the mode string
 * that create stores in the arguments. onCreateView adds one row per entry to supportRows: link
 * rows open a URL, the feedback row starts a mail app, and copy rows put a value on the clipboard.
 * Rows whose value is blank show a placeholder, are dimmed and ignore clicks. The top-level
 * openExternal and copyAboutValue extensions copy the value instead when no app can take the
 * intent.
 */
package com.cw.vir

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.cw.vir.databinding.ItemTextActionBinding
import com.cw.vir.databinding.SheetSupportBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AboutSupportSheet : BottomSheetDialogFragment() {

    override fun onStart() {
        // Forcing STATE_EXPANDED makes every row visible without the user dragging the sheet up.
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = SheetSupportBinding.inflate(inflater, container, false)
        // requireArguments throws if the sheet was built without arguments, so instances should
        // come from create. Any mode other than DONATE, including a missing one, selects the
        // contact layout.
        val donate = requireArguments().getString(MODE) == DONATE
        binding.donationCode.isVisible = donate
        binding.donationCaption.isVisible = donate

        if (donate) {
            binding.supportTitle.text = getString(R.string.about_donate)
            binding.supportMessage.text = getString(R.string.about_donate_thanks)
            copyRow(binding, getString(R.string.about_copy_wallet), getString(AboutConfig.DONATION_WALLET))
        } else {
            binding.supportTitle.text = getString(R.string.about_contact)
            binding.supportMessage.text = getString(R.string.about_contact_message)
            link(binding, getString(R.string.about_project_repo), getString(AboutConfig.PROJECT_URL))
            link(binding, getString(R.string.about_project_chat), getString(AboutConfig.CHAT_URL))
            link(binding, getString(R.string.about_engine_upstream), getString(AboutConfig.UPSTREAM_URL))
            // This row starts a mail app, and the copy row below offers the same address for users
            // who prefer to paste it.
            row(binding, getString(R.string.about_send_feedback), getString(AboutConfig.EMAIL)) {
                sendEmail(getString(AboutConfig.EMAIL))
            }
            copyRow(binding, getString(R.string.about_copy_email), getString(AboutConfig.EMAIL))
            copyRow(binding, getString(R.string.about_copy_wechat), getString(AboutConfig.WECHAT))
            copyRow(binding, getString(R.string.about_copy_telegram), getString(AboutConfig.TELEGRAM))
        }
        return binding.root
    }

    private fun link(binding: SheetSupportBinding, title: String, url: String) =
        row(binding, title, url) { requireContext().openExternal(url) }

    private fun copyRow(binding: SheetSupportBinding, title: String, value: String) =
        row(binding, title, value) { requireContext().copyAboutValue(title, value) }

    private fun row(
        binding: SheetSupportBinding,
        title: String,
        value: String,
        onClick: () -> Unit
    ) {
        // Inflating with attachToParent false lets the row be filled in before addView places it
        // in supportRows.
        val row = ItemTextActionBinding.inflate(layoutInflater, binding.supportRows, false)
        row.actionTitle.text = title
        row.actionDetail.text = value.ifBlank { getString(R.string.about_unconfigured) }
        // Example: a blank WECHAT value gives a disabled row at alpha 0.64 showing the
        // unconfigured text. The click guard below repeats the blank check, so onClick never runs
        // for an empty value.
        row.root.isEnabled = value.isNotBlank()
        row.root.alpha = if (value.isBlank()) 0.64f else 1f
        row.root.setOnClickListener { if (value.isNotBlank()) onClick() }
        binding.supportRows.addView(row.root)
    }

    private fun sendEmail(email: String) {
        val context = requireContext()
        try {
            // Uri.fromParts encodes the address as the mailto scheme-specific part, so characters
            // in it are not read as URI syntax.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)))
        } catch (_: ActivityNotFoundException) {
            // When no app handles SENDTO, the address goes to the clipboard, and the message says
            // no mail app was found.
            context.copyAboutValue(
                context.getString(R.string.about_email),
                email,
                context.getString(R.string.about_no_mail_app)
            )
        } catch (_: SecurityException) {
            context.copyAboutValue(
                context.getString(R.string.about_email),
                email,
                context.getString(R.string.about_mail_unavailable)
            )
        }
    }

    companion object {
        const val TAG = "about-support-sheet"
        private const val MODE = "mode"
        const val CONTACT = "contact"
        const val DONATE = "donate"

        /**
         * Stores mode under MODE so that onCreateView can read it back from requireArguments.
         */
        internal fun create(mode: String) = AboutSupportSheet().apply {
            arguments = Bundle().apply { putString(MODE, mode) }
        }
    }
}

fun Context.openExternal(url: String) {
    // A blank URL returns silently, with nothing opened, copied or shown.
    if (url.isBlank()) return
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        // When no app can view the URL, the link is copied instead, and the message explains why.
        copyAboutValue(
            getString(R.string.about_link),
            url,
            getString(R.string.about_no_link_app)
        )
    } catch (_: SecurityException) {
        copyAboutValue(
            getString(R.string.about_link),
            url,
            getString(R.string.about_link_unavailable)
        )
    }
}

/**
 * message defaults to the generic copy-done text, while the fallback callers pass their own
 * explanation.
 */
fun Context.copyAboutValue(label: String, value: String, message: String = getString(R.string.common_copy_done)) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // label becomes the clip's description, and only value is the pasted text.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
    notifyUser(message)
}
