/*
 * Bridges Bluetooth permission, Bluetooth state and exact-alarm checks to React Native, and opens
 * several system settings screens. checkAndRequestPermissions stores its promise in pendingPromise
 * and asks the system for the permissions from getBluetoothPermissions. Whichever comes first
 * settles and clears that promise: onRequestPermissionsResult with the matching request code, or
 * onHostResume once every permission is granted. The module registers itself as a lifecycle
 * listener in init and unregisters in onHostDestroy. It holds at most one pending promise at a
 * time.
 */
package com.eldano.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = "PermissionsModule")
class PermissionsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  override fun getName(): String {
    return "PermissionsModule"
  }

  /**
   * onRequestPermissionsResult matches against this code and ignores results carrying any other
   * code.
   */
  private val REQUEST_CODE_PERMISSIONS = 1001

  init {
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Set only just before the system permission request, and cleared by whichever callback settles
   * it first.
   */
  private var pendingPromise: Promise? = null

  /**
   * From API 31 (S), scanning and connecting each need their own runtime grant. Fine location is
   * requested on every API level, and is the only permission below S.
   */
  private fun getBluetoothPermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION
      )
    } else {
      arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION
      )
    }
  }

  @ReactMethod
  fun isBluetoothEnabled(promise: Promise) {
    try {
      val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
      val bluetoothAdapter = bluetoothManager.adapter
      // The adapter is null on devices without Bluetooth, which resolves false rather than
      // rejecting.
      if (bluetoothAdapter == null) {
        promise.resolve(false)
        return
      }
      promise.resolve(bluetoothAdapter.isEnabled)
    } catch (e: Exception) {
      // A failed service lookup or cast also lands here, as a rejection instead of a boolean.
      promise.reject("ERROR_BLUETOOTH_CHECK", "Erro ao verificar status do Bluetooth: ${e.message}")
    }
  }

  @ReactMethod
  fun checkAndRequestPermissions(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity available")
      return
    }

    val needed = getBluetoothPermissions()
    
    // Resolves without any dialog when nothing is missing.
    if (areAllPermissionsGranted(needed, activity)) {
      promise.resolve(true)
      return
    }

    // If the system flags any still-missing permission for a rationale, the call resolves false
    // without launching the request, and the promise is not stored.
    if (shouldShowPermissionRationale(needed, activity)) {
      promise.resolve(false)
      return
    }

    // The promise is stored before the request so either settling path can find it.
    pendingPromise = promise
    ActivityCompat.requestPermissions(activity, needed, REQUEST_CODE_PERMISSIONS)
  }

  @ReactMethod
  fun hasBluetoothPermissions(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity available")
      return
    }

    promise.resolve(areAllPermissionsGranted(getBluetoothPermissions(), activity))
  }

  private fun areAllPermissionsGranted(permissions: Array<String>, activity: Activity): Boolean {
    return permissions.all {
      ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }
  }

  private fun shouldShowPermissionRationale(permissions: Array<String>, activity: Activity): Boolean {
    // Only ungranted permissions count, so a granted permission never triggers the rationale
    // branch.
    return permissions.any {
      ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
    }
  }

  /**
   * Resolves the stored promise with whether every entry in grantResults is granted. An empty
   * grantResults array yields true, because all over no elements is true.
   */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode == REQUEST_CODE_PERMISSIONS) {
      val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
      // The null-aware call does nothing if onHostResume has already settled and cleared the
      // promise.
      pendingPromise?.resolve(allGranted)
      pendingPromise = null
    }
  }

  override fun onHostResume() {
    val activity = reactContext.currentActivity ?: return
    val permissions = getBluetoothPermissions()
    // Coming back from the system dialog resumes the host. A full grant settles the promise here,
    // while a partial grant leaves it for onRequestPermissionsResult.
    if (pendingPromise != null && areAllPermissionsGranted(permissions, activity)) {
      pendingPromise?.resolve(true)
      pendingPromise = null
    }
  }

  override fun onHostPause() {}
  override fun onHostDestroy() {
    reactContext.removeLifecycleEventListener(this)
  }

  @ReactMethod
  fun openHealthConnectAppAccess(promise: Promise) {
    try {
      // Falls back to the application context when no activity is in front, and resolves with the
      // helper's return value.
      val activity = reactContext.currentActivity ?: reactContext
      promise.resolve(HealthConnectAppAccessHelper.openAppAccess(activity))
    } catch (e: Exception) {
      promise.reject("HEALTH_CONNECT_OPEN_FAILED", "Could not open Health Connect: ${e.message}", e)
    }
  }

  @ReactMethod
  fun openAppSettings() {
    val activity = reactContext.currentActivity
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = Uri.fromParts("package", activity?.packageName, null)
    }
    // With no current activity, no settings screen opens and no error is reported.
    activity?.startActivity(intent)
  }

  @ReactMethod
  fun openBluetoothSettings() {
    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
    // Starting an activity from the application context needs a new task.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    reactContext.startActivity(intent)
  }

  @ReactMethod
  fun canScheduleExactAlarms(promise: Promise) {
    try {
      // Below API 31, exact alarms need no user grant, so the check reports true.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        promise.resolve(true)
        return
      }

      val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      promise.resolve(alarmManager.canScheduleExactAlarms())
    } catch (e: Exception) {
      promise.reject("ERROR_EXACT_ALARM_CHECK", "Erro ao verificar permissao de alarme exato: ${e.message}")
    }
  }

  @ReactMethod
  fun requestScheduleExactAlarmPermission(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        promise.resolve(true)
        return
      }

      val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      if (alarmManager.canScheduleExactAlarms()) {
        promise.resolve(true)
        return
      }

      // Opens the system screen for this package. The user's choice is not known here, so the
      // promise then resolves false, and the state can be queried again later with
      // canScheduleExactAlarms.
      val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
        data = Uri.parse("package:${reactContext.packageName}")
      }

      val activity = reactContext.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        // This path starts from the application context, not an activity, so a new task is
        // required.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        reactContext.startActivity(intent)
      }

      promise.resolve(false)
    } catch (e: Exception) {
      promise.reject("ERROR_EXACT_ALARM_REQUEST", "Erro ao solicitar permissao de alarme exato: ${e.message}")
    }
  }
}
