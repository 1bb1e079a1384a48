package com.eldano.app.oximeter

import java.util.Calendar
import java.util.Date

/** A recording read from a ring: its raw bytes, start time and one item per sample. */
class OxyDataFile(val fileData: ByteArray, val startTime: Date, val spo2Wave: List<ItemData>) {

    class ItemData(val spo2: Int, val pr: Int, val acceleration: Int)

    companion object {
        private const val O2_HEADER = 40
        private const val O2_RECORD = 5

        /** An O2 ring's file: 40-byte header (start in the ring's local time), then 5-byte records. */
        fun fromO2(bytes: ByteArray): OxyDataFile? {
            if (bytes.size < O2_HEADER) return null
            val start = Calendar.getInstance().apply {
                clear()
                set(toUInt(bytes.copyOfRange(2, 4)), (bytes[4].toInt() and 0xFF) - 1, bytes[5].toInt() and 0xFF,
                    bytes[6].toInt() and 0xFF, bytes[7].toInt() and 0xFF, bytes[8].toInt() and 0xFF)
            }.time
            val items = (O2_HEADER..bytes.size - O2_RECORD step O2_RECORD).map {
                ItemData(bytes[it].toInt() and 0xFF, bytes[it + 1].toInt() and 0xFF, bytes[it + 3].toInt() and 0xFF)
            }
            return OxyDataFile(bytes, start, items)
        }
    }
}
