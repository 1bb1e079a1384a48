// Stand-in for react-native-ble-plx's BleError.
package com.bleplx.adapter.errors;

/**
 * Keeps only a reason, with no error code.
 */
public class BleError {
  private final String mReason;

  public BleError(String reason) {
    mReason = reason;
  }

  @Override
  public String toString() {
    return "BleError: " + mReason;
  }
}
