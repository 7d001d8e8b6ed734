/*
 * Lists runtime permissions either for the host app itself or, when started with a package extra,
 * for a guest package in a container instance, and lets the user request, block or unblock each
 * one. Each resume calls render, which builds a PermissionScreen in a coroutine and then fills the
 * rows through addPermission and renderSpecialPermissions. A row click opens a dialog that leads
 * to requestHostPermission or setBlocked. requestHostPermission stores pendingPermission and
 * starts one of three result launchers, and each launcher's callback calls finishRequest, which
 * clears that field and then re-renders or unblocks the permission for the guest.
 * pendingPermission is saved with instance state so a callback after recreation still knows what
 * was asked.
 */
package com.cw.vir

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cw.vir.databinding.ActivityPermissionsBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elrozo.virtual.client.permission.StoragePermissionCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PermissionsActivity : AppCompatActivity() {

    /**
     * One row per declared runtime permission; blocked can only be true for a guest instance, and
     * legacyStorage marks permissions that StoragePermissionCompat.usesAllFiles ties to all-files
     * access for the target SDK.
     */
    private data class PermissionRow(
        val info: PermissionInfo,
        val blocked: Boolean,
        val legacyStorage: Boolean
    )
    /**
     * declared holds every requested permission and is used to filter special permissions, while
     * rows holds only the names that resolved to runtime permissions.
     */
    private data class PermissionScreen(
        val declared: Set<String>,
        val rows: List<PermissionRow>
    )

    private lateinit var binding: ActivityPermissionsBinding
    private val container by lazy { ContainerManager(applicationContext) }
    private var guestPackage: String? = null
    private var guestUserId = 0
    /**
     * While non-null it acts as a lock: requestHostPermission ignores new requests until a
     * launcher callback reaches finishRequest.
     */
    private var pendingPermission: String? = null
    /**
     * Cancelled before each new render so an older, slower load cannot overwrite newer rows.
     */
    private var renderJob: Job? = null

    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val granted = finishRequest()
        // The contract returns an empty map when the request is cancelled, so a cancelled request
        // shows no denial dialog.
        if (!granted && grants.isNotEmpty()) showSettingsMessage(getString(R.string.permission_denied_notice))
    }
    private val backgroundLocationSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The settings screen returns no grant data, so finishRequest rechecks the grant itself.
        finishRequest()
    }
    private val legacyStorageSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Passing legacyStorage lets all-files access count as the grant for the pending storage
        // permission.
        finishRequest(legacyStorage = true)
    }
    /**
     * Permissions in the host's own manifest, loaded once on first use; a null
     * requestedPermissions array becomes an empty set.
     */
    private val hostDeclared by lazy {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        }
        packageInfo.requestedPermissions?.toSet().orEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and inflation so the inflated views pick it up.
        setTheme(R.style.Theme_BrileDor)
        super.onCreate(savedInstanceState)
        binding = ActivityPermissionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setBackToolbar(binding.toolbar)
        guestPackage = intent.getStringExtra(EXTRA_PACKAGE)
        // Defaults to 0 when the extra is missing; the heading shows it plus one, so user 0
        // appears as 1.
        guestUserId = intent.getIntExtra(EXTRA_USER, 0)
        pendingPermission = savedInstanceState?.getString(STATE_PENDING)
        guestPackage?.let { guest ->
            binding.permissionTitle.text = getString(R.string.permission_instance_heading, guest, guestUserId + 1)
            binding.permissionDescription.text = getString(R.string.permission_instance_note)
        }
        binding.openSettings.setOnClickListener { openSettings() }
    }

    override fun onResume() {
        super.onResume()
        // Rendering on every resume picks up grants the user changed in system settings.
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_PENDING, pendingPermission)
        super.onSaveInstanceState(outState)
    }

    private fun render() {
        renderJob?.cancel()
        val guest = guestPackage
        // A null instance means host mode.
        val instance = guest?.let { ContainerInstanceId(it, guestUserId) }
        renderJob = lifecycleScope.launch {
            // Host mode loads on the IO dispatcher through containerResult, and guest mode goes
            // through container.run; both yield a Result handled below.
            val result = if (instance == null) {
                containerResult { withContext(Dispatchers.IO) { permissionScreen(container.permissionActions, null) } }
            } else {
                container.run { permissionScreen(container.permissionActions, instance) }
            }
            // Views are cleared only after loading finishes, so the old list stays visible
            // meanwhile; the special section stays hidden unless renderSpecialPermissions finds
            // entries.
            binding.permissionRows.removeAllViews()
            binding.specialPermissionRows.removeAllViews()
            binding.specialPermissionSection.visibility = View.GONE
            result.onSuccess { screen ->
                renderSpecialPermissions(screen.declared)
                screen.rows.forEach {
                    addPermission(it.info, guest, it.legacyStorage, it.blocked)
                }
                if (screen.rows.isEmpty()) showMessage(getString(R.string.permission_none_runtime))
            }.onFailure { showMessage(getString(R.string.permission_read_failed, it.message)) }
        }
    }

    private fun permissionScreen(actions: UiPermissionActions, instance: ContainerInstanceId?): PermissionScreen {
        val guestInfo = instance?.let { actions.instancePackage(it) }
        // In guest mode a null package info or permission list gives an empty set, and the let
        // result is then non-null, so hostDeclared is not used; only host mode falls back to
        // hostDeclared.
        val declared = instance?.let { guestInfo?.requestedPermissions?.toSet().orEmpty() } ?: hostDeclared
        // With no guest app info the target is Int.MAX_VALUE, so usesAllFiles sees the newest
        // possible target.
        val targetSdk = guestInfo?.applicationInfo?.targetSdkVersion ?: Int.MAX_VALUE
        // Names that runtimePermission cannot resolve are dropped; rows sort by group with a null
        // group as "", so ungrouped permissions come before e.g.
        // "android.permission-group.LOCATION", then by name.
        val allRows = declared.toList()
            .mapNotNull { actions.runtimePermission(it) }
            .sortedWith(compareBy<PermissionInfo>({ it.group ?: "" }, { it.name }))
            .map { permission ->
                val blocked = instance?.let { actions.isBlocked(it, permission.name) } == true
                PermissionRow(
                    permission,
                    blocked,
                    StoragePermissionCompat.usesAllFiles(permission.name, targetSdk)
                )
            }
        return PermissionScreen(declared, allRows)
    }

    private fun renderSpecialPermissions(declared: Set<String>) {
        // An entry shows only when it applies to both the host and the current declared set; in
        // host mode both sets are the same.
        val rows = SpecialPermission.entries.filter {
            it.appliesTo(hostDeclared) && it.appliesTo(declared)
        }
        if (rows.isEmpty()) return
        binding.specialPermissionSection.visibility = View.VISIBLE
        rows.forEach { permission ->
            val button = layoutInflater.inflate(
                R.layout.item_permission_button,
                binding.specialPermissionRows,
                false
            ) as MaterialButton
            button.text = getString(
                R.string.special_permission_row,
                getString(permission.label),
                getString(permission.statusLabel(this))
            )
            // Settings always open for the host packageName, also in guest mode.
            button.setOnClickListener { openSpecialPermissionSettings(permission) }
            binding.specialPermissionRows.addView(button)
        }
    }

    /**
     * Tries each candidate intent in order and returns true on the first that launches;
     * ActivityNotFoundException and SecurityException move on to the next. When every candidate
     * fails, it shows a dialog and returns false.
     */
    private fun openSpecialPermissionSettings(
        permission: SpecialPermission,
        legacyLauncher: ActivityResultLauncher<Intent>? = null
    ): Boolean {
        permission.settingsIntents(packageName).forEach { intent ->
            try {
                // launch returns Unit, so startActivity runs only when no launcher was passed; a
                // launcher routes the result back to finishRequest.
                legacyLauncher?.launch(intent) ?: startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        showSettingsMessage(getString(R.string.special_permission_settings_unavailable))
        return false
    }

    private fun addPermission(info: PermissionInfo, guest: String?, legacyStorage: Boolean, blocked: Boolean) {
        val permission = info.name
        val label = info.loadLabel(packageManager).toString()
        val hostGranted = hostGranted(permission, legacyStorage)
        // The host must declare the permission, unless legacy storage lets all-files access stand
        // in.
        val supported = permission in hostDeclared || legacyStorage
        // Order sets priority: blocked beats unsupported, which beats granted, so a blocked
        // permission the host holds reads as blocked.
        val status = when {
            blocked -> getString(R.string.permission_state_blocked)
            !supported -> getString(R.string.permission_state_unsupported)
            hostGranted -> getString(R.string.permission_state_granted)
            else -> getString(R.string.permission_state_pending)
        }
        val button = layoutInflater.inflate(
            R.layout.item_permission_button,
            binding.permissionRows,
            false
        ) as MaterialButton
        button.text = getString(
            R.string.permission_state_row,
            label,
            status,
            permission.substringAfterLast('.')
        )
        button.isEnabled = supported
        button.setOnClickListener {
            // Guest mode opens the options dialog; in host mode a granted permission opens the
            // app's system settings page, otherwise a confirmation precedes the request.
            when {
                guest != null -> showAppPermissionOptions(permission, label, hostGranted, blocked, legacyStorage)
                hostGranted -> openSettings()
                else -> MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.permission_request_title, label))
                    .setMessage(getString(R.string.permission_request_confirm))
                    .setNegativeButton(getString(R.string.common_cancel), null)
                    .setPositiveButton(getString(R.string.permission_request)) { _, _ ->
                        requestHostPermission(permission)
                    }
                    .show()
            }
        }
        binding.permissionRows.addView(button)
    }

    private fun showAppPermissionOptions(permission: String, label: String, hostGranted: Boolean, blocked: Boolean, legacyStorage: Boolean) {
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(label)
            .setMessage(
                when {
                    blocked -> getString(R.string.permission_block_note)
                    legacyStorage -> getString(R.string.legacy_storage_authorization)
                    else -> getString(R.string.permission_follow_host)
                }
            )
            .setNegativeButton(getString(R.string.common_cancel), null)
        // A positive button appears only when there is work to do: unblocking, or obtaining the
        // permission for the host first.
        if (blocked || !hostGranted) {
            dialog.setPositiveButton(
                getString(if (hostGranted) R.string.permission_allow else R.string.permission_request_allow)
            ) { _, _ ->
                if (hostGranted(permission, legacyStorage)) setBlocked(permission, false)
                else requestHostPermission(permission, legacyStorage)
            }
        }
        // Restricting is offered only when the permission is not already blocked.
        if (!blocked) {
            dialog.setNeutralButton(getString(R.string.permission_restrict_app)) { _, _ ->
                setBlocked(permission, true)
            }
        }
        dialog.show()
    }

    private fun requestHostPermission(permission: String, legacyStorage: Boolean = false) {
        // A request already in flight wins; this call is dropped.
        if (pendingPermission != null) return
        if (legacyStorage && permission !in hostDeclared) {
            // The host does not declare this permission, so ask for all-files access instead.
            pendingPermission = permission
            // If no settings intent could open, the lock is released so later requests still work.
            if (!openSpecialPermissionSettings(SpecialPermission.ALL_FILES, legacyStorageSettings)) {
                pendingPermission = null
            }
            return
        }
        // On R and later, background location sends the user to the app's settings page instead of
        // the runtime dialog.
        if (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ) {
            MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.permission_background_location))
                .setNegativeButton(getString(R.string.common_cancel), null)
                .setPositiveButton(getString(R.string.permission_system_settings)) { _, _ ->
                    pendingPermission = permission
                    try {
                        backgroundLocationSettings.launch(settingsIntent())
                    } catch (_: RuntimeException) {
                        // Clear state so a failed settings launch does not block later requests.
                        pendingPermission = null
                        showSettingsMessage(getString(R.string.special_permission_settings_unavailable))
                    }
                }
                .show()
            return
        }
        // Background body sensors need BODY_SENSORS held first; without it only a toast shows and
        // no lock is taken.
        if (permission == Manifest.permission.BODY_SENSORS_BACKGROUND &&
            !hostGranted(Manifest.permission.BODY_SENSORS)
        ) {
            Toast.makeText(this, getString(R.string.permission_body_sensors), Toast.LENGTH_LONG).show()
            return
        }
        // Fine location is requested with coarse location, and user-selected visual media with
        // images and video.
        val requested = when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, permission)
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                permission
            )
            else -> arrayOf(permission)
        }
        // Set before launch; the launcher callback's finishRequest clears it.
        pendingPermission = permission
        try {
            permissionRequest.launch(requested)
        } catch (_: RuntimeException) {
            // Clear the transient state so a failed launch does not block all future requests.
            pendingPermission = null
            showSettingsMessage(getString(R.string.permission_request_failed))
        }
    }

    /**
     * Returns whether the host now holds the pending permission. With nothing pending, no grant or
     * host mode it re-renders and returns that state; otherwise it unblocks for the guest, and
     * setBlocked re-renders.
     */
    private fun finishRequest(legacyStorage: Boolean = false): Boolean {
        val permission = pendingPermission
        pendingPermission = null
        // For example, a pending legacy storage permission counts as granted when all-files access
        // is on, even if checkSelfPermission denies it.
        val hostGranted = permission != null && hostGranted(permission, legacyStorage)
        if (permission == null || !hostGranted || guestPackage == null) {
            render()
            return hostGranted
        }
        // The host now holds the permission: unblock it for the guest.
        setBlocked(permission, false)
        return true
    }

    /**
     * Does nothing in host mode. A failed change shows a toast, but render still runs so the rows
     * reflect the actual state.
     */
    private fun setBlocked(permission: String, blocked: Boolean) {
        val guest = guestPackage ?: return
        lifecycleScope.launch {
            container.run {
                container.permissionActions.setBlocked(ContainerInstanceId(guest, guestUserId), permission, blocked)
            }.onFailure {
                Toast.makeText(this@PermissionsActivity, getString(R.string.permission_change_failed), Toast.LENGTH_LONG).show()
            }
            render()
        }
    }

    /**
     * && binds tighter than ||, so all-files access counts only when legacyStorage is set.
     */
    private fun hostGranted(permission: String, legacyStorage: Boolean = false): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ||
            legacyStorage && StoragePermissionCompat.hasAllFilesAccess()

    private fun showMessage(message: String) {
        // Messages are appended to the permission list as plain text rows.
        binding.permissionRows.addView(TextView(this).apply { text = message })
    }

    private fun showSettingsMessage(message: String) {
        MaterialAlertDialogBuilder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.common_got_it), null)
            .setNeutralButton(getString(R.string.permission_system_settings)) { _, _ -> openSettings() }
            .show()
    }

    private fun openSettings() = startActivity(settingsIntent())

    /**
     * Points at the system app-details page for the host package.
     */
    private fun settingsIntent(): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )

    companion object {
        private const val EXTRA_PACKAGE = "com.cw.vir.permission.PACKAGE"
        private const val EXTRA_USER = "com.cw.vir.permission.USER"
        private const val STATE_PENDING = "pending_permission"

        // Builds the guest-mode intent; an intent without the package extra runs the screen in
        // host mode.
        fun forApp(context: Context, packageName: String, userId: Int): Intent =
            Intent(context, PermissionsActivity::class.java)
                .putExtra(EXTRA_PACKAGE, packageName)
                .putExtra(EXTRA_USER, userId)
    }
}
