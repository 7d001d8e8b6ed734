/*
 * Runs the permission logic of a guest process bound to the perm-guest fixture, with the host app
 * granted only coarse location. PermissionCompat decides each permission's request state and
 * whether a batch is answered locally. PermissionRequestBridge and PermissionManagerStub rely on
 * those decisions. A blocked permission is set through VPackageManager and turns a host grant into
 * denied and unrequestable. The HostPackageManager shadow makes host permission checks follow real
 * grants, and GuestActivity records the result the bridge delivers.
 */
package com.elrozo.virtual.client.permission

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.cw.vir.GUEST
import com.cw.vir.installFixture
import com.cw.vir.waitUntil
import com.elrozo.virtual.client.VClientImpl
import com.elrozo.virtual.client.hook.proxies.permission.PermissionManagerStub
import com.elrozo.virtual.client.ipc.VPackageManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** The guest side, run as the engine runs it in a guest process bound to org.example.permguest. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GuestPermissionTest.HostPackageManager::class])
class GuestPermissionTest {
    /**
     * Robolectric's PackageManager.checkPermission calls every permission the app itself requests
     * granted; on a device it follows the grants, as checkSelfPermission does here.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class HostPackageManager : ShadowApplicationPackageManager() {
        /**
         * Only checks for the host app's own package are rerouted; any other package keeps
         * Robolectric's answer.
         */
        @Implementation
        override fun checkPermission(permName: String, pkgName: String): Int =
            RuntimeEnvironment.getApplication().let {
                if (pkgName == it.packageName) it.checkSelfPermission(permName) else super.checkPermission(permName, pkgName)
            }
    }

    /** Stands for the guest's activity. */
    class GuestActivity : Activity() {
        /**
         * Stays null until onRequestPermissionsResult delivers the request code and results.
         */
        var answer: Pair<Int, IntArray>? = null
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            answer = requestCode to grantResults
        }
    }

    @Before
    fun bindGuest() {
        // The fixture is installed before binding so the guest package exists for user 0.
        installFixture("perm-guest")
        VClientImpl.get().setCurrent(GUEST, 0)
        // Coarse location becomes the one host grant the tests build on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION)
    }

    @After
    fun unbind() = VClientImpl.get().setCurrent(null, 0)

    /**
     * The same action and names extra that Activity.requestPermissions sends, so the bridge reads
     * them as a real request.
     */
    private fun request(vararg permissions: String) = Intent("android.content.pm.action.REQUEST_PERMISSIONS")
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(*permissions))

    @Test
    fun requestStateFollowsDeclarationsBlocksAndHostGrants() {
        // Declared and granted to the host: granted.
        assertEquals(PermissionCompat.STATE_GRANTED, PermissionCompat.requestState(ACCESS_COARSE_LOCATION))
        // Declared by both but not granted to the host, so the system may still be asked.
        assertEquals(PermissionCompat.STATE_REQUESTABLE, PermissionCompat.requestState(ACCESS_FINE_LOCATION))
        // Not declared by the host, or not by the guest.
        assertEquals(PermissionCompat.STATE_UNREQUESTABLE, PermissionCompat.requestState(CAMERA))
        assertEquals(PermissionCompat.STATE_UNREQUESTABLE, PermissionCompat.requestState(READ_CONTACTS))
        assertTrue(VPackageManager.get().setPermissionBlocked(GUEST, 0, ACCESS_COARSE_LOCATION, true))
        // A block outranks the host grant: the permission becomes unrequestable.
        assertEquals(PermissionCompat.STATE_UNREQUESTABLE, PermissionCompat.requestState(ACCESS_COARSE_LOCATION))
        // One requestable item leaves the whole batch to the system unless another is blocked.
        assertNull(PermissionCompat.resolveRequest(arrayOf(ACCESS_FINE_LOCATION, CAMERA)))
        // Coarse is blocked in this batch, so the whole batch is answered locally and each item is
        // denied, fine location included.
        assertArrayEquals(intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED),
            PermissionCompat.resolveRequest(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)))
    }

    @Test
    fun bridgeAnswersADecidedRequestOnTheActivity() {
        val activity = Robolectric.buildActivity(GuestActivity::class.java).setup().get()
        // No item is requestable, so the bridge answers locally and returns true; coarse is not
        // blocked in this test.
        assertTrue(PermissionRequestBridge.intercept(activity, "@android:requestPermissions:",
            request(ACCESS_COARSE_LOCATION, CAMERA, READ_CONTACTS), 7))
        // The answer is delivered asynchronously, so the test waits for it.
        waitUntil { activity.answer != null }
        assertEquals(7, activity.answer!!.first)
        // Request code 7 comes back unchanged, with results in request order: the host grant, then
        // two denials.
        assertArrayEquals(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED), activity.answer!!.second)
        // A permission the host can still ask for goes to the system dialog.
        assertFalse(PermissionRequestBridge.intercept(activity, null, request(ACCESS_FINE_LOCATION), 8))
    }

    @Test
    fun permissionManagerAnswersFromTheVirtualState() {
        val stub = PermissionManagerStub()
        // Called as IPermissionManager is on this SDK: package, permission, device, user.
        assertEquals(PERMISSION_GRANTED, stub.call("checkPermission", GUEST, ACCESS_COARSE_LOCATION, "default:0", 0))
        assertEquals(PERMISSION_DENIED, stub.call("checkPermission", GUEST, ACCESS_FINE_LOCATION, "default:0", 0))
        assertEquals(false, stub.call("isPermissionRevokedByPolicy", GUEST, ACCESS_COARSE_LOCATION, 0, 0))
        assertEquals(PermissionCompat.STATE_REQUESTABLE, stub.call("getPermissionRequestState", GUEST, ACCESS_FINE_LOCATION, 0, "default:0"))
        // Blocking coarse location flips the check, the revoked-by-policy flag and the request
        // state below.
        VPackageManager.get().setPermissionBlocked(GUEST, 0, ACCESS_COARSE_LOCATION, true)
        assertEquals(PERMISSION_DENIED, stub.call("checkPermission", GUEST, ACCESS_COARSE_LOCATION, "default:0", 0))
        assertEquals(true, stub.call("isPermissionRevokedByPolicy", GUEST, ACCESS_COARSE_LOCATION, 0, 0))
        assertEquals(PermissionCompat.STATE_UNREQUESTABLE, stub.call("getPermissionRequestState", GUEST, ACCESS_COARSE_LOCATION, 0, "default:0"))
        // Never asks for a rationale, even for a requestable permission.
        assertEquals(false, stub.call("shouldShowRequestPermissionRationale", GUEST, ACCESS_FINE_LOCATION, 0, 0))
    }
}
