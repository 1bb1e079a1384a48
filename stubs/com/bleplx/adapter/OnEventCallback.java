// Stand-in for react-native-ble-plx's OnEventCallback.
package com.bleplx.adapter;

public interface OnEventCallback<T> {
  void onEvent(T data);
}
