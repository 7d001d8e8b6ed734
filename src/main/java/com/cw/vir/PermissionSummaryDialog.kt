/*
 * Shows an app instance's granted and missing permissions from a snapshot in a Material dialog,
 * and offers grant and revoke actions through the container's app interface. Both lists are first
 * filled with plain rows. A coroutine then asks the container which missing permissions are
 * runtime ones, and rebuilds the missing list so those rows carry a grant action. Every action
 * dismisses the dialog before launching its suspend call in the activity's lifecycle scope. A full
 * success calls the reload callback, while failures go to showError or, for batches with failed
 * items, to showBatch.
 */
package com.cw.vir

import android.text.Layout
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cw.vir.databinding.DialogPermissionSummaryBinding
import com.cw.vir.databinding.ItemTextActionBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/**
 * Lists the granted and missing permissions of an app instance and offers actions to grant or restrict them.
 */
class PermissionSummaryDialog(
    private val activity: AppCompatActivity,
    private val container: ContainerManager,
    private val instance: AppInstanceInfo,
    private val snapshot: ContainerPermissionSnapshot,
    private val reload: () -> Unit
) {
    fun show() {
        val binding = DialogPermissionSummaryBinding.inflate(activity.layoutInflater)
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.permission_summary_title, instance.name))
            .setView(binding.root)
            .setNeutralButton(activity.getString(R.string.permission_system_page)) { _, _ ->
                activity.startActivity(container.app.createPermissionScreenIntent(instance.id))
            }
            .setNegativeButton(activity.getString(R.string.common_close), null)
            .create()

        // An empty list becomes a single "none" row, so neither section is left blank.
        snapshot.granted.ifEmpty { listOf(activity.getString(R.string.common_none)) }.forEach {
            addRow(binding.grantedRows, it)
        }
        snapshot.notGranted.ifEmpty { listOf(activity.getString(R.string.common_none)) }.forEach {
            addRow(binding.missingRows, it)
        }
        // Shown before the lookup starts, so a lookup that ends at once still finds it showing.
        dialog.show()
        // Rebuild the missing rows so that runtime permissions get a grant action.
        activity.lifecycleScope.launch {
            container.run {
                // The set keeps only the missing permissions for which runtimePermission returns
                // non-null. If the lookup fails, there is no failure handler, so the plain rows
                // from the first pass stay.
                snapshot.notGranted.filter { container.permissionActions.runtimePermission(it) != null }.toSet()
            }.onSuccess { runtime ->
                if (!dialog.isShowing) return@onSuccess
                // A dialog closed before the lookup ends is left alone. Otherwise the first-pass
                // rows are cleared here so the list is not doubled. The placeholder row is never
                // in the set, because an empty notGranted gives an empty set.
                binding.missingRows.removeAllViews()
                snapshot.notGranted.ifEmpty { listOf(activity.getString(R.string.common_none)) }.forEach { raw ->
                    if (raw in runtime) {
                        addRow(binding.missingRows, raw, activity.getString(R.string.permission_grant_one)) {
                            // The single grant dismisses the summary first; on success, reload
                            // runs, and on failure the error is shown instead.
                            dialog.dismiss()
                            activity.lifecycleScope.launch {
                                container.app.grantPermission(instance.id, raw)
                                    .onSuccess { reload() }
                                    .onFailure { activity.showError(it) }
                            }
                        }
                    } else addRow(binding.missingRows, raw)
                }
            }
        }
        binding.grantAll.setOnClickListener {
            dialog.dismiss()
            performBatch(activity.getString(R.string.permission_grant_all)) {
                container.app.grantAllPermissions(instance.id)
            }
        }
        binding.restrictAll.setOnClickListener {
            // Restricting needs confirmation, and the summary is only dismissed after the user
            // confirms, so cancelling leaves it open.
            activity.confirmAction(
                activity.getString(R.string.permission_restrict_all),
                activity.getString(R.string.permission_restrict_all_note),
                activity.getString(R.string.permission_restrict_all_action)
            ) {
                dialog.dismiss()
                performBatch(activity.getString(R.string.permission_restrict_all)) {
                    container.app.revokeAllPermissions(instance.id)
                }
            }
        }
    }

    /**
     * A batch with no failures reports its succeeded count and calls reload. For example, 5
     * succeeded and 2 failed goes to showBatch with 5 and both failures, and reload is not called.
     */
    private fun performBatch(label: String, operation: suspend () -> Result<ContainerBatchResult<String>>) {
        activity.lifecycleScope.launch {
            operation()
                .onSuccess { result ->
                    if (result.failures.isEmpty()) {
                        activity.notifyUser(activity.getString(R.string.operation_batch_done, label, result.succeeded.size))
                        reload()
                    } else {
                        activity.showBatch(activity.findViewById<View>(android.R.id.content)!!, label, result.succeeded.size, result.failures)
                    }
                }
                .onFailure { activity.showError(it) }
        }
    }

    /**
     * An empty detail hides the detail view. With no action, the row is made neither clickable nor
     * focusable. The row is inflated without attaching and then added explicitly, so it appears in
     * order after the rows already in the parent.
     */
    private fun addRow(parent: ViewGroup, title: String, detail: String = "", action: (() -> Unit)? = null) {
        ItemTextActionBinding.inflate(activity.layoutInflater, parent, false).apply {
            actionTitle.text = title
            actionTitle.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            actionDetail.text = detail
            actionDetail.visibility = if (detail.isNotEmpty()) View.VISIBLE else View.GONE
            if (action == null) {
                root.isClickable = false
                root.isFocusable = false
            } else root.setOnClickListener { action() }
            parent.addView(root)
        }
    }
}
