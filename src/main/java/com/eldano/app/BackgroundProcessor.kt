/*
 * Converts 16-bit big-endian sample streams into text files in the app's external Documents
 * folder, taking them either as a JavaScript number array or as a raw byte file; it also writes a
 * hex dump of a raw file and zips a single file. Each React-callable method hands its work to a
 * coroutine on Dispatchers.IO and settles its promise there, with the output's absolute path or an
 * error code. Output names come from the UTC start timestamp, plus the end timestamp in some
 * variants. resetFile empties the target first; text is then built in a StringBuilder and appended
 * to disk in chunks, so memory use stays bounded. Timed variants prefix each value with a UTC time
 * of day that advances by a fixed number of milliseconds per sample.
 */
package com.eldano.app

import android.net.Uri
import android.os.Environment
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BackgroundProcessor(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        /**
         * Default rate for the methods without an explicit increment: 1000.0 / 128.0 gives 7.8125
         * ms between samples.
         */
        private const val SAMPLE_RATE_HZ = 128.0
    }

    /**
     * Zero-pads hours, minutes and seconds to two digits: 7 becomes "07", while 12 stays "12".
     */
    fun pad2(value: Int): String = if (value < 10) "0$value" else "$value"

    /**
     * Zero-pads milliseconds to three digits: 7 becomes "007", 45 becomes "045", and 999 is
     * unchanged.
     */
    fun pad3(value: Int): String = if (value < 10) "00$value" else if (value < 100) "0$value" else "$value"

    /**
     * Name under which JavaScript reaches this module through the React Native bridge.
     */
    override fun getName() = "BackgroundProcessor"

    private fun normalizeFilePath(filePath: String): String {
        return if (filePath.startsWith("file://")) {
            Uri.parse(filePath).path ?: filePath.removePrefix("file://")
        } else {
            filePath
        }
    }

    /**
     * initialTimestamp is seconds since the epoch as a decimal string, and toLong drops the
     * fraction, so "1700000000.9" becomes 1700000000000 ms. The file name is that instant in UTC
     * as yyyyMMddHHmmss plus the suffix, so two calls within the same whole second map to the same
     * file.
     */
    private fun buildOutputFile(initialTimestamp: String, suffix: String): File {
        val timestampDate = Date(initialTimestamp.toDouble().toLong() * 1000)
        val formatter = SimpleDateFormat("yyyyMMddHHmmss").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val fileName = formatter.format(timestampDate) + suffix
        // App-specific external Documents folder; writing here needs no storage permission.
        val outputDir = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        return File(outputDir, fileName)
    }

    private fun buildOutputFileRange(initialTimestamp: String, endTimestamp: String, suffix: String): File {
        val formatter = SimpleDateFormat("yyyyMMddHHmmss").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val startDate = Date(initialTimestamp.toDouble().toLong() * 1000)
        val endDate = Date(endTimestamp.toDouble().toLong() * 1000)
        val fileName = formatter.format(startDate) + "-" + formatter.format(endDate) + suffix
        val outputDir = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        return File(outputDir, fileName)
    }

    /**
     * Leaves an empty file in both branches, because opening a PrintWriter on an existing file
     * truncates it. Every writer below only appends, so without this a rerun with the same name
     * would add to the old contents.
     */
    private fun resetFile(file: File) {
        if (file.exists()) {
            PrintWriter(file).close()
        } else {
            file.createNewFile()
        }
    }

    /**
     * Writes one line per pair of array entries as "HH:mm:ss.SSS,value". The time starts at the
     * whole second of initialTimestamp and grows by timeIncrement ms per sample.
     */
    private fun processByteArrayInternal(
        byteArray: com.facebook.react.bridge.ReadableArray,
        initialTimestamp: String,
        timeIncrement: Double,
        promise: Promise
    ) {
        // Runs off the bridge thread; the promise is resolved or rejected exactly once, from
        // inside this coroutine.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val timestamp = initialTimestamp.toDouble().toLong() * 1000
                val timestampDate = Date(timestamp)
                
                val formatter = SimpleDateFormat("yyyyMMddHHmmss").apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val fileName = formatter.format(timestampDate) + ".txt"
                val outputDir = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                val file = File(outputDir, fileName)

                // Same truncate-or-create step as resetFile.
                if (file.exists()) {
                    PrintWriter(file).close()
                } else {
                    file.createNewFile()
                }

                val builder = StringBuilder()
                // A single UTC calendar is reused for every sample to split the running
                // millisecond value into time-of-day fields. The date is not written, so printed
                // times wrap after midnight.
                val calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // Kept as a Double so fractional increments accumulate without rounding drift;
                // only the printed value is floored.
                var time = timestampDate.time.toDouble()

                val size = byteArray.size()

                // Steps through the array two entries at a time, each pair forming one sample.
                for (i in 0 until size step 2) {
                    val byte1 = byteArray.getInt(i)
                    val byte2 = byteArray.getInt(i + 1)
                    // Big-endian signed 16-bit: the high entry is shifted left by 8 and the low
                    // entry is masked to 0..255. toShort keeps only the low 16 bits, so a high
                    // entry of 255 or -1 gives the same result. For example, 1 and 44 give 300,
                    // and 255 and 56 give -200.
                    val value = ((byte1 shl 8) or (byte2 and 0xFF)).toShort()

                    // Floors the accumulated time. At 128 Hz the first four samples fall 0,
                    // 7.8125, 15.625 and 23.4375 ms past the second and print as .000, .007, .015
                    // and .023.
                    calendarUTC.timeInMillis = floor(time).toLong()
                    
                    val h = calendarUTC.get(Calendar.HOUR_OF_DAY)
                    val m = calendarUTC.get(Calendar.MINUTE)
                    val s = calendarUTC.get(Calendar.SECOND)
                    val ms = calendarUTC.get(Calendar.MILLISECOND)

                    builder.append(pad2(h)).append(":")
                            .append(pad2(m)).append(":")
                            .append(pad2(s)).append(".")
                            .append(pad3(ms))
                            .append(",")
                            .append(value)
                            .append("\n")

                    time += timeIncrement

                    // Grava em disco periodicamente para limitar o uso de memória
                    if (i > 0 && i % 240000 == 0) {
                        // Flushes when the sample's first index is a multiple of 240000, after
                        // that sample has been appended. The first chunk therefore holds 120001
                        // lines and later chunks 120000.
                        file.appendText(builder.toString())
                        builder.clear()
                    }
                }

                // Grava o restante
                if (builder.isNotEmpty()) {
                    file.appendText(builder.toString())
                }

                // Resolves with the absolute path so the caller can open or zip the result.
                promise.resolve(file.absolutePath)

            } catch (e: Exception) {
                // Any failure lands here, such as a non-numeric timestamp or an I/O error, and the
                // promise is rejected with file_processing_error.
                Log.e("BackgroundProcessor", "Erro ao processar byteArray: ${e.message}", e)
                promise.reject("file_processing_error", "Erro ao processar byteArray", e)
            }
        }
    }

    /**
     * Streaming form of processByteArrayInternal that reads a raw byte file instead of a bridge
     * array; output lines have the same format.
     */
    private fun processRawByteFileInternal(
        rawFilePath: String,
        initialTimestamp: String,
        timeIncrement: Double,
        promise: Promise
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val sourceFile = File(normalizeFilePath(rawFilePath))
                // Rejects and returns from the coroutine so the promise is not settled a second
                // time below.
                if (!sourceFile.exists()) {
                    promise.reject("file_not_found", "Arquivo bruto temporário não encontrado.")
                    return@launch
                }

                val timestampDate = Date(initialTimestamp.toDouble().toLong() * 1000)
                // Output goes to the timestamp-named .txt file in Documents, not next to the
                // source.
                val outputFile = buildOutputFile(initialTimestamp, ".txt")
                resetFile(outputFile)

                val builder = StringBuilder()
                val calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                var time = timestampDate.time.toDouble()
                var processedBytes = 0
                // Holds the first byte of a sample whose second byte did not fit in the current
                // read, stored as 0..255.
                var pendingFirstByte: Int? = null

                // Local function that shares builder, time and processedBytes with the read loop.
                // Each call formats one sample, advances the clock and may flush.
                fun appendSample(byte1: Int, byte2: Int) {
                    // Masking both bytes turns signed bytes into 0..255 before combining, so 0xFF
                    // and 0x38 give 0xFF38, which toShort makes -200.
                    val value = (((byte1 and 0xFF) shl 8) or (byte2 and 0xFF)).toShort()
                    calendarUTC.timeInMillis = floor(time).toLong()
                    builder.append(pad2(calendarUTC.get(Calendar.HOUR_OF_DAY)))
                        .append(":")
                        .append(pad2(calendarUTC.get(Calendar.MINUTE)))
                        .append(":")
                        .append(pad2(calendarUTC.get(Calendar.SECOND)))
                        .append(".")
                        .append(pad3(calendarUTC.get(Calendar.MILLISECOND)))
                        .append(",")
                        .append(value)
                        .append("\n")
                    time += timeIncrement
                    // Counts two bytes per sample, after the sample is appended, so here a flush
                    // happens after exactly 120000 samples.
                    processedBytes += 2

                    if (processedBytes > 0 && processedBytes % 240000 == 0) {
                        outputFile.appendText(builder.toString())
                        builder.clear()
                    }
                }

                BufferedInputStream(FileInputStream(sourceFile)).use { inputStream ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        // read may return fewer bytes than the buffer holds, including an odd
                        // count, which is why samples are paired across blocks.
                        val readCount = inputStream.read(buffer)
                        // read returns -1 at end of stream; 0 cannot occur with a non-empty buffer
                        // but would also end the loop.
                        if (readCount <= 0) {
                            break
                        }

                        var index = 0
                        // Completa a amostra cujo primeiro byte ficou no bloco anterior
                        if (pendingFirstByte != null) {
                            // buffer[0] exists because readCount is at least 1 here; pairing of
                            // the rest of the block then starts at index 1.
                            appendSample(pendingFirstByte!!, buffer[0].toInt())
                            pendingFirstByte = null
                            index = 1
                        }

                        // Pairs bytes while two remain. For example, readCount 5 with no pending
                        // byte consumes 0-1 and 2-3 and leaves index at 4.
                        while (index + 1 < readCount) {
                            appendSample(buffer[index].toInt(), buffer[index + 1].toInt())
                            index += 2
                        }

                        if (index < readCount) {
                            // The leftover byte, buffer[4] in that example, waits for the first
                            // byte of the next block.
                            pendingFirstByte = buffer[index].toInt() and 0xFF
                        }
                    }
                }

                if (pendingFirstByte != null) {
                    // A dangling byte means the total length was odd. This rejects the promise,
                    // while the already truncated output file keeps any chunks flushed so far.
                    throw IllegalStateException("Arquivo bruto com número ímpar de bytes.")
                }

                // Writes the tail that did not reach a flush boundary.
                if (builder.isNotEmpty()) {
                    outputFile.appendText(builder.toString())
                }

                promise.resolve(outputFile.absolutePath)
            } catch (e: Exception) {
                Log.e("BackgroundProcessor", "Erro ao processar arquivo bruto: ${e.message}", e)
                promise.reject("raw_file_processing_error", "Erro ao processar arquivo bruto", e)
            }
        }
    }

    /**
     * Pairs entries the same way as processByteArrayInternal but writes only the value on each
     * line, with no time column; the two timestamps serve only to name the file.
     */
    private fun processByteArrayWithEndTimestampInternal(
        byteArray: com.facebook.react.bridge.ReadableArray,
        initialTimestamp: String,
        endTimestamp: String,
        promise: Promise
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val file = buildOutputFileRange(initialTimestamp, endTimestamp, ".txt")
                resetFile(file)

                val builder = StringBuilder()
                val size = byteArray.size()

                for (i in 0 until size step 2) {
                    val byte1 = byteArray.getInt(i)
                    val byte2 = byteArray.getInt(i + 1)
                    val value = ((byte1 shl 8) or (byte2 and 0xFF)).toShort()

                    builder.append(value.toString()).append("\n")

                    // Same flush rule as the timed array variant, so the first chunk is written
                    // after 120001 values.
                    if (i > 0 && i % 240000 == 0) {
                        file.appendText(builder.toString())
                        builder.clear()
                    }
                }

                if (builder.isNotEmpty()) {
                    file.appendText(builder.toString())
                }

                promise.resolve(file.absolutePath)
            } catch (e: Exception) {
                Log.e("BackgroundProcessor", "Erro ao processar byteArray com timestamp final: ${e.message}", e)
                promise.reject("file_processing_error", "Erro ao processar byteArray", e)
            }
        }
    }

    /**
     * Raw-file counterpart of processByteArrayWithEndTimestampInternal. It uses the same
     * cross-block pairing and odd-length check as processRawByteFileInternal and writes one signed
     * value per line.
     */
    private fun processRawByteFileWithEndTimestampInternal(
        rawFilePath: String,
        initialTimestamp: String,
        endTimestamp: String,
        promise: Promise
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val sourceFile = File(normalizeFilePath(rawFilePath))
                if (!sourceFile.exists()) {
                    promise.reject("file_not_found", "Arquivo bruto temporário não encontrado.")
                    return@launch
                }

                val outputFile = buildOutputFileRange(initialTimestamp, endTimestamp, ".txt")
                resetFile(outputFile)

                val builder = StringBuilder()
                var processedBytes = 0
                // Carries an unmatched byte from one read to the next.
                var pendingFirstByte: Int? = null

                fun appendSample(byte1: Int, byte2: Int) {
                    val value = (((byte1 and 0xFF) shl 8) or (byte2 and 0xFF)).toShort()
                    builder.append(value.toString()).append("\n")
                    processedBytes += 2

                    if (processedBytes > 0 && processedBytes % 240000 == 0) {
                        outputFile.appendText(builder.toString())
                        builder.clear()
                    }
                }

                BufferedInputStream(FileInputStream(sourceFile)).use { inputStream ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val readCount = inputStream.read(buffer)
                        if (readCount <= 0) {
                            break
                        }

                        var index = 0
                        // Completes the split sample with the first byte of the new block.
                        if (pendingFirstByte != null) {
                            appendSample(pendingFirstByte!!, buffer[0].toInt())
                            pendingFirstByte = null
                            index = 1
                        }

                        while (index + 1 < readCount) {
                            appendSample(buffer[index].toInt(), buffer[index + 1].toInt())
                            index += 2
                        }

                        if (index < readCount) {
                            pendingFirstByte = buffer[index].toInt() and 0xFF
                        }
                    }
                }

                // An odd total length rejects the promise.
                if (pendingFirstByte != null) {
                    throw IllegalStateException("Arquivo bruto com número ímpar de bytes.")
                }

                if (builder.isNotEmpty()) {
                    outputFile.appendText(builder.toString())
                }

                promise.resolve(outputFile.absolutePath)
            } catch (e: Exception) {
                Log.e("BackgroundProcessor", "Erro ao processar arquivo bruto com timestamp final: ${e.message}", e)
                promise.reject("raw_file_processing_error", "Erro ao processar arquivo bruto", e)
            }
        }
    }

    /**
     * Uses the 128 Hz default increment.
     */
    @ReactMethod
    fun processByteArray(byteArray: com.facebook.react.bridge.ReadableArray, initialTimestamp: String, promise: Promise) {
        // 128 Hz
        processByteArrayInternal(byteArray, initialTimestamp, 1000.0 / SAMPLE_RATE_HZ, promise)
    }

    /**
     * Spacing chosen by the caller in milliseconds; for example, 4.0 gives 250 samples per second
     * of printed time.
     */
    @ReactMethod
    fun processByteArrayWithTimeIncrement(byteArray: com.facebook.react.bridge.ReadableArray, initialTimestamp: String, timeIncrementMs: Double, promise: Promise) {
        processByteArrayInternal(byteArray, initialTimestamp, timeIncrementMs, promise)
    }

    /**
     * Raw-file form at the 128 Hz default.
     */
    @ReactMethod
    fun processRawByteFile(rawFilePath: String, initialTimestamp: String, promise: Promise) {
        processRawByteFileInternal(rawFilePath, initialTimestamp, 1000.0 / SAMPLE_RATE_HZ, promise)
    }

    @ReactMethod
    fun processRawByteFileWithTimeIncrement(rawFilePath: String, initialTimestamp: String, timeIncrementMs: Double, promise: Promise) {
        processRawByteFileInternal(rawFilePath, initialTimestamp, timeIncrementMs, promise)
    }

    /**
     * Untimed output whose file name comes from both timestamps.
     */
    @ReactMethod
    fun processByteArrayWithEndTimestamp(
        byteArray: com.facebook.react.bridge.ReadableArray,
        initialTimestamp: String,
        endTimestamp: String,
        promise: Promise
    ) {
        processByteArrayWithEndTimestampInternal(byteArray, initialTimestamp, endTimestamp, promise)
    }

    @ReactMethod
    fun processRawByteFileWithEndTimestamp(
        rawFilePath: String,
        initialTimestamp: String,
        endTimestamp: String,
        promise: Promise
    ) {
        processRawByteFileWithEndTimestampInternal(rawFilePath, initialTimestamp, endTimestamp, promise)
    }

    /**
     * Writes every byte of the raw file as two uppercase hex digits, 16 per line separated by
     * spaces, to "<start>_bytes.txt". A 20-byte file gives one line of 16 and one of 4.
     */
    @ReactMethod
    fun createByteDumpFromRawByteFile(rawFilePath: String, initialTimestamp: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val sourceFile = File(normalizeFilePath(rawFilePath))
                if (!sourceFile.exists()) {
                    promise.reject("file_not_found", "Arquivo bruto temporário não encontrado.")
                    return@launch
                }

                val outputFile = buildOutputFile(initialTimestamp, "_bytes.txt")
                resetFile(outputFile)

                val builder = StringBuilder()
                // Collects the current line; it is replaced rather than cleared when a line
                // completes.
                var lineBuilder = StringBuilder()
                var processedBytes = 0

                BufferedInputStream(FileInputStream(sourceFile)).use { inputStream ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val readCount = inputStream.read(buffer)
                        if (readCount <= 0) {
                            break
                        }

                        for (index in 0 until readCount) {
                            val value = buffer[index].toInt() and 0xFF
                            // Formats each byte as two hex digits plus a space, so 10 becomes "0A
                            // ".
                            lineBuilder.append(String.format("%02X", value)).append(' ')
                            processedBytes += 1

                            // 16 bytes por linha
                            if (processedBytes % 16 == 0) {
                                // trimEnd drops the trailing space before the newline.
                                builder.append(lineBuilder.toString().trimEnd()).append('\n')
                                lineBuilder = StringBuilder()
                            }

                            // Flushes every 1200000 bytes, which is 75000 lines of 16.
                            if (processedBytes > 0 && processedBytes % 1200000 == 0) {
                                if (lineBuilder.isNotEmpty()) {
                                    builder.append(lineBuilder.toString())
                                    lineBuilder = StringBuilder()
                                }
                                outputFile.appendText(builder.toString())
                                builder.clear()
                            }
                        }
                    }
                }

                // A final partial line, such as the 4 bytes left over from a 20-byte file, is
                // trimmed and ended with a newline like the full lines.
                if (lineBuilder.isNotEmpty()) {
                    builder.append(lineBuilder.toString().trimEnd()).append('\n')
                }

                if (builder.isNotEmpty()) {
                    outputFile.appendText(builder.toString())
                }

                promise.resolve(outputFile.absolutePath)
            } catch (e: Exception) {
                Log.e("BackgroundProcessor", "Erro ao criar dump de bytes: ${e.message}", e)
                promise.reject("raw_byte_dump_error", "Erro ao criar dump de bytes", e)
            }
        }
    }

    /**
     * Packs one file into a new zip archive at zipFilePath, overwriting any file already there;
     * the entry takes the source's bare name.
     */
    @ReactMethod
    fun zipFile(filePath: String, zipFilePath: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Both paths are used as given, without going through normalizeFilePath.
                val sourceFile = File(filePath)
                val zipFile = File(zipFilePath)

                if (!sourceFile.exists()) {
                    promise.reject("file_not_found", "Arquivo de origem não encontrado.")
                    return@launch
                }

                // Leaving the use block closes the stream, which finishes the archive; the inner
                // input stream is closed first.
                ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOut ->
                    FileInputStream(sourceFile).use { fis ->
                        val zipEntry = ZipEntry(sourceFile.name)
                        zipOut.putNextEntry(zipEntry)
                        // Copies the source into the current entry in 1024-byte chunks, compressed
                        // with the stream's default method.
                        fis.copyTo(zipOut, bufferSize = 1024)
                    }
                }

                // Resolves with the archive's absolute path.
                promise.resolve(zipFile.absolutePath)
            } catch (e: Exception) {
                Log.e("BackgroundProcessor", "Erro ao criar ZIP: ${e.message}", e)
                promise.reject("zip_error", "Erro ao criar o arquivo ZIP", e)
            }
        }
    }
}
