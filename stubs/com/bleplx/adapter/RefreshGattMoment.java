// Stand-in for react-native-ble-plx's RefreshGattMoment.
package com.bleplx.adapter;

public enum RefreshGattMoment {
  ON_CONNECTED
}
