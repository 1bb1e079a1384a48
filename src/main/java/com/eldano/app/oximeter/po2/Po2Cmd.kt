/*
 * Builds every request sent to a PO2 ring, with each public builder wrapping its content in one
 * frame. Building a frame advances the shared packet counter, so even reading config produces a
 * newly numbered frame.
 */
package com.eldano.app.oximeter.po2

import com.eldano.app.oximeter.leBytes
import com.eldano.app.oximeter.ringFrame
import java.util.Calendar

/**
 * Request frames of the PO2 rings: 0xA5, cmd, ~cmd, pkgType 0x00, pkgNo, length (u16), content,
 * CRC-8. pkgNo counts the frames of a connection; [resetPkgNo] starts it again.
 */
object Po2Cmd {
    private var pkgNo = 0

    @Synchronized fun resetPkgNo() {
        pkgNo = 0
    }

    @Synchronized private fun frame(cmd: Int, content: ByteArray = ByteArray(0)): ByteArray {
        val head = byteArrayOf(0xA5.toByte(), cmd.toByte(), cmd.inv().toByte(), 0x00, pkgNo.toByte())
        // The counter wraps from 255 to 0; synchronization keeps two callers from getting the same
        // number.
        pkgNo = (pkgNo + 1) and 0xFF
        return ringFrame(head, content)
    }

    /** 0x00: the ring's configuration. */
    val config: ByteArray get() = frame(0x00)

    /**
     * The frame carries the field code, three zero bytes, then the value as 4 little-endian bytes:
     * setBrightness(2) gives 09 00 00 00 02 00 00 00.
     */
    private fun setConfig(field: Int, value: Int) = frame(0x01, byteArrayOf(field.toByte(), 0, 0, 0) + leBytes(value, 4))

    fun setDisplayMode(value: Int) = setConfig(8, value)

    fun setBrightness(value: Int) = setConfig(9, value)

    fun runParams() = frame(0x02)

    fun deviceInfo() = frame(0xE1)

    fun factoryReset() = frame(0xE3)

    /**
     * The month goes out as 1–12, since Calendar counts months from 0.
     */
    fun setTime(c: Calendar) = frame(0xEC, leBytes(c.get(Calendar.YEAR), 2) + byteArrayOf(
        (c.get(Calendar.MONTH) + 1).toByte(), c.get(Calendar.DAY_OF_MONTH).toByte(), c.get(Calendar.HOUR_OF_DAY).toByte(),
        c.get(Calendar.MINUTE).toByte(), c.get(Calendar.SECOND).toByte()))

    fun fileList() = frame(0xF1)

    /**
     * The name is cut or zero-padded to 16 bytes and followed by four zero bytes.
     */
    fun readFileStart(name: String) = frame(0xF2, name.toByteArray(Charsets.US_ASCII).copyOf(16) + leBytes(0, 4))

    fun readFileContent(offset: Int) = frame(0xF3, leBytes(offset, 4))

    fun readFileEnd() = frame(0xF4)

    fun requestEncrypt(payload: ByteArray) = frame(0xFF, payload)
}
