/*
 * Checks that getCandidateDevices lists the adapter's bonded devices as name, address and source
 * maps, trimming names and leaving out unnamed devices and one named ELDANO. It answers an empty
 * list, not a rejection, while BLUETOOTH_CONNECT is not granted or the adapter is off.
 */
package com.eldano.app

import android.Manifest
import android.bluetooth.BluetoothManager
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectedBluetoothDevicesModuleTest {
    @Test
    fun bondedDevicesAreCandidatesExceptUnnamedAndEldano() {
        val module = launchApp().module<ConnectedBluetoothDevicesModule>()
        val app = RuntimeEnvironment.getApplication()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        fun device(mac: String, name: String?) = adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }
        shadowOf(adapter).setBondedDevices(setOf(
            device("00:11:22:33:44:01", " Car Audio "), device("00:11:22:33:44:02", null),
            device("00:11:22:33:44:03", "ELDANO"), device("00:11:22:33:44:04", "Headset")))
        // Later compared as a set, so list order is not part of what is checked.
        fun candidates() = Promise().also(module::getCandidateDevices).settled().value as List<*>

        shadowOf(adapter).setEnabled(true)
        assertEquals(emptyList<Any>(), candidates())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(
            setOf(mapOf("name" to "Car Audio", "deviceId" to "00:11:22:33:44:01", "source" to "android_bonded"),
                mapOf("name" to "Headset", "deviceId" to "00:11:22:33:44:04", "source" to "android_bonded")),
            candidates().toSet())
        shadowOf(adapter).setEnabled(false)
        assertEquals(emptyList<Any>(), candidates())
    }
}
