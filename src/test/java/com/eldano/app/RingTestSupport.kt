/*
 * RingSetup brings VTO2Module to where a ring can be found and connected, and its helpers wait for
 * the events JS would receive; o2Ring and po2Ring build the two ring kinds at fixed addresses with
 * their files in the given order.
 */
package com.eldano.app

import android.Manifest
import android.bluetooth.BluetoothManager
import com.eldano.app.ring.StandInRing
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app launched with Bluetooth on and its permissions granted, and [ring] in range. */
class RingSetup(val ring: StandInRing) {
    /**
     * Property initializers run before init, so the app is launched before permissions are granted
     * and the adapter is switched on.
     */
    val app = launchApp()
    val module: VTO2Module = app.module()

    init {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        ring.advertise()
    }

    /** initIntegration, the ring found, then connected: the onServiceDeployed event's data. */
    fun connect(): Map<*, *> {
        module.initIntegration()
        app.awaitEvent("onDeviceFound")
        module.connectToDevice(ring.address)
        return app.awaitEvent("onServiceDeployed", timeoutMs = 10000).last() as Map<*, *>
    }

    /** syncScreenMode("2"), syncScreenStrength("0") and resetParams, as JS calls them, checked on the ring. */
    fun settingsAndReset(resetCommand: Int) {
        module.syncScreenMode("2")
        // Event counts add up over the app's lifetime: the first setting waits for the first
        // onSyncFinish and onGetInfo, the second for the second.
        last<Any?>("onSyncFinish", 1)
        last<Any?>("onGetInfo", 1)
        module.syncScreenStrength("0")
        last<Any?>("onSyncFinish", 2)
        last<Any?>("onGetInfo", 2)
        assertEquals(2 to 0, ring.displayMode to ring.brightness)
        // Read straight from the Promise without settled(), so getDeviceInfo must answer before it
        // returns.
        val info = Promise().also(module::getDeviceInfo).value as Map<*, *>
        assertEquals("2" to "0", info["lightingMode"] to info["lightStrength"])
        module.resetParams()
        // Waiting for resetCommand as the ring's latest command shows the reset reached the ring.
        awaitMain { ring.commands.last() == resetCommand }
        assertEquals(0 to 1, ring.displayMode to ring.brightness)
    }

    /**
     * Waits up to 10 s for count events of that name and returns the count-th, cast unchecked to
     * T.
     */
    fun <T> last(event: String, count: Int): T {
        @Suppress("UNCHECKED_CAST")
        return app.awaitEvent(event, count, 10000)[count - 1] as T
    }
}

fun o2Ring(vararg files: Pair<String, ByteArray>, name: String = "O2Ring 0042") =
    StandInRing(RuntimeEnvironment.getApplication(), false, "C8:2F:00:00:00:42", name, linkedMapOf(*files))

fun po2Ring(vararg files: Pair<String, ByteArray>) =
    StandInRing(RuntimeEnvironment.getApplication(), true, "D4:11:00:00:00:99", null, linkedMapOf(*files))
