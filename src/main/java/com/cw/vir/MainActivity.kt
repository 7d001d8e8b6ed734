/*
 * Shows the apps installed in the container as a two-column grid with one card per package, and
 * routes every user action through bottom sheets and confirmation dialogs. `refresh` loads
 * instances and module assignments in a coroutine, caches them in `catalog` and bumps `revision`.
 * `renderCatalog` then filters, groups and sorts that cache into cards. Long actions go through
 * `operate`, which sets `busy`, cancels any running load and hands the work to `operateWork`, and
 * most entry points check `busy` first. Sheet choices come back through a fragment result carrying
 * an action string and an instance id, and the id is resolved against the cache or a fresh
 * listing.
 */
package com.cw.vir

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.cw.vir.databinding.ActivityMainBinding
import com.cw.vir.databinding.DialogHostAppsBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Écran principal : catalogue des applications installées dans le conteneur. */
class MainActivity : AppCompatActivity() {
    /**
     * Picks the confirmation texts in `confirmRemoval` and is passed with the instance to
     * `performRemoval`.
     */
    internal enum class Removal { CLEAR_DATA, REMOVE_INSTANCE, UNINSTALL_APP }

    internal lateinit var binding: ActivityMainBinding
    /**
     * Built lazily from the application context, so the first access (the adapter construction in
     * `onCreate`) creates it.
     */
    internal val container by lazy { ContainerManager(applicationContext) }
    /**
     * Persists only the `show_components` flag, so the toggle survives restarts.
     */
    private val catalogSettings by lazy {
        getSharedPreferences("catalog_settings", MODE_PRIVATE)
    }
    /**
     * When false, `renderCatalog` hides instances whose package is in `microgPackages` or
     * `modulePackages`.
     */
    private var showComponents = false
    /**
     * Set by `operate`; while true, `refresh`, `showSheet`, the adapter callbacks, the settings
     * item and `onResume` all do nothing.
     */
    internal var busy = false
    private lateinit var adapter: ContainerAppAdapter
    internal lateinit var packagePicker: ContainerFilePicker
    /**
     * Tells a failed first load, which fills the empty panel with a retry button, from a failed
     * reload, which only shows a message; it also blocks rendering before any data exists.
     */
    private var hasCatalog = false
    private var catalog: List<AppInstanceInfo> = emptyList()
    private var modulePackages: Set<String> = emptySet()
    /**
     * Incremented on each successful load and stored in every `AppCard`, so cards built from
     * different loads carry different values even when their instances are equal.
     */
    private var revision = 0
    /**
     * The running catalog load; cancelled by a new `refresh` and by `operate`, so a load started
     * earlier cannot render over an operation.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before `super.onCreate` so that it applies to the views inflated afterwards.
        setTheme(R.style.Theme_BrileDor)
        super.onCreate(savedInstanceState)
        // Registered during `onCreate`, as result launchers must be before the activity starts; a
        // null uri (the picker was cancelled) is ignored.
        packagePicker = registerContainerFilePicker("main-package") { uri ->
            uri?.let(::importRestored)
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        showComponents = catalogSettings.getBoolean("show_components", false)
        // Each adapter callback is dropped while an operation is running.
        adapter = ContainerAppAdapter(
            container = container,
            scope = lifecycleScope,
            launchInstance = { if (!busy) requestLaunch(it) },
            manage = { card, id ->
                if (!busy) showManage(card, id)
            },
            addInstance = { instance ->
                if (!busy) addInstance(instance)
            }
        ).apply {
            // Delays restoring the scroll position until the adapter has items, so the empty list
            // shown before the first load does not use up the saved state.
            stateRestorationPolicy =
                RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        }
        binding.appList.layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        binding.appList.adapter = adapter
        binding.swipeRefresh.setColorSchemeResources(R.color.mint_accent)
        binding.swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.mint_surface)
        // Le rafraîchissement ne se déclenche que lorsque la liste est revenue tout en haut.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            binding.appList.canScrollVertically(-1)
        }
        binding.swipeRefresh.setOnRefreshListener { refresh() }
        // Restores the checkmark from the saved preference before any click.
        binding.toolbar.menu.findItem(R.id.menu_components).isChecked = showComponents
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_add -> showImportSheet()
                R.id.menu_refresh -> refresh()
                // Re-renders from the cached catalog without reloading; before the first
                // successful load there is nothing to render.
                R.id.menu_components -> {
                    showComponents = !showComponents
                    item.isChecked = showComponents
                    catalogSettings.edit().putBoolean("show_components", showComponents)
                        .apply()
                    if (hasCatalog) renderCatalog()
                }
                // While busy the click is still consumed, because the branch falls through to
                // `true`.
                R.id.menu_settings -> if (!busy) {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        supportFragmentManager.setFragmentResultListener(
            ContainerActionSheet.RESULT,
            this
        ) { _, result ->
            val action = result.getString(ContainerActionSheet.ACTION)
            val id = result.getString(ContainerActionSheet.TARGET).orEmpty()
            when {
                action == ContainerActionSheet.LOCAL -> confirmFileImport()
                action == ContainerActionSheet.HOST -> openHostAppSearch()
                action != null && id.isNotEmpty() -> resolveInstance(action, id)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the screen comes back to the foreground, for example after returning
        // from settings, unless an operation is running.
        if (!busy) refresh()
    }

    internal fun refresh() {
        if (busy) {
            // Stops the spinner that the swipe gesture started, because no load will run to clear
            // it.
            binding.swipeRefresh.isRefreshing = false
            return
        }
        // Only the newest load may finish and render.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            binding.activityProgress.isVisible = true
            try {
                // Module assignments are queried only after the instance list succeeds; if that
                // query fails, `modulePackages` keeps its previous value.
                container.app.listInstances()
                    .onSuccess { instances ->
                        // Le catalogue principal reste valide même si ce second contrôle échoue.
                        container.xposed.listModuleInstances()
                            .onSuccess { assignments ->
                                modulePackages = assignments.mapTo(mutableSetOf()) {
                                    it.app.packageName
                                }
                            }
                            .onFailure {
                                binding.root.showMessage(getString(R.string.home_module_lookup_error))
                            }
                        // The cache, the flag and the revision are updated together before
                        // rendering, so the menu toggle can re-render from them later.
                        catalog = instances
                        hasCatalog = true
                        revision++
                        renderCatalog()
                    }
                    .onFailure { error ->
                        if (!hasCatalog) {
                            binding.emptyPanel.isVisible = true
                            binding.emptyTitle.setText(R.string.home_load_failed)
                            binding.emptyDetail.text = containerErrorMessage(error)
                            binding.emptyAdd.setText(R.string.home_retry)
                            binding.emptyAdd.setOnClickListener { refresh() }
                        } else {
                            binding.root.showMessage(containerErrorMessage(error))
                        }
                    }
            } finally {
                // `finally` also runs on cancellation; the progress bar stays visible when
                // `operate` cancelled this load, because `busy` is then already true.
                binding.swipeRefresh.isRefreshing = false
                if (!busy) binding.activityProgress.isInvisible = true
            }
        }
    }

    private fun renderCatalog() {
        // Example: with `showComponents` false, an instance whose package is in `microgPackages`
        // is dropped and the rest are kept.
        val visible = catalog.filter { instance ->
            val underlying = instance.packageName in microgPackages ||
                instance.packageName in modulePackages
            showComponents || !underlying
        }
        // Each package becomes one card whose instances are ordered by user id, so users 10, 0 and
        // 3 become 0, 3 and 10.
        val apps = visible.groupBy { it.packageName }.values.map { instances ->
            AppCard(
                instances.sortedBy { it.userId },
                revision
            )
        }
            .sortedWith(
                compareBy<AppCard, String>(String.CASE_INSENSITIVE_ORDER) {
                    // Cards are sorted case-insensitively by the name of the main instance.
                    it.main.name
                }
            )
        // Counts cards, meaning packages, not instances: two packages with three instances in
        // total show 2.
        binding.appCount.text = getString(R.string.app_count_format, apps.size)
        binding.emptyPanel.isVisible = apps.isEmpty()
        if (apps.isEmpty()) {
            binding.emptyTitle.setText(R.string.home_empty)
            binding.emptyDetail.setText(R.string.home_empty_detail)
            binding.emptyAdd.setText(R.string.home_empty_action)
            // Remplace le listener « réessayer » éventuellement posé après un échec de chargement.
            binding.emptyAdd.setOnClickListener { showImportSheet() }
        }
        // Submitted even when empty, so that stale cards are cleared.
        adapter.submitList(apps)
    }

    private fun showImportSheet() {
        showSheet(ContainerActionSheet.imports())
    }

    internal fun showManage(card: AppCard, selectedId: String) {
        // The labels are built in the same order as `card.instances`, so index i labels instance
        // i.
        val labels = card.instances.map { instanceLabel(it, card.main) }
        showSheet(ContainerActionSheet.instances(card, selectedId, ArrayList(labels)))
    }

    private fun resolveInstance(action: String, id: String) {
        // The fast path uses the cached catalog; otherwise a fresh listing fails with NOT_FOUND if
        // the instance is gone, and `refreshAfter` is false because nothing changed.
        val current = catalog.firstOrNull { it.id == id }
        if (current != null) {
            handleInstanceAction(action, current)
            return
        }
        operate({
            container.app.listInstances().mapCatching { instances ->
                instances.firstOrNull { it.id == id }
                    ?: containerError(
                        ContainerError.NOT_FOUND,
                        getString(R.string.home_instance_removed)
                    )
            }
        }, refreshAfter = false) { instance ->
            handleInstanceAction(action, instance)
        }
    }

    private fun handleInstanceAction(action: String, instance: AppInstanceInfo) {
        // Unknown actions fall through and do nothing.
        when (action) {
            ContainerActionSheet.PERMISSIONS -> openPermissions(instance)
            ContainerActionSheet.LAUNCH -> requestLaunch(instance)
            ContainerActionSheet.CLONE -> addInstance(instance)
            ContainerActionSheet.REMOVE -> confirmRemoval(instance, Removal.REMOVE_INSTANCE)
            ContainerActionSheet.UNINSTALL -> confirmRemoval(instance, Removal.UNINSTALL_APP)
            ContainerActionSheet.CLEAR -> confirmRemoval(instance, Removal.CLEAR_DATA)
        }
    }

    private fun showSheet(sheet: ContainerActionSheet) {
        // Une seule feuille d’action à la fois, et jamais après la sauvegarde de l’état.
        if (busy || supportFragmentManager.isStateSaved ||
            supportFragmentManager.findFragmentByTag(ContainerActionSheet.TAG) != null
        ) {
            return
        }
        sheet.show(supportFragmentManager, ContainerActionSheet.TAG)
    }

    private fun confirmFileImport() {
        confirmAction(
            title = getString(R.string.home_import_package),
            detail = getString(R.string.home_import_package_desc),
            action = getString(R.string.picker_choose_file)
        ) {
            // A null import result is ignored, and only a non-null one is reported.
            operate({ importPickedPackage() }) { result ->
                result?.let { finishPackageImport(it) }
            }
        }
    }

    private fun importRestored(uri: Uri) {
        // Reached from the picker callback and imports right away, with no confirmation step.
        operate({ container.importPackage(uri) }) { result -> finishPackageImport(result) }
    }

    private fun openHostAppSearch() {
        // Runs through `operate`, so the progress bar shows and other actions are blocked while
        // host apps are listed.
        operate({ container.listHostApps() }) { apps ->
            showHostAppSearch(apps)
        }
    }

    internal fun showHostAppSearch(apps: List<HostAppInfo>) {
        val dialogBinding = DialogHostAppsBinding.inflate(layoutInflater)
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.import_host_title)
            .setView(dialogBinding.root)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The picker dialog is closed before the confirmation opens; after a successful import the
        // card icons are invalidated so they reload.
        val hostAdapter = HostAppAdapter { app ->
            dialog.dismiss()
            confirmAction(
                title = getString(R.string.home_import_host_app, app.label),
                detail = getString(R.string.home_import_host_confirm, app.packageName),
                action = getString(R.string.home_import_action)
            ) {
                operate({ importHostApp(app) }) {
                    adapter.invalidateIcons()
                    reportImported(
                        getString(R.string.home_import_host_done, app.label),
                        app.packageName
                    )
                }
            }
        }
        dialogBinding.hostList.layoutManager = LinearLayoutManager(this)
        dialogBinding.hostList.adapter = hostAdapter

        // Closes over the binding, the app list and the adapter; it runs on each text change, each
        // checkbox toggle and once before `show`, so the list is filled when the dialog appears.
        fun filter() = filterHostApps(dialogBinding, apps, hostAdapter)

        dialogBinding.search.doAfterTextChanged { filter() }
        dialogBinding.includeSystem.setOnCheckedChangeListener { _, _ -> filter() }
        filter()
        dialog.show()
    }

    internal fun finishPackageImport(result: ContainerImportApi.PackageImportResult) {
        adapter.invalidateIcons()
        val summary = getString(
            if (result.result?.isUpdate == true) R.string.home_package_updated
            else R.string.home_package_imported
        )
        val packageName = result.result?.packageName
        // When some packages failed, showImportSummary reports them and the total message
        // below is skipped.
        if (result.failedCount > 0) {
            lifecycleScope.launch {
                showImportSummary(packageName, result, summary)
            }
            return
        }
        // Example: `installedCount` 3 with no failures gives the total message built from
        // `summary` and 3.
        reportImported(
            getString(R.string.home_import_total, summary, result.installedCount),
            packageName
        )
    }

    private fun reportImported(summary: String, packageName: String?) {
        // The protection check runs only when a package name is known, and only after the message
        // is shown.
        binding.root.showMessage(summary)
        packageName?.let {
            // L’avertissement de protection est facultatif : un échec de détection est ignoré.
            lifecycleScope.launch {
                container.detectProtection(it).onSuccess { protection ->
                    if (protection != null && !isFinishing) {
                        MaterialAlertDialogBuilder(this@MainActivity)
                            .setTitle(R.string.home_protection_title)
                            .setMessage(
                                getString(R.string.home_protection_description, it, protection)
                            )
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                }
            }
        }
    }

    // Vérifie la protection de l’application avant le lancement ; l’utilisateur peut passer outre.
    internal fun requestLaunch(instance: AppInstanceInfo) {
        // `refreshAfter` is false because detection changes nothing; a null protection launches
        // directly, otherwise the user must confirm first.
        operate({ container.detectProtection(instance.packageName) }, refreshAfter = false) { protection ->
            if (protection == null) launchNow(instance) else confirmAction(
                title = getString(R.string.home_protection_title),
                detail = getString(
                    R.string.home_protection_retry,
                    instance.name,
                    protection
                ),
                action = getString(R.string.home_protection_continue)
            ) {
                launchNow(instance)
            }
        }
    }

    private fun launchNow(instance: AppInstanceInfo) {
        // The outcome callback holds only a weak reference, so it keeps nothing alive if it fires
        // late. `runOnUiThread` moves the message onto the main thread, and the
        // destroyed/finishing check drops it when the screen is gone.
        val activity = WeakReference(this)
        operate({
            container.app.launch(instance.id) { outcome ->
                activity.get()?.let { current ->
                    current.runOnUiThread {
                        if (!current.isDestroyed && !current.isFinishing) {
                            current.binding.root.showMessage(
                                current.getString(
                                    R.string.home_launch_outcome,
                                    current.getString(
                                        if (outcome == AppLaunchOutcome.OPENED) R.string.home_app_opened
                                        else R.string.home_app_open_failed
                                    ),
                                    instance.name,
                                    instance.userId
                                )
                            )
                        }
                    }
                }
            }
        }, refreshAfter = false) {
            // Confirms only that the launch was requested; the opened or failed message comes
            // separately from the outcome callback.
            binding.root.showMessage(
                getString(R.string.home_launch_requested, instance.name, instance.userId)
            )
        }
    }

    // Le numéro affiché est celui de l’identifiant renvoyé, pas celui du catalogue.
    internal fun addInstance(instance: AppInstanceInfo) {
        // Keeps the default `refreshAfter`, unlike launch and permissions, because a new instance
        // changes the catalog.
        operate({ container.app.addInstance(instance.id) }) { instanceId ->
            val allocation = ContainerIds.parseApp(instanceId)
            binding.root.showMessage(
                getString(R.string.home_clone_created, instance.name, allocation.userId)
            )
        }
    }

    private fun openPermissions(instance: AppInstanceInfo) {
        operate({ container.app.listPermissions(instance.id) }, refreshAfter = false) { state ->
            PermissionSummaryDialog(this, container, instance, state) {
                // The dialog's callback reopens it by reloading the permissions through `operate`
                // again.
                openPermissions(instance)
            }.show()
        }
    }

    /**
     * `title` serves as the dialog title, the confirm button label and the text of the completion
     * message.
     */
    private fun confirmRemoval(instance: AppInstanceInfo, mode: Removal) {
        val (title, rawMessage) = when (mode) {
            Removal.CLEAR_DATA -> getString(R.string.instance_remove_data) to
                getString(R.string.instance_remove_data_confirmation, instance.userId)
            Removal.REMOVE_INSTANCE -> getString(R.string.instance_remove) to
                getString(R.string.instance_remove_confirmation, instance.userId)
            Removal.UNINSTALL_APP -> getString(R.string.instance_remove_mother) to
                getString(R.string.instance_remove_mother_confirmation, instance.name)
        }
        // Les paquets microG ajoutent une mise en garde, sauf pour un simple effacement des données.
        val microgNote = if (
            instance.packageName in microgPackages &&
            mode != Removal.CLEAR_DATA
        ) getString(R.string.instance_remove_microg_note) else null
        // The warning becomes a second paragraph of the confirmation text.
        val message = if (microgNote != null) {
            getString(R.string.format_two_paragraphs, rawMessage, microgNote)
        } else {
            rawMessage
        }
        confirmAction(title, message, title) {
            operate({ performRemoval(mode, instance) }) {
                binding.root.showMessage(getString(R.string.operation_done, title))
            }
        }
    }

    // Une seule opération à la fois ; le chargement en cours est annulé.
    private fun <T> operate(
        action: suspend () -> Result<T>,
        refreshAfter: Boolean = true,
        onSuccess: (T) -> Unit
    ) {
        // A second request while one is running is dropped silently.
        if (busy) return
        busy = true
        // Cancelling the load here, with `busy` already set, keeps that load's `finally` from
        // hiding the progress bar shown on the next line.
        loadJob?.cancel()
        binding.activityProgress.isVisible = true
        lifecycleScope.launch { operateWork(action, onSuccess, refreshAfter) }
    }
}

/**
 * Filters host apps by the trimmed search text and the system checkbox. An app is shown when
 * system apps are allowed or it is not one, and its label or package name contains the query,
 * ignoring case. An empty query matches every app, so the query "notes" keeps both "Notes" and
 * `com.example.notes`.
 */
internal fun filterHostApps(
    dialogBinding: DialogHostAppsBinding,
    apps: List<HostAppInfo>,
    hostAdapter: HostAppAdapter
) {
    val query = dialogBinding.search.text?.toString()?.trim().orEmpty()
    val shown = apps.filter { app ->
        (dialogBinding.includeSystem.isChecked || !app.system) &&
            (app.label.contains(query, ignoreCase = true) ||
                app.packageName.contains(query, ignoreCase = true))
    }
    hostAdapter.submitList(shown)
    // The empty-state view is visible only when nothing matches.
    dialogBinding.hostEmpty.isVisible = shown.isEmpty()
}
