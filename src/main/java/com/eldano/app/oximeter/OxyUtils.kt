@file:JvmName("OxyUtils")

package com.eldano.app.oximeter

/** Model of the O2 rings that the app reports (see [Bluetooth.getDeviceModel]). */
@Volatile var curModel: Int = Bluetooth.MODEL_O2RING

/** Whether the phone's adapter supports the LE 2M PHY; the O2 connection then asks for it. */
@Volatile var support2MPhy: Boolean = false

/** Appends [bytes] to [pool], which may be null. */
fun add(pool: ByteArray?, bytes: ByteArray): ByteArray = if (pool == null) bytes.copyOf() else pool + bytes

/** Bytes as uppercase hex pairs separated by spaces. */
fun toHex(bytes: ByteArray): String = bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

@JvmName("toHexExt")
fun ByteArray.toHex(): String = toHex(this)

/** Unsigned little-endian integer of up to four bytes. */
fun toUInt(bytes: ByteArray): Int {
    var v = 0
    for (i in bytes.indices.reversed()) v = (v shl 8) or (bytes[i].toInt() and 0xFF)
    return v
}

@JvmName("toUIntExt")
fun ByteArray.toUInt(): Int = toUInt(this)

/** Little-endian bytes of [value], [size] bytes long. */
internal fun leBytes(value: Int, size: Int) = ByteArray(size) { (value ushr (8 * it)).toByte() }

/** A frame of either ring protocol: the first 5 bytes of [head], the content length (u16), [content], CRC-8. */
internal fun ringFrame(head: ByteArray, content: ByteArray): ByteArray {
    val bs = head.copyOf(5) + leBytes(content.size, 2) + content + byteArrayOf(0)
    bs[bs.size - 1] = BleCRC.calCRC8(bs)
    return bs
}

/** CRC-8 (polynomial 0x07, initial 0) of both ring protocols. */
object BleCRC {
    /** CRC over every byte of [frame] but the last, which is where the CRC goes. */
    fun calCRC8(frame: ByteArray): Byte {
        var crc = 0
        for (i in 0 until frame.size - 1) {
            crc = crc xor (frame[i].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF }
        }
        return crc.toByte()
    }
}
