/*
 * Wraps MainActivity.showHostAppSearch as a callback that receives the list of host apps.
 */
package com.cw.vir

private class ShowHostAppSearchCallback internal constructor(
    private val receiver: MainActivity,
) : Function1<List<HostAppInfo>, Unit> {
    override fun invoke(apps: List<HostAppInfo>) {
        receiver.showHostAppSearch(apps)
    }
}
