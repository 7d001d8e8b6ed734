/*
 * Builds ISession and ISessionController as dynamic proxies over one shared Binder, with the
 * controller recording the package each sendCommand receives. With the guest bound,
 * MediaSessionWrapper.wrapSession must return a session whose controller is a different object,
 * sends the host package in place of the guest's and keeps asBinder. Objects that are not sessions
 * are returned unchanged.
 */
package com.elrozo.virtual.client.hook.proxies.media.session

import android.media.session.ISession
import android.media.session.ISessionController
import android.os.Binder
import com.elrozo.virtual.client.VClientImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MediaSessionWrapperTest {
    @After
    fun unbind() = VClientImpl.get().setCurrent(null, 0)

    @Test
    fun sessionControllerCallsCarryTheHostPackage() {
        // The wrapper compares against this current guest package.
        VClientImpl.get().setCurrent("org.example.sample", 0)
        val sent = mutableListOf<String?>()
        val binder = Binder()
        // Records sendCommand's first argument, the package; every call other than asBinder
        // returns null.
        val controller = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, method, args ->
            if (method.name == "sendCommand") sent.add(args[0] as String?)
            if (method.name == "asBinder") binder else null
        } as ISessionController
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISession::class.java)) { _, method, _ ->
            when (method.name) { "getController" -> controller; "asBinder" -> binder; else -> null }
        } as ISession

        val wrapped = MediaSessionWrapper.wrapSession(session) as ISession
        assertSame(binder, wrapped.asBinder())
        val wrappedController = wrapped.controller
        assertNotSame(controller, wrappedController)
        wrappedController.sendCommand("org.example.sample", "play", null, null)
        wrappedController.sendCommand("org.other", "play", null, null)
        // The guest's package is replaced by the host app's, while a different package passes
        // unchanged.
        assertEquals(listOf(RuntimeEnvironment.getApplication().packageName, "org.other"), sent)
        assertSame(binder, wrappedController.asBinder())
        // The proxy's equals still reports the wrapper equal to itself.
        assertEquals(wrappedController, wrappedController)
        // A non-session argument is returned as the same object.
        assertSame("x", MediaSessionWrapper.wrapSession("x"))
    }
}
