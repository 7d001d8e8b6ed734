package com.cw.vir

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.elrozo.virtual.client.core.VirtualCore
import com.elrozo.virtual.client.ipc.VActivityManager
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

internal const val XPOSED_MODULE = "org.example.xmod"
internal const val XPOSED_TARGET = "org.example.sample"

internal fun xposedFixture(name: String) = File(XposedRegistryTest::class.java.getResource("/fixtures/$name.apk")!!.toURI())

internal fun xposedModuleDirectory() = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "xposed-modules")

/** Installs the sample app into the container and starts it, so stopping it can be seen. */
internal fun startXposedTarget() {
    val core = VirtualCore.get()
    if (!core.isAppInstalled(XPOSED_TARGET)) assertTrue(core.installPackage(xposedFixture("sample").path, 0).isSuccess)
    VActivityManager.get().startActivity(core.getLaunchIntent(XPOSED_TARGET, 0), 0)
    assertTrue(core.isAppRunning(XPOSED_TARGET, 0))
}

internal fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

internal fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The list is laid out first: that is when the dialog marks the items checked at the start. */
internal fun AlertDialog.clickItem(position: Int) {
    shadowOf(Looper.getMainLooper()).idle()
    listView.performItemClick(null, position, 0)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the file picker the activity opens with the fixture APK, served at a content: URI. */
internal fun answerPicker(activity: Activity, fixture: String) {
    val uri = Uri.parse("content://xposed.test/$fixture.apk")
    shadowOf(activity.contentResolver).registerInputStream(uri, xposedFixture(fixture).inputStream())
    waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}
