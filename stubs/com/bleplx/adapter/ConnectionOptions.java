// Stand-in for react-native-ble-plx's ConnectionOptions.
package com.bleplx.adapter;

public class ConnectionOptions {
  /**
   * Keeps none of its arguments, unlike the library's class, which stores them.
   */
  public ConnectionOptions(Boolean autoConnect, int requestMTU, RefreshGattMoment refreshGattMoment,
      Long timeoutInMillis, int connectionPriority) {}
}
