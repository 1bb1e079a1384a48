// Stand-in for react-native-ble-plx's OnErrorCallback.
package com.bleplx.adapter;

import com.bleplx.adapter.errors.BleError;

public interface OnErrorCallback {
  void onError(BleError error);
}
