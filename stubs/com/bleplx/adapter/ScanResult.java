// Stand-in for react-native-ble-plx's ScanResult.
package com.bleplx.adapter;

/**
 * Holds only the device id and name, with no RSSI or advertisement data as in the library.
 */
public class ScanResult {
  private final String mDeviceId;
  private final String mDeviceName;

  public ScanResult(String deviceId, String deviceName) {
    mDeviceId = deviceId;
    mDeviceName = deviceName;
  }

  public String getDeviceId() {
    return mDeviceId;
  }

  public String getDeviceName() {
    return mDeviceName;
  }
}
