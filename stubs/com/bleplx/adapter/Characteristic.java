// Stand-in for react-native-ble-plx's Characteristic.
package com.bleplx.adapter;

/**
 * Keeps only a UUID and a value, while the library's Characteristic also carries its service and
 * device.
 */
public class Characteristic {
  private final String mUuid;
  private final byte[] mValue;

  public Characteristic(String uuid, byte[] value) {
    mUuid = uuid;
    mValue = value;
  }

  public String getUuid() {
    return mUuid;
  }

  public byte[] getValue() {
    return mValue;
  }
}
