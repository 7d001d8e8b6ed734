/*
 * Lists host apps in a RecyclerView and reports taps through the select callback. ListAdapter
 * diffs each submitted list with Diff, matching rows by package name and rebinding when any field
 * differs. System apps show their package name wrapped in the home_host_system_app string.
 */
package com.cw.vir

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cw.vir.databinding.ItemTextActionBinding

class HostAppAdapter(private val select: (HostAppInfo) -> Unit) :
    ListAdapter<HostAppInfo, HostAppAdapter.Holder>(Diff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemTextActionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.binding.actionTitle.text = item.label
        holder.binding.actionDetail.text = if (item.system) {
            holder.binding.root.context.getString(R.string.home_host_system_app, item.packageName)
        } else item.packageName
        // Each bind replaces the listener, so a recycled row reports the app it currently shows.
        holder.binding.root.setOnClickListener { select(item) }
    }

    private object Diff : DiffUtil.ItemCallback<HostAppInfo>() {
        /**
         * Package name is the identity, so a changed label or system flag updates the row in
         * place.
         */
        override fun areItemsTheSame(oldItem: HostAppInfo, newItem: HostAppInfo) =
            oldItem.packageName == newItem.packageName
        override fun areContentsTheSame(oldItem: HostAppInfo, newItem: HostAppInfo) = oldItem == newItem
    }

    class Holder(val binding: ItemTextActionBinding) : RecyclerView.ViewHolder(binding.root)
}
