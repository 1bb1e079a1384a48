// Stand-in for react-native-ble-plx's OnSuccessCallback.
package com.bleplx.adapter;

public interface OnSuccessCallback<T> {
  void onSuccess(T data);
}
