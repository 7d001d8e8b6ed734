/*
 * Wraps MainActivity.showManage as a two-argument callback taking an AppCard and a String key.
 */
package com.cw.vir

private class ShowManageCallback internal constructor(
    private val receiver: MainActivity,
) : Function2<AppCard, String, Unit> {
    override fun invoke(card: AppCard, key: String) {
        receiver.showManage(card, key)
    }
}
