// Stand-in for react-native-ble-plx's Device.
package com.bleplx.adapter;

public class Device {
  private final String mId;
  private final Integer mMtu;

  public Device(String id, Integer mtu) {
    mId = id;
    mMtu = mtu;
  }

  public String getId() {
    return mId;
  }

  public Integer getMtu() {
    return mMtu;
  }
}
