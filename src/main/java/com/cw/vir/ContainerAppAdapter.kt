/*
 * Binds app cards into list rows that show the name, package, version, one chip per instance and
 * an add-clone chip. It then fills in the icon, instance count and data size from a coroutine
 * launched in the given scope. Each row keeps at most one such job, and rebinding or recycling the
 * row cancels it first, so a reused row never receives results meant for a previous card. Icons
 * are shared across rows through an LRU cache.
 */
package com.cw.vir

import android.graphics.drawable.Drawable
import android.text.format.Formatter
import android.util.LruCache
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cw.vir.databinding.ItemInstalledAppBinding
import com.google.android.material.chip.Chip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Callbacks send user actions out: an instance chip launches that instance, and the add chip
 * clones the main app. The menu button or a long press on a chip opens management with the app or
 * instance id.
 */
class ContainerAppAdapter(private val container: ContainerManager, private val scope: CoroutineScope, private val launchInstance: (AppInstanceInfo) -> Unit, private val addInstance: (AppInstanceInfo) -> Unit, private val manage: (AppCard, String) -> Unit) : ListAdapter<AppCard, ContainerAppAdapter.Holder>(Diff) {
    /**
     * LruCache without a sizeOf override counts entries, so it keeps the 72 most recently used
     * icons; invalidateIcons empties it so that later binds fetch again.
     */
    private val icons = LruCache<IconKey, Drawable>(72)
    fun invalidateIcons() = icons.evictAll()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemInstalledAppBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) =
        holder.bind(getItem(position))

    override fun onViewRecycled(holder: Holder) {
        holder.cancel()
        super.onViewRecycled(holder)
    }

    private object Diff : DiffUtil.ItemCallback<AppCard>() {
        /**
         * Rows match by package name, so a card whose instances or version changed is updated in
         * place rather than replaced.
         */
        override fun areItemsTheSame(oldItem: AppCard, newItem: AppCard) =
            oldItem.main.packageName == newItem.main.packageName

        override fun areContentsTheSame(oldItem: AppCard, newItem: AppCard) = oldItem == newItem
    }

    inner class Holder(private val binding: ItemInstalledAppBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val context = binding.root.context
        private var job: Job? = null

        fun bind(card: AppCard) {
            // Stops the previous card's job before the views are overwritten; otherwise its late
            // results could land on this card.
            cancel()
            val app = card.main
            binding.appName.text = app.name
            binding.packageName.text = app.packageName
            binding.version.text = context.versionLabel(app.version)
            binding.instanceCount.text =
                context.getString(R.string.instance_count_format, card.instances.size)
            binding.dataSize.setText(R.string.data_loading)
            binding.appMenu.contentDescription = context.getString(R.string.a11y_app_manage, app.name)
            binding.appMenu.setOnClickListener { manage(card, app.id) }

            val sizeViews = renderChips(card)
            val key = IconKey(app.packageName, app.version)
            // Keying on version means an updated app misses the cache and refetches its icon.
            val cached = icons[key]
            binding.appIcon.setImageDrawable(cached?.let { it.copyFor(binding.appIcon) })
            // On a miss the generic drawable stays until getIcon succeeds; if that fails, the
            // placeholder remains.
            if (cached == null) binding.appIcon.setImageResource(R.drawable.ic_apps)
            job = scope.launch {
                if (cached == null) container.app.getIcon(app.id).onSuccess { icon ->
                    icons.put(key, icon)
                    binding.appIcon.setImageDrawable(icon.copyFor(binding.appIcon))
                }
                // Re-reads the count because the card's instance list may be stale, but the chips
                // are not rebuilt to match it.
                container.app.getInstanceCount(app.id).onSuccess { refreshed ->
                    binding.instanceCount.text =
                        context.getString(R.string.instance_count_format, refreshed)
                }
                var totalBytes = 0L
                var unknown = false
                card.instances.forEachIndexed { index, instance ->
                    val size = container.app.getUserDataSize(instance.id).getOrNull()
                    if (size == null) unknown = true else totalBytes += size.bytes
                    // Per-chip sizes appear only with several instances. sizeViews shares indexes
                    // with card.instances because renderChips maps them in order and leaves the
                    // add chip out.
                    if (card.instances.size > 1 && size != null) {
                        val label = context.instanceLabel(instance, app)
                        sizeViews[index].text =
                            context.getString(R.string.format_label_detail, label, size.formatted)
                        sizeViews[index].contentDescription =
                            context.getString(R.string.a11y_instance_size, label, size.formatted)
                    }
                }
                // One failed lookup makes the whole total unknown: with sizes of 10 MB and a
                // failure, the row shows the unknown text instead of 10 MB.
                binding.dataSize.text = if (unknown)
                    context.getString(R.string.data_unknown)
                else context.getString(
                    R.string.size_total_format, Formatter.formatFileSize(context, totalBytes)
                )
            }
        }

        private fun renderChips(card: AppCard): List<Chip> {
            // Removes the chips left by an earlier bind of this reused row.
            binding.instances.removeAllViews()
            val result = card.instances.map { instance ->
                val label = context.instanceLabel(instance, card.main)
                context.actionChip(label).apply {
                    // Inside apply, context is the chip's own context
                    contentDescription = context.getString(R.string.a11y_instance_launch, label)
                    setOnClickListener { launchInstance(instance) }
                    setOnLongClickListener { manage(card, instance.id); true }
                    binding.instances.addView(this)
                }
            }
            context.actionChip(context.getString(R.string.add_clone)).apply {
                contentDescription = context.getString(R.string.a11y_instance_clone, card.main.name)
                setOnClickListener { addInstance(card.main) }
                binding.instances.addView(this)
            }
            // Only the instance chips are returned, in instance order; the trailing add chip is
            // not included.
            return result
        }

        fun cancel() {
            job?.cancel()
            job = null
        }
    }

    private data class IconKey(val packageName: String, val version: AppVersion)
}
