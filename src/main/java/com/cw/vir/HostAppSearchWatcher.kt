/*
 * Re-runs filterHostApps over the fixed apps list each time the search text changes, so the
 * host-app dialog's adapter follows the query as it is typed.
 */
package com.cw.vir

import android.text.Editable
import android.text.TextWatcher

import com.cw.vir.databinding.DialogHostAppsBinding

private class HostAppSearchWatcher internal constructor(
    private val search: DialogHostAppsBinding,
    private val apps: List<HostAppInfo>,
    private val hostAdapter: HostAppAdapter,
) : TextWatcher {
    /**
     * Left empty; filtering runs only after the edit has been applied, in afterTextChanged.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        filterHostApps(search, apps, hostAdapter)
    }
}
