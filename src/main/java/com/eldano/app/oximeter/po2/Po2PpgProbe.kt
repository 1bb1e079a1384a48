package com.eldano.app.oximeter.po2

import com.eldano.app.oximeter.OxyDebugLog
import com.eldano.app.oximeter.toHex

/**
 * Diagnóstico dos arquivos de PPG bruto do oxímetro: registra no log o cabeçalho de
 * 10 bytes, o bloco de configuração, as primeiras amostras de 6 bytes (em claro e
 * decifradas) e a cauda com o magic.
 * Todas as leituras são little-endian.
 */
object Po2PpgProbe {
    private const val TAG = "EldaNo"

    /**
     * These bytes read little-endian give the 0xDA5A1248 shown in the log.
     */
    private val MAGIC = byteArrayOf(0x48, 0x12, 0x5A, 0xDA.toByte())
    private const val HEAD_SIZE = 10
    private const val CONFIG_SIZE = 128
    private const val TAIL_SIZE = 32
    private const val SAMPLE_SIZE = 6

    /** Registra o tamanho e os nomes lidos de ppg.list. */
    fun logIndex(fileSize: Int, names: List<String>) {
        OxyDebugLog.d(TAG, "PPG: ppg.list tem $fileSize bytes, ${names.size} arquivos: $names")
    }

    /**
     * Cabeçalho em claro + configuração + começo dos pontos. Decifra a config e os
     * pontos juntos e depois separados.
     */
    fun logHead(name: String, fileSize: Int, chunk: ByteArray) {
        // The hex dump is capped at 300 bytes so large chunks don't flood the log.
        OxyDebugLog.d(TAG, "PPG: $name comeco (${chunk.size}b): ${chunk.copyOfRange(0, minOf(chunk.size, 300)).toHex()}")
        if (chunk.size < HEAD_SIZE) {
            OxyDebugLog.d(TAG, "PPG: comeco curto demais para ler o cabecalho")
            return
        }
        val model = readU16(chunk, 8)
        val fileType = readU8(chunk, 1)
        OxyDebugLog.d(TAG, "PPG: cabecalho file_version=${readU8(chunk, 0)} file_type=0x%02X (PPG=0x07) cifra=${readU8(chunk, 7) and 0x0F} (1=AES-CTR) device_model=$model".format(fileType))
        // This is an estimate from the file size alone. For example, (1000 - 10 - 128 - 32) / 6 =
        // 138.
        val records = (fileSize - HEAD_SIZE - CONFIG_SIZE - TAIL_SIZE) / SAMPLE_SIZE
        OxyDebugLog.d(TAG, "PPG: arquivo com $fileSize bytes => ~$records amostras de 6 bytes")

        // Tudo depois do cabeçalho: config seguida das amostras.
        val rest = chunk.copyOfRange(HEAD_SIZE, chunk.size)
        logConfig("em claro", rest)
        logConfig("decifrada", Po2DataFile.decrypt(rest))
        if (rest.size > CONFIG_SIZE) {
            val samples = rest.copyOfRange(CONFIG_SIZE, rest.size)
            logSamples("em claro", samples)
            logSamples("cifra comeca nos pontos", Po2DataFile.decrypt(samples))
            // Decrypts from the start of the config, then slices off the config so this preview
            // lines up with the two above. A null result is skipped.
            val whole = Po2DataFile.decrypt(rest)
            logSamples("cifra comeca na config", whole?.copyOfRange(CONFIG_SIZE, whole.size))
        }
    }

    fun logTail(chunk: ByteArray, readOffset: Int) {
        OxyDebugLog.d(TAG, "PPG: fim do arquivo (offset $readOffset, ${chunk.size}b): ${chunk.toHex()}")
        // With a chunk shorter than MAGIC the range is empty and magicAt is null.
        val magicAt = (0..chunk.size - MAGIC.size).firstOrNull { i ->
            (MAGIC.indices).all { chunk[i + it] == MAGIC[it] }
        }
        // After the magic it needs 8 more bytes for the two U32 fields (timestamp, records).
        if (magicAt == null || magicAt + 12 > chunk.size) {
            OxyDebugLog.d(TAG, "PPG: magic 0xDA5A1248 nao encontrado no fim do arquivo")
            return
        }
        OxyDebugLog.d(TAG, "PPG: cauda ok, timestamp=${readU32(chunk, magicAt + 4)} records=${readU32(chunk, magicAt + 8)}")
    }

    private fun logConfig(label: String, c: ByteArray?) {
        // 70 bytes is the end of the sn field (38 + 32).
        if (c == null || c.size < 70) return
        val rate = readU16(c, 6)
        val size = readU32(c, 8)
        // A rate of 0 logs -1 instead of dividing. For example, sampleSize 3000 at rate 100 gives
        // 30 s.
        val seconds = if (rate > 0) size / rate else -1L
        // sn tem 32 bytes fixos; espaços e caracteres de controle nas pontas são removidos.
        val sn = String(c, 38, 32, Charsets.US_ASCII).trim { it.code < 0x21 }
        OxyDebugLog.d(
            TAG,
            "PPG: config ($label) configSize=${readU16(c, 0)} (esperado $CONFIG_SIZE) " +
                "sampleRate=$rate sampleSize=$size (=${seconds}s) sampleTime=${readU32(c, 2)} " +
                "leadSize=${readU8(c, 12)} accuracy=${readU32(c, 25)} maxValue=${readU32(c, 29)} sn=$sn",
        )
    }

    private fun logSamples(label: String, data: ByteArray?) {
        if (data == null || data.size < SAMPLE_SIZE) return
        // Previews at most 10 samples, each as two 24-bit values (ir then red).
        val count = minOf(10, data.size / SAMPLE_SIZE)
        val preview = (0 until count).joinToString(" ") { i ->
            val base = i * SAMPLE_SIZE
            "${readU24(data, base)}/${readU24(data, base + 3)}"
        }
        OxyDebugLog.d(TAG, "PPG: primeiras $count amostras ir/red ($label): $preview")
    }

    private fun readU8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun readU16(b: ByteArray, i: Int) = readU8(b, i) or (readU8(b, i + 1) shl 8)
    private fun readU24(b: ByteArray, i: Int) =
        readU8(b, i) or (readU8(b, i + 1) shl 8) or (readU8(b, i + 2) shl 16)
    /**
     * Returns Long so values at or above 2^31 stay positive.
     */
    private fun readU32(b: ByteArray, i: Int): Long =
        readU8(b, i).toLong() or (readU8(b, i + 1).toLong() shl 8) or
            (readU8(b, i + 2).toLong() shl 16) or (readU8(b, i + 3).toLong() shl 24)
}
