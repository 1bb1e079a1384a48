package com.eldano.app.oximeter.po2

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import com.eldano.app.oximeter.BleCRC
import com.eldano.app.oximeter.OxyDataFile
import com.eldano.app.oximeter.OxyDebugLog
import com.eldano.app.oximeter.add
import com.eldano.app.oximeter.crypto.OxySecureSession
import com.eldano.app.oximeter.toHex
import com.eldano.app.oximeter.toUInt
import java.io.ByteArrayOutputStream
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.observer.ConnectionObserver

/**
 * Po2 BLE interface: owns the GATT connection, the command channel and the
 * encryption handshake, and exposes a high level command/file API.
 */
class Po2BleInterface : ConnectionObserver, Po2BleManager.onNotifyListener {

    interface DataCallback {
        fun onServiceDeployed()
        fun onGetInfo(info: Po2DeviceInfo, fileList: List<String>)
        fun onGetFile(file: OxyDataFile, ppg: ByteArray?, acc: ByteArray?, recordsPpg: Boolean)
        fun onDataChanged(battery: Int, pi: Int)
        fun onDisconnect()
        fun onSyncFinish()
        /** Push de progresso do download do PPG (% do arquivo binario). */
        fun onPpgProgress(percent: Int) {}
        /** Resultado da ronda de criptografia (mode = "aes128" ou "none"). */
        fun onEncryptionResolved(mode: String) {}
    }

    companion object {
        private const val TAG = "EldaNo"
        private const val OXI_LIST = "oxi.list"
        private const val HANDSHAKE_TIMEOUT_MS = 1500L
        private const val CMD_TIMEOUT_MS = 5000L
    }

    private lateinit var manager: Po2BleManager
    private var connecting = false

    @Volatile var config: Po2Config? = null
        private set
    private var deviceInfo: Po2DeviceInfo? = null
    private var pool: ByteArray? = null
    private var curCmd: Int = 0
    private var curFileName: String? = null
    private var curFileOffset = 0
    private var curFileSize = 0
    private val curFileBuffer = ByteArrayOutputStream()
    private val rtHandler = Handler()
    private val rtTask = RtTask()
    private var timeout: Job? = null
    private var handshakeTimeout: Job? = null
    @Volatile private var handshakeDone = false
    @Volatile private var pendingInfoChain = false
    var dataCallback: DataCallback? = null
    private var mydevice: BluetoothDevice? = null
    private var resetting = false
    var state: Boolean = false
        private set

    /**
     * Build carries the companion .PPG waveform (exams have P<digits> files).
     * Set when the 0xF1 file list contains ppg.list.
     */
    private var hasPpgIndex = false

    val recordsPpg: Boolean
        get() = hasPpgIndex

    /** The ring's run status, updated from every 0x02 response. */
    @Volatile var lastRunStatus: Int = 0
        private set

    /** Per-connection secure session (AES-128 when credentials are available). */
    val session = OxySecureSession()

    // --- Diagnostico do PPG -------------------------------------------------

    private enum class PpgStep { INDEX, FILE_HEAD, FILE_TAIL, CLOSING }

    @Volatile private var ppgStep: PpgStep? = null
    private var ppgName = ""
    private var ppgSize = 0
    private var ppgBuffer: ByteArray = ByteArray(0)
    private var ppgTailOffset = 0
    /** Alguma leitura ficou aberta pelo F2 e falta dar o 0xF4. */
    private var ppgOpen = false
    /** Exames do indice, devolvidos quando o diagnostico termina. */
    private var ppgPendingFiles: List<String>? = null

    fun connect(context: Context, device: BluetoothDevice) {
        if (connecting || state) return
        OxyDebugLog.d(TAG, "PO2: try connect ${device.name}")
        if (this::manager.isInitialized) manager.close()
        manager = Po2BleManager(context)
        mydevice = device
        manager.setConnectionObserver(this)
        manager.setNotifyListener(this)

        manager.connect(device)
            .useAutoConnect(true)
            .timeout(10000)
            .retry(3, 100)
            .enqueue()
    }

    fun disconnect() {
        if (this::manager.isInitialized) {
            manager.disconnect()
            manager.close()
        }
        mydevice?.let { onDeviceDisconnected(it, 0) } ?: run {
            state = false
            connecting = false
            dataCallback?.onDisconnect()
        }
    }

    // --- Raw command sending ------------------------------------------------

    private fun sendCmd(cmd: Int, bs: ByteArray) {
        if (!state) return
        if (curCmd != 0) {
            OxyDebugLog.d(TAG, "PO2: busy: $cmd => $curCmd")
            return
        }
        if (OxyDebugLog.enabled) {
            OxyDebugLog.d(TAG, "PO2: send cmd $cmd, ${toHex(bs)}")
        }
        curCmd = cmd
        pool = null
        manager.sendCmd(session.seal(cmd, bs))
        // Watchdog so one dropped command never wedges the channel.
        timeout = GlobalScope.launch(Dispatchers.Main) {
            delay(CMD_TIMEOUT_MS)
            val c = curCmd
            OxyDebugLog.d(TAG, "PO2: timeout no cmd $curCmd")
            curCmd = 0
            if (ppgStep != null) {
                endPpgProbe("timeout no cmd $c")
            } else if (extraStep != null) {
                skipExtra("timeout no cmd $c")
            } else if (pendingInfoChain && c == 0x02) {
                // 0x02 nao respondeu: segue com o run_status anterior
                OxyDebugLog.d(TAG, "PO2: 0x02 sem resposta, seguindo com o run_status anterior")
                continueInfoChain()
            }
        }
    }

    private fun clearTimeout() {
        curCmd = 0
        timeout?.cancel()
        timeout = null
    }

    // --- High level API -----------------------------------------------------

    fun getInfo() {
        // Nao pede info enquanto o diagnostico do PPG usa o canal.
        if (ppgStep != null) return
        // 0x02 pede os params de execucao (bateria/PI/status). So depois dele
        // e que pedimos as infos do aparelho.
        pendingInfoChain = true
        sendCmd(0x02, Po2Cmd.runParams())
    }

    /** Segue a cadeia da info depois do 0x02 (respondido ou nao). */
    private fun continueInfoChain() {
        if (!pendingInfoChain) return
        pendingInfoChain = false
        sendCmd(0xE1, Po2Cmd.deviceInfo())
    }
    fun reset() {
        resetting = true
        sendCmd(0xE3, Po2Cmd.factoryReset())
    }
    fun syncParams() {
        sendCmd(0xEC, Po2Cmd.setTime(Calendar.getInstance()))
    }

    /** @param value raw display mode code. */
    fun syncScreenMode(value: String) {
        val v = value.toIntOrNull() ?: return
        sendCmd(0x01, Po2Cmd.setDisplayMode(v))
    }

    /** @param value raw brightness level. */
    fun syncScreenStrength(value: String) {
        val v = value.toIntOrNull() ?: return
        sendCmd(0x01, Po2Cmd.setBrightness(v))
    }

    fun runRtTask() {
        rtHandler.postDelayed(rtTask, 200)
    }
    fun stopRtTask() = rtHandler.removeCallbacks(rtTask)

    fun readFile(fileName: String) {
        readingIndex = false
        startRead(fileName)
    }

    private fun startRead(fileName: String) {
        curFileName = fileName
        curFileOffset = 0
        curFileSize = 0
        curFileBuffer.reset()
        sendCmd(0xF2, Po2Cmd.readFileStart(fileName))
    }

    // --- Notifications ------------------------------------------------------

    override fun onNotify(device: BluetoothDevice?, data: Data?) {
        data?.value?.let { pool = add(pool, it) }
        pool = pool?.let { hasResponse(it) }
    }

    private fun hasResponse(bytes: ByteArray?): ByteArray? {
        if (bytes == null || bytes.size < 8) return bytes
        for (i in 0..(bytes.size - 8)) {
            if (bytes[i] == 0xA5.toByte() &&
                bytes[i + 1].toInt() and 0xff ==
                bytes[i + 2].toInt().inv() and 0xff
            ) {
                val end = i + 8 +
                        toUInt(bytes.copyOfRange(i + 5, i + 7))
                if (end <= bytes.size && bytes.copyOfRange(i, end).last() == BleCRC.calCRC8(
                        bytes.copyOfRange(i, end)
                    )
                ) {
                    val raw = bytes.copyOfRange(i, end)
                    if (OxyDebugLog.enabled) OxyDebugLog.d(TAG, "PO2: response ${toHex(raw)}")
                    val resp = Po2Response(raw)
                    resp.content = session.open(resp.cmd, resp.content)
                    onResponseReceived(resp)
                    return hasResponse(if (end == bytes.size) null else bytes.copyOfRange(end, bytes.size))
                }
            }
        }
        return bytes
    }

    private fun onResponseReceived(response: Po2Response) {
        // Pacote de erro: o anel recusou o comando.
        if (response.isError) {
            OxyDebugLog.d(TAG, "PO2: excecao no cmd ${response.cmd}, pkgType ${response.pkgType}")
            clearTimeout()
            when {
                ppgStep != null ->
                    endPpgProbe("anel respondeu erro pkgType ${response.pkgType} no cmd ${response.cmd}")
                extraStep != null ->
                    skipExtra("anel respondeu erro pkgType ${response.pkgType} no cmd ${response.cmd}")
            }
            return
        }

        // Respostas de arquivo durante o diagnostico do PPG vao pro probe.
        if (ppgStep != null && (response.cmd == 0xF2 ||
                response.cmd == 0xF3 ||
                response.cmd == 0xF4)) {
            clearTimeout()
            onPpgResponse(response)
            return
        }

        when (response.cmd) {
            0xE3 -> clearTimeout()

            0x02 -> {
                clearTimeout()
                val run = Po2RunParams(response.content)
                lastRunStatus = run.runStatus
                dataCallback?.onDataChanged(run.battery, run.pi)
                // continua a cadeia: pedidos que nascem do 0x02 tem que vir depois dele
                continueInfoChain()
            }

            0x01, 0xEC -> {
                clearTimeout()
                dataCallback?.onSyncFinish()
                getInfo()
            }

            0x00 -> {
                clearTimeout()
                config = Po2Config(response.content)
                // Diagnostico: loga a config lida do anel.
                OxyDebugLog.d(TAG, "PO2: config displayMode=${config?.displayMode} brightness=${config?.brightness}")
                // Depois da config, pede a lista de arquivos.
                sendCmd(0xF1, Po2Cmd.fileList())
            }

            0xE1 -> {
                clearTimeout()
                val info = Po2DeviceInfo(response.content)
                deviceInfo = info
                sendCmd(0x00, Po2Cmd.config)
            }

            0xF1 -> { // 0xF1: lista a raiz; se existe um oxi*.list, le o indice
                clearTimeout()
                OxyDebugLog.d(TAG, "PO2: 0xF1 cru (${response.content.size}b): ${toHex(response.content)}")
                val files = Po2FileList.parse(response.content)
                OxyDebugLog.d(TAG, "PO2: 0xF1 devolveu: $files")
                // Match the index by its prefix and extension.
                val indexName = files.firstOrNull { it.endsWith(".list") && it.startsWith("oxi") }
                hasPpgIndex = files.contains("ppg.list")
                if (indexName != null) {
                    OxyDebugLog.d(TAG, "PO2: abrindo indice $indexName")
                    readingIndex = true
                    startRead(indexName)
                } else {
                    // Sem indice: os nomes vieram direto no 0xF1.
                    OxyDebugLog.d(TAG, "PO2: nomes vieram direto, ${files.size} exames")
                    deviceInfo?.let { dataCallback?.onGetInfo(it, files) }
                }
            }

            0xF2 -> { // 0xF2
                clearTimeout()
                curFileSize = if (response.content.size >= 4)
                    toUInt(response.content.copyOfRange(0, 4)) else 0
                OxyDebugLog.d(TAG, "PO2: abrindo $curFileName, $curFileSize bytes")
                if (curFileSize <= 0) {
                    sendCmd(0xF4, Po2Cmd.readFileEnd())
                } else {
                    sendCmd(0xF3, Po2Cmd.readFileContent(curFileOffset))
                }
            }

            0xF3 -> { // 0xF3 streamed in chunks
                clearTimeout()
                if (response.content.isNotEmpty()) {
                    curFileBuffer.write(response.content)
                    curFileOffset = curFileBuffer.size()
                    // Progresso do download do .PPG.
                    if (extraStep == ExtraStep.PPG) reportPpgProgress()
                }
                if (response.content.isEmpty() || curFileOffset >= curFileSize) {
                    sendCmd(0xF4, Po2Cmd.readFileEnd())
                } else {
                    sendCmd(0xF3, Po2Cmd.readFileContent(curFileOffset))
                }
            }

            0xF4 -> { // 0xF4
                clearTimeout()
                finishRead()
            }

            0xFF -> {
                clearTimeout()
                session.consumeKeyResponse(response.content)
                finishHandshake()
            }

            else -> clearTimeout()
        }
    }

    private var readingIndex = false

    private fun finishRead() {
        var fileBytes = curFileBuffer.toByteArray()
        // Trim to the size announced by 0xF2.
        if (!readingIndex && curFileSize > 0 && fileBytes.size > curFileSize) {
            fileBytes = fileBytes.copyOfRange(0, curFileSize)
        }
        val wasIndex = readingIndex
        val name = curFileName
        curFileName = null
        curFileBuffer.reset()
        if (wasIndex) {
            readingIndex = false
            // With ppg.list present the index uses the exam layout.
            val files = if (hasPpgIndex) Po2FileList.exams(fileBytes, 0)
                        else Po2FileList.parse(fileBytes)
            OxyDebugLog.d(TAG, "PO2: indice (ppg=$hasPpgIndex): ${files.size} exames: $files")
            if (hasPpgIndex && !ppgChecked) {
                ppgChecked = true
                // Segura os exames ate o diagnostico do PPG terminar.
                ppgPendingFiles = files
                startPpgProbe()
            } else {
                deviceInfo?.let { dataCallback?.onGetInfo(it, files) }
            }
            return
        }
        if (extraStep != null) {
            onExtraRead(fileBytes)
            return
        }
        val file = Po2DataFile.parse(fileBytes, name, hasPpgIndex)
        if (file != null && hasPpgIndex && Po2FileList.isExamName(name)) {
            // Pull the exam's .PPG and .ACC before handing the exam up.
            pendingExam = file
            pendingDigits = name!!.substring(1)
            pendingPpg = null
            startExtraRead(ExtraStep.PPG)
        } else if (file != null) {
            // Sem PPG: entrega o exame direto.
            dataCallback?.onGetFile(file, null, null, false)
        } else {
            OxyDebugLog.d(TAG, "PO2: arquivo nao reconhecido, ignorando")
        }
    }

    // --- Leitura dos extras do exame (.PPG / .ACC) --------------------------
    // A fila de leitura (F2/F3/F4) e um canal so. Por isso baixamos o exame
    // (.POV, .PPG e .ACC) em leituras sequenciais e so entregamos o exame
    // quando as tres leituras terminaram.

    private enum class ExtraStep { PPG, ACC }

    @Volatile private var extraStep: ExtraStep? = null
    private var pendingExam: OxyDataFile? = null
    private var pendingDigits = ""
    private var pendingPpg: ByteArray? = null
    private var extraDiscard = false

    // Ultima percentagem reportada: so avisa quando o valor muda.
    private var lastPpgPercent = -1

    private fun startExtraRead(step: ExtraStep, attempt: Int = 0) {
        extraStep = step
        val prefix = if (step == ExtraStep.PPG) "P" else "D"
        // Canal ocupado: tenta de novo a cada 300 ms, no maximo dez vezes.
        if (curCmd != 0) {
            if (attempt >= 10) {
                skipExtra("canal ocupado")
            } else {
                rtHandler.postDelayed({
                    if (extraStep == step) startExtraRead(step, attempt + 1)
                }, 300)
            }
            return
        }
        readingIndex = false
        if (step == ExtraStep.PPG) {
            lastPpgPercent = -1
            dataCallback?.onPpgProgress(0)
        }
        startRead(prefix + pendingDigits)
    }

    /** Reporta o progresso do F3, a cada 1%. */
    private fun reportPpgProgress() {
        if (curFileSize <= 0) return
        val pct = minOf(100, (curFileOffset.toLong() * 100 / curFileSize).toInt())
        if (pct != lastPpgPercent) {
            lastPpgPercent = pct
            dataCallback?.onPpgProgress(pct)
        }
    }

    private fun onExtraRead(raw: ByteArray) {
        val step = extraStep ?: return
        val bytes = if (extraDiscard) ByteArray(0) else raw
        extraDiscard = false
        // Arquivo vazio ou menor que o tamanho anunciado: trata como sem arquivo.
        val complete = bytes.isNotEmpty() && bytes.size >= curFileSize
        OxyDebugLog.d(TAG, "PO2: arquivo $step do exame $pendingDigits: ${bytes.size} de $curFileSize bytes" +
                (if (complete) "" else " (incompleto, descartado)"))
        val data = if (complete) bytes else null
        if (step == ExtraStep.PPG) {
            pendingPpg = data
            startExtraRead(ExtraStep.ACC)
        } else {
            finishExam(data)
        }
    }

    /** Desiste do extra atual e segue como se o arquivo nao existisse. */
    private fun skipExtra(why: String) {
        val step = extraStep
        OxyDebugLog.d(TAG, "PO2: sem arquivo $step do exame $pendingDigits ($why)")
        // A leitura pode ter ficado aberta no anel: fecha com 0xF4 e descarta
        // o que vier; senao, encerra direto por onExtraRead.
        val needClose = curFileSize > 0
        curFileBuffer.reset()
        curFileSize = 0
        if (needClose && state && curCmd == 0) {
            extraDiscard = true
            sendCmd(0xF4, Po2Cmd.readFileEnd())
        } else {
            curFileName = null
            extraDiscard = true
            onExtraRead(ByteArray(0))
        }
    }

    private fun finishExam(acc: ByteArray?) {
        val exam = pendingExam
        val ppg = pendingPpg
        extraStep = null
        pendingExam = null
        pendingPpg = null
        if (exam != null) dataCallback?.onGetFile(exam, ppg, acc, true)
    }

    // --- Diagnostico do PPG -------------------------------------------------

    /** Diagnostico do PPG ja rodou nesta conexao. */
    private var ppgChecked = false

    private fun startPpgProbe() {
        OxyDebugLog.d(TAG, "PPG: iniciando diagnostico")
        ppgStep = PpgStep.INDEX
        ppgName = "ppg.list"
        ppgSize = 0
        ppgBuffer = ByteArray(0)
        ppgSend(0xF2, Po2Cmd.readFileStart(ppgName))
    }

    private fun ppgSend(cmd: Int, bs: ByteArray) {
        if (!state || curCmd != 0) { endPpgProbe("canal ocupado"); return }
        sendCmd(cmd, bs)
    }

    private fun onPpgResponse(response: Po2Response) {
        when (response.cmd) {
            0xF2 -> {
                ppgOpen = true
                ppgSize = if (response.content.size >= 4) toUInt(response.content.copyOfRange(0, 4)) else 0
                OxyDebugLog.d(TAG, "PPG: abrindo $ppgName, $ppgSize bytes")
                if (ppgSize <= 0) ppgSend(0xF4, Po2Cmd.readFileEnd())
                else ppgSend(0xF3, Po2Cmd.readFileContent(0))
            }
            0xF3 -> {
                val chunk = response.content
                when (ppgStep) {
                    PpgStep.INDEX -> {
                        ppgBuffer = add(ppgBuffer, chunk)
                        if (chunk.isEmpty() || ppgBuffer.size >= ppgSize)
                            ppgSend(0xF4, Po2Cmd.readFileEnd())
                        else
                            ppgSend(0xF3, Po2Cmd.readFileContent(ppgBuffer.size))
                    }
                    PpgStep.FILE_HEAD -> {
                        Po2PpgProbe.logHead(ppgName, ppgSize, chunk)
                        if (chunk.isEmpty() || ppgSize <= chunk.size) {
                            // arquivo curto: o cabecalho ja e tudo
                            ppgSend(0xF4, Po2Cmd.readFileEnd())
                        } else {
                            // le so os ultimos 64 bytes do arquivo
                            ppgStep = PpgStep.FILE_TAIL
                            ppgTailOffset = maxOf(0, ppgSize - 64)
                            ppgSend(0xF3, Po2Cmd.readFileContent(ppgTailOffset))
                        }
                    }
                    PpgStep.FILE_TAIL -> {
                        Po2PpgProbe.logTail(chunk.copyOfRange(0, maxOf(0, minOf(chunk.size, ppgSize - ppgTailOffset))), ppgTailOffset)
                        ppgSend(0xF4, Po2Cmd.readFileEnd())
                    }
                    else -> ppgSend(0xF4, Po2Cmd.readFileEnd())
                }
            }
            0xF4 -> {
                ppgOpen = false
                if (ppgStep == PpgStep.INDEX) {
                    val index = ppgBuffer.copyOfRange(0, minOf(ppgBuffer.size, maxOf(0, ppgSize)))
                    val names = Po2FileList.parse(index, 0)
                    Po2PpgProbe.logIndex(ppgSize, names)
                    // O ultimo arquivo P do indice
                    val top = names.lastOrNull { it.startsWith("P") && it.length <= 15 }
                    if (top == null) {
                        endPpgProbe("nenhum arquivo P no ppg.list")
                        return
                    }
                    ppgStep = PpgStep.FILE_HEAD
                    ppgName = top
                    ppgSize = 0
                    ppgSend(0xF2, Po2Cmd.readFileStart(top))
                } else {
                    endPpgProbe("ok")
                }
            }
        }
    }

    private fun endPpgProbe(why: String) {
        if (ppgStep == null) return
        // Leitura ainda aberta no anel: fecha com 0xF4 antes de devolver o canal.
        if (ppgOpen && ppgStep != PpgStep.CLOSING && state && curCmd == 0) {
            OxyDebugLog.d(TAG, "PPG: fechando $ppgName antes de encerrar ($why)")
            ppgStep = PpgStep.CLOSING
            ppgOpen = false
            sendCmd(0xF4, Po2Cmd.readFileEnd())
            return
        }
        OxyDebugLog.d(TAG, "PPG: fim do diagnostico ($why)")
        ppgStep = null
        ppgOpen = false
        // Agora entrega os exames do indice
        val files = ppgPendingFiles ?: emptyList()
        ppgPendingFiles = null
        deviceInfo?.let { dataCallback?.onGetInfo(it, files) }
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        OxyDebugLog.d(TAG, "PO2: ${device.name} connected")
        state = true
        connecting = false
    }

    override fun onDeviceConnecting(device: BluetoothDevice) {
        state = false
        connecting = true
    }

    override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
        OxyDebugLog.d(TAG, "PO2: ${device.name} disconnected")
        state = false
        connecting = false
        clearTimeout()
        rtHandler.removeCallbacks(rtTask)
        handshakeTimeout?.cancel()
        handshakeTimeout = null
        handshakeDone = false
        session.reset()
        ppgStep = null
        ppgOpen = false
        ppgPendingFiles = null
        hasPpgIndex = false
        pendingInfoChain = false
        extraStep = null
        pendingExam = null
        pendingPpg = null
        dataCallback?.onDisconnect()
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        state = false
        connecting = false
    }

    override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
        OxyDebugLog.d(TAG, "PO2: ${device.name} failed to connect")
        state = false
        connecting = false
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        OxyDebugLog.d(TAG, "PO2: ${device.name} isReady")
        curCmd = 0
        // Diagnostico do PPG roda uma vez por conexao, a partir do indice.
        ppgChecked = false
        connecting = false
        Po2Cmd.resetPkgNo()

        // Handshake: without credentials the link stays plaintext; otherwise
        // ask for the key and fall back to plaintext if the ring stays silent.
        session.reset()
        handshakeDone = false
        if (!session.hasCredentials()) {
            session.markPlaintext()
            finishHandshake()
            return
        }
        sendCmd(0xFF, Po2Cmd.requestEncrypt(session.buildKeyRequestPayload()))
        handshakeTimeout = GlobalScope.launch(Dispatchers.Main) {
            delay(HANDSHAKE_TIMEOUT_MS)
            if (!handshakeDone) {
                OxyDebugLog.d(TAG, "PO2: handshake sem resposta - seguindo sem criptografia")
                if (curCmd == 0xFF) clearTimeout()
                session.markPlaintext()
                finishHandshake()
            }
        }
    }

    private fun finishHandshake() {
        if (handshakeDone) return
        handshakeDone = true
        handshakeTimeout?.cancel()
        handshakeTimeout = null
        dataCallback?.onEncryptionResolved(
            if (session.isEncrypted()) "aes128" else "none")
        dataCallback?.onServiceDeployed()
        if (!resetting) {
            runRtTask()
        } else {
            syncParams()
            resetting = false
        }
    }

    private inner class RtTask : Runnable {
        override fun run() {
            if (state) {
                rtHandler.postDelayed(this, 1000)
                sendCmd(0x02, Po2Cmd.runParams())
            }
        }
    }
}
