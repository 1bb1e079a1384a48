// Stand-in for react-native-ble-plx's ConnectionOptions.
package com.bleplx.adapter;

public class ConnectionOptions {
  private final int mRequestMtu;

  public ConnectionOptions(Boolean autoConnect, int requestMTU, RefreshGattMoment refreshGattMoment,
      Long timeoutInMillis, int connectionPriority) {
    mRequestMtu = requestMTU;
  }

  public int getRequestMTU() {
    return mRequestMtu;
  }
}
