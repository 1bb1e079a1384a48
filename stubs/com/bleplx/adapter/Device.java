// Stand-in for react-native-ble-plx's Device.
package com.bleplx.adapter;

/**
 * Carries only an MTU, without id or name.
 */
public class Device {
  private final Integer mMtu;

  public Device(Integer mtu) {
    mMtu = mtu;
  }

  public Integer getMtu() {
    return mMtu;
  }
}
