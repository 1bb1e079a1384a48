// Stand-in for react-native-ble-plx's ConnectionState.
package com.bleplx.adapter;

public enum ConnectionState {
  CONNECTING, CONNECTED
}
