/*
 * Checks FuotaUploaderModule and FuotaForegroundService: sending a firmware file over BLE in
 * MTU-sized chunks, and the full flow that downloads the image over HTTP, reboots the device into
 * OTA mode or connects straight to its OTA address, uploads, waits for a confirmation notification
 * and disconnects. The BLE adapter is taken from BlePlxModule so tests can add peripherals and
 * read back their writes, and a local MockWebServer serves the image. Progress and log messages
 * are read from the events the app emitted.
 */
package com.eldano.app

import android.app.Application
import com.bleplx.BlePlxModule
import com.bleplx.adapter.BleAdapter
import com.eldano.app.fuota.FuotaForegroundService
import com.eldano.app.fuota.FuotaUploaderModule
import com.facebook.react.bridge.Promise
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FuotaUploaderTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var launched: LaunchedApp
    private lateinit var adapter: BleAdapter
    private val server = MockWebServer()
    /**
     * Bytes follow it * 7, so a chunk sent out of order or twice breaks the byte-for-byte check.
     */
    private val image = ByteArray(500) { (it * 7).toByte() }

    @Before
    fun start() {
        launched = launchApp()
        // Read by reflection from the private bleAdapter field, so renaming that field in
        // BlePlxModule breaks every test here.
        adapter = BlePlxModule::class.java.getDeclaredField("bleAdapter").apply { isAccessible = true }
            .get(launched.module<BlePlxModule>()) as BleAdapter
        // Bound to loopback on port 0, which lets the system pick a free port; server.url() then
        // carries it.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() = server.shutdown()

    private fun target() = adapter.addPeripheral("80:E1:26:00:00:01", "STM_OTA", CONTROL, CONFIRM)

    private fun upload(deviceId: String, file: File, mtu: Int) = Promise().also {
        launched.module<FuotaUploaderModule>().uploadFirmware(deviceId, SERVICE, DATA, file.absolutePath, 200, 4, mtu, it)
    }.settled()

    private fun bytesSent() = launched.events("FuotaUploadProgress").map { (it as Map<*, *>)["bytesSent"] }

    @Test
    fun uploadFirmwareWritesTheFileInChunks() {
        val device = target()
        val file = File(app.cacheDir, "fw.bin").apply { writeBytes(image) }
        val promise = upload(device.id, file, 100)
        assertTrue("${promise.errorCode} ${promise.errorMessage}", promise.errorCode == null)
        // With MTU 100 each write carries 97 bytes, the MTU less 3, so 500 bytes go as five writes
        // of 97 and one of 15.
        assertEquals(listOf(97, 97, 97, 97, 97, 15), device.writes.map { it.value.size })
        assertArrayEquals(image, device.writes.map { it.value }.reduce { a, b -> a + b })
        // 291 is three full chunks of 97; the later events report the whole 500.
        assertEquals(listOf(291.0, 500.0, 500.0), bytesSent())
        assertTrue(launched.events("FuotaLog").contains(mapOf("message" to "Upload nativo finalizado")))
        val fuota = FuotaForegroundService::class.java.name
        // Other services may have been started first, so the queue is drained until the FUOTA
        // service shows up.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == fuota })
        assertEquals(fuota, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun chunkSizeFollowsTheMtuWithinItsBounds() {
        val device = target()
        val file = File(app.cacheDir, "fw.bin").apply { writeBytes(image) }
        upload(device.id, file, 517)
        // MTU 517 would allow 514, but chunks stop at 244: 244 + 244 + 12 = 500.
        assertEquals(listOf(244, 244, 12), device.writes.map { it.value.size })
        // Cleared so the next count covers only the second upload.
        device.writes.clear()
        upload(device.id, file, 0)
        // MTU 0 gives 25 writes, 20 bytes each for the 500-byte image.
        assertEquals(25, device.writes.size)
    }

    @Test
    fun uploadRejections() {
        val device = target()
        val empty = File(app.cacheDir, "empty.bin").apply { writeBytes(ByteArray(0)) }
        assertEquals("FUOTA_FILE_NOT_FOUND", upload(device.id, File(app.cacheDir, "none.bin"), 100).errorCode)
        assertEquals("FUOTA_FILE_EMPTY", upload(device.id, empty, 100).errorCode)
        val full = File(app.cacheDir, "fw.bin").apply { writeBytes(image) }
        // No peripheral has this address, so the first write fails.
        assertEquals("FUOTA_WRITE_FAILED", upload("00:00:00:00:00:00", full, 100).errorCode)
    }

    /**
     * Runs the whole flow against the mock server's URL; settled(15000) allows longer than the
     * other helpers for download, scan and upload.
     */
    private fun flow(direct: Boolean, otaId: String, notification: String = CONFIRM, path: String = "/fw/eldano.bin") = Promise().also {
        launched.module<FuotaUploaderModule>().runFuotaFlow(
            server.url(path).toString(), "C0:FF:EE:00:00:01", otaId, direct, REBOOT_SERVICE, REBOOT, SERVICE, CONTROL, DATA,
            notification, "STM_OTA", 1, 4096, 0x007000, 100, 2, 185, it)
    }.settled(15000)

    @Test
    fun fuotaFlowRebootsScansUploadsAndConfirms() {
        server.enqueue(MockResponse().setBody(Buffer().write(image)))
        // The device before reboot: already connected, at the address passed as the one to reboot,
        // with no OTA characteristics.
        val sleeping = adapter.addPeripheral("C0:FF:EE:00:00:01", "EldaNo", null, null).apply { connected = true }
        val device = target()
        // No direct OTA address, so the flow must send the reboot and then find the STM_OTA target
        // by scanning.
        val promise = flow(direct = false, otaId = "")
        assertTrue("${promise.errorCode} ${promise.errorMessage}", promise.isSettled && promise.errorCode == null)
        assertEquals("/fw/eldano.bin", server.takeRequest().path)
        assertEquals(REBOOT, sleeping.writes.single().uuid)
        // boot mode 1, first sector 0x7000 / 4096, one sector for 500 bytes
        assertEquals(listOf<Byte>(1, 7, 1), sleeping.writes.single().value.toList())
        assertEquals(0x7000, device.baseAddress)
        assertEquals(image.size.toLong(), device.imageBytes)
        val control = device.writes.filter { it.uuid == CONTROL }.map { it.value.toList() }
        // Both control writes carry the base address 0x007000 as the three bytes 00 70 00 after
        // their first byte.
        assertEquals(listOf(listOf<Byte>(2, 0, 0x70, 0), listOf<Byte>(7, 0, 0x70, 0)), control)
        // 182 is 3 fewer than the 185 passed to the flow.
        assertEquals(182, device.writes.first { it.uuid == DATA }.value.size)
        assertFalse(device.connected)
        val logs = launched.events("FuotaLog").map { (it as Map<*, *>)["message"] }
        assertTrue(logs.toString(), logs.containsAll(listOf("Reboot para OTA enviado", "OTA conectado apos scan", "FE23 confirmado", "OTA desconectado")))
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun fuotaFlowConnectsDirectlyOrFallsBackToTheScan() {
        server.enqueue(MockResponse().setBody(Buffer().write(image)))
        server.enqueue(MockResponse().setBody(Buffer().write(image)))
        val device = target()
        assertEquals(null, flow(direct = true, otaId = device.id).errorCode)
        // No peripheral has this address, so the direct connect fails and the scan finds the
        // target; each flow consumes one of the two queued responses.
        assertEquals(null, flow(direct = true, otaId = "80:E1:26:00:00:99").errorCode)
        val logs = launched.events("FuotaLog").map { (it as Map<*, *>)["message"] }
        assertEquals(1, logs.count { it == "OTA direto conectado" })
        assertEquals(1, logs.count { it == "OTA direto falhou, usando scan" })
        // Neither direct run sends the reboot, even the one that fell back to scanning.
        assertFalse(logs.contains("Reboot para OTA enviado"))
    }

    @Test
    fun fuotaFlowRejections() {
        target()
        server.enqueue(MockResponse().setResponseCode(404))
        val missing = flow(direct = true, otaId = "80:E1:26:00:00:01")
        assertEquals("FUOTA_FLOW_FAILED", missing.errorCode)
        assertTrue(missing.errorMessage!!.contains("404"))

        server.enqueue(MockResponse().setBody(Buffer().write(image)))
        // DATA is passed where the confirm characteristic goes, so the awaited notification never
        // arrives and the flow rejects with that message.
        val unconfirmed = flow(direct = true, otaId = "80:E1:26:00:00:01", notification = DATA)
        assertEquals("FUOTA_REBOOT_NOT_CONFIRMED", unconfirmed.errorMessage)
    }

    @Test
    fun foregroundServiceShowsAnOngoingNotificationWhileItRuns() {
        // startCommand(0, 1) passes no flags and start id 1, the first start of the service.
        val controller = Robolectric.buildService(FuotaForegroundService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("fuota", notification.channelId)
        controller.destroy()
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    companion object {
        const val SERVICE = "0000fe20-cc7a-482a-984a-7f2ed5b3e58f"
        const val CONTROL = "0000fe22-8e22-4541-9d4c-21edae82ed19"
        const val CONFIRM = "0000fe23-8e22-4541-9d4c-21edae82ed19"
        const val DATA = "0000fe24-8e22-4541-9d4c-21edae82ed19"
        const val REBOOT_SERVICE = "0000fe40-cc7a-482a-984a-7f2ed5b3e58f"
        const val REBOOT = "0000fe11-8e22-4541-9d4c-21edae82ed19"
    }
}
