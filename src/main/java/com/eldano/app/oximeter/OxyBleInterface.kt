/*
 * Drives an O2 ring from link to data. connect() builds an OxyBleManager whose notifications reach
 * onNotify, the observer callbacks move the state flags, and onDeviceReady runs the key exchange
 * before finishHandshake starts a once-a-second live poll. sendCmd sends one request at a time.
 * hasResponse cuts whole replies out of the buffered notification bytes, and onResponse reads each
 * under the command in flight, chaining follow-ups such as the open, read and close steps of a
 * file download. Results go to the view models and the DataCallback.
 */
package com.eldano.app.oximeter

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.eldano.app.oximeter.crypto.OxySecureSession
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.nordicsemi.android.ble.observer.ConnectionObserver
import org.json.JSONObject

/**
 * O2 ring interface: owns the GATT connection, the command channel (one command in flight, as the
 * ring's replies do not name their command) and the encryption handshake; same API as the PO2 one.
 */
class OxyBleInterface : ConnectionObserver {

    interface DataCallback {
        fun onDataChanged(battery: Int, pi: Int)
        fun onGetInfo(info: OxyBleResponse.OxyInfo)
        fun onGetFile(file: OxyDataFile)
        fun onEncryptionResolved(mode: String)
        fun onServiceDeployed()
        fun onSyncFinish()
        fun onDisconnect()
    }

    companion object {
        private const val TAG = "EldaNo"
        private const val HANDSHAKE_TIMEOUT_MS = 1500L
        private const val CMD_TIMEOUT_MS = 5000L
        const val CMD_OPEN = 0x03
        const val CMD_READ = 0x04
        const val CMD_CLOSE = 0x05
        /**
         * With no payload, frame(CMD_INFO, 0, …) gives AA 14 EB 00 00 00 00 and then a CRC byte:
         * the complement 0xEB, then block 0 and length 0 as two little-endian bytes each.
         */
        const val CMD_INFO = 0x14
        const val CMD_SETTINGS = 0x16
        const val CMD_RT_PARAMS = 0x17
        const val CMD_RESET = 0x18
        const val CMD_KEY = 0xFF

        /** Request frame: 0xAA, cmd, ~cmd, block (u16), length (u16), payload, CRC-8. */
        fun frame(cmd: Int, block: Int, payload: ByteArray): ByteArray =
            ringFrame(byteArrayOf(0xAA.toByte(), cmd.toByte(), cmd.inv().toByte()) + leBytes(block, 2), payload)
    }

    var context: Context? = null
    val session = OxySecureSession()
    lateinit var viewModel: OxyViewModel
    lateinit var mainVM: MainViewModel
    var dataCallback: DataCallback? = null

    private lateinit var manager: OxyBleManager
    private var connecting = false
    var state = false
        private set
    /**
     * Holds notification bytes that are not yet part of a complete reply; it is dropped whenever a
     * new command is sent.
     */
    private var pool: ByteArray? = null
    /**
     * Holds the command awaiting its reply, or 0 when none is. It is volatile because the timeout
     * coroutine also writes it.
     */
    @Volatile private var curCmd = 0
    private var timeout: Job? = null
    private var handshakeTimeout: Job? = null
    @Volatile private var handshakeDone = false
    /**
     * Set by reset() and read at the next finishHandshake, which then sends the time instead of
     * starting the live poll.
     */
    private var resetting = false
    private val rtHandler = Handler(Looper.getMainLooper())
    /**
     * The task re-posts itself before sending, so polling goes on every second until state turns
     * false. A poll that falls due while another command is in flight is dropped by sendCmd.
     */
    private val rtTask = object : Runnable {
        override fun run() {
            if (state) {
                rtHandler.postDelayed(this, 1000)
                sendCmd(CMD_RT_PARAMS)
            }
        }
    }
    private var fileName: String? = null
    private var fileSize = 0
    private var fileBlock = 0
    private val fileBuffer = ByteArrayOutputStream()

    fun connect(context: Context, device: BluetoothDevice) {
        if (connecting || state) return
        OxyDebugLog.d(TAG, "O2: try connect ${device.name}")
        if (this::manager.isInitialized) manager.close()
        manager = OxyBleManager(context)
        manager.setConnectionObserver(this)
        manager.onNotify = ::onNotify
        manager.connect(device).useAutoConnect(false).timeout(10000).retry(3, 100).enqueue()
    }

    /** The observer reports the end of a link; without one, the callback hears it at once. */
    fun disconnect() {
        if (this::manager.isInitialized) manager.disconnect().enqueue()
        if (!state) {
            connecting = false
            dataCallback?.onDisconnect()
        }
    }

    private fun sendCmd(cmd: Int, payload: ByteArray = ByteArray(0), block: Int = 0) {
        if (!state) return
        // One command at a time: a request made while another awaits its reply is logged and
        // dropped, not queued.
        if (curCmd != 0) {
            OxyDebugLog.d(TAG, "O2: busy: $cmd => $curCmd")
            return
        }
        val bs = frame(cmd, block, payload)
        if (OxyDebugLog.enabled) OxyDebugLog.d(TAG, "O2: send cmd $cmd, ${toHex(bs)}")
        curCmd = cmd
        // Without this, leftover bytes from earlier replies would be read against the new command.
        pool = null
        manager.send(session.seal(cmd, bs))
        // If no reply clears curCmd within 5 s, it is reset so later commands can go out. A reply
        // that arrives while curCmd is 0 is discarded by hasResponse.
        timeout = GlobalScope.launch(Dispatchers.Main) {
            delay(CMD_TIMEOUT_MS)
            OxyDebugLog.d(TAG, "O2: timeout no cmd $curCmd")
            curCmd = 0
        }
    }

    private fun clearTimeout() {
        curCmd = 0
        timeout?.cancel()
        timeout = null
    }

    fun getInfo() = sendCmd(CMD_INFO)

    fun readFile(fileName: String) {
        this.fileName = fileName
        fileSize = 0
        fileBlock = 0
        fileBuffer.reset()
        sendCmd(CMD_OPEN, fileName.toByteArray(Charsets.US_ASCII) + byteArrayOf(0))
    }

    fun reset() {
        resetting = true
        sendCmd(CMD_RESET)
    }

    private fun sendSetting(key: String, value: String) =
        sendCmd(CMD_SETTINGS, JSONObject().put(key, value).toString().toByteArray(Charsets.US_ASCII))

    fun syncParams() = sendSetting("SetTIME", SimpleDateFormat("yyyy-MM-dd,HH:mm:ss", Locale.US).format(Date()))

    fun syncScreenMode(value: String) = sendSetting("SetLightingMode", value)

    fun syncScreenStrength(value: String) = sendSetting("SetLightStr", value)

    fun runRtTask() {
        rtHandler.postDelayed(rtTask, 200)
    }

    fun stopRtTask() = rtHandler.removeCallbacks(rtTask)

    private fun onNotify(bytes: ByteArray) {
        // Fragments accumulate until hasResponse finds a whole reply; whatever it cannot use yet
        // stays in pool.
        pool = hasResponse(add(pool, bytes))
    }

    /** Takes each complete reply (0x55, status, ~status, block, length, content, CRC) out of [bytes]. */
    private fun hasResponse(bytes: ByteArray): ByteArray? {
        if (bytes.size < 8) return bytes
        for (i in 0..(bytes.size - 8)) {
            if (bytes[i] != 0x55.toByte() || bytes[i + 1].toInt() and 0xFF != bytes[i + 2].toInt().inv() and 0xFF) continue
            // The length is the little-endian u16 at offsets 5 and 6. For example, a reply
            // starting at 0 with length 4 ends at 12, with content at 7..10 and the CRC at 11.
            val end = i + 8 + toUInt(bytes.copyOfRange(i + 5, i + 7))
            // A candidate whose CRC fails, or that has not fully arrived, is skipped and the scan
            // goes on. Bytes before an accepted reply are dropped.
            if (end <= bytes.size && bytes[end - 1] == BleCRC.calCRC8(bytes.copyOfRange(i, end))) {
                if (OxyDebugLog.enabled) OxyDebugLog.d(TAG, "O2: response ${toHex(bytes.copyOfRange(i, end))}")
                val cmd = curCmd
                // The reply is decrypted by the session and read under the command in flight. With
                // no command in flight, it is consumed without effect.
                if (cmd != 0) onResponse(cmd, bytes[i + 1].toInt() and 0xFF, session.open(cmd, bytes.copyOfRange(i + 7, end - 1)))
                return if (end == bytes.size) null else hasResponse(bytes.copyOfRange(end, bytes.size))
            }
        }
        return bytes
    }

    private fun onResponse(cmd: Int, status: Int, content: ByteArray) {
        // This must come first: the branches below send follow-up commands, which sendCmd refuses
        // while curCmd is set.
        clearTimeout()
        if (status != 0) {
            OxyDebugLog.d(TAG, "O2: anel respondeu erro $status no cmd $cmd")
            // A refused key request leaves the link in plain text. After any other error nothing
            // follows, so a file download ends here with no callback.
            if (cmd == CMD_KEY) {
                session.markPlaintext()
                finishHandshake()
            }
            return
        }
        when (cmd) {
            CMD_KEY -> {
                session.consumeKeyResponse(content)
                finishHandshake()
            }
            CMD_INFO -> {
                val info = OxyBleResponse.OxyInfo(content)
                viewModel.info = info
                dataCallback?.onGetInfo(info)
            }
            // Shorter payloads are ignored. Battery comes from byte 7, and byte 10 is passed as
            // the second callback argument.
            CMD_RT_PARAMS -> if (content.size > 10) {
                val battery = content[7].toInt() and 0xFF
                viewModel.battery = battery
                dataCallback?.onDataChanged(battery, content[10].toInt() and 0xFF)
            }
            CMD_SETTINGS -> {
                dataCallback?.onSyncFinish()
                getInfo()
            }
            CMD_OPEN -> {
                fileSize = if (content.size >= 4) toUInt(content.copyOfRange(0, 4)) else 0
                OxyDebugLog.d(TAG, "O2: abrindo $fileName, $fileSize bytes")
                // A size of 0, or a reply shorter than 4 bytes, closes at once. The close then
                // yields an empty file, which fromO2 rejects.
                if (fileSize <= 0) sendCmd(CMD_CLOSE) else sendCmd(CMD_READ, block = fileBlock)
            }
            CMD_READ -> {
                fileBuffer.write(content)
                // Block numbers count up from 0. Reading stops at an empty block or once the size
                // from the open reply is reached.
                fileBlock++
                if (content.isEmpty() || fileBuffer.size() >= fileSize) sendCmd(CMD_CLOSE) else sendCmd(CMD_READ, block = fileBlock)
            }
            CMD_CLOSE -> {
                // The last block may run past the size: with 10000 bytes announced and 10240 read,
                // only the first 10000 are kept.
                val bytes = fileBuffer.toByteArray().let { if (it.size > fileSize) it.copyOf(fileSize) else it }
                fileBuffer.reset()
                val file = OxyDataFile.fromO2(bytes)
                if (file != null) dataCallback?.onGetFile(file) else OxyDebugLog.d(TAG, "O2: arquivo $fileName nao reconhecido")
            }
        }
    }

    override fun onDeviceConnecting(device: BluetoothDevice) {
        state = false
        connecting = true
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        OxyDebugLog.d(TAG, "O2: ${device.name} connected")
        state = true
        connecting = false
        mainVM.connected = true
    }

    override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
        OxyDebugLog.d(TAG, "O2: ${device.name} failed to connect")
        state = false
        connecting = false
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        OxyDebugLog.d(TAG, "O2: ${device.name} isReady")
        curCmd = 0
        connecting = false
        session.reset()
        handshakeDone = false
        if (!session.hasCredentials()) {
            session.markPlaintext()
            finishHandshake()
            return
        }
        sendCmd(CMD_KEY, session.buildKeyRequestPayload())
        // If neither a reply nor an error arrives within 1.5 s, the link goes on in plain text.
        handshakeTimeout = GlobalScope.launch(Dispatchers.Main) {
            delay(HANDSHAKE_TIMEOUT_MS)
            if (!handshakeDone) {
                OxyDebugLog.d(TAG, "O2: handshake sem resposta - seguindo sem criptografia")
                if (curCmd == CMD_KEY) clearTimeout()
                session.markPlaintext()
                finishHandshake()
            }
        }
    }

    private fun finishHandshake() {
        // Both the key reply and the timeout can reach here; only the first one counts.
        if (handshakeDone) return
        handshakeDone = true
        handshakeTimeout?.cancel()
        handshakeTimeout = null
        dataCallback?.onEncryptionResolved(if (session.isEncrypted()) "aes128" else "none")
        dataCallback?.onServiceDeployed()
        if (!resetting) {
            runRtTask()
        } else {
            syncParams()
            resetting = false
        }
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        state = false
        connecting = false
    }

    override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
        OxyDebugLog.d(TAG, "O2: ${device.name} disconnected")
        state = false
        connecting = false
        // Everything tied to the link is cleared so the next onDeviceReady starts from nothing.
        // session.reset also clears the key shared through OxySecureSession.currentKey.
        clearTimeout()
        rtHandler.removeCallbacks(rtTask)
        handshakeTimeout?.cancel()
        handshakeTimeout = null
        handshakeDone = false
        session.reset()
        mainVM.connected = false
        dataCallback?.onDisconnect()
    }
}
