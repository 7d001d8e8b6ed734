/*
 * Wraps MainActivity.requestLaunch as a callback taking one AppInstanceInfo.
 */
package com.cw.vir

private class RequestLaunchCallback internal constructor(
    private val receiver: MainActivity,
) : Function1<AppInstanceInfo, Unit> {
    override fun invoke(inst: AppInstanceInfo) {
        receiver.requestLaunch(inst)
    }
}
