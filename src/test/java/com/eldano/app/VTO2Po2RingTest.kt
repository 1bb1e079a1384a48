/*
 * Exercises VTO2Module against a PO2-protocol StandInRing. The tests cover the AES key exchange
 * and device info, exams turned into CSV, and PPG and motion files copied to disk with progress
 * events. They also cover live data, settings and reset, a silent ring with an unreadable and a
 * missing file, and the CRC-8 of both protocols. Exams are built by StandInRing.po2Exam from
 * start, in ring-clock seconds, so the CSV times can be checked against it.
 */
package com.eldano.app

import com.eldano.app.ring.StandInRing
import com.facebook.react.bridge.Promise
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import com.eldano.app.oximeter.BleCRC

@RunWith(RobolectricTestRunner::class)
class VTO2Po2RingTest {
    // 2024-01-05 22:15:00 on the ring's clock
    private val start = 1704492900L

    @Test
    fun encryptedLinkInfoAndFilesWithoutPpg() {
        val ring = po2Ring("20240105221500" to StandInRing.po2Exam(start, 2, 30), "20240106221500" to StandInRing.po2Exam(start + 86400, 4, 10))
        ring.secretKey = "s3cret"
        ring.accessToken = "token-9"
        val setup = RingSetup(ring)
        // Spaces around the secret don't stop the key exchange, so connect reports aes128.
        setup.module.setEncryptionCredentials(" s3cret ", "token-9")
        assertEquals(mapOf("encryption" to "aes128"), setup.connect())
        // A ring that advertises no name is found with an empty name.
        assertEquals(mapOf("name" to "", "uuid" to ring.address), setup.app.events("onDeviceFound").single())
        setup.module.getInfo()
        assertEquals(listOf("20240105221500", "20240106221500"), setup.last<List<*>>("onGetInfo", 1))
        val info = Promise().also(setup.module::getDeviceInfo).value as Map<*, *>
        assertEquals(mapOf("sn" to "PO2SN0099", "model" to "O2RingS", "hardware" to "B", "blVer" to "2.1.0", "software" to "1.2.3",
            "lightStrength" to "1", "lightingMode" to "0", "curState" to "1", "encryption" to "aes128"), info)
        setup.module.readFile("20240105221500")
        val lines = (setup.last<Map<*, *>>("onGeFile", 1)["csvString"] as String).lines()
        // Exam sample i holds 95 - i % 4 and 70 + i, so with a 2 s interval sample 1 reads 94, 71
        // and 1 two seconds after start.
        assertEquals(listOf("2024-01-05 22:15:00,95,70,0", "2024-01-05 22:15:02,94,71,1"), lines.subList(1, 3))
        // 32 lines for an exam of 30 samples plus the header line.
        assertEquals(32, lines.size)
        assertTrue(ring.commands.contains(0xFF))
        setup.module.disconnect()
        setup.app.awaitEvent("onDeviceDisconnected")
        // After the link drops, the module reports no encryption again.
        assertEquals("none", (Promise().also(setup.module::getDeviceInfo).value as Map<*, *>)["encryption"])
    }

    @Test
    fun examsWithPpgAndMotionFiles() {
        // Byte i of ppg is i and of motion 3 * i, so the copies can be compared byte for byte.
        val ppg = ByteArray(700) { it.toByte() }
        val motion = ByteArray(90) { (3 * it).toByte() }
        val ring = po2Ring(
            "oxi.list" to "O20240105221500\u0000O20240106221500\u0000".toByteArray(),
            "ppg.list" to "P20240105221500\u0000P20240106221500\u0000".toByteArray(),
            "O20240105221500" to StandInRing.po2Exam(start, 4, 12),
            "P20240105221500" to ppg, "D20240105221500" to motion, "P20240106221500" to ByteArray(300))
        // The root listing shows only the two list files, which name their files with an O or P
        // prefix and NUL separators; getInfo reports each date once.
        ring.rootList = listOf("oxi.list", "ppg.list")
        val setup = RingSetup(ring)
        setup.connect()
        setup.module.getInfo()
        assertEquals(listOf("20240105221500", "20240106221500"), setup.last<List<*>>("onGetInfo", 1))
        setup.module.readFile("20240105221500")
        val file = setup.last<Map<*, *>>("onGeFile", 1)
        assertEquals("1", file["po2"])
        assertArrayEquals(ppg, File(file["arquivoP"] as String).readBytes())
        assertArrayEquals(motion, File(file["arquivoD"] as String).readBytes())
        // The PPG copy keeps the ring's file name plus .po2bin.
        assertEquals("P20240105221500.po2bin", File(file["arquivoP"] as String).name)
        val percents = setup.app.events("onPo2Progress").map { (it as Map<*, *>)["percent"] }
        // Matches 128-byte reads of the 700-byte P file, truncated: 128/700 gives 18, 256 gives
        // 36, 384 gives 54, 512 gives 73, 640 gives 91, then 100.
        assertEquals(listOf(0, 18, 36, 54, 73, 91, 100), percents)
    }

    @Test
    fun liveDataSettingsAndReset() {
        val setup = RingSetup(po2Ring())
        setup.connect()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(mapOf("battery" to 87, "pi" to 42), setup.last<Map<*, *>>("onRealDataReceived", 1))
        setup.module.cancelRealDataReader()
        // 0xE3 is the PO2 command the ring answers by restoring display mode 0 and brightness 1.
        setup.settingsAndReset(0xE3)
    }

    @Test
    fun silentRingPlainTextAndUnreadableFiles() {
        // size − 44 is trailer offset 4, the first of the four fixed bytes po2Exam writes there.
        val noMagic = StandInRing.po2Exam(start, 4, 5).also { it[it.size - 44] = 0 }
        val setup = RingSetup(po2Ring("20240105221500" to noMagic))
        setup.module.setEncryptionCredentials("s3cret", "token-9")
        assertEquals(mapOf("encryption" to "none"), setup.connect())
        setup.module.readFile("20240105221500")
        setup.module.setDebugLogEnabled(true)
        // Waits for the close (0xF4) that ends the read of the damaged exam, then turns debug
        // logging on for the second read.
        awaitMain { setup.ring.commands.lastOrNull() == 0xF4 }
        setup.module.readFile("20990101000000")
        // Two opens (0xF2) in all, one per readFile, the second for a missing file.
        awaitMain { setup.ring.commands.count { it == 0xF2 } == 2 }
        setup.module.getInfo()
        assertEquals(listOf("20240105221500"), setup.last<List<*>>("onGetInfo", 1))
        assertTrue(setup.app.events("onGeFile").isEmpty())
        val logs = setup.app.events("onBleDebugLog").map { (it as Map<*, *>)["message"] as String }
        // 242 is 0xF2 in decimal; neither read emitted onGeFile, and getInfo still answered.
        assertTrue(logs.toString(), logs.any { it.startsWith("PO2: excecao no cmd 242") })
    }

    @Test
    fun crcOfBothProtocols() {
        // One 8-byte frame for each header byte, 0xAA and 0xA5, checked against fixed CRC-8
        // values.
        assertEquals(0x1B.toByte(), BleCRC.calCRC8(byteArrayOf(0xAA.toByte(), 0x17, 0xE8.toByte(), 0, 0, 0, 0, 0)))
        assertEquals(0xBF.toByte(), BleCRC.calCRC8(byteArrayOf(0xA5.toByte(), 0xE1.toByte(), 0x1E, 0, 2, 0, 0, 0)))
    }
}
