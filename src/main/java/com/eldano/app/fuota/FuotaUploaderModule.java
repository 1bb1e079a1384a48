/*
 * Exposes two React Native methods that push a firmware image to a BLE peripheral through the
 * BleAdapter held by the BlePlx native module, reporting progress and log lines to JavaScript as
 * FuotaUploadProgress and FuotaLog events. uploadFirmware streams a local file to a device that is
 * already connected. runFuotaFlow downloads the image, asks the sleeping device to reboot, finds
 * and connects the OTA device, and sends a start command. It then streams the data, sends a finish
 * command and waits for a confirming notification. Both methods run on one shared single-thread
 * executor, so calls are handled one at a time in arrival order, and both keep a foreground
 * service running while they work. Callback-based adapter calls become blocking steps through
 * CountDownLatch waits with timeouts, and chunk writes are pipelined with a semaphore that bounds
 * how many are pending.
 */
package com.eldano.app.fuota;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bleplx.BlePlxModule;
import com.bleplx.adapter.BleAdapter;
import com.bleplx.adapter.Characteristic;
import com.bleplx.adapter.ConnectionOptions;
import com.bleplx.adapter.ConnectionState;
import com.bleplx.adapter.Device;
import com.bleplx.adapter.OnErrorCallback;
import com.bleplx.adapter.OnEventCallback;
import com.bleplx.adapter.OnSuccessCallback;
import com.bleplx.adapter.RefreshGattMoment;
import com.bleplx.adapter.ScanResult;
import com.bleplx.adapter.errors.BleError;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class FuotaUploaderModule extends ReactContextBaseJavaModule {
    private static final String TAG = "FuotaUploader";
    private static final String MODULE_NAME = "FuotaUploader";
    /**
     * Upper bound for one data chunk; the MTU-derived payload is clamped to it, so a payload of
     * 514 still yields 244-byte chunks.
     */
    private static final int MAX_PACKET_LEN = 244;
    /**
     * Fallback chunk size and also the lower bound for chunks: used when no MTU is requested, when
     * negotiation yields nothing, or when the derived payload is smaller.
     */
    private static final int CHUNK_SIZE_DEFAULT = 20;
    /**
     * Passed positionally to startDeviceScan as its scan mode and callback type arguments.
     */
    private static final int DEFAULT_SCAN_MODE_LOW_POWER = 0;
    private static final int DEFAULT_CALLBACK_TYPE_ALL_MATCHES = 1;

    /**
     * One worker thread for both React methods: a second upload or flow waits in the queue until
     * the running one settles its promise, and the blocking latch waits stay off the thread that
     * invoked the React method.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FuotaUploaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Streams a local file to the device as writes without response. It resolves with null once
     * every write callback has reported, or rejects with FUOTA_NO_ADAPTER, FUOTA_FILE_NOT_FOUND,
     * FUOTA_FILE_EMPTY, FUOTA_WRITE_FAILED or FUOTA_UPLOAD_FAILED. No connect or discovery happens
     * here, so deviceId has to be connected with its services discovered already.
     */
    @ReactMethod
    public void uploadFirmware(
            String deviceId,
            String serviceUuid,
            String characteristicUuid,
            String filePath,
            int progressIntervalBytes,
            int maxInFlight,
            int requestedMtu,
            Promise promise
    ) {
        executor.execute(() -> {
            Log.d(TAG, "Upload iniciado");
            emitLog("Upload nativo iniciado");
            // The service is started before any check, so every early return below pairs its
            // reject with stopForegroundFuotaService.
            startForegroundFuotaService();
            BleAdapter bleAdapter = getBleAdapter();
            if (bleAdapter == null) {
                Log.e(TAG, "BleAdapter nao disponivel");
                emitLog("Erro: BleAdapter nao disponivel");
                promise.reject("FUOTA_NO_ADAPTER", "BleAdapter não disponível");
                stopForegroundFuotaService();
                return;
            }

            // Obter prioridade máxima de conexão
            requestConnectionPriorityHigh(bleAdapter, deviceId);

            // Solicitar MTU e obter tamanho do payload garantido pelo sistema
            int guaranteedPayloadSize = requestMtuAndGetPayloadSize(bleAdapter, deviceId, requestedMtu);

            // The file is checked only after the priority and MTU requests have already been sent
            // to the device.
            File file = new File(filePath);
            if (!file.exists()) {
                Log.e(TAG, "Arquivo nao encontrado: " + filePath);
                emitLog("Erro: arquivo nao encontrado");
                promise.reject("FUOTA_FILE_NOT_FOUND", "Arquivo não encontrado");
                stopForegroundFuotaService();
                return;
            }

            // A zero length is rejected before any write is issued, so the device never receives
            // an empty upload.
            long totalBytes = file.length();
            if (totalBytes <= 0) {
                Log.e(TAG, "Arquivo vazio");
                emitLog("Erro: arquivo vazio");
                promise.reject("FUOTA_FILE_EMPTY", "Arquivo vazio");
                stopForegroundFuotaService();
                return;
            }

            // Zero or negative becomes 1, meaning each write must be answered before the next one
            // is issued.
            int safeMaxInFlight = Math.max(1, maxInFlight);
            // Each pending write holds one permit and its callback returns it, so at most
            // safeMaxInFlight writes are outstanding at once.
            Semaphore semaphore = new Semaphore(safeMaxInFlight);
            // Counts writes issued but not yet answered; the drain after the loop waits for it to
            // reach 0.
            AtomicInteger inFlight = new AtomicInteger(0);
            // Set by any error callback; the reader loop checks it before each new chunk and again
            // after the drain.
            AtomicBoolean hasError = new AtomicBoolean(false);
            // Overwritten by each error callback, so a rejection carries the most recent failure
            // text.
            AtomicReference<String> errorMessage = new AtomicReference<>("Falha no envio");
            // Gives each write a distinct transaction id: fuota-1, fuota-2 and so on.
            AtomicInteger requestId = new AtomicInteger(0);
            // Monitor that callbacks notify when inFlight drops to zero, waking the drain wait.
            Object lock = new Object();

            try (FileInputStream inputStream = new FileInputStream(file)) {
                // Clamp examples: a payload of 244 gives 244, 20 gives 20, 514 gives 244, and
                // anything below 20 is raised to 20.
                int chunkSize = Math.max(CHUNK_SIZE_DEFAULT, Math.min(guaranteedPayloadSize, MAX_PACKET_LEN));
                Log.d(TAG, "Payload size usado: " + chunkSize);
                emitLog("Payload size usado: " + chunkSize);
                byte[] buffer = new byte[chunkSize];
                int bytesRead;
                long sentBytes = 0;
                long lastProgressBytes = 0;
                // Zero or negative disables intermediate progress events; the final event is still
                // emitted on success.
                int progressStep = progressIntervalBytes > 0 ? progressIntervalBytes : 0;

                // The last read may be short, which is why only bytesRead bytes are encoded;
                // leftover bytes from the previous chunk in the buffer tail are not sent.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // An error from an earlier write is noticed here, one chunk later; the promise
                    // is then rejected without waiting for writes that are still pending.
                    if (hasError.get()) {
                        Log.e(TAG, "Falha no envio: " + errorMessage.get());
                        emitLog("Erro upload: " + errorMessage.get());
                        promise.reject("FUOTA_WRITE_FAILED", errorMessage.get());
                        stopForegroundFuotaService();
                        return;
                    }
                    // Blocks while maxInFlight writes are pending; an interrupt here lands in the
                    // catch below as FUOTA_UPLOAD_FAILED.
                    semaphore.acquire();
                    // Incremented before the write is issued, so a callback that fires at once
                    // cannot push the counter below zero.
                    inFlight.incrementAndGet();
                    // The adapter takes values as Base64; NO_WRAP keeps the string free of line
                    // breaks.
                    String base64 = Base64.encodeToString(buffer, 0, bytesRead, Base64.NO_WRAP);
                    final String txId = "fuota-" + requestId.incrementAndGet();
                    // Success returns the permit and, when it was the last pending write, wakes
                    // the drain wait.
                    OnSuccessCallback<Characteristic> successCallback = new OnSuccessCallback<Characteristic>() {
                        @Override
                        public void onSuccess(Characteristic data) {
                            semaphore.release();
                            if (inFlight.decrementAndGet() == 0) {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }
                    };
                    // An error records its message and also releases the permit, so the loop never
                    // stays blocked on a failed write.
                    OnErrorCallback errorCallback = new OnErrorCallback() {
                        @Override
                        public void onError(BleError error) {
                            String message = error != null ? error.toString() : "BleError desconhecido";
                            Log.e(TAG, "Erro write BLE: " + message);
                            errorMessage.set(message);
                            hasError.set(true);
                            semaphore.release();
                            if (inFlight.decrementAndGet() == 0) {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }
                    };
                    // The false argument selects a write without response, so pacing rests on the
                    // semaphore and the adapter's callbacks.
                    bleAdapter.writeCharacteristicForDevice(
                            deviceId,
                            serviceUuid,
                            characteristicUuid,
                            base64,
                            false,
                            txId,
                            successCallback,
                            errorCallback
                    );
                    // sentBytes counts bytes handed to the adapter, not bytes the device has
                    // acknowledged.
                    sentBytes += bytesRead;
                    // Example with progressStep 4096 and 244-byte chunks: the first event fires at
                    // 4148 bytes (17 chunks) and the next at 8296.
                    if (progressStep > 0 && sentBytes - lastProgressBytes >= progressStep) {
                        emitProgress(sentBytes, totalBytes);
                        lastProgressBytes = sentBytes;
                    }
                }

                // The drain polls every 50 ms as well as waiting for notify, so a notify that
                // fires before wait starts only delays the check by one poll.
                synchronized (lock) {
                    while (inFlight.get() > 0) {
                        try {
                            lock.wait(50);
                        } catch (InterruptedException ignored) {
                            // An interrupt abandons the drain, and the error check and resolve
                            // below then run while writes may still be pending.
                            break;
                        }
                    }
                }

                // Catches errors from the last writes that arrived after the final check inside
                // the loop.
                if (hasError.get()) {
                    Log.e(TAG, "Falha no envio apos flush: " + errorMessage.get());
                    emitLog("Erro upload apos flush: " + errorMessage.get());
                    promise.reject("FUOTA_WRITE_FAILED", errorMessage.get());
                    stopForegroundFuotaService();
                    return;
                }

                Log.d(TAG, "Upload finalizado");
                emitLog("Upload nativo finalizado");
                // A single 100 percent event is always sent on success, whatever progressStep is.
                emitProgress(totalBytes, totalBytes);
                promise.resolve(null);
                stopForegroundFuotaService();
            } catch (IOException | InterruptedException ex) {
                Log.e(TAG, "Erro upload: " + ex.getMessage());
                emitLog("Erro upload: " + ex.getMessage());
                promise.reject("FUOTA_UPLOAD_FAILED", ex.getMessage());
                stopForegroundFuotaService();
            }
        });
    }

    /**
     * Runs the full update: download, a reboot request to the sleeping device unless a direct OTA
     * connection is possible, and a connect, either direct or by scanning for
     * fuotaDeviceForScanFoundName. Priority and MTU are set next, followed by start command 2, the
     * chunk upload, and finish command 7 with the fe23 confirmation, then a disconnect. Any
     * failure rejects FUOTA_FLOW_FAILED with the exception message.
     */
    @ReactMethod
    public void runFuotaFlow(
            String firmwareUrl,
            String sleepDeviceId,
            String otaDirectDeviceId,
            boolean hasDirectToOtaConnectionFromSleep,
            String rebootServiceUuid,
            String rebootCharacteristicUuid,
            String controlServiceUuid,
            String controlCharacteristicUuid,
            String dataCharacteristicUuid,
            String notificationCharacteristicUuid,
            String fuotaDeviceForScanFoundName,
            int rebootValue,
            int chunkSize,
            int fromAddress,
            int progressIntervalBytes,
            int maxInFlight,
            int requestedMtu,
            Promise promise
    ) {
        executor.execute(() -> {
            // Starts as the direct id and is replaced by the scanned id, so the catch disconnects
            // whichever device was used; it may still be null or empty there, which
            // cancelConnectionQuietly ignores.
            String resolvedOtaId = otaDirectDeviceId;
            // Declared outside the try so the finally block can delete the downloaded copy on
            // every path.
            File firmwareFile = null;
            startForegroundFuotaService();
            emitLog("FUOTA full iniciado");
            BleAdapter bleAdapter = getBleAdapter();
            if (bleAdapter == null) {
                emitLog("Erro: BleAdapter nao disponivel");
                promise.reject("FUOTA_NO_ADAPTER", "BleAdapter não disponível");
                stopForegroundFuotaService();
                return;
            }
            try {
                Log.d(TAG, "FUOTA full: download iniciado");
                emitLog("Download do BIN iniciado");
                firmwareFile = downloadFirmwareToCache(firmwareUrl);
                long totalBytes = firmwareFile.length();
                // Here chunkSize only feeds the reboot payload: 10000 bytes with chunkSize 240
                // gives ceil(41.67) = 42 packets. The upload itself uses the MTU-derived chunk
                // size.
                int totalPackets = (int) Math.ceil((double) totalBytes / Math.max(1, chunkSize));
                Log.d(TAG, "FUOTA full: arquivo baixado " + totalBytes + " bytes");
                emitLog("BIN baixado: " + totalBytes + " bytes");

                // Without a direct path, the sleeping device must be told to reboot first; a
                // missing sleep id aborts the flow before any write.
                if (!hasDirectToOtaConnectionFromSleep) {
                    if (sleepDeviceId == null || sleepDeviceId.isEmpty()) {
                        throw new RuntimeException("EldaNo não conectado para reboot OTA");
                    }
                    // The sector argument is the 24-bit masked address divided by chunkSize:
                    // fromAddress 0x08010000 masks to 0x010000 (65536), and chunkSize 4096 then
                    // gives 16.
                    writeRebootRequest(
                            bleAdapter,
                            sleepDeviceId,
                            rebootServiceUuid,
                            rebootCharacteristicUuid,
                            rebootValue,
                            (fromAddress & 0x00FFFFFF) / Math.max(1, chunkSize),
                            totalPackets
                    );
                    emitLog("Reboot para OTA enviado");
                }

                boolean connectedDirect = false;
                // A direct connect is tried only when the flag is set and an id is present; its
                // failure is logged and falls through to the scan instead of aborting.
                if (hasDirectToOtaConnectionFromSleep && resolvedOtaId != null && !resolvedOtaId.isEmpty()) {
                    try {
                        emitLog("Tentando conectar OTA direto");
                        connectAndDiscover(bleAdapter, resolvedOtaId, 12000);
                        connectedDirect = true;
                        emitLog("OTA direto conectado");
                    } catch (Exception ex) {
                        Log.e(TAG, "FUOTA full: connect OTA direto falhou, fallback scan: " + ex.getMessage());
                        emitLog("OTA direto falhou, usando scan");
                    }
                }

                // Reached whenever the direct connect was skipped or failed; the scan waits up to
                // 20 s for an exact name match.
                if (!connectedDirect) {
                    emitLog("Scan OTA iniciado");
                    String scannedDeviceId = scanDeviceByName(bleAdapter, fuotaDeviceForScanFoundName, 20000);
                    // Updated before connecting, so a failed connect to the scanned device is
                    // still cleaned up in the catch.
                    resolvedOtaId = scannedDeviceId;
                    emitLog("OTA encontrado: " + scannedDeviceId);
                    connectAndDiscover(bleAdapter, scannedDeviceId, 12000);
                    emitLog("OTA conectado apos scan");
                }

                // Priority and MTU are requested on this new connection, since an MTU is
                // negotiated per connection.
                requestConnectionPriorityHigh(bleAdapter, resolvedOtaId);
                int guaranteedPayloadSize = requestMtuAndGetPayloadSize(bleAdapter, resolvedOtaId, requestedMtu);
                emitLog("MTU/payload configurados");

                // Start command: action byte 2 followed by the 24-bit base address, written to the
                // control characteristic.
                writeBaseAddressAction(
                        bleAdapter,
                        resolvedOtaId,
                        controlServiceUuid,
                        controlCharacteristicUuid,
                        2,
                        fromAddress
                );
                emitLog("Start upload enviado");

                // The data characteristic is addressed under controlServiceUuid, so both
                // characteristics are expected to live in the same service.
                uploadFirmwareFile(
                        bleAdapter,
                        resolvedOtaId,
                        controlServiceUuid,
                        dataCharacteristicUuid,
                        firmwareFile,
                        progressIntervalBytes,
                        maxInFlight,
                        guaranteedPayloadSize
                );
                emitLog("Upload de chunks concluido");

                // A final copy is needed because resolvedOtaId is reassigned and therefore cannot
                // be captured by the lambda.
                final String otaId = resolvedOtaId;
                // The finish command is sent from inside the callback, after the notification
                // monitor is registered, so a fast reply from the device is not missed.
                boolean fe23Confirmed = waitForFe23IfPossible(
                        bleAdapter,
                        resolvedOtaId,
                        controlServiceUuid,
                        notificationCharacteristicUuid,
                        12000,
                        () -> {
                            // Finish command: action byte 7 with the same base address as the
                            // start command.
                            writeBaseAddressAction(
                                    bleAdapter,
                                    otaId,
                                    controlServiceUuid,
                                    controlCharacteristicUuid,
                                    7,
                                    fromAddress
                            );
                            emitLog("Finish upload enviado");
                            return null;
                        }
                );
                // False covers a timeout, a monitor error and an interrupt alike; each reaches the
                // catch and rejects FUOTA_FLOW_FAILED with this message.
                if (!fe23Confirmed) {
                    throw new RuntimeException("FUOTA_REBOOT_NOT_CONFIRMED");
                }
                emitLog("FE23 confirmado");

                // The outcome of the disconnect is ignored; the promise resolves even if the
                // disconnect fails or runs past 1.5 s.
                cancelConnectionQuietly(bleAdapter, resolvedOtaId);
                emitLog("OTA desconectado");

                promise.resolve(null);
            } catch (Exception ex) {
                Log.e(TAG, "FUOTA full: erro " + ex.getMessage());
                emitLog("Erro FUOTA full: " + ex.getMessage());
                cancelConnectionQuietly(bleAdapter, resolvedOtaId);
                promise.reject("FUOTA_FLOW_FAILED", ex.getMessage());
            } finally {
                // Runs on success and on failure, so deletion of the downloaded image is attempted
                // whenever a download completed.
                if (firmwareFile != null && firmwareFile.exists()) {
                    firmwareFile.delete();
                }
                stopForegroundFuotaService();
            }
        });
    }

    /**
     * Failures are logged and swallowed, so the upload goes on even if the service cannot start.
     */
    private void startForegroundFuotaService() {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            Intent intent = new Intent(context, FuotaForegroundService.class);
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception ex) {
            Log.e(TAG, "Erro iniciando ForegroundService FUOTA: " + ex.getMessage());
        }
    }

    /**
     * Swallows failures like the start call, so cleanup never throws out of a finally block or an
     * error path.
     */
    private void stopForegroundFuotaService() {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            Intent intent = new Intent(context, FuotaForegroundService.class);
            context.stopService(intent);
        } catch (Exception ex) {
            Log.e(TAG, "Erro parando ForegroundService FUOTA: " + ex.getMessage());
        }
    }

    /**
     * Values go out as doubles because the bridge map has no long type; doubles hold byte counts
     * exactly up to 2^53.
     */
    private void emitProgress(long sentBytes, long totalBytes) {
        WritableMap payload = Arguments.createMap();
        payload.putDouble("bytesSent", sentBytes);
        payload.putDouble("totalBytes", totalBytes);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("FuotaUploadProgress", payload);
    }

    /**
     * Each log line becomes a FuotaLog event that carries only a message string.
     */
    private void emitLog(String message) {
        WritableMap payload = Arguments.createMap();
        payload.putString("message", message);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("FuotaLog", payload);
    }

    /**
     * Fetches the image with a GET (15 s connect and 60 s read timeouts) into a new cache file and
     * returns it; the caller is responsible for deleting it.
     */
    private File downloadFirmwareToCache(String firmwareUrl) throws IOException {
        if (firmwareUrl == null || firmwareUrl.isEmpty()) {
            throw new IOException("URL de firmware inválida");
        }
        URL url = new URL(firmwareUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("GET");
        connection.connect();
        int status = connection.getResponseCode();
        // Only status 400 and above is rejected; any lower status is read as the body.
        if (status >= 400) {
            throw new IOException("Falha download BIN (status " + status + ")");
        }
        // The millisecond timestamp gives each download its own name, and the single executor
        // keeps downloads from overlapping.
        File tempFile = new File(getReactApplicationContext().getCacheDir(), "fuota_" + System.currentTimeMillis() + ".bin");
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (IOException ex) {
            tempFile.delete();
            throw ex;
        } finally {
            connection.disconnect();
        }

        // A response that completed but left no bytes is also rejected as an invalid image.
        if (!tempFile.exists() || tempFile.length() <= 0) {
            throw new IOException("Arquivo BIN inválido");
        }
        return tempFile;
    }

    /**
     * Sends the three-byte payload [rebootValue, firstSector, totalPackets]; each int is cast to a
     * byte, so only its low 8 bits survive (300 becomes 44).
     */
    private void writeRebootRequest(
            BleAdapter bleAdapter,
            String sleepDeviceId,
            String rebootServiceUuid,
            String rebootCharacteristicUuid,
            int rebootValue,
            int firstSector,
            int totalPackets
    ) throws Exception {
        byte[] payload = new byte[] {(byte) rebootValue, (byte) firstSector, (byte) totalPackets};
        String payloadBase64 = Base64.encodeToString(payload, Base64.NO_WRAP);
        // Tries a write with response first; any failure, including its 5 s timeout, retries once
        // as a write without response under a different transaction id.
        try {
            writeCharacteristicSync(
                    bleAdapter,
                    sleepDeviceId,
                    rebootServiceUuid,
                    rebootCharacteristicUuid,
                    payloadBase64,
                    true,
                    "fuota-reboot-wr",
                    5000
            );
        } catch (Exception ex) {
            // A failure of this second attempt propagates and aborts the flow.
            writeCharacteristicSync(
                    bleAdapter,
                    sleepDeviceId,
                    rebootServiceUuid,
                    rebootCharacteristicUuid,
                    payloadBase64,
                    false,
                    "fuota-reboot-wor",
                    5000
            );
        }
    }

    /**
     * Scans until a result whose device name equals targetName exactly and returns that id; the
     * first match wins.
     */
    private String scanDeviceByName(
            BleAdapter bleAdapter,
            String targetName,
            long timeoutMs
    ) throws Exception {
        if (targetName == null || targetName.isEmpty()) {
            throw new RuntimeException("Nome OTA inválido para scan");
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> foundDeviceId = new AtomicReference<>(null);
        AtomicReference<String> scanError = new AtomicReference<>(null);
        bleAdapter.startDeviceScan(
                null,
                DEFAULT_SCAN_MODE_LOW_POWER,
                DEFAULT_CALLBACK_TYPE_ALL_MATCHES,
                true,
                new OnEventCallback<ScanResult>() {
                    @Override
                    public void onEvent(ScanResult data) {
                        // Results with no name or no id are skipped; later matches call countDown
                        // again, which has no effect once the latch is open.
                        String name = data != null ? data.getDeviceName() : null;
                        String deviceId = data != null ? data.getDeviceId() : null;
                        if (name != null && name.equals(targetName) && deviceId != null) {
                            foundDeviceId.set(deviceId);
                            latch.countDown();
                        }
                    }
                },
                new OnErrorCallback() {
                    @Override
                    public void onError(BleError error) {
                        // An error also opens the latch, so it is reported at once instead of
                        // after the timeout.
                        scanError.set(error != null ? error.toString() : "Erro scan OTA");
                        latch.countDown();
                    }
                }
        );
        try {
            // Checked in order: timeout first, then scan error, then a missing id.
            boolean done = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            if (!done) {
                throw new RuntimeException("Timeout scan OTA");
            }
            if (scanError.get() != null) {
                throw new RuntimeException(scanError.get());
            }
            if (foundDeviceId.get() == null) {
                throw new RuntimeException("Dispositivo OTA não encontrado");
            }
            return foundDeviceId.get();
        } finally {
            // The scan is stopped on every outcome, including the timeout and error throws.
            bleAdapter.stopDeviceScan();
        }
    }

    /**
     * Connects and then discovers services and characteristics, waiting on each step with its own
     * timeoutMs, so one call can block for up to twice that value (24 s for the 12000 used by the
     * flow).
     */
    private void connectAndDiscover(
            BleAdapter bleAdapter,
            String deviceId,
            long timeoutMs
    ) throws Exception {
        // Options are positional; timeoutMs is handed to the adapter as well as used for the latch
        // wait below.
        ConnectionOptions options = new ConnectionOptions(
                false,
                0,
                RefreshGattMoment.ON_CONNECTED,
                timeoutMs,
                1
        );
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> connectError = new AtomicReference<>(null);
        bleAdapter.connectToDevice(
                deviceId,
                options,
                new OnSuccessCallback<Device>() {
                    @Override
                    public void onSuccess(Device data) {
                        latch.countDown();
                    }
                },
                new OnEventCallback<ConnectionState>() {
                    // Connection state events are not needed; only the success and error callbacks
                    // release the latch.
                    @Override
                    public void onEvent(ConnectionState data) {
                    }
                },
                new OnErrorCallback() {
                    @Override
                    public void onError(BleError error) {
                        connectError.set(error != null ? error.toString() : "Erro connect OTA");
                        latch.countDown();
                    }
                }
        );
        // A timeout is reported before any stored error, and discovery is never started unless the
        // connect succeeded.
        boolean done = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        if (!done) {
            throw new RuntimeException("Timeout connect OTA");
        }
        if (connectError.get() != null) {
            throw new RuntimeException(connectError.get());
        }

        CountDownLatch discoverLatch = new CountDownLatch(1);
        AtomicReference<String> discoverError = new AtomicReference<>(null);
        // Discovery has to finish before any characteristic is written or monitored; the
        // timestamped id keeps transaction ids distinct between calls.
        bleAdapter.discoverAllServicesAndCharacteristicsForDevice(
                deviceId,
                "fuota-discover-" + System.currentTimeMillis(),
                new OnSuccessCallback<Device>() {
                    @Override
                    public void onSuccess(Device data) {
                        discoverLatch.countDown();
                    }
                },
                new OnErrorCallback() {
                    @Override
                    public void onError(BleError error) {
                        discoverError.set(error != null ? error.toString() : "Erro discover OTA");
                        discoverLatch.countDown();
                    }
                }
        );
        boolean discoverDone = discoverLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        if (!discoverDone) {
            throw new RuntimeException("Timeout discover OTA");
        }
        if (discoverError.get() != null) {
            throw new RuntimeException(discoverError.get());
        }
    }

    /**
     * Builds [action, address bits 23..16, 15..8, 7..0]: action 2 with 0x123456 gives bytes 02 12
     * 34 56. Address bits above 23 are dropped by the mask.
     */
    private void writeBaseAddressAction(
            BleAdapter bleAdapter,
            String deviceId,
            String serviceUuid,
            String characteristicUuid,
            int action,
            int baseAddress
    ) throws Exception {
        int address = baseAddress & 0x00FFFFFF;
        byte[] payload = new byte[] {(byte) action, (byte) (address >> 16), (byte) (address >> 8), (byte) address};
        String base64 = Base64.encodeToString(payload, Base64.NO_WRAP);
        String txId = "fuota-base-" + action + "-" + System.currentTimeMillis();
        // Written without response but still awaited for its callback, for up to 5 s.
        writeCharacteristicSync(
                bleAdapter,
                deviceId,
                serviceUuid,
                characteristicUuid,
                base64,
                false,
                txId,
                5000
        );
    }

    /**
     * The same pipelined writer as uploadFirmware, but it throws instead of settling a promise,
     * leaving the reject and the service stop to runFuotaFlow.
     */
    private void uploadFirmwareFile(
            BleAdapter bleAdapter,
            String deviceId,
            String dataServiceUuid,
            String dataCharacteristicUuid,
            File firmwareFile,
            int progressIntervalBytes,
            int maxInFlight,
            int mtuPayloadSize
    ) throws Exception {
        long totalBytes = firmwareFile.length();
        if (totalBytes <= 0) {
            throw new RuntimeException("Arquivo vazio");
        }
        int safeMaxInFlight = Math.max(1, maxInFlight);
        Semaphore semaphore = new Semaphore(safeMaxInFlight);
        AtomicInteger inFlight = new AtomicInteger(0);
        AtomicBoolean hasError = new AtomicBoolean(false);
        AtomicReference<String> errorMessage = new AtomicReference<>("Falha no envio");
        AtomicInteger requestId = new AtomicInteger(0);
        Object lock = new Object();

        try (FileInputStream inputStream = new FileInputStream(firmwareFile)) {
            // Same clamp as uploadFirmware: the payload from requestMtuAndGetPayloadSize is
            // bounded to the range 20 to 244.
            int chunkSize = Math.max(CHUNK_SIZE_DEFAULT, Math.min(mtuPayloadSize, MAX_PACKET_LEN));
            byte[] buffer = new byte[chunkSize];
            int bytesRead;
            long sentBytes = 0;
            long lastProgressBytes = 0;
            int progressStep = progressIntervalBytes > 0 ? progressIntervalBytes : 0;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (hasError.get()) {
                    // An earlier write error stops the loop here; writes already issued are not
                    // awaited.
                    throw new RuntimeException(errorMessage.get());
                }
                semaphore.acquire();
                inFlight.incrementAndGet();
                String base64 = Base64.encodeToString(buffer, 0, bytesRead, Base64.NO_WRAP);
                String txId = "fuota-" + requestId.incrementAndGet();
                bleAdapter.writeCharacteristicForDevice(
                        deviceId,
                        dataServiceUuid,
                        dataCharacteristicUuid,
                        base64,
                        false,
                        txId,
                        new OnSuccessCallback<Characteristic>() {
                            @Override
                            public void onSuccess(Characteristic data) {
                                semaphore.release();
                                if (inFlight.decrementAndGet() == 0) {
                                    synchronized (lock) {
                                        lock.notifyAll();
                                    }
                                }
                            }
                        },
                        new OnErrorCallback() {
                            @Override
                            public void onError(BleError error) {
                                String message = error != null ? error.toString() : "BleError desconhecido";
                                errorMessage.set(message);
                                hasError.set(true);
                                semaphore.release();
                                if (inFlight.decrementAndGet() == 0) {
                                    synchronized (lock) {
                                        lock.notifyAll();
                                    }
                                }
                            }
                        }
                );
                sentBytes += bytesRead;
                if (progressStep > 0 && sentBytes - lastProgressBytes >= progressStep) {
                    emitProgress(sentBytes, totalBytes);
                    lastProgressBytes = sentBytes;
                }
            }

            // Unlike uploadFirmware, an interrupt during this drain propagates to the caller as
            // InterruptedException.
            synchronized (lock) {
                while (inFlight.get() > 0) {
                    lock.wait(50);
                }
            }

            if (hasError.get()) {
                throw new RuntimeException(errorMessage.get());
            }

            // The 100 percent event is sent only after every write has succeeded.
            emitProgress(totalBytes, totalBytes);
        }
    }

    /**
     * Registers a monitor on the notification characteristic, runs afterMonitorStarted, then waits
     * up to timeoutMs for a notification whose first byte is 1. Returns true only in that case;
     * other values are ignored and the wait continues.
     */
    private boolean waitForFe23IfPossible(
            BleAdapter bleAdapter,
            String deviceId,
            String controlServiceUuid,
            String notificationCharacteristicUuid,
            long timeoutMs,
            Callable<Void> afterMonitorStarted
    ) throws Exception {
        String txId = "fuota-fe23-" + System.currentTimeMillis();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean(false);
        bleAdapter.monitorCharacteristicForDevice(
                deviceId,
                controlServiceUuid,
                notificationCharacteristicUuid,
                txId,
                null,
                new OnEventCallback<Characteristic>() {
                    @Override
                    public void onEvent(Characteristic data) {
                        byte[] value = data != null ? data.getValue() : null;
                        if (value != null && value.length > 0) {
                            // Masking gives an unsigned value, so only the byte 0x01 counts as a
                            // match.
                            int b = value[0] & 0xFF;
                            if (b == 1) {
                                ok.set(true);
                                latch.countDown();
                            }
                        }
                    }
                },
                new OnErrorCallback() {
                    @Override
                    public void onError(BleError error) {
                        // A monitor error ends the wait early with ok still false.
                        latch.countDown();
                    }
                }
        );
        try {
            // An exception from the callback, such as a failed finish write, propagates after the
            // monitor is cancelled.
            afterMonitorStarted.call();
            // The result of await is not used; ok alone distinguishes a confirmation from a
            // timeout.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        } finally {
            try {
                // Cancelling the transaction ends the monitor on every path; a failure to cancel
                // is ignored.
                bleAdapter.cancelTransaction(txId);
            } catch (Exception ignored) {
            }
        }
        return ok.get();
    }

    /**
     * Best-effort disconnect: it waits at most 1.5 s and treats success, error and timeout alike.
     */
    private void cancelConnectionQuietly(BleAdapter bleAdapter, String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        bleAdapter.cancelDeviceConnection(
                deviceId,
                new OnSuccessCallback<Device>() {
                    @Override
                    public void onSuccess(Device data) {
                        latch.countDown();
                    }
                },
                new OnErrorCallback() {
                    @Override
                    public void onError(BleError error) {
                        latch.countDown();
                    }
                }
        );
        try {
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Turns one asynchronous write into a blocking call. It throws on timeout first, then on an
     * adapter error, and returns normally only after the success callback.
     */
    private void writeCharacteristicSync(
            BleAdapter bleAdapter,
            String deviceId,
            String serviceUuid,
            String characteristicUuid,
            String base64Value,
            boolean withResponse,
            String transactionId,
            long timeoutMs
    ) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> errorMessage = new AtomicReference<>(null);
        bleAdapter.writeCharacteristicForDevice(
                deviceId,
                serviceUuid,
                characteristicUuid,
                base64Value,
                withResponse,
                transactionId,
                new OnSuccessCallback<Characteristic>() {
                    @Override
                    public void onSuccess(Characteristic data) {
                        latch.countDown();
                    }
                },
                new OnErrorCallback() {
                    @Override
                    public void onError(BleError error) {
                        errorMessage.set(error != null ? error.toString() : "Erro write BLE");
                        latch.countDown();
                    }
                }
        );
        boolean done = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        if (!done) {
            throw new RuntimeException("Timeout write BLE");
        }
        if (errorMessage.get() != null) {
            throw new RuntimeException(errorMessage.get());
        }
    }

    /**
     * Asks for high connection priority and waits at most 500 ms; neither an error nor a timeout
     * stops the caller.
     */
    private void requestConnectionPriorityHigh(BleAdapter bleAdapter, String deviceId) {
        try {
            CountDownLatch latch = new CountDownLatch(1);
            bleAdapter.requestConnectionPriorityForDevice(
                    deviceId,
                    BluetoothGatt.CONNECTION_PRIORITY_HIGH,
                    "fuota-priority",
                    (device) -> {
                        Log.d(TAG, "Connection priority set: high");
                        latch.countDown();
                    },
                    (error) -> {
                        Log.e(TAG, "Erro ao setar connection priority: " + error);
                        latch.countDown();
                    }
            );
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Reached only on an interrupt; an expired wait returns false and passes without a
            // log.
            Log.e(TAG, "Timeout aguardando connection priority");
        }
    }

    /**
     * Returns the usable write payload for the negotiated MTU. It returns 20 when no MTU is
     * requested, when the request fails, when the 800 ms wait runs out, or when the reported MTU
     * is 0 or too small.
     */
    private int requestMtuAndGetPayloadSize(BleAdapter bleAdapter, String deviceId, int requestedMtu) {
        if (requestedMtu <= 0) {
            return CHUNK_SIZE_DEFAULT;
        }
        // The one-element array lets the callback lambda store the result, since captured locals
        // must be effectively final.
        final int[] guaranteedSize = {0};
        try {
            CountDownLatch latch = new CountDownLatch(1);
            bleAdapter.requestMTUForDevice(
                    deviceId,
                    requestedMtu,
                    "fuota-mtu",
                    (device) -> {
                        try {
                            int mtu = device != null && device.getMtu() != null ? device.getMtu() : 0;
                            guaranteedSize[0] = mtu;
                            Log.d(TAG, "MTU negociado: " + mtu);
                        } catch (Exception e) {
                            Log.d(TAG, "");
                        }
                        latch.countDown();
                    },
                    (error) -> {
                        Log.e(TAG, "Erro ao solicitar MTU: " + error);
                        latch.countDown();
                    }
            );
            latch.await(800, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Timeout aguardando MTU");
        }
        if (guaranteedSize[0] <= 0) {
            return CHUNK_SIZE_DEFAULT;
        }
        // Subtracts the 3-byte ATT write header: MTU 247 gives 244 and MTU 23 gives 20.
        int payloadSize = guaranteedSize[0] - 3;
        if (payloadSize <= 0) {
            return CHUNK_SIZE_DEFAULT;
        }
        return payloadSize;
    }

    /**
     * Reads the private bleAdapter field of the BlePlx module by reflection. Any failure,
     * including a missing module or field, yields null, which both React methods reject as
     * FUOTA_NO_ADAPTER.
     */
    private BleAdapter getBleAdapter() {
        try {
            BlePlxModule module = getReactApplicationContext().getNativeModule(BlePlxModule.class);
            if (module == null) {
                return null;
            }
            Field field = BlePlxModule.class.getDeclaredField("bleAdapter");
            field.setAccessible(true);
            return (BleAdapter) field.get(module);
        } catch (Exception ex) {
            return null;
        }
    }
}
