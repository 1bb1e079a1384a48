/*
 * Checks BackgroundProcessor, which reads bytes from a bridge array or a file, joins each pair
 * big-endian into a signed 16-bit value and writes text into the app's external Documents folder.
 * Output files are named from a Unix-seconds timestamp in UTC as yyyyMMddHHmmss, with a start-end
 * pair for value-only files and a _bytes suffix for hex dumps. Each test calls a module method
 * with a fresh Promise, waits with settled(), then opens the resolved path or reads the rejection
 * code; module is relaunched before each test.
 */
package com.eldano.app

import android.os.Environment
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeArray
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundProcessorTest {
    private lateinit var module: BackgroundProcessor
    /**
     * A getter, so each use asks the application again; the !! makes a missing external Documents
     * folder fail the test at once.
     */
    private val documents: File get() = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!

    @Before
    fun start() {
        module = launchApp().module()
    }

    private fun array(vararg values: Int) = WritableNativeArray().apply { values.forEach { add(it) } }

    /**
     * Each Int is cut to its low byte, so -1 and 0xFF both give the byte 0xFF.
     */
    private fun raw(vararg values: Int) = File.createTempFile("raw", ".bin").apply { writeBytes(ByteArray(values.size) { values[it].toByte() }) }

    private fun resolvedFile(block: (Promise) -> Unit): File {
        val promise = Promise().also(block).settled()
        return File(promise.value as String)
    }

    private fun rejection(block: (Promise) -> Unit) = Promise().also(block).settled().errorCode

    @Test
    fun timestampedSamplesAt128HzFromAnArray() {
        // 1700000000 = 2023-11-14 22:13:20 UTC
        val out = resolvedFile { module.processByteArray(array(0x01, 0x00, 0xFF, 0x10, -1, 0x10, 0x7F, 0xFF), "1700000000.9", it) }
        assertEquals(File(documents, "20231114221320.txt"), out)
        // Pairs 01 00, FF 10, FF 10 (from -1) and 7F FF decode to 256, -240, -240 and 32767, and
        // the .9 fraction does not move the first sample off .000. At 128 Hz a step is 7.8125 ms
        // and milliseconds are cut, not rounded: 7.8 gives .007, 15.6 gives .015, 23.4 gives .023.
        assertEquals(listOf("22:13:20.000,256", "22:13:20.007,-240", "22:13:20.015,-240", "22:13:20.023,32767"), out.readLines())
    }

    @Test
    fun timestampedSamplesWithAGivenIncrementFromARawFile() {
        val source = raw(0x00, 0x01, 0x80, 0x00)
        val out = resolvedFile { module.processRawByteFileWithTimeIncrement("file://" + source.absolutePath, "86399", 500.0, it) }
        assertEquals(File(documents, "19700101235959.txt"), out)
        assertEquals(listOf("23:59:59.000,1", "23:59:59.500,-32768"), out.readLines())
        // Same start second, so the array variant resolves to the same file and replaces its
        // contents rather than appending.
        assertEquals(out, resolvedFile { module.processByteArrayWithTimeIncrement(array(0, 2), "86399", 1000.0, it) })
        assertEquals(listOf("23:59:59.000,2"), out.readLines())
    }

    @Test
    fun rawFileWithAPairSplitAcrossReads() {
        val fifo = File(RuntimeEnvironment.getApplication().cacheDir, "split.fifo")
        // A named pipe lets the writer deliver 00 05 01, pause, then the last 00, so one read ends
        // on an odd byte that must be carried into the next to decode 5 and 256.
        assertEquals(0, ProcessBuilder("mkfifo", fifo.absolutePath).start().waitFor())
        val writer = Thread {
            fifo.outputStream().use { out ->
                out.write(byteArrayOf(0x00, 0x05, 0x01)); out.flush()
                Thread.sleep(200)
                out.write(byteArrayOf(0x00))
            }
        }.apply { start() }
        val out = resolvedFile { module.processRawByteFile(fifo.absolutePath, "0", it) }
        writer.join()
        assertEquals(listOf("00:00:00.000,5", "00:00:00.007,256"), out.readLines())
    }

    @Test
    fun valueOnlyRangeFiles() {
        // With an end timestamp only values are written: 00 03 is 3 and FF FE is -2, and 0 to 3600
        // s names the file 000000 to 010000.
        val out = resolvedFile { module.processByteArrayWithEndTimestamp(array(0x00, 0x03, 0xFF, 0xFE), "0", "3600", it) }
        assertEquals(File(documents, "19700101000000-19700101010000.txt"), out)
        assertEquals(listOf("3", "-2"), out.readLines())
        val fromRaw = resolvedFile { module.processRawByteFileWithEndTimestamp(raw(0x12, 0x34).absolutePath, "60", "120", it) }
        assertEquals("19700101000100-19700101000200.txt", fromRaw.name)
        assertEquals(listOf("4660"), fromRaw.readLines())
    }

    @Test
    fun hexDumpSixteenBytesALine() {
        val out = resolvedFile { module.createByteDumpFromRawByteFile(raw(*IntArray(18) { it * 15 }).absolutePath, "0", it) }
        assertEquals(File(documents, "19700101000000_bytes.txt"), out)
        // Eighteen bytes 0, 15, ..., 255 fill one line of sixteen and a second of two, uppercase
        // and space-separated, each line ending in a newline.
        assertEquals("00 0F 1E 2D 3C 4B 5A 69 78 87 96 A5 B4 C3 D2 E1\nF0 FF\n", out.readText())
    }

    @Test
    fun zipHoldsTheFileUnderItsName() {
        val source = File(documents, "sample.txt").apply { writeText("1\n2\n") }
        val zip = resolvedFile { module.zipFile(source.absolutePath, File(documents, "sample.zip").absolutePath, it) }
        ZipFile(zip).use { z ->
            assertEquals(listOf("sample.txt"), z.entries().toList().map { it.name })
            assertEquals("1\n2\n", z.getInputStream(z.getEntry("sample.txt")).reader().readText())
        }
    }

    @Test
    fun rejections() {
        val missing = File(documents, "missing.bin").absolutePath
        assertEquals("file_not_found", rejection { module.processRawByteFile(missing, "0", it) })
        assertEquals("file_not_found", rejection { module.processRawByteFileWithEndTimestamp(missing, "0", "1", it) })
        assertEquals("file_not_found", rejection { module.createByteDumpFromRawByteFile(missing, "0", it) })
        assertEquals("file_not_found", rejection { module.zipFile(missing, "$missing.zip", it) })
        // A missing input leaves no output file behind for its timestamp.
        assertFalse(File(documents, "19700101000000.txt").exists())
        // Odd byte counts, 3 and 1, reject the whole call instead of dropping the last byte; a
        // timestamp that is not a number has its own code per method.
        assertEquals("raw_file_processing_error", rejection { module.processRawByteFile(raw(1, 2, 3).absolutePath, "0", it) })
        assertEquals("raw_file_processing_error", rejection { module.processRawByteFileWithEndTimestamp(raw(1).absolutePath, "0", "1", it) })
        assertEquals("file_processing_error", rejection { module.processByteArray(array(1, 2), "soon", it) })
        assertEquals("raw_byte_dump_error", rejection { module.createByteDumpFromRawByteFile(raw(1).absolutePath, "x", it) })
    }
}
