package com.eldano.app.oximeter.po2

/** Uma resposta completa do aparelho: 7 bytes de cabeçalho, o conteúdo e 1 byte final. */
class Po2Response(bytes: ByteArray) {
    val cmd: Int = bytes[1].toInt() and 0xFF
    val pkgType: Int = bytes[3].toInt() and 0xFF
    val pkgNo: Int = bytes[4].toInt() and 0xFF
    /**
     * Equals content.size. The frame must have at least 8 bytes, otherwise the reads and
     * copyOfRange throw. For example, a 20-byte frame gives 12 bytes of content.
     */
    val len: Int = bytes.size - 8
    var content: ByteArray = bytes.copyOfRange(7, bytes.size - 1)

    /** pkgType acima de 0x0F indica erro do aparelho. */
    val isError: Boolean get() = pkgType > 0x0F
}
