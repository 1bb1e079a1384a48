package com.eldano.app.oximeter.po2

/**
 * Informações versionadas do aparelho, conteúdo de pelo menos 17 bytes:
 *  - 1 byte  → HW Version, em ASCII (ex.: 65h → 'A')
 *  - 4 bytes → versão "App"; 4 bytes → versão "Boot". Em cada bloco vêm patch,
 *    Minor e Major, nessa ordem.
 *  - 8 bytes → Branch Code
 * A partir do byte 38, o campo traz o número de série: o byte 37 dá o tamanho dele
 * (até 18 bytes). Só os caracteres ASCII imprimíveis são mantidos, por isso
 * `sn` já vem limpo.
 * Os demais campos ficam vazios quando fora do intervalo.
 */
class Po2DeviceInfo(bytes: ByteArray) {
    var hwVersion: String = ""
    var fwVersion: String = "" // campo "App"
    var blVersion: String = "" // campo "Boot"
    var branchCode: String = ""
    var sn: String = ""

    /** Versão em tripleto "major.minor.patch", com os bytes lidos ao contrário (little-endian). */
    private fun version(bytes: ByteArray, offset: Int): String {
        // All 4 bytes of the block must be present even though only the first three are read.
        if (offset + 4 > bytes.size) return ""
        val patch = bytes[offset].toInt() and 0xFF
        val minor = bytes[offset + 1].toInt() and 0xFF
        val major = bytes[offset + 2].toInt() and 0xFF
        return "$major.$minor.$patch"
    }

    private fun ascii(bytes: ByteArray, offset: Int, size: Int): String {
        if (offset < 0 || size <= 0 || offset + size > bytes.size) return ""
        // Non-printable bytes are dropped before trim, so padding spaces at the ends are removed
        // too.
        return String(bytes, offset, size, Charsets.US_ASCII).filter { it.code in 32..126 }.trim()
    }

    init {
        // Under 17 bytes every header field stays empty, not partially filled.
        if (bytes.size >= 17) {
            hwVersion = (bytes[0].toInt() and 0xFF).toChar().toString()
            fwVersion = version(bytes, 1)
            blVersion = version(bytes, 5)
            branchCode = ascii(bytes, 9, 8)
        }
        if (bytes.size > 37) {
            // The length is the smallest of byte 37, the bytes left after 38, and 18. For example,
            // 50 bytes with byte 37 = 20 gives min(20, 12, 18) = 12.
            sn = ascii(bytes, 38, minOf(bytes[37].toInt() and 0xFF, minOf(bytes.size - 38, 18)))
        }
    }
}
