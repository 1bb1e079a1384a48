// Stand-in for react-native-ble-plx's native module: it owns the BLE adapter in a private field.
package com.bleplx;

import com.bleplx.adapter.BleAdapter;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class BlePlxModule extends ReactContextBaseJavaModule {
  private final BleAdapter bleAdapter = new BleAdapter();

  public BlePlxModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "BlePlx";
  }
}
