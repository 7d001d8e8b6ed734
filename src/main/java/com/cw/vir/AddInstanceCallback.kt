/*
 * Wraps MainActivity.addInstance as a callback taking one AppInstanceInfo.
 */
package com.cw.vir

private class AddInstanceCallback internal constructor(
    private val receiver: MainActivity,
) : Function1<AppInstanceInfo, Unit> {
    override fun invoke(app: AppInstanceInfo) {
        receiver.addInstance(app)
    }
}
