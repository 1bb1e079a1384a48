// Stand-in for React Native's Promise: settles once (later calls are ignored, as in React Native)
// and keeps its result for the JS side to read.
package com.facebook.react.bridge;

import android.util.Log;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Promise {
  private final CountDownLatch mSettled = new CountDownLatch(1);
  private volatile Object mValue;
  private volatile String mErrorCode;
  private volatile String mErrorMessage;

  public void resolve(Object value) {
    synchronized (this) {
      if (mSettled.getCount() == 0) return;
      mValue = value;
      mSettled.countDown();
    }
    Log.i("ReactNativeJS", "promise resolved: " + value);
  }

  public void reject(String code, String message) {
    reject(code, message, null);
  }

  public void reject(String code, Throwable throwable) {
    reject(code, throwable.getMessage(), throwable);
  }

  public void reject(String code, String message, Throwable throwable) {
    synchronized (this) {
      if (mSettled.getCount() == 0) return;
      mErrorCode = code;
      mErrorMessage = message;
      mSettled.countDown();
    }
    Log.i("ReactNativeJS", "promise rejected: " + code + " " + message);
  }

  /** Waits up to timeoutMs for the promise to settle; true once it has. */
  public boolean await(long timeoutMs) throws InterruptedException {
    return mSettled.await(timeoutMs, TimeUnit.MILLISECONDS);
  }

  public boolean isSettled() {
    return mSettled.getCount() == 0;
  }

  public Object getValue() {
    return mValue;
  }

  public String getErrorCode() {
    return mErrorCode;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }
}
