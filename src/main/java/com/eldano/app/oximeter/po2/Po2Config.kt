package com.eldano.app.oximeter.po2

/** The ring's configuration (reply to 0x00): display mode @6 (0 standard, 1 off, 2 always on), brightness @7 (0 low, 1 mid, 2 high). */
class Po2Config(bytes: ByteArray) {
    val displayMode: Int = if (bytes.size > 6) bytes[6].toInt() and 0xFF else 0
    val brightness: Int = if (bytes.size > 7) bytes[7].toInt() and 0xFF else 0
}
