/*
 * Checks PermissionsModule: Bluetooth on/off and permission queries, a permission request whose
 * promise waits for the activity's answer or a later resume, exact-alarm checks, and the settings
 * screens and Health Connect entry it opens. Requests go through the launched MainActivity, so
 * results are read from its shadow as requested permissions and started activities.
 */
package com.eldano.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.health.connect.client.HealthConnectClient
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class PermissionsModuleTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The three permissions the module requests together, in this order; all three must be granted
     * for a true answer.
     */
    private val bluetoothPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun call(block: (Promise) -> Unit) = Promise().also(block).settled()

    @Test
    fun bluetoothStateAndPermissions() {
        val module = launchApp().module<PermissionsModule>()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, call(module::isBluetoothEnabled).value)
        shadowOf(adapter).setEnabled(true)
        assertEquals(true, call(module::isBluetoothEnabled).value)

        assertEquals(false, call(module::hasBluetoothPermissions).value)
        shadowOf(app).grantPermissions(*bluetoothPermissions)
        assertEquals(true, call(module::hasBluetoothPermissions).value)
        // With everything granted the request resolves true at once without asking.
        assertEquals(true, call(module::checkAndRequestPermissions).value)
    }

    @Test
    fun permissionRequestSettledByTheActivityResult() {
        val launched = launchApp()
        val promise = Promise()
        launched.module<PermissionsModule>().checkAndRequestPermissions(promise)
        val request = shadowOf(launched.activity).lastRequestedPermission
        assertArrayEquals(bluetoothPermissions, request.requestedPermissions)
        // The promise stays open until the activity hands back the answer.
        assertFalse(promise.isSettled)

        // the system's answer, as the permission screen hands it back to the activity
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, bluetoothPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        // Dispatched under the system's permission-request key with resultCode -1, RESULT_OK; one
        // DENIED among three makes the answer false.
        shadowOf(launched.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1, answer)
        assertEquals(false, promise.settled().value)

        // another request code is not this module's
        val second = Promise()
        launched.module<PermissionsModule>().checkAndRequestPermissions(second)
        // Request code 7 belongs to someone else, so the module leaves the promise open.
        launched.activity.onRequestPermissionsResult(7, bluetoothPermissions, IntArray(3))
        assertFalse(second.isSettled)
        // 1001 is the module's request code; IntArray(3) is all zeros, which is
        // PERMISSION_GRANTED, so the answer is true.
        launched.activity.onRequestPermissionsResult(1001, bluetoothPermissions, IntArray(3))
        assertEquals(true, second.settled().value)
    }

    @Test
    fun pendingRequestSettledOnResumeOnceGranted() {
        val launched = launchApp()
        val promise = Promise()
        launched.module<PermissionsModule>().checkAndRequestPermissions(promise)
        // Resuming while still not granted leaves the request open; the module checks again on
        // each resume and settles once all are granted.
        launched.controller.pause().resume()
        assertFalse(promise.isSettled)
        shadowOf(app).grantPermissions(*bluetoothPermissions)
        launched.controller.pause().resume()
        assertEquals(true, promise.settled().value)
    }

    @Test
    fun rationaleAnswersFalseWithoutAsking() {
        val launched = launchApp()
        // With a rationale due for BLUETOOTH_SCAN, the module answers false and never opens the
        // request dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true)
        assertEquals(false, call(launched.module<PermissionsModule>()::checkAndRequestPermissions).value)
        assertNull(shadowOf(launched.activity).lastRequestedPermission)
    }

    @Test
    fun exactAlarms() {
        val launched = launchApp()
        val module = launched.module<PermissionsModule>()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, call(module::canScheduleExactAlarms).value)
        assertEquals(true, call(module::requestScheduleExactAlarmPermission).value)
        // Already allowed: no settings screen is opened.
        assertNull(shadowOf(launched.activity).nextStartedActivity)

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, call(module::canScheduleExactAlarms).value)
        // Not allowed: answers false at once and opens the exact-alarm settings for this package.
        assertEquals(false, call(module::requestScheduleExactAlarmPermission).value)
        val intent = shadowOf(launched.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.action)
        assertEquals("package:com.eldano.app", intent.dataString)
    }

    @Test
    fun settingsScreens() {
        val launched = launchApp()
        val module = launched.module<PermissionsModule>()
        module.openAppSettings()
        val details = shadowOf(launched.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.eldano.app", details.dataString)

        module.openBluetoothSettings()
        // Started from the application, not the activity, hence FLAG_ACTIVITY_NEW_TASK, which
        // Android requires outside an activity.
        val bluetooth = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bluetooth.action)
        assertTrue(bluetooth.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun healthConnectOpensTheAppOrItsSettings() {
        val launched = launchApp()
        val module = launched.module<PermissionsModule>()
        // Without a Health Connect provider installed the module opens the Health Connect settings
        // action and reports settings.
        assertEquals("settings", call(module::openHealthConnectAppAccess).value)
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(launched.activity).nextStartedActivity.action)

        val provider = "com.google.android.apps.healthdata"
        val pm = shadowOf(app.packageManager)
        // The provider package gets a MAIN/LAUNCHER activity so it has a launch intent; the module
        // then opens it and reports app_launch.
        pm.installPackage(PackageInfo().apply { packageName = provider })
        val main = ComponentName(provider, "$provider.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals("app_launch", call(module::openHealthConnectAppAccess).value)
        assertEquals(provider, shadowOf(launched.activity).nextStartedActivity.component?.packageName)
    }
}
