package com.eldano.app.oximeter.po2

import com.eldano.app.oximeter.OxyDataFile
import com.eldano.app.oximeter.OxyDebugLog
import com.eldano.app.oximeter.crypto.OxySecureSession
import com.eldano.app.oximeter.toUInt
import java.util.Calendar
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * PO2 exam files: a 10-byte header (type 3 @1), 3-byte records (SpO2, pulse, flags with motion in
 * the low 6 bits) and a 48-byte trailer (magic 0xDA5A1248 @4, start time @8 in seconds of the
 * ring's clock, record count @12, interval in seconds @16, bytes per record @18).
 */
object Po2DataFile {
    private const val TAG = "EldaNo"
    private const val HEAD_SIZE = 10
    private const val TAIL_SIZE = 48
    private const val MAGIC = 0xDA5A1248.toInt()
    private const val DEFAULT_INTERVAL = 4

    /** Seconds per sample of the last exam parsed. */
    @Volatile var lastInterval: Int = DEFAULT_INTERVAL
        private set

    fun parse(bytes: ByteArray, name: String?, recordsPpg: Boolean): OxyDataFile? {
        if (bytes.size < HEAD_SIZE + TAIL_SIZE) return null
        val tail = bytes.copyOfRange(bytes.size - TAIL_SIZE, bytes.size)
        if (toUInt(tail.copyOfRange(4, 8)) != MAGIC) {
            OxyDebugLog.d(TAG, "PO2: $name sem magic no fim do arquivo")
            return null
        }
        val perRecord = (tail[18].toInt() and 0xFF).takeIf { it >= 3 } ?: 3
        val count = minOf(toUInt(tail.copyOfRange(12, 16)), (bytes.size - HEAD_SIZE - TAIL_SIZE) / perRecord)
        lastInterval = toUInt(tail.copyOfRange(16, 18)).takeIf { it > 0 } ?: DEFAULT_INTERVAL
        // The ring counts seconds of its own wall clock: the same fields, read in this phone's zone.
        val ring = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = toUInt(tail.copyOfRange(8, 12)).toLong() * 1000 }
        val start = Calendar.getInstance().apply {
            clear()
            set(ring.get(Calendar.YEAR), ring.get(Calendar.MONTH), ring.get(Calendar.DAY_OF_MONTH),
                ring.get(Calendar.HOUR_OF_DAY), ring.get(Calendar.MINUTE), ring.get(Calendar.SECOND))
        }.time
        val items = (0 until count).map {
            val at = HEAD_SIZE + it * perRecord
            OxyDataFile.ItemData(bytes[at].toInt() and 0xFF, bytes[at + 1].toInt() and 0xFF, bytes[at + 2].toInt() and 0x3F)
        }
        OxyDebugLog.d(TAG, "PO2: exame $name (ppg=$recordsPpg): $count pontos a cada ${lastInterval}s")
        return OxyDataFile(bytes, start, items)
    }

    /** AES-128-CTR under the connection's session key, counter from zero; null while the ring has given no key. */
    fun decrypt(bytes: ByteArray): ByteArray? {
        val key = OxySecureSession.currentKey ?: return null
        return Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
        }.doFinal(bytes)
    }
}
