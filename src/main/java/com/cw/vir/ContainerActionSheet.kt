/*
 * Shows a bottom sheet of tappable action rows and reports the tapped action to the parent
 * fragment manager as a fragment result under RESULT, carrying ACTION and the selected TARGET id.
 * With no target list in the arguments, as from imports(), it shows the two import sources LOCAL
 * and HOST. With targets, as from instances(), it shows one checkable chip per instance and six
 * instance actions. The chosen target lives in targetId: it is seeded from saved state or
 * arguments, changed by chip clicks, and saved across recreation, so the result names the chip the
 * user last picked.
 */
package com.cw.vir

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cw.vir.databinding.ItemTextActionBinding
import com.cw.vir.databinding.SheetActionsBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ContainerActionSheet : BottomSheetDialogFragment() {
    /**
     * Holds the id sent back with every action; it is an empty string in import mode, where no
     * TARGET argument exists.
     */
    private lateinit var targetId: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = SheetActionsBinding.inflate(inflater, container, false)
        val args = arguments ?: Bundle.EMPTY
        // Missing lists become empty, and an empty target list selects the import layout below.
        val targets = args.getStringArrayList(TARGETS).orEmpty()
        val labels = args.getStringArrayList(LABELS).orEmpty()
        // Saved state is checked before the arguments, so a chip picked before recreation stays
        // picked.
        targetId = savedInstanceState?.getString(TARGET) ?: args.getString(TARGET).orEmpty()
        if (targets.isEmpty()) {
            binding.sheetTitle.setText(R.string.import_sheet_title)
            binding.sheetDetail.visibility = View.GONE
            binding.sheetTargets.visibility = View.GONE
            add(binding, LOCAL, getString(R.string.import_local_title), getString(R.string.import_local_types))
            add(binding, HOST, getString(R.string.import_host_title), getString(R.string.import_host_types))
        } else {
            binding.sheetTitle.text = args.getString(TITLE)
            binding.sheetDetail.text = args.getString(DETAIL)
            // Once a chip is checked, tapping it again cannot leave the group with no chip
            // selected.
            binding.sheetTargets.isSelectionRequired = true
            // zip stops at the shorter list, so an id without a matching label, or a label without
            // an id, gets no chip.
            targets.zip(labels).forEach { (id, label) ->
                val chip = requireContext().actionChip(label).apply {
                    // The chip group tracks checked children by view id, so each chip needs a
                    // unique one.
                    this.id = View.generateViewId()
                    isCheckable = true
                    setOnClickListener { targetId = id }
                }
                binding.sheetTargets.addView(chip)
                // If no chip matches targetId, none starts checked, but targetId still keeps its
                // seeded value.
                if (id == targetId) {
                    chip.isChecked = true
                }
            }
            add(binding, LAUNCH, getString(R.string.instance_launch))
            add(binding, CLONE, getString(R.string.instance_add_clone))
            add(binding, PERMISSIONS, getString(R.string.instance_permissions), getString(R.string.instance_permission_detail))
            add(binding, CLEAR, getString(R.string.instance_remove_data))
            add(binding, REMOVE, getString(R.string.instance_remove))
            add(binding, UNINSTALL, getString(R.string.instance_remove_mother), getString(R.string.instance_remove_mother_short))
        }
        return binding.root
    }

    /**
     * The sheet opens fully expanded, so every row shows without dragging.
     */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // targetId is first assigned in onCreateView, so saving state before the view exists would
        // throw without this check.
        if (::targetId.isInitialized) {
            outState.putString(TARGET, targetId)
        }
        super.onSaveInstanceState(outState)
    }

    private fun add(
        sheet: SheetActionsBinding,
        action: String,
        title: String,
        detail: String = ""
    ) {
        val row = ItemTextActionBinding.inflate(layoutInflater, sheet.sheetActions, false)
        row.actionTitle.text = title
        row.actionDetail.text = detail
        // A row with no detail text hides its second line.
        row.actionDetail.visibility = if (detail.isEmpty()) View.GONE else View.VISIBLE
        row.root.setOnClickListener {
            // targetId is read at click time, so the result reflects the most recent chip click.
            parentFragmentManager.setFragmentResult(RESULT, Bundle().apply {
                putString(ACTION, action)
                putString(TARGET, targetId)
            })
            dismiss()
        }
        sheet.sheetActions.addView(row.root)
    }

    companion object {
        const val TAG = "container-action-sheet"
        const val RESULT = "container-action-result"
        const val ACTION = "action"
        const val TARGET = "target"
        const val LAUNCH = "launch"
        const val CLONE = "clone"
        const val PERMISSIONS = "permissions"
        const val CLEAR = "clear"
        const val REMOVE = "remove"
        const val UNINSTALL = "uninstall"
        const val LOCAL = "local"
        const val HOST = "host"
        private const val TITLE = "title"
        private const val DETAIL = "detail"
        private const val TARGETS = "targets"
        private const val LABELS = "labels"

        internal fun imports() = ContainerActionSheet()

        /**
         * labels must line up by index with card.instances, and id picks the chip that starts
         * checked.
         */
        internal fun instances(card: AppCard, id: String, labels: ArrayList<String>) =
            ContainerActionSheet().apply {
                arguments = Bundle().apply {
                    putString(TITLE, card.main.name)
                    putString(DETAIL, card.main.packageName)
                    putString(TARGET, id)
                    putStringArrayList(TARGETS, ArrayList(card.instances.map { it.id }))
                    putStringArrayList(LABELS, labels)
                }
            }
    }
}
