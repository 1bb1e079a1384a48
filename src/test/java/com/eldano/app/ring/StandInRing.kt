/*
 * Plays a BLE ring in tests. advertise registers a scan result and a connection interceptor, and
 * the interceptor puts Link in place of the app's GATT callback. Link passes every callback
 * through and hands writes on the write characteristic to received, which joins them into frames,
 * checks their CRC and decrypts them once a session key exists; o2Answer or po2Answer then give a
 * status and body. The reply is framed in the same protocol, encrypted when a key existed before
 * the command, and posted to the main looper in 20-byte notifications. Commands share state: 0xFF
 * sets key, an open sets openFile for the chunk reads, and settings commands change displayMode
 * and brightness.
 */
package com.eldano.app.ring

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * A ring (a device) for the tests and the start example: it advertises, takes the GATT connection
 * through Robolectric's Bluetooth shadows and answers each command frame written to its write
 * characteristic on its notify characteristic, in the O2 or the PO2 protocol, holding the files
 * given to it. With credentials it answers the 0xFF key exchange and encrypts from then on.
 */
class StandInRing(
    private val context: Context,
    val po2: Boolean,
    val address: String,
    private val name: String?,
    val files: MutableMap<String, ByteArray> = linkedMapOf(),
) {
    /** The names that the PO2 root listing (0xF1) shows; all files when null. */
    var rootList: List<String>? = null
    /**
     * Without a secret the ring leaves 0xFF unanswered.
     */
    var secretKey: String? = null
    /**
     * Compared as text with the content of a 0xFF request; a mismatch is answered with status 1.
     */
    var accessToken: String? = null
    /**
     * 0x14 sends a copy with FileList and the current display mode and brightness put in, so this
     * object itself is not changed.
     */
    var info = JSONObject(mapOf("SN" to "2231B0042", "Model" to "O2Ring", "HardwareVer" to "AA", "SoftwareVer" to "4.7.0",
        "BootloaderVer" to "1.2.0", "LightingMode" to "0", "LightStr" to "1", "CurState" to "0"))
    /**
     * Changed by the settings commands and set back to 0 and 1 by 0x18 or 0xE3.
     */
    var displayMode = 0
    var brightness = 1
    /**
     * The last time or date value a settings command set; null until then.
     */
    var ringTime: String? = null
    /**
     * Read at each live-data request, so a change shows in the next reading.
     */
    var battery = 87
    var pi = 42
    /** Every command received, in order. */
    val commands = mutableListOf<Int>()
    /**
     * Follows the GATT state; 2 is BluetoothProfile.STATE_CONNECTED.
     */
    var connected = false
        private set

    private val service = if (po2) UUID.fromString("E8FB0001-A14B-98F9-831B-4E2941D01248") else UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339")
    private val writeChar = BluetoothGattCharacteristic(
        if (po2) UUID.fromString("E8FB0002-A14B-98F9-831B-4E2941D01248") else UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3"),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val notifyChar = BluetoothGattCharacteristic(
        if (po2) UUID.fromString("E8FB0003-A14B-98F9-831B-4E2941D01248") else UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        // 0x2902 is the standard client characteristic configuration descriptor, written to turn
        // notifications on.
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    /**
     * Connection and replies are posted here, so they reach the app only when the test runs the
     * main looper, not inside the call that caused them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Bytes written but not yet a whole frame; kept across writes, so a frame split over several
     * writes is still read.
     */
    private var pool = ByteArray(0)
    /**
     * Session key from a successful 0xFF; dropped on disconnect, so each link starts in plain
     * text.
     */
    private var key: SecretKeySpec? = null
    /**
     * File opened by 0x03 or 0xF2; a chunk read without it is answered with status 1.
     */
    private var openFile: ByteArray? = null

    /** Puts the ring in radio range: a scan finds it, and a connection reaches it. */
    fun advertise() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        val record = ArrayList<Byte>()
        // Standard AD structure: a length byte (name bytes plus one for the type), then type 0x09,
        // the complete local name; a null name adds nothing.
        name?.toByteArray()?.let { record += listOf((it.size + 1).toByte(), 0x09) + it.toList() }
        // Only a PO2 ring advertises its service: 17 is the type byte plus 16 UUID bytes, and type
        // 0x07 lists complete 128-bit UUIDs.
        if (po2) record += listOf<Byte>(17, 0x07) + uuidBytes(service)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -55, 0L))
        // Adding the characteristics to a service links them to it, which is how writeChar.service
        // below reaches this service.
        BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(writeChar)
            addCharacteristic(notifyChar)
        }
        // Runs when the app connects: it makes the service discoverable, lets the notify
        // characteristic notify and puts Link between the shadow and the app's callback.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
            shadow.addDiscoverableService(writeChar.service)
            shadow.allowCharacteristicNotification(notifyChar)
            shadow.setGattCallback(Link(gatt, shadow.gattCallback))
            main.post { shadow.notifyConnection(address) }
        }
    }

    /**
     * Little-endian, as BLE sends it: bytes 0–7 come from the least significant half, lowest byte
     * first, then bytes 8–15 from the most significant half.
     */
    private fun uuidBytes(uuid: UUID) = (0 until 16).map {
        (if (it < 8) uuid.leastSignificantBits ushr (8 * it) else uuid.mostSignificantBits ushr (8 * (it - 8))).toByte()
    }

    /** The ring's side of the link: sees each write, and the app's callback hears the ring. */
    private inner class Link(private val gatt: BluetoothGatt, private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A drop clears the session key before the app hears of it.
            connected = newState == 2
            if (!connected) key = null
            app.onConnectionStateChange(g, status, newState)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = app.onPhyUpdate(g, tx, rx, status)
        override fun onConnectionUpdated(g: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) =
            app.onConnectionUpdated(g, interval, latency, timeout, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Only writes to the write characteristic are commands, and their value is copied
            // before parsing. Replies are posted, so the app's onCharacteristicWrite below runs
            // first and the notifications follow when the looper runs.
            if (c.uuid == writeChar.uuid) received(c.value.copyOf()) { reply ->
                main.post { reply.toList().chunked(20).forEach { app.onCharacteristicChanged(gatt, notifyChar, it.toByteArray()) } }
            }
            app.onCharacteristicWrite(g, c, status)
        }
    }

    private fun received(bytes: ByteArray, send: (ByteArray) -> Unit) {
        pool += bytes
        // A frame is 7 header bytes, with the content length at 5 as a little-endian u16, then the
        // content and one CRC byte: a command with empty content is 8 bytes.
        while (pool.size >= 8) {
            val end = 8 + u16(pool, 5)
            // Incomplete frame: wait for more writes and leave pool as it is.
            if (pool.size < end) return
            val frame = pool.copyOf(end)
            pool = pool.copyOfRange(end, pool.size)
            // A frame with a bad CRC is dropped unrecorded and unanswered, and parsing goes on
            // with the rest of pool.
            if (crc(frame) != frame.last()) continue
            val cmd = frame[1].toInt() and 0xFF
            commands += cmd
            var content = frame.copyOfRange(7, end - 1)
            // Taken before dispatch, so the reply to the 0xFF that sets key is sent in plain text
            // and only later commands use the key.
            val sessionKey = key
            if (sessionKey != null && cmd != 0xFF) content = aes(Cipher.DECRYPT_MODE, sessionKey, content)
            val answer = if (po2) po2Answer(cmd, content) else o2Answer(cmd, frame, content)
            // A null answer sends nothing, which is how a ring without a secret stays silent.
            answer?.let { (status, body) ->
                val out = if (sessionKey != null && cmd != 0xFF) aes(Cipher.ENCRYPT_MODE, sessionKey, body) else body
                // A PO2 reply echoes cmd and its complement, then 1 for success or 0x10 plus
                // status, then byte 4. An O2 reply carries status and its complement and the low
                // byte of the request's u16 at 3, since frame writes d as one byte.
                send(if (po2) frame(0xA5, cmd, cmd.inv(), if (status == 0) 1 else 0x10 + status, frame[4].toInt(), out)
                     else frame(0x55, status, status.inv(), 0, u16(frame, 3), out))
            }
        }
    }

    /** The 0xFF exchange: answers only with credentials and the right access token. */
    private fun keyExchange(content: ByteArray): Pair<Int, ByteArray>? {
        val secret = secretKey ?: return null
        if (String(content) != accessToken) return 1 to ByteArray(0)
        // A fixed session key, sent wrapped in AES/ECB without padding under the first 16 bytes of
        // the secret's SHA-256; its 16 bytes fill exactly one block.
        val sessionKey = ByteArray(16) { (it * 31 + 7).toByte() }
        val wrap = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).copyOf(16), "AES")
        val answer = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, wrap) }.doFinal(sessionKey)
        key = SecretKeySpec(sessionKey, "AES")
        return 0 to answer
    }

    private fun o2Answer(cmd: Int, frame: ByteArray, content: ByteArray): Pair<Int, ByteArray>? = when (cmd) {
        0xFF -> keyExchange(content)
        // FileList is each name followed by a comma, the last one included.
        0x14 -> 0 to JSONObject(info.toString()).put("FileList", files.keys.joinToString("") { "$it," })
            .put("LightingMode", "$displayMode").put("LightStr", "$brightness").toString().toByteArray()
        // Battery goes at index 7 and pi at 10; the other bytes are fixed.
        0x17 -> 0 to byteArrayOf(97, 64, 0, 0, 0, 0, 0, battery.toByte(), 0, 2, pi.toByte(), 0, 0)
        0x16 -> {
            val set = JSONObject(String(content))
            // A missing or non-integer value leaves that setting as it is.
            set.optString("SetLightingMode").toIntOrNull()?.let { displayMode = it }
            set.optString("SetLightStr").toIntOrNull()?.let { brightness = it }
            if (set.has("SetTIME")) ringTime = set.getString("SetTIME")
            0 to ByteArray(0)
        }
        0x18 -> { displayMode = 0; brightness = 1; 0 to ByteArray(0) }
        // The name may be padded with NULs; a missing name gets status 1, while a found one is
        // opened and its size sent as 4 little-endian bytes.
        0x03 -> files[String(content).trimEnd('\u0000')]?.let { openFile = it; 0 to le(it.size, 4) } ?: (1 to ByteArray(0))
        // The request's u16 at 3 counts 100-byte chunks: an o2File of 900 samples is 40 + 4500 =
        // 4540 bytes, so chunk 45 holds the last 40 bytes and later chunks are empty.
        0x04 -> openFile?.let { 0 to chunk(it, u16(frame, 3) * 100, 100) } ?: (1 to ByteArray(0))
        0x05 -> { openFile = null; 0 to ByteArray(0) }
        else -> 2 to ByteArray(0)
    }

    private fun po2Answer(cmd: Int, content: ByteArray): Pair<Int, ByteArray>? = when (cmd) {
        0xFF -> keyExchange(content)
        // Pi at 7 and battery at 13; the other bytes are fixed.
        0x02 -> 0 to ByteArray(20).also { it[4] = 1; it[6] = 97; it[7] = pi.toByte(); it[8] = 64; it[13] = battery.toByte() }
        0xE1 -> 0 to ByteArray(60).also {
            it[0] = 'B'.code.toByte(); byteArrayOf(3, 2, 1).copyInto(it, 1); byteArrayOf(0, 1, 2).copyInto(it, 5)
            "PO2SN0099".toByteArray().let { sn -> it[37] = sn.size.toByte(); sn.copyInto(it, 38) }
        }
        // Settings read: display mode at 6, brightness at 7.
        0x00 -> 0 to ByteArray(40).also { it[6] = displayMode.toByte(); it[7] = brightness.toByte() }
        0x01 -> {
            // Content byte 0 picks the setting: 8 sets the display mode and any other value sets
            // brightness, to the u16 at 4.
            if (content[0].toInt() == 8) displayMode = u16(content, 4) else brightness = u16(content, 4)
            0 to ByteArray(0)
        }
        // The year as a little-endian u16, then the month and day bytes.
        0xEC -> { ringTime = "%d-%02d-%02d".format(u16(content, 0), content[2], content[3]); 0 to ByteArray(0) }
        0xE3 -> { displayMode = 0; brightness = 1; 0 to ByteArray(0) }
        // One count byte, then each name cut or NUL-padded to 16 bytes, so a longer name is
        // truncated.
        0xF1 -> (rootList ?: files.keys.toList()).let { names ->
            0 to names.fold(byteArrayOf(names.size.toByte())) { acc, n -> acc + n.toByteArray().copyOf(16) }
        }
        0xF2 -> files[String(content.copyOf(16)).trimEnd('\u0000')]?.let { openFile = it; 0 to le(it.size, 4) } ?: (1 to ByteArray(0))
        // The offset is 32-bit little-endian from the u16s at 0 and 2; 128-byte reads take a
        // 700-byte file in six reads, the last one 60 bytes.
        0xF3 -> openFile?.let { 0 to chunk(it, u16(content, 0) or (u16(content, 2) shl 16), 128) } ?: (1 to ByteArray(0))
        0xF4 -> { openFile = null; 0 to ByteArray(0) }
        else -> 2 to ByteArray(0)
    }

    companion object {
        fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
        /**
         * The low n bytes of v, little-endian; higher bytes are dropped.
         */
        fun le(v: Int, n: Int) = ByteArray(n) { (v ushr (8 * it)).toByte() }
        /**
         * Both ends are clamped to the array, so an offset at or past the end gives an empty
         * array.
         */
        fun chunk(b: ByteArray, from: Int, size: Int) = b.copyOfRange(minOf(from, b.size), minOf(from + size, b.size))
        /**
         * ECB with PKCS5 padding, used for each command and reply after the exchange.
         */
        fun aes(mode: Int, key: SecretKeySpec, b: ByteArray): ByteArray =
            Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, key) }.doFinal(b)

        /** CRC-8, polynomial 0x07, over all bytes but the last. */
        fun crc(frame: ByteArray): Byte {
            // Not masked to 8 bits: left shifts and the 0x07 xor never carry higher bits into the
            // low byte, so toByte gives what masking each step would.
            var c = 0
            for (i in 0 until frame.size - 1) {
                c = c xor (frame[i].toInt() and 0xFF)
                repeat(8) { c = if (c and 0x80 != 0) (c shl 1) xor 0x07 else c shl 1 }
            }
            return c.toByte()
        }

        fun frame(head: Int, a: Int, b: Int, c: Int, d: Int, content: ByteArray): ByteArray {
            // The content length goes as a little-endian u16 after the five header bytes; the
            // trailing 0 holds the place that the CRC then fills.
            val f = byteArrayOf(head.toByte(), a.toByte(), b.toByte(), c.toByte(), d.toByte()) + le(content.size, 2) + content + 0
            f[f.size - 1] = crc(f)
            return f
        }

        /** An O2 file: 40-byte header (start in local time, recording seconds @13), 5-byte records. */
        fun o2File(year: Int, month: Int, day: Int, hour: Int, minute: Int, recordSeconds: Int, samples: Int): ByteArray {
            val head = ByteArray(40)
            // The year goes at 2, then month, day, hour, minute and a zero at 4–8.
            le(3, 2).copyInto(head, 0); le(year, 2).copyInto(head, 2)
            byteArrayOf(month.toByte(), day.toByte(), hour.toByte(), minute.toByte(), 0).copyInto(head, 4)
            le(recordSeconds, 2).copyInto(head, 13)
            // Sample i is 90 + i % 8, 60 + i, 0, i % 3, 0, so sample 1 is 91, 61, 0, 1, 0; byte 1
            // wraps past 255 from sample 196.
            return head + ByteArray(samples * 5) { val i = it / 5; when (it % 5) { 0 -> (90 + i % 8); 1 -> 60 + i; 3 -> i % 3; else -> 0 }.toByte() }
        }

        /** A PO2 exam: 10-byte header, 3-byte records, 48-byte trailer (ring clock seconds, count, interval). */
        fun po2Exam(ringSeconds: Long, interval: Int, samples: Int): ByteArray {
            val head = ByteArray(10).also { it[0] = 1; it[1] = 3; le(0x8612, 2).copyInto(it, 8) }
            // Sample i is 95 - i % 4, 70 + i, and 0x40 with i % 5 in the low bits.
            val records = ByteArray(samples * 3) { val i = it / 3; when (it % 3) { 0 -> 95 - i % 4; 1 -> 70 + i; else -> 0x40 or (i % 5) }.toByte() }
            // The four fixed bytes at trailer offset 4 sit size − 44 from the end; ring seconds
            // follow at 8, the sample count at 12 and the interval at 16. An exam of 30 samples is
            // 10 + 90 + 48 = 148 bytes.
            val tail = ByteArray(48).also {
                byteArrayOf(0x48, 0x12, 0x5A, 0xDA.toByte()).copyInto(it, 4)
                le(ringSeconds.toInt(), 4).copyInto(it, 8); le(samples, 4).copyInto(it, 12)
                le(interval, 2).copyInto(it, 16); it[18] = 3
            }
            return head + records + tail
        }
    }
}
