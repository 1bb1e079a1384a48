// Stand-in for react-native-ble-plx's BLE adapter and for the devices in radio range, among them an
// STM32WB over-the-air update target: it answers scans, connections, discovery, connection priority
// and MTU as a device would, acknowledges and keeps each write, counts the image bytes written
// after a base-address start (action 0x02) and, at the finish action (0x07), indicates 0x01 on its
// confirmation characteristic to whoever monitors it at that moment, as a device does: an indication
// sent before the monitor starts is lost. Unknown devices answer with a BleError.
package com.bleplx.adapter;

import com.bleplx.adapter.errors.BleError;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleAdapter {
  public static final int DEVICE_MAX_MTU = 247;

  /** A device in radio range; an OTA target when it has a control characteristic. */
  public static class Peripheral {
    public final String id;
    public final String name;
    private final String controlUuid;
    private final String confirmUuid;
    public final List<Characteristic> writes = new CopyOnWriteArrayList<>();
    public volatile boolean connected;
    public volatile int mtu = 23;
    public volatile int baseAddress = -1;
    public volatile long imageBytes;
    private volatile boolean started;

    Peripheral(String id, String name, String controlUuid, String confirmUuid) {
      this.id = id;
      this.name = name;
      this.controlUuid = controlUuid;
      this.confirmUuid = confirmUuid;
    }
  }

  private static class Monitor {
    final Peripheral device;
    final String uuid;
    final OnEventCallback<Characteristic> onEvent;

    Monitor(Peripheral device, String uuid, OnEventCallback<Characteristic> onEvent) {
      this.device = device;
      this.uuid = uuid;
      this.onEvent = onEvent;
    }
  }

  private final Map<String, Peripheral> peripherals = new ConcurrentHashMap<>();
  private final Map<String, Monitor> monitors = new ConcurrentHashMap<>();

  /** Puts a device in radio range; controlUuid and confirmUuid are null for a device that is no OTA target. */
  public Peripheral addPeripheral(String id, String name, String controlUuid, String confirmUuid) {
    Peripheral p = new Peripheral(id, name, controlUuid, confirmUuid);
    peripherals.put(id, p);
    return p;
  }

  private Peripheral find(String deviceId, OnErrorCallback onError) {
    Peripheral p = deviceId == null ? null : peripherals.get(deviceId);
    if (p == null) onError.onError(new BleError("Device " + deviceId + " was not found"));
    return p;
  }

  /**
   * Ignores the UUID filter and every scan setting, and reports each peripheral that is not
   * connected at once, on the caller's thread; the library's scan filters by service UUID and
   * reports advertisements asynchronously from the radio.
   */
  public void startDeviceScan(String[] filteredUUIDs, int scanMode, int callbackType, boolean legacyScan,
      OnEventCallback<ScanResult> onEventCallback, OnErrorCallback onErrorCallback) {
    for (Peripheral p : peripherals.values()) {
      if (!p.connected) onEventCallback.onEvent(new ScanResult(p.id, p.name));
    }
  }

  /**
   * Does nothing, because the scan above has already finished when it returns; the library's call
   * stops a running radio scan.
   */
  public void stopDeviceScan() {}

  /**
   * The options are ignored, so a requested MTU, auto-connect or timeout has no effect here; the
   * library applies them when it connects.
   */
  public void connectToDevice(String deviceId, ConnectionOptions connectionOptions,
      OnSuccessCallback<Device> onSuccessCallback, OnEventCallback<ConnectionState> onConnectionStateChangedCallback,
      OnErrorCallback onErrorCallback) {
    Peripheral p = find(deviceId, onErrorCallback);
    if (p == null) return;
    onConnectionStateChangedCallback.onEvent(ConnectionState.CONNECTING);
    p.connected = true;
    onConnectionStateChangedCallback.onEvent(ConnectionState.CONNECTED);
    onSuccessCallback.onSuccess(new Device(p.mtu));
  }

  public void discoverAllServicesAndCharacteristicsForDevice(String deviceId, String transactionId,
      OnSuccessCallback<Device> onSuccessCallback, OnErrorCallback onErrorCallback) {
    Peripheral p = find(deviceId, onErrorCallback);
    if (p == null) return;
    if (!p.connected) {
      onErrorCallback.onError(new BleError("Device " + deviceId + " is not connected"));
      return;
    }
    onSuccessCallback.onSuccess(new Device(p.mtu));
  }

  public void requestConnectionPriorityForDevice(String deviceId, int connectionPriority, String transactionId,
      OnSuccessCallback<Device> onSuccessCallback, OnErrorCallback onErrorCallback) {
    Peripheral p = find(deviceId, onErrorCallback);
    if (p != null) onSuccessCallback.onSuccess(new Device(p.mtu));
  }

  public void requestMTUForDevice(String deviceId, int mtu, String transactionId,
      OnSuccessCallback<Device> onSuccessCallback, OnErrorCallback onErrorCallback) {
    Peripheral p = find(deviceId, onErrorCallback);
    if (p == null) return;
    p.mtu = Math.min(mtu, DEVICE_MAX_MTU);
    onSuccessCallback.onSuccess(new Device(p.mtu));
  }

  public void writeCharacteristicForDevice(String deviceId, String serviceUUID, String characteristicUUID,
      String valueBase64, boolean withResponse, String transactionId,
      OnSuccessCallback<Characteristic> onSuccessCallback, OnErrorCallback onErrorCallback) {
    Peripheral p = find(deviceId, onErrorCallback);
    if (p == null) return;
    byte[] value = Base64.getDecoder().decode(valueBase64);
    Characteristic written = new Characteristic(characteristicUUID, value);
    p.writes.add(written);
    if (characteristicUUID.equalsIgnoreCase(String.valueOf(p.controlUuid))) {
      int action = value.length > 0 ? value[0] & 0xFF : -1;
      if (action == 0x02 && value.length == 4) {
        p.baseAddress = ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
        p.imageBytes = 0;
        p.started = true;
      } else if (action == 0x07 && p.started) {
        p.started = false;
        indicateConfirmation(p);
      }
    } else if (p.started) {
      p.imageBytes += value.length;
    }
    onSuccessCallback.onSuccess(written);
  }

  public void monitorCharacteristicForDevice(String deviceId, String serviceUUID, String characteristicUUID,
      String transactionId, String subscriptionType, OnEventCallback<Characteristic> onEventCallback,
      OnErrorCallback onErrorCallback) {
    Peripheral p = find(deviceId, onErrorCallback);
    if (p == null) return;
    monitors.put(transactionId, new Monitor(p, characteristicUUID, onEventCallback));
  }

  private void indicateConfirmation(Peripheral p) {
    for (Monitor m : monitors.values()) {
      if (m.device == p && m.uuid.equalsIgnoreCase(String.valueOf(p.confirmUuid))) {
        m.onEvent.onEvent(new Characteristic(m.uuid, new byte[] {0x01}));
      }
    }
  }

  /**
   * Only drops the monitor kept under that id; the library cancels any pending operation with that
   * transaction id.
   */
  public void cancelTransaction(String transactionId) {
    monitors.remove(transactionId);
  }

  public void cancelDeviceConnection(String deviceId, OnSuccessCallback<Device> onSuccessCallback,
      OnErrorCallback onErrorCallback) {
    Peripheral p = find(deviceId, onErrorCallback);
    if (p == null) return;
    p.connected = false;
    onSuccessCallback.onSuccess(new Device(p.mtu));
  }
}
