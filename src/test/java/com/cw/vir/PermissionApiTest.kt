/*
 * Tests the permission calls of ContainerManager's app API, plus the rules in SpecialPermission
 * and StoragePermissionCompat. Each engine test first defines the platform's dangerous
 * permissions. It then may grant some of them to the host app through its shadow, installs the
 * perm-guest fixture for user 0, and acts on the instance id. Results therefore depend on what the
 * host holds. Failures are checked through the ContainerError code of the ContainerException that
 * a failed Result carries.
 */
package com.cw.vir

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.INTERNET
import android.Manifest.permission.SCHEDULE_EXACT_ALARM
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.Manifest.permission.USE_EXACT_ALARM
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Build
import com.elrozo.virtual.client.ipc.VPackageManager
import com.elrozo.virtual.client.permission.StoragePermissionCompat
import com.elrozo.virtual.os.VEnvironment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = ContainerManager(app).app
    /**
     * Identifies the GUEST package's instance for user 0.
     */
    private val id = ContainerIds.app(GUEST, 0)

    /**
     * Casts the failure. A successful result makes this throw, which fails the test.
     */
    private fun code(result: Result<*>) = (result.exceptionOrNull() as ContainerException).code

    @Test
    fun instancePermissionCallsChangeWhatTheEngineReports() = runBlocking {
        definePlatformPermissions()
        // The host holds only the location pair.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        installFixture("perm-guest")

        val revoked = api.revokeAllPermissions(id).getOrThrow()
        // Six successes, one per dangerous permission the guest declares; the instance screen test
        // likewise counts six rows.
        assertEquals(6, revoked.succeeded.size)
        assertFalse(ACCESS_FINE_LOCATION in api.listGrantedPermissions(id).getOrThrow())

        // A single grant succeeds for a permission the host holds.
        api.grantPermission(id, ACCESS_FINE_LOCATION).getOrThrow()
        assertTrue(ACCESS_FINE_LOCATION in api.listPermissions(id).getOrThrow().granted)

        // Grant all passes on what the host holds; the rest fail one by one and stay restricted.
        val granted = api.grantAllPermissions(id).getOrThrow()
        // succeeded lists coarse location before fine.
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), granted.succeeded)
        assertTrue(CAMERA in granted.failures)
        assertTrue(VPackageManager.get().isPermissionBlocked(GUEST, 0, CAMERA))
        // INTERNET is left out of the comparison; only the dangerous grants must match.
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION),
            api.listGrantedPermissions(id).getOrThrow().filter { it != INTERNET })
    }

    @Test
    fun permissionCallsFailWithTheirErrorCodes() = runBlocking {
        definePlatformPermissions()
        installFixture("perm-guest")
        // INTERNET and WRITE_EXTERNAL_STORAGE are refused as arguments. CAMERA, which the host
        // lacks, is refused as access denied.
        assertEquals(ContainerError.INVALID_ARGUMENT, code(api.grantPermission(id, INTERNET)))
        assertEquals(ContainerError.INVALID_ARGUMENT, code(api.grantPermission(id, WRITE_EXTERNAL_STORAGE)))
        assertEquals(ContainerError.ACCESS_DENIED, code(api.grantPermission(id, CAMERA)))
        // User 3 has no instance of the guest.
        assertEquals(ContainerError.NOT_FOUND, code(api.listPermissions(ContainerIds.app(GUEST, 3))))
        // An id with no user part is refused as invalid.
        assertEquals(ContainerError.INVALID_ARGUMENT, code(api.revokeAllPermissions("app:$GUEST")))
    }

    @Test
    fun failedGrantRollsBackEveryInstance() = runBlocking {
        definePlatformPermissions()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        installFixture("perm-guest")
        // Adds a second instance and parses its id to find its user.
        val second = ContainerIds.parseApp(api.addInstance(id).getOrThrow())
        api.revokeAllPermissions(id).getOrThrow()
        // The second instance's marker for fine location can't be removed.
        val marker = File(VEnvironment.getDataAppDirectory(), "$GUEST/permission-policy/${second.userId}/$ACCESS_FINE_LOCATION")
        // Turns the marker into a directory that holds a file, so a later File.delete of the
        // marker fails.
        assertTrue(marker.delete() && File(marker, "keep").let { marker.mkdirs() && it.createNewFile() })

        val result = api.grantAllPermissions(id).getOrThrow()
        // The failure text names the permission through permission_save_failed.
        assertEquals(app.getString(R.string.permission_save_failed, ACCESS_FINE_LOCATION), result.failures[ACCESS_FINE_LOCATION])
        // The first instance, unblocked before the failure, is restricted again.
        assertTrue(VPackageManager.get().isPermissionBlocked(GUEST, 0, ACCESS_FINE_LOCATION))
        // Coarse location, handled separately, stays unblocked in the second instance.
        assertFalse(VPackageManager.get().isPermissionBlocked(GUEST, second.userId, ACCESS_COARSE_LOCATION))
    }

    @Test
    fun specialPermissionAndStorageRules() {
        // appliesTo matches on declared permissions: USE_EXACT_ALARM counts for EXACT_ALARM, while
        // SCHEDULE_EXACT_ALARM does not count for OVERLAY.
        assertTrue(SpecialPermission.EXACT_ALARM.appliesTo(setOf(USE_EXACT_ALARM)))
        assertTrue(SpecialPermission.OVERLAY.appliesTo(setOf(SYSTEM_ALERT_WINDOW)))
        assertFalse(SpecialPermission.OVERLAY.appliesTo(setOf(SCHEDULE_EXACT_ALARM)))

        // statusLabel returns a string resource id that follows the host state set through
        // Robolectric's shadows.
        assertEquals(R.string.special_permission_unavailable, SpecialPermission.OVERLAY.statusLabel(app))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(R.string.special_permission_available, SpecialPermission.OVERLAY.statusLabel(app))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(R.string.special_permission_available, SpecialPermission.EXACT_ALARM.statusLabel(app))
        shadowOf(app).grantPermissions(USE_EXACT_ALARM)
        // Once the host holds USE_EXACT_ALARM, the label reads automatic instead of available.
        assertEquals(R.string.special_alarm_automatic, SpecialPermission.EXACT_ALARM.statusLabel(app))

        // True only for WRITE_EXTERNAL_STORAGE at API 29 (Q); false at API 30 (R) and for other
        // permissions.
        assertTrue(StoragePermissionCompat.usesAllFiles(WRITE_EXTERNAL_STORAGE, Build.VERSION_CODES.Q))
        assertFalse(StoragePermissionCompat.usesAllFiles(WRITE_EXTERNAL_STORAGE, Build.VERSION_CODES.R))
        assertFalse(StoragePermissionCompat.usesAllFiles(ACCESS_BACKGROUND_LOCATION, Build.VERSION_CODES.Q))
    }
}
