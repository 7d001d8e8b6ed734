/*
 * Provides helpers shared by the permission tests, plus Robolectric tests of PermissionsActivity
 * in host mode and per-instance mode. definePlatformPermissions, installFixture and GUEST are
 * top-level and internal, so PermissionApiTest uses them too. The tests find a row by the
 * permission's short name on the last line of its button, wait for background loading with
 * waitState, and answer dialogs through press. Requests to the host are read from ShadowActivity's
 * last requested permissions and answered by calling onRequestPermissionsResult by hand.
 */
package com.cw.vir

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BODY_SENSORS
import android.Manifest.permission.BODY_SENSORS_BACKGROUND
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VPackageManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Robolectric defines no platform permissions: declare the dangerous ones the platform ("android") has. */
internal fun definePlatformPermissions() {
    val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    listOf(
        ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, BODY_SENSORS,
        BODY_SENSORS_BACKGROUND, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_MEDIA_IMAGES,
        READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED, CAMERA,
    ).forEach {
        // Each permission gets a PermissionInfo owned by "android" with dangerous protection.
        packages.addPermissionInfo(PermissionInfo().apply {
            name = it
            packageName = "android"
            @Suppress("DEPRECATION")
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
    }
}

/** Installs a fixture APK through the engine for user 0 and returns its package. */
internal fun installFixture(name: String): String {
    // The !! fails fast when the fixture APK is absent.
    val apk = File(PermissionScreenTest::class.java.getResource("/fixtures/$name.apk")!!.toURI())
    val result = VirtualCore.get().installPackage(apk.path, 0)
    // On failure, the engine's error text becomes the assertion message.
    assertTrue(result.error, result.isSuccess)
    return result.packageName
}

/**
 * Must equal the package inside the perm-guest fixture, because tests address the guest by this
 * constant rather than by installFixture's return value.
 */
internal const val GUEST = "org.example.permguest"

@RunWith(RobolectricTestRunner::class)
class PermissionScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The !! fails fast if the layout lacks the container.
     */
    private fun rows(activity: Activity) = activity.findViewById<LinearLayout>(R.id.permission_rows)!!
    private fun specialRows(activity: Activity) = activity.findViewById<LinearLayout>(R.id.special_permission_rows)!!

    /**
     * Row text ends with "\n" plus the short name; for example,
     * android.permission.ACCESS_FINE_LOCATION gives "\nACCESS_FINE_LOCATION". Non-Button children
     * are skipped, and single throws if no row or more than one row matches.
     */
    private fun row(activity: Activity, permission: String): Button {
        val short = permission.substringAfterLast('.')
        val rows = rows(activity)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .filterIsInstance<Button>().single { it.text.endsWith("\n$short") }
    }

    /**
     * The childCount check stops row() from running on a list that is not yet filled. The state
     * label must appear as ": <label>\n", that is, on the line before the short name.
     */
    private fun waitState(activity: Activity, permission: String, state: Int) =
        waitUntil { rows(activity).childCount > 1 && row(activity, permission).text.contains(": ${app.getString(state)}\n") }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idling the main looper runs whatever the click posted before the test goes on.
     */
    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun hostModeListsHostPermissionsRequestsAndOpensSpecialSettings() {
        definePlatformPermissions()
        // The host holds only coarse location.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Opening host permissions starts an activity; its intent is replayed into a fresh
        // PermissionsActivity.
        settings.findViewById<android.view.View>(R.id.host_permissions)!!.performClick()
        var controller = Robolectric.buildActivity(PermissionsActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        var activity = controller.get()
        waitState(activity, ACCESS_COARSE_LOCATION, R.string.permission_state_granted)
        // The ten dangerous permissions the host declares; CAMERA is the guest's only.
        assertEquals(10, rows(activity).childCount)
        // Fine location, which the host lacks, shows as pending.
        assertTrue(row(activity, ACCESS_FINE_LOCATION).text.contains(app.getString(R.string.permission_state_pending)))

        // Asking for fine location asks for the location pair; the answer arrives after recreation.
        row(activity, ACCESS_FINE_LOCATION).performClick()
        // The positive button in the row's dialog asks the host.
        press(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        // Both location permissions are requested, coarse first.
        assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), request.requestedPermissions)
        controller = controller.recreate()
        activity = controller.get()
        // The host now holds fine location too, matching the granted result delivered next.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The request code from before recreation must still be recognised.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        waitState(activity, ACCESS_FINE_LOCATION, R.string.permission_state_granted)

        // Every special permission the host declares; a row opens its package-scoped screen.
        val special = specialRows(activity)
        // One row per SpecialPermission entry. Row 0 opens the overlay action, so it is the
        // overlay row.
        assertEquals(SpecialPermission.entries.size, special.childCount)
        special.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        // The screen is package-scoped: its data is package:<app package>.
        assertEquals("package:${app.packageName}", opened.dataString)
        // When only the list screen exists, it opens; when none does, the fallback message shows.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Overlay" } })
        special.getChildAt(0).performClick()
        // Without data, the started intent is the list screen.
        assertEquals(null, shadowOf(activity).nextStartedActivity.data)
        // Row 1 has no resolvable screen, so a dialog shows the unavailable message instead.
        special.getChildAt(1).performClick()
        assertEquals(app.getString(R.string.special_permission_settings_unavailable),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun instanceModeAllowsAndRestrictsForTheInstance() {
        definePlatformPermissions()
        // The host holds the location pair, so fine location starts out granted in the instance.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        installFixture("perm-guest")
        // The intent comes from the API, built for instance 0.
        val intent = ContainerManager(app).app.createPermissionScreenIntent(ContainerIds.app(GUEST, 0))
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java, intent).setup().get()
        waitState(activity, ACCESS_FINE_LOCATION, R.string.permission_state_granted)
        // The guest's six dangerous permissions; CAMERA, which the host lacks, can't be passed on.
        assertEquals(6, rows(activity).childCount)
        assertTrue(row(activity, CAMERA).text.contains(app.getString(R.string.permission_state_unsupported)))
        // The unsupported row is also disabled.
        assertFalse(row(activity, CAMERA).isEnabled)
        // Only one special permission row applies to this guest.
        assertEquals(1, specialRows(activity).childCount)

        row(activity, ACCESS_FINE_LOCATION).performClick()
        // The neutral button restricts the permission for the instance, and checkPermission then
        // reports it denied.
        press(DialogInterface.BUTTON_NEUTRAL)
        waitState(activity, ACCESS_FINE_LOCATION, R.string.permission_state_blocked)
        assertEquals(PackageManager.PERMISSION_DENIED, VPackageManager.get().checkPermission(ACCESS_FINE_LOCATION, GUEST, 0))

        row(activity, ACCESS_FINE_LOCATION).performClick()
        // The positive button allows it again; it reads granted because the host holds it.
        press(DialogInterface.BUTTON_POSITIVE)
        waitState(activity, ACCESS_FINE_LOCATION, R.string.permission_state_granted)
        assertEquals(PackageManager.PERMISSION_GRANTED, VPackageManager.get().checkPermission(ACCESS_FINE_LOCATION, GUEST, 0))
    }

    @Test
    fun instanceAllowAsksTheHostByThePlatformRules() {
        definePlatformPermissions()
        installFixture("perm-guest")
        // Background location is restricted up front, for the last step.
        VPackageManager.get().setPermissionBlocked(GUEST, 0, ACCESS_BACKGROUND_LOCATION, true)
        // forApp is a second way to build the instance intent.
        val intent = PermissionsActivity.forApp(app, GUEST, 0)
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java, intent).setup().get()
        waitState(activity, BODY_SENSORS_BACKGROUND, R.string.permission_state_pending)

        // Background body sensors only after the foreground permission.
        row(activity, BODY_SENSORS_BACKGROUND).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // The refusal is only a toast; no permission request goes to the host.
        assertEquals(app.getString(R.string.permission_body_sensors), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).lastRequestedPermission)

        // A partial media pick asks for the whole visual media set; a denial shows the notice.
        row(activity, READ_MEDIA_VISUAL_USER_SELECTED).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        // The order is images, video, then user-selected.
        assertArrayEquals(arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED), request.requestedPermissions)
        // All three are denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.permission_denied_notice),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Allowing restricted background location asks the host through the app's system settings;
        // coming back with the grant lifts the restriction.
        row(activity, ACCESS_BACKGROUND_LOCATION).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // Two positive presses: one for the row's dialog, one for the follow-up dialog that opens
        // settings.
        press(DialogInterface.BUTTON_POSITIVE)
        // Settings is started for a result, so returning from it triggers the recheck.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        // Returns from settings after the host has gained the permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        waitState(activity, ACCESS_BACKGROUND_LOCATION, R.string.permission_state_granted)
        assertFalse(VPackageManager.get().isPermissionBlocked(GUEST, 0, ACCESS_BACKGROUND_LOCATION))
    }
}
