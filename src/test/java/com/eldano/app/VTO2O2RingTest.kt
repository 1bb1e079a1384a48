/*
 * Exercises VTO2Module against an O2-protocol StandInRing under Robolectric. The tests cover
 * scanning and linking, device info and file lists, and files turned into CSV text. They also
 * cover the sample interval, live-data polling, settings and reset, the fallback to plain text and
 * a ring's error reply. Most tests wrap an o2Ring holding named files in a RingSetup, connect,
 * call the module, then read the events it emitted to JS, counted by name. The permission tests
 * launch the app directly and grant permissions through the application shadow.
 */
package com.eldano.app

import com.eldano.app.ring.StandInRing
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.bluetooth.BluetoothManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class VTO2O2RingTest {
    @Test
    fun discoveryAndLink() {
        val setup = RingSetup(o2Ring())
        // A second advertising ring with another name is not reported: onDeviceFound below holds
        // only the O2Ring.
        StandInRing(RuntimeEnvironment.getApplication(), false, "C8:2F:00:00:00:07", "SleepU 7").advertise()
        // With no credentials set, connecting reports no encryption.
        assertEquals(mapOf("encryption" to "none"), setup.connect())
        assertEquals(mapOf("name" to "O2Ring 0042", "uuid" to "C8:2F:00:00:00:42"), setup.app.events("onDeviceFound").single())
        // isServiceDeployed resolves true while linked and false once onDeviceDisconnected has
        // arrived.
        assertEquals(true, Promise().also(setup.module::isServiceDeployed).value)
        assertEquals(mapOf("name" to "O2Ring 0042", "uuid" to "C8:2F:00:00:00:42"),
            Promise().also(setup.module::retriveConnectedPeriphral).value)
        setup.module.disconnect()
        setup.app.awaitEvent("onDeviceDisconnected")
        assertEquals(false, Promise().also(setup.module::isServiceDeployed).value)
        // Stopping and starting again finds the ring a second time and emits a second
        // onStartScann.
        setup.module.stopScan()
        setup.module.startScan()
        setup.app.awaitEvent("onDeviceFound", 2)
        assertEquals(2, setup.app.events("onStartScann").size)
        // Bluetooth switched off while a scan runs: once it is back on, a scan starts again
        val adapter = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter)
        adapter.setEnabled(false)
        setup.module.stopScan()
        adapter.setEnabled(true)
        setup.module.startScan()
        // Checked right after startScan with no looper run: the scan after the adapter comes back
        // on is the third start.
        assertEquals(3, setup.app.events("onStartScann").size)
    }

    @Test
    fun scanWaitsForThePermissions() {
        val app = launchApp()
        val module = app.module<VTO2Module>()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        module.initIntegration()
        module.startScan()
        // Runs the looper 4.5 s with the permissions missing; no scan may start in that time.
        awaitMain(4500) { false }
        assertTrue("denied: no scan", app.events("onStartScann").isEmpty())
        module.startScan()
        // Granted after the second startScan call; exactly one scan start follows within 6 s.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*module.permissions)
        assertEquals(1, app.awaitEvent("onStartScann", timeoutMs = 6000).size)
    }

    @Test
    fun infoAndFiles() {
        val setup = RingSetup(o2Ring(
            "20240105221500" to StandInRing.o2File(2024, 1, 5, 22, 15, 3600, 900),
            "20240106230000" to StandInRing.o2File(2024, 1, 6, 23, 0, 3601, 3600)))
        setup.connect()
        // Before getInfo has run, the module has no device info, so the promise resolves to null.
        assertEquals(null, Promise().also(setup.module::getDeviceInfo).settled().value)
        setup.module.getInfo()
        // File names come back in the order the ring holds them.
        assertEquals(listOf("20240105221500", "20240106230000"), setup.last<List<*>>("onGetInfo", 1))
        val info = Promise().also(setup.module::getDeviceInfo).value as Map<*, *>
        assertEquals("2231B0042", info["sn"])
        setup.module.readFile("20240105221500")
        val file = setup.last<Map<*, *>>("onGeFile", 1)
        val lines = (file["csvString"] as String).lines()
        // Rows are time, then the record's bytes 0, 1 and 3: o2File sample 1 holds 91, 61 and 1 %
        // 3 = 1. The times step by 3600 s over 900 samples, which is 4 s.
        assertEquals("hora,spo2,hr,ac_v_s", lines[0])
        assertEquals("2024-01-05 22:15:00,90,60,0", lines[1])
        assertEquals("2024-01-05 22:15:04,91,61,1", lines[2])
        setup.module.readFile("20240106230000")
        val second = (setup.last<Map<*, *>>("onGeFile", 2)["csvString"] as String).lines()
        // The second file spans 3601 s over 3600 samples, and its second sample falls 1 s after
        // the start.
        assertEquals("2024-01-06 23:00:01,91,61,1", second[2])
    }

    @Test
    fun intervalFromTheHeaderTheSavedValueOrTheDefault() {
        val setup = RingSetup(o2Ring(
            "20240101010000" to StandInRing.o2File(2024, 1, 1, 1, 0, 3600, 300),
            "20240102010000" to StandInRing.o2File(2024, 1, 2, 1, 0, 600, 300),
            "20240103010000" to StandInRing.o2File(2024, 1, 3, 1, 0, 3600, 300)))
        setup.connect()
        // Read in order, because the interval one file saves is used by the next. 3600 s over 300
        // samples is 12 s, which the module does not take, while 600 over 300 is exactly 2 s.
        // substring(11, 19) keeps the HH:mm:ss of the second sample row.
        val second = listOf("20240101010000", "20240102010000", "20240103010000").mapIndexed { i, name ->
            setup.module.readFile(name)
            (setup.last<Map<*, *>>("onGeFile", i + 1)["csvString"] as String).lines()[2].substring(11, 19)
        }
        // undecidable and nothing saved: 4 s; exactly 2 s, saved; undecidable again: the saved 2 s
        assertEquals(listOf("01:00:04", "01:00:02", "01:00:02"), second)
    }

    @Test
    fun liveDataEverySecondUntilCancelled() {
        val setup = RingSetup(o2Ring())
        setup.connect()
        val looper = shadowOf(Looper.getMainLooper())
        // 200 ms of looper time brings the first reading, with the ring's default battery 87 and
        // pi 42.
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(mapOf("battery" to 87, "pi" to 42), setup.last<Map<*, *>>("onRealDataReceived", 1))
        setup.ring.battery = 86
        // One more second gives a second reading with the lowered battery, so each poll asks the
        // ring anew.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(mapOf("battery" to 86, "pi" to 42), setup.last<Map<*, *>>("onRealDataReceived", 2))
        setup.module.cancelRealDataReader()
        // Three seconds after cancelling, plus 200 ms more, the count stays at two.
        looper.idleFor(Duration.ofSeconds(3))
        awaitMain(200) { false }
        assertEquals(2, setup.app.events("onRealDataReceived").size)
    }

    @Test
    fun screenSettingsAndReset() {
        val setup = RingSetup(o2Ring())
        setup.connect()
        // 0x18 is the O2 command the ring answers by restoring display mode 0 and brightness 1.
        setup.settingsAndReset(0x18)
    }

    @Test
    fun handshakeFallsBackToPlainText() {
        val silent = RingSetup(o2Ring("20240105221500" to StandInRing.o2File(2024, 1, 5, 22, 15, 3600, 900)))
        // The module has credentials but the ring has none, so the 0xFF exchange goes unanswered
        // and the link and getInfo run in plain text.
        silent.module.setEncryptionCredentials("s3cret", "token-9")
        assertEquals(mapOf("encryption" to "none"), silent.connect())
        silent.module.getInfo()
        assertEquals(listOf("20240105221500"), silent.last<List<*>>("onGetInfo", 1))

        silent.module.disconnect()
        silent.app.awaitEvent("onDeviceDisconnected")
        // Now the ring has the secret but expects another token, so it rejects the exchange with
        // status 1 and the second link is plain as well.
        silent.ring.secretKey = "s3cret"
        silent.ring.accessToken = "other-token"
        silent.module.connectToDevice(silent.ring.address)
        assertEquals(mapOf("encryption" to "none"), silent.last<Map<*, *>>("onServiceDeployed", 2))
        // The commands over both links: the unanswered 0xFF, getInfo's 0x14, then the rejected
        // 0xFF.
        assertEquals(listOf(0xFF, 0x14, 0xFF), silent.ring.commands)
    }

    @Test
    fun ringErrorReplyLeavesTheChannelFree() {
        val setup = RingSetup(o2Ring())
        setup.connect()
        setup.module.setDebugLogEnabled(true)
        // No file has that name, so the ring answers 0x03 with status 1; debug logging is on only
        // around this read.
        setup.module.readFile("20990101000000")
        awaitMain { setup.ring.commands.contains(0x03) }
        setup.module.setDebugLogEnabled(false)
        setup.module.getInfo()
        // getInfo still completes after the error reply, with an empty list since this ring holds
        // no files.
        assertEquals(emptyList<Any>(), setup.last<List<*>>("onGetInfo", 1))
        assertTrue(setup.app.events("onGeFile").isEmpty())
        val logs = setup.app.events("onBleDebugLog").map { (it as Map<*, *>)["message"] as String }
        // Commands appear in decimal in the log: cmd 3 is the failed open, and 0x14 would be cmd
        // 20, absent because logging was off by then.
        assertTrue(logs.toString(), logs.any { it.startsWith("O2: anel respondeu erro 1 no cmd 3") })
        assertTrue(logs.none { it.contains("cmd 20") })
    }

    @Test
    fun requestPermissionsBleAsksOnlyWhenMissing() {
        val app = launchApp()
        val module = app.module<VTO2Module>()
        // Resolves true when it asked, with request code 1001 on the activity, and false once
        // every permission in module.permissions is granted.
        assertEquals(true, Promise().also(module::requestPermissionsBle).value)
        assertEquals(1001, shadowOf(app.activity).lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*module.permissions)
        assertEquals(false, Promise().also(module::requestPermissionsBle).value)
    }
}
