/*
 * Gives JavaScript, through a promise, the handset's bonded Bluetooth devices as name and address
 * maps. On Android 12 and later a missing permission resolves with an empty array instead of
 * rejecting. So do a missing adapter and a disabled adapter. Only an exception thrown along the
 * way rejects.
 */
package com.eldano.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule

/**
 * Paired (bonded) Bluetooth Classic devices on the handset.
 */
@ReactModule(name = "ConnectedBluetoothDevices")
class ConnectedBluetoothDevicesModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ConnectedBluetoothDevices"

    @ReactMethod
    fun getCandidateDevices(promise: Promise) {
        try {
            // BLUETOOTH_CONNECT is a runtime permission only from API 31, so earlier versions skip
            // this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(
                        reactApplicationContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    promise.resolve(WritableNativeArray())
                    return
                }
            }

            // The result is empty when the service is missing or is not a BluetoothManager, or
            // when the adapter is null because the hardware has no Bluetooth.
            val adapter =
                (reactApplicationContext.getSystemService(android.content.Context.BLUETOOTH_SERVICE)
                    as? BluetoothManager)?.adapter
                ?: run {
                    promise.resolve(WritableNativeArray())
                    return
                }

            if (!adapter.isEnabled) {
                promise.resolve(WritableNativeArray())
                return
            }

            val arr = WritableNativeArray()
            // A null set becomes empty, so the loop runs zero times.
            val bonded = adapter.bondedDevices ?: emptySet()
            for (d in bonded) {
                // Skipping address-less devices guarantees every item has a deviceId.
                val addr = d.address ?: continue
                // Trimming first means a name made only of spaces counts as unnamed.
                val name = d.name?.trim().orEmpty()
                // Unnamed devices are skipped. So is any device named "eldano" in any letter
                // case, so it never appears as a candidate.
                if (name.isEmpty()) continue
                if (name.equals("eldano", ignoreCase = true)) continue
                val item = WritableNativeMap()
                item.putString("name", name)
                item.putString("deviceId", addr)
                item.putString("source", "android_bonded")
                arr.pushMap(item)
            }
            promise.resolve(arr)
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has none.
            promise.reject("CONNECTED_BT", e.message ?: "getCandidateDevices failed", e)
        }
    }
}
