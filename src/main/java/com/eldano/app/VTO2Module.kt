/*
 * Bridges two kinds of BLE oximeter ring to React Native, answering JavaScript calls mostly
 * through device events and, in a few methods, through Promises. initIntegration must run first:
 * it builds the adapter, both protocol interfaces and their callbacks, then starts a scan. The
 * scan callback stores the chosen ring in currentO2Ring and sets isPo2, and each later command
 * goes to one interface by that flag. Interface callbacks write the connection state, encryption
 * mode and device info that the query methods read. Downloaded recordings become a CSV plus base64
 * payload, with each ring's sample interval kept in SharedPreferences.
 */
package com.eldano.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.eldano.app.oximeter.Bluetooth
import com.eldano.app.oximeter.BluetoothController
import com.eldano.app.oximeter.MainViewModel
import com.eldano.app.oximeter.OxyBleInterface
import com.eldano.app.oximeter.OxyBleResponse
import com.eldano.app.oximeter.OxyDataFile
import com.eldano.app.oximeter.OxyDebugLog
import com.eldano.app.oximeter.OxyViewModel
import com.eldano.app.oximeter.curModel
import com.eldano.app.oximeter.support2MPhy
import com.eldano.app.oximeter.po2.Po2BleInterface
import com.eldano.app.oximeter.po2.Po2BleManager
import com.eldano.app.oximeter.po2.Po2DataFile
import com.eldano.app.oximeter.po2.Po2DeviceInfo
import com.eldano.app.oximeter.po2.Po2FileList
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds one ring session at a time: one currentO2Ring, one isConnected flag and one set of
 * credentials shared by both interfaces.
 */
class VTO2Module(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val EVENT_NAME = "VTO2Event"

    /**
     * Assigned only in initBle; startScan, stopDiscover, checkPhy and leScanner all read it, so
     * they need initBle to have run.
     */
    private lateinit var bluetoothAdapter: BluetoothAdapter

    // Implementação própria do protocolo BLE dos anéis O2/S8.
    private lateinit var bleInterface: OxyBleInterface
    /**
     * Second protocol channel, used when isPo2 is true; built in initBle next to bleInterface and
     * given the same credentials.
     */
    private lateinit var po2Interface: Po2BleInterface
    /**
     * Both view models are attached to bleInterface only; the Po2 channel does not use them.
     */
    private lateinit var model: OxyViewModel
    private lateinit var activityModel: MainViewModel
    /**
     * Guards startDiscover so a second call while a scan runs does not restart it; stopDiscover
     * clears it.
     */
    private var isDiscovery = false
    private var scanTimer: Timer? = null
    /**
     * Set true only by the onServiceDeployed callbacks and false by the onDisconnect callbacks or
     * by disconnect when no interface exists.
     */
    private var isConnected = false
    /**
     * Written from the scan callback and read by JS-called methods on other threads, hence
     * volatile; the last ring reported decides which interface every command uses.
     */
    @Volatile private var isPo2 = false
    private var list: ArrayList<Bluetooth>? = null
    /**
     * The last ring sent to JS as onDeviceFound; connectToDevice and retriveConnectedPeriphral
     * read it, so they need a scan to have found one.
     */
    private lateinit var currentO2Ring: Bluetooth

    // Serial do anel.
    @Volatile private var deviceSerial: String = ""

    // Token de autenticação e credenciais da sessão de criptografia.
    @Volatile private var authToken: String = ""
    @Volatile private var encryptionSecretKey: String = ""
    @Volatile private var encryptionAccessToken: String = ""
    /**
     * Set by the interfaces' onEncryptionResolved and reset to "none" on disconnect; it is
     * reported in onServiceDeployed and getDeviceInfo.
     */
    @Volatile private var encryptionMode: String = "none"

    // Base da API (pode ser trocada via setAuthContext).
    @Volatile private var apiBaseUrl: String = "https://api.ring-ingest.example"
    /**
     * Filled by the OxyBleInterface onGetInfo callback; getDeviceInfo checks isInitialized before
     * reading it.
     */
    private lateinit var deviceInfo: OxyBleResponse.OxyInfo

    /**
     * Writes the bytes to app-private storage as "<name>.po2bin", replacing any file of that name,
     * and returns its absolute path. It returns "" when the data is null or empty or the write
     * throws, so the caller always gets a string to put in the event.
     */
    private fun savePo2Bin(name: String, bytes: ByteArray?): String {
        if (bytes == null || bytes.isEmpty()) {
            OxyDebugLog.d("EldaNo", "PO2: $name nao veio do anel, nao sera enviado")
            return ""
        }
        return try {
            val f = java.io.File(reactApplicationContext.filesDir, "$name.po2bin")
            f.writeBytes(bytes)
            OxyDebugLog.d("EldaNo", "PO2: $name salvo para envio (${bytes.size} bytes)")
            f.absolutePath
        } catch (e: Exception) {
            OxyDebugLog.e("EldaNo", "PO2: falha ao salvar $name: ${e.message}")
            ""
        }
    }

    // Chave (SharedPreferences) do intervalo deste anel: o nome BLE sem espaços + "_interval"
    // (ex.: "O2RingS 277100assdf" -> "O2RingS277100assdf_interval").
    private fun chaveIntervalo(): String {
        // With no ring picked yet, or a blank name, the key is "" and both intervaloSalvo and
        // salvarIntervalo do nothing.
        val nome = (if (::currentO2Ring.isInitialized) currentO2Ring.name ?: "" else "").trim().replace("\\s+".toRegex(), "")
        return if (nome.isEmpty()) "" else "${nome}_interval"
    }

    /**
     * Returns the stored interval for the current ring, or 0 for no ring, no stored value, a read
     * error, or a value outside 1..10.
     */
    private fun intervaloSalvo(): Int {
        val chave = chaveIntervalo()
        if (chave.isEmpty()) return 0
        return try {
            val v = prefsIntervalo.getInt(chave, 0)
            // A stored 0 or 11 is read back as 0, so only values salvarIntervalo could have
            // written count.
            if (v in 1..10) v else 0
        } catch (e: Exception) {
            OxyDebugLog.e("EldaNo", "INTERVALO: falha ao ler $chave: ${e.message}")
            0
        }
    }

    /**
     * Persists the interval for the current ring; it skips the write when the stored value already
     * matches. apply() writes asynchronously.
     */
    private fun salvarIntervalo(v: Int) {
        val chave = chaveIntervalo()
        if (chave.isEmpty()) return
        if (intervaloSalvo() == v) return
        try {
            prefsIntervalo.edit().putInt(chave, v).apply()
            OxyDebugLog.d("EldaNo", "INTERVALO: guardado $chave=$v")
        } catch (e: Exception) {
            OxyDebugLog.e("EldaNo", "INTERVALO: falha ao guardar $chave: ${e.message}")
        }
    }

    // Decide o intervalo real (segundos/amostra) de uma leitura e devolve a fonte:
    //   1) derivado do cabeçalho (recordTime/n), exato ou aproximado (~1s ou ~4s), e salva;
    //   2) intervalo já salvo para este anel (de leituras anteriores);
    //   3) padrão INTERVALO_PADRAO (4s).
    private fun intervaloDoArquivo(file: OxyDataFile): Int {
        // n is the number of samples; recordTime read below is taken as the recording's total
        // length in seconds.
        val data = file.fileData
        val n = file.spo2Wave.size
        val salvo = intervaloSalvo()
        val chaveAnel = chaveIntervalo()
        // Bytes 13 and 14 are needed for recordTime, and n is the divisor, so a shorter file or no
        // samples falls back to the stored or default interval.
        if (data.size < 15 || n == 0) {
            val usado = if (salvo > 0) salvo else INTERVALO_PADRAO
            OxyDebugLog.d("EldaNo", "INTERVALO: usado=$usado fonte=${if (salvo > 0) "salvo" else "padrao"} calculado=0 salvo=$salvo (arquivo curto demais para calcular, bytes=${data.size}, pontos=$n, anel=${chaveAnel})")
            return usado
        }
        // Little-endian unsigned 16-bit value from bytes 13 (low) and 14 (high); masking with 0xff
        // stops a negative byte from sign-extending.
        val recordTime = (data[13].toInt() and 0xff) or ((data[14].toInt() and 0xff) shl 8)
        val bruto = recordTime.toDouble() / n
        val exato = recordTime % n == 0
        val inteiro = recordTime / n
        // Examples: recordTime 3600 over 900 points divides exactly to 4; 3601 over 900 gives
        // 4.001, not exact, and falls in 2.6..5.4 so 4; 100 over 30 gives 3.33 so 4; 20 over 2
        // gives exact 10; 3000 over 300 gives exact 10, but 3300 over 300 gives 11, then misses
        // every range and yields 0.
        val calculado = when {
            exato && inteiro in 1..10 -> inteiro                       // inteiro exato
            bruto in 0.65..1.35            -> 1                        // aproximado -> 1s
            bruto in 2.6..5.4              -> 4                        // aproximado -> 4s
            else                           -> 0                        // não dá para inferir
        }
        // Priority is calculated, then stored, then INTERVALO_PADRAO; the fonte string just labels
        // which branch won for the log.
        val usado = if (calculado > 0) calculado else if (salvo > 0) salvo else INTERVALO_PADRAO
        val fonte = if (calculado > 0) (if (exato) "arquivo-exato" else "arquivo-aprox") else if (salvo > 0) "salvo" else "padrao"
        // Only a derived value updates the stored interval, so a later file too short to derive
        // from reuses the last good value for this ring.
        if (calculado > 0) salvarIntervalo(calculado)                   // só calculado válido alimenta o salvo
        OxyDebugLog.d("EldaNo", "INTERVALO: usado=$usado fonte=$fonte calculado=$calculado salvo=$salvo (bruto=${"%.3f".format(bruto)}, exato=$exato, recordTime=${recordTime}s, pontos=$n, bytes=${data.size}, anel=$chaveAnel)")
        return usado
    }
    /**
     * Lazy, so the preferences file is opened on first use, after the context is available.
     */
    private val prefsIntervalo: SharedPreferences by lazy { reactApplicationContext.getSharedPreferences("oximetro_intervalo", Context.MODE_PRIVATE) }
    private val INTERVALO_PADRAO = 4

    /**
     * Filled by the Po2 onGetInfo callback; getDeviceInfo resolves null for Po2 rings until then.
     */
    private var po2DeviceInfo: Po2DeviceInfo? = null

    /**
     * All three must be granted for hasLocationPermission to return true; the same array is passed
     * to every permission request.
     */
    val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    override fun getName(): String {
        return "VTO2Module"
    }

    @ReactMethod
    fun connectToDevice(uuid: String) {
        // Scanning is stopped first, before any connect attempt or event.
        stopDiscover()
        // When already connected, it only repeats onServiceDeployed, with no data, instead of
        // connecting again.
        if (!isConnected) {
            if (isPo2) {
                po2Interface.connect(reactApplicationContext, currentO2Ring.device)
            } else {
                bleInterface.connect(reactApplicationContext, currentO2Ring.device)
            }
        } else {
            sendEvent("onServiceDeployed", null)
        }
    }

    @ReactMethod
    fun disconnect() {
        // With an existing interface, this returns without touching isConnected or emitting
        // anything; the onDisconnect callbacks set in initBle are the code here that clear the
        // flag and emit the event.
        if (isPo2 && ::po2Interface.isInitialized) {
            po2Interface.disconnect()
            return
        }
        if (!isPo2 && ::bleInterface.isInitialized) {
            bleInterface.disconnect()
            return
        }
        // Reached only when the matching interface was never created, so the state is cleared and
        // JS is told directly.
        isConnected = false
        sendEvent("onDeviceDisconnected", null)
    }

    private fun connect(ring: Bluetooth) {
        bleInterface.connect(reactApplicationContext,ring.device)
    }

    @ReactMethod()
    fun isServiceDeployed(promise: Promise) {
        promise.resolve(isConnected)
    }

    /**
     * Credenciais da sessão de criptografia do anel. Aplicadas às interfaces
     * já criadas e às que forem criadas depois; sem elas, opera em texto claro.
     */
    @ReactMethod
    fun setEncryptionCredentials(secretKey: String?, accessToken: String?) {
        // Null becomes "" and surrounding spaces are trimmed; interfaces built later in initBle
        // pick up these stored values.
        encryptionSecretKey = (secretKey ?: "").trim()
        encryptionAccessToken = (accessToken ?: "").trim()
        // The isInitialized checks allow this to be called before initIntegration; then the values
        // are only stored.
        if (::bleInterface.isInitialized) bleInterface.session.setCredentials(encryptionSecretKey, encryptionAccessToken)
        if (::po2Interface.isInitialized) po2Interface.session.setCredentials(encryptionSecretKey, encryptionAccessToken)
        Log.d(
            "EldaNo",
            if (encryptionSecretKey.isNotEmpty() && encryptionAccessToken.isNotEmpty())
                "credenciais de criptografia configuradas"
            else "sem credenciais de criptografia - operando em texto claro"
        )
    }

    /**
     * Guarda o token de autenticação e, se informada, a base da API
     * (sem barras finais).
     */
    @ReactMethod
    fun setAuthContext(token: String?, baseUrl: String?) {
        // The token is replaced on every call, even with null or blank input.
        authToken = (token ?: "").trim()
        // Trailing slashes are all removed, so "x//" becomes "x"; a blank or null base keeps the
        // previous apiBaseUrl.
        val b = (baseUrl ?: "").trim().trimEnd('/')
        if (b.isNotEmpty()) apiBaseUrl = b
    }

    @ReactMethod
    fun retriveConnectedPeriphral(promise: Promise) {
        // Resolves name and MAC address (under "uuid") of currentO2Ring only while connected;
        // otherwise null.
        if (isConnected) {
            val obj = Arguments.createMap()
            obj.putString("name", currentO2Ring.name)
            obj.putString("uuid", currentO2Ring.macAddr)
            promise.resolve(obj)
        } else
            promise.resolve(null)
    }

    /**
     * Para a leitura em tempo real.
     */
    @ReactMethod
    fun cancelRealDataReader() {
        Log.d("EldaNo", "stopRtTask")
        // The Po2 branch checks that its interface exists; the other branch expects initBle to
        // have created bleInterface.
        if (isPo2) {
            if (::po2Interface.isInitialized) po2Interface.stopRtTask()
        } else {
            bleInterface.stopRtTask()
        }
    }
    @ReactMethod
    fun startScan() {
        // Verificar se o Bluetooth está ativado
        if (!bluetoothAdapter.isEnabled) {
            // Solicitar ao usuário para ativar o Bluetooth
            sendEvent("onStartScann",null)
            // With Bluetooth off it only emits onStartScann and does not scan; JS must call
            // startScan again later.
            return
        }

        // Verificar as permissões necessárias
        if (!hasLocationPermission()) {
            // Solicitar permissões para acessar a localização (requerido para BLE em Android M+)
            ActivityCompat.requestPermissions(reactApplicationContext.currentActivity!!, permissions, 1001)
            // This retries after 4 s, and scans only if the user granted the permissions.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    // The check runs once on the Timer thread; startDiscover's isDiscovery guard
                    // keeps it from starting a second scan.
                    if (hasLocationPermission()) startDiscover()
                }
            }, 4000)

            return
        }
        startDiscover()
    }

    @ReactMethod
    fun stopScan() {
        stopDiscover()
    }

    /**
     * Habilita/desabilita os logs de debug da integração.
     */
    @ReactMethod
    fun setDebugLogEnabled(enabled: Boolean) {
        // A global switch on OxyDebugLog, so it affects every user of that logger, not just this
        // module.
        OxyDebugLog.enabled = enabled
    }

    /**
     * Registra o sink de logs (estágio + mensagem -> evento JS
     * onBleDebugLog) e inicializa o BLE.
     */
    @ReactMethod
    fun initIntegration() {
        // The sink is set before initBle so its log lines already reach JS as onBleDebugLog
        // events.
        OxyDebugLog.sink = { stage, message -> emitBleDebugLog(stage, message) }
        initBle()
    }

    @ReactMethod
    fun getInfo() {
        // Does nothing while disconnected; the reply arrives later as an onGetInfo event from the
        // interface callback, not here.
        if (isConnected)
            if (isPo2)
                po2Interface.getInfo()
            else
                bleInterface.getInfo()
    }

    @ReactMethod
    fun readFile(fileName: String) {
        if (isPo2) {
            // Com gravação de PPG, nomes de 14 dígitos vêm sem o prefixo "O"; recoloca-o.
            val safeName = if (po2Interface.recordsPpg && fileName.matches(Regex("^\\d{14}$"))) "O$fileName" else fileName
            // This reverses the substring(1) done in the Po2 onGetInfo callback, so names JS got
            // from that list map back to what the ring reported. Any 14-digit name gets "O" in
            // front.
            po2Interface.readFile(safeName)
        } else
            bleInterface.readFile(fileName)
    }

    @ReactMethod
    fun resetParams() {
        if (isPo2)
            po2Interface.reset()
        else
            bleInterface.reset()
    }

    /**
     * Modo de exibição do ring.
     */
    @ReactMethod
    fun syncScreenMode(value: String) {
        if (isPo2)
            po2Interface.syncScreenMode(value)
        else
            bleInterface.syncScreenMode(value)
    }

    @ReactMethod
    fun syncScreenStrength(value: String) {
        if (isPo2)
            po2Interface.syncScreenStrength(value)
        else
            bleInterface.syncScreenStrength(value)
    }

    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        // The Po2 path reports a fixed model name and builds brightness and display mode from the
        // interface's config, empty when no config has been received.
        if (isPo2) {
            val info = po2DeviceInfo
            if (info == null) {
                promise.resolve(null)
                return
            }
            val obj = Arguments.createMap()
            obj.putString("sn", info.sn)
            obj.putString("model", "O2RingS")
            obj.putString("hardware", info.hwVersion)
            obj.putString("blVer", info.blVersion)
            obj.putString("software", info.fwVersion)
            val cfg = po2Interface.config
            obj.putString("lightStrength", cfg?.brightness?.toString() ?: "")
            obj.putString("lightingMode", po2Interface.config?.displayMode?.toString() ?: "")
            obj.putString("curState", po2Interface.lastRunStatus.toString())
            obj.putString("encryption", encryptionMode)
            promise.resolve(obj)
            return
        }
        // Likewise null until the ring has answered getInfo.
        if (!::deviceInfo.isInitialized) {
            // Resolves null until the Oxy onGetInfo callback has stored deviceInfo.
            promise.resolve(null)
            return
        }
        val obj = Arguments.createMap()
        obj.putString("sn", deviceInfo.sn)
        obj.putString("model", deviceInfo.model)
        obj.putString("hardware", deviceInfo.hwVersion)
        obj.putString("blVer", deviceInfo.btlVersion)
        obj.putString("software", deviceInfo.swVersion)
        obj.putString("lightStrength", deviceInfo.lightStrength)
        obj.putString("lightingMode", deviceInfo.lightingMode)
        obj.putString("curState", deviceInfo.curState)
        obj.putString("encryption", encryptionMode)
        promise.resolve(obj)
    }

    @ReactMethod()
    fun requestPermissionsBle(promise: Promise) {
        // Resolves true when a permission request was just shown and false when all permissions
        // were already granted; it does not wait for the user's answer.
        if (!hasLocationPermission()) {
            // Solicitar permissões para acessar a localização (requerido para BLE em Android M+)
            ActivityCompat.requestPermissions(reactApplicationContext.currentActivity!!, permissions, 1001)
            promise.resolve(true)
            return
        }
        promise.resolve(false)
    }

    // ------------------------------------------------------------------
    // Leitura completa do anel (CSV + binário)
    // ------------------------------------------------------------------

    // Empacota o arquivo lido (CSV + binário base64) e emite o evento `onGeFile`.
    private fun emitFile(file: OxyDataFile, intervalSeconds: Int, extras: Map<String, String>? = null) {
        // Columns are time, SpO2, pulse rate and the acceleration value, one row per sample.
        val csvBuilder = StringBuilder("hora,spo2,hr,ac_v_s\n")
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Each row's time is startTime plus i × intervalSeconds: with interval 4, the fourth
        // sample (i=3) is 12 s after the start. SimpleDateFormat uses the device's default time
        // zone.
        file.spo2Wave.forEachIndexed { i, itemData ->
            val cal = Calendar.getInstance()
            cal.time = file.startTime
            cal.add(Calendar.SECOND, i * intervalSeconds)
            csvBuilder.append("${sdf.format(cal.time)},${itemData.spo2},${itemData.pr},${itemData.acceleration}\n")
        }
        // NO_WRAP keeps the base64 text on one line, with no newlines inside the JSON string.
        val binBase64 = android.util.Base64.encodeToString(file.fileData, android.util.Base64.NO_WRAP)
        val map = Arguments.createMap().apply {
            putString("csvString", csvBuilder.toString())
            putString("binario", binBase64)
            // Extras are added last, so an extra whose key matches csvString or binario would
            // replace that field.
            extras?.forEach { (k, v) -> putString(k, v) }
        }
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onGeFile", map)
    }

    // Inicia a leitura "tempo real" do anel
    // (evento onRealDataReceived com battery/pi).
    private fun startReadRealtimeData() {
        // Results arrive through each interface's onDataChanged callback as onRealDataReceived
        // events.
        if (isPo2) po2Interface.runRtTask() else bleInterface.runRtTask()
    }

    private fun initBle() {
        // When already connected it keeps the existing interfaces and callbacks and only restarts
        // real-time reads.
        if (isConnected) {
            startReadRealtimeData()
            return
        }

        // Bluetooth Adapter
        val bluetoothManager =
            reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager;
        // Everything below replaces the interface objects from any earlier initBle call, so
        // callbacks and credentials are set again each time.
        bluetoothAdapter = bluetoothManager.adapter

        // Interface BLE própria; os callbacks são ligados aos eventos que o app já conhece.
        bleInterface = OxyBleInterface().apply {
            context = reactApplicationContext
            session.setCredentials(encryptionSecretKey, encryptionAccessToken)
        }
        // Segundo canal: anéis de SpO2 + movimento (O2Ring S). Mesma API do canal
        // acima; a escolha é feita no scan (nome ou service UUID).
        po2Interface = Po2BleInterface().apply {
            // Credentials stored by setEncryptionCredentials before this point are applied to the
            // new interface here.
            session.setCredentials(encryptionSecretKey, encryptionAccessToken)
            dataCallback = object : Po2BleInterface.DataCallback {
                override fun onDataChanged(batteryLevel: Int, pi: Int) {
                    val map = Arguments.createMap()
                    map.putInt("battery", batteryLevel)
                    map.putInt("pi", pi)
                    sendEvent("onRealDataReceived", map)
                }

                // Saves the info for getDeviceInfo and emits the file names as onGetInfo, skipping
                // empty names.
                override fun onGetInfo(info: Po2DeviceInfo, fileList: List<String>) {
                    po2DeviceInfo = info
                    deviceSerial = info.sn
                    val files = Arguments.createArray()
                    fileList.forEach {
                        if (it.isNotEmpty()) {
                            // Com gravação de PPG, os nomes de exame vêm com
                            // prefixo; o app espera o nome curto.
                            val name = if (po2Interface.recordsPpg && Po2FileList.isExamName(it))
                                // Drops the first character of an exam name when PPG is recorded;
                                // readFile adds the "O" back.
                                it.substring(1) else it
                            files.pushString(name)
                        }
                    }
                    reactApplicationContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit("onGetInfo", files)
                }

                override fun onGetFile(
                    file: OxyDataFile, recordPpg: ByteArray?, recordAcc: ByteArray?,
                    recordsPpg: Boolean
                ) {
                    // Po2 files use Po2DataFile.lastInterval, not intervaloDoArquivo, so they
                    // never change the interval stored for the ring.
                    if (!recordsPpg) {
                        // Sem PPG/acc: emite só o arquivo.
                        emitFile(file, Po2DataFile.lastInterval)
                        return
                    }
                    // Salva os binários de PPG (P) e de movimento (D) com a data
                    // de início do exame e envia os caminhos junto do arquivo.
                    val ts = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(file.startTime)
                    // Both files share the exam start time formatted as yyyyMMddHHmmss, prefixed P
                    // for PPG and D for movement; a missing stream yields an empty path in the
                    // event.
                    val pPath = savePo2Bin("P$ts", recordPpg)
                    val dPath = savePo2Bin("D$ts", recordAcc)
                    val extras = mapOf(
                        "po2" to "1", "arquivoP" to pPath, "arquivoD" to dPath
                    )
                    emitFile(file, Po2DataFile.lastInterval, extras)
                }

                override fun onPpgProgress(percent: Int) {
                    val map = Arguments.createMap()
                    map.putInt("percent", percent)
                    sendEvent("onPo2Progress", map)
                }

                // Each interface's onServiceDeployed callback here sets isConnected and sends the
                // encryption mode resolved so far.
                override fun onServiceDeployed() {
                    isConnected = true
                    val map = Arguments.createMap()
                    map.putString("encryption", encryptionMode)
                    sendEvent("onServiceDeployed", map)
                }

                // Stores the negotiated mode for later onServiceDeployed events and getDeviceInfo.
                override fun onEncryptionResolved(mode: String) {
                    encryptionMode = mode
                }

                override fun onSyncFinish() {
                    sendEvent("onSyncFinish", null)
                }

                // Resets both the connection flag and the encryption mode so the next session
                // starts from "none".
                override fun onDisconnect() {
                    isConnected = false
                    encryptionMode = "none"
                    sendEvent("onDeviceDisconnected", null)
                }
            }
        }
        // A new ViewModelStore is used each time, so these are fresh model instances not shared
        // with any activity's store. It needs a current activity.
        model = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(reactApplicationContext.currentActivity!!.application)).get(OxyViewModel::class.java)
        activityModel = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(reactApplicationContext.currentActivity!!.application)).get(MainViewModel::class.java)
        bleInterface.viewModel = model
        bleInterface.mainVM = activityModel
        // These callbacks mirror the Po2 ones, except that onGetInfo parses a comma-separated list
        // and onGetFile derives the interval from the file.
        bleInterface.dataCallback = object : OxyBleInterface.DataCallback {
            override fun onDataChanged(batteryLevel: Int, pi: Int) {
                val map = Arguments.createMap()
                map.putInt("battery", batteryLevel)
                map.putInt("pi", pi)
                sendEvent("onRealDataReceived", map)
            }

            override fun onGetInfo(info: OxyBleResponse.OxyInfo) {
                deviceInfo = info
                deviceSerial = info.sn ?: ""
                // Splitting "" gives one empty element, so files is never empty and the event
                // fires with an empty array when the ring lists no files.
                val files = info.fileList.split(",")
                val filesToSend = Arguments.createArray()
                if (files.isNotEmpty()) {
                    for (v in files) {
                        if (v.isNotEmpty())
                            filesToSend.pushString(v)
                    }
                    reactApplicationContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit("onGetInfo", filesToSend)
                }
            }

            override fun onGetFile(file: OxyDataFile) {
                emitFile(file, intervaloDoArquivo(file))
            }

            override fun onEncryptionResolved(mode: String) {
                encryptionMode = mode
            }

            override fun onServiceDeployed() {
                isConnected = true
                val map = Arguments.createMap()
                map.putString("encryption", encryptionMode)
                sendEvent("onServiceDeployed", map)
            }

            override fun onSyncFinish() {
                sendEvent("onSyncFinish", null)
            }

            override fun onDisconnect() {
                isConnected = false
                encryptionMode = "none"
                sendEvent("onDeviceDisconnected", null)
            }
        }

        // Verificar novamente se o Bluetooth está ativado
        if (!bluetoothAdapter.isEnabled) {
            // Solicitar ao usuário para ativar o Bluetooth
            sendEvent("onStartScann",null)
            // With Bluetooth off it asks for permissions but does not schedule a scan; JS must
            // call startScan once Bluetooth is on.
            if (!hasLocationPermission()) {
                // Solicitar permissões para acessar a localização (requerido para BLE em Android M+)
                ActivityCompat.requestPermissions(reactApplicationContext.currentActivity!!, permissions, 1001)
            }
            return
        }

        // Sets the shared support2MPhy flag from the adapter before any scan or connect reads it.
        checkPhy()
        // Verificar as permissões necessárias
        if (!hasLocationPermission()) {
            // Solicitar permissões para acessar a localização (requerido para BLE em Android M+)
            ActivityCompat.requestPermissions(reactApplicationContext.currentActivity!!, permissions, 1001)
            // One check after 4 s: if the user has not granted permissions by then, no scan starts
            // until startScan is called again.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    if (hasLocationPermission()) startDiscover()
                }
            }, 4000)
            return
        }

        startDiscover()


    }

    private fun checkPhy() {
        // Stored in a shared variable read by the oximeter classes.
        support2MPhy = bluetoothAdapter.isLe2MPhySupported()
    }

    fun startDiscover() {
        // Returns early while a scan runs, so repeated calls do not stack scans or timers.
        if (isDiscovery) return
        // Clears the controller's device list, so each scan reports every ring again through
        // onDeviceFound.
        BluetoothController.clear()
        isDiscovery = true
        scanDevice(true)
        sendEvent("onStartScann",null)
        // The scan always stops on its own after 20 s; a new scan replaces the earlier timer.
        scanTimer?.cancel()
        // The timer thread calls stopDiscover, which clears isDiscovery and so allows the next
        // startDiscover.
        scanTimer = Timer()
        scanTimer?.schedule(object : TimerTask() {
            override fun run() {
                stopDiscover()
            }
        }, 20000)
    }

    fun stopDiscover() {
        isDiscovery = false
        // The flag is cleared first, even with Bluetooth off, so a later startDiscover is not
        // blocked.
        if (!bluetoothAdapter.isEnabled) return
        scanDevice(false)
    }

    /**
     * Lazy, so the scanner is fetched from the adapter on first use and that same instance is used
     * afterwards; initBle must have set bluetoothAdapter.
     */
    val leScanner: BluetoothLeScanner by lazy { bluetoothAdapter.bluetoothLeScanner }
    private fun scanDevice(enable: Boolean) {
        // Starting and stopping run in a coroutine, so they take effect after this method returns
        // and the order between a start and a quick stop is not fixed.
        GlobalScope.launch {
            if (enable) {
                if (bluetoothAdapter.isEnabled) {
                    val scanSettings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build()
                    // A null filter list means every advertising device is delivered;
                    // leScanCallback does the filtering.
                    leScanner.startScan(null, scanSettings, leScanCallback)
                }
            } else {
                if (bluetoothAdapter.isEnabled)
                    leScanner.stopScan(leScanCallback)
            }
        }
    }

    /**
     * Any exception while emitting is swallowed so a log line cannot throw into the code that
     * logged it.
     */
    private fun emitBleDebugLog(stage: String, message: String) {
        try {
            val map = Arguments.createMap()
            map.putString("stage", stage)
            map.putString("message", message)
            sendEvent("onBleDebugLog", map)
        } catch (_: Exception) {}
    }

    /**
     * Emits on the RN device event emitter; data may be null for events that carry no payload.
     */
    private fun sendEvent(eventName: String, data: WritableMap?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }

    /**
     * Despite its name, it returns true only when BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
     * ACCESS_FINE_LOCATION are all granted. It needs a current activity.
     */
    private fun hasLocationPermission(): Boolean {
        val permissionState = ContextCompat.checkSelfPermission(
            reactApplicationContext.currentActivity!!,
            Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            reactApplicationContext.currentActivity!!,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            reactApplicationContext.currentActivity!!,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return permissionState
    }

    /**
     * Picks which rings reach JS and sets currentO2Ring and isPo2 for each one reported, so the
     * last reported ring is the one connectToDevice uses.
     */
    internal val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val device: BluetoothDevice = result.device
            var deviceName = result.device.name
            var deviceAddress = result.device.address
            // Falls back to a name kept by BluetoothController for this address when the
            // advertisement has none.
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = BluetoothController.getDeviceName(deviceAddress)
            }

            // Anéis Po2: SpO2 + movimento ("S8-AW" / "O2Ring S").
            // Reconhecidos pelo service UUID ou pelo nome.
            val po2Names = listOf("S8-AW", "O2Ring S")
            // A ring counts as Po2 if it advertises the Po2 service UUID or its name starts with
            // one of the two prefixes; this test runs before the model lookup.
            val isPo2Ring = result.scanRecord?.serviceUuids?.any {
                it.uuid == Po2BleManager.service_uuid
            } == true || po2Names.any { deviceName?.startsWith(it) == true }
            // Po2 rings are reported whatever curModel is, and are stored with curModel as their
            // model.
            if (isPo2Ring) {
                val bluetoothDevice = Bluetooth(model = curModel, name = deviceName ?: "", device = device, rssi = result.rssi)
                // Only when addDevice returns true is the ring reported, so repeated
                // advertisements from one device do not flood JS.
                if (BluetoothController.addDevice(bluetoothDevice)) {
                    val obj = Arguments.createMap()
                    obj.putString("name", bluetoothDevice.name)
                    obj.putString("uuid", bluetoothDevice.macAddr)
                    currentO2Ring = bluetoothDevice
                    // Setting the flag here routes every later command to po2Interface.
                    isPo2 = true
                    sendEvent("onDeviceFound", obj)
                }
                return
            }

            // Model 0 means the name matched no known model, and the result is ignored.
            val deviceModel = Bluetooth.getDeviceModel(deviceName)
            if (deviceModel == 0) {
                return
            }
            val bluetoothDevice = Bluetooth(model = deviceModel, name = deviceName, device = device, rssi = result.rssi)

            if (BluetoothController.addDevice(bluetoothDevice)) {
                // Known devices of other models are added to the controller but not reported and
                // do not change currentO2Ring.
                if (bluetoothDevice.model == curModel) {
                    val obj = Arguments.createMap()
                    obj.putString("name", bluetoothDevice.name)
                    obj.putString("uuid", bluetoothDevice.macAddr)
                    currentO2Ring = bluetoothDevice
                    isPo2 = false
                    sendEvent("onDeviceFound", obj)
                }
            }
        }

        // Scan failures and batch results are ignored, so JS only sees a scan end through the stop
        // timer.
        override fun onScanFailed(errorCode: Int) {
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
        }
    }
}
