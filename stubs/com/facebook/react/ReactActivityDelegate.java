// Stand-in for React Native's ReactActivityDelegate: ties the activity lifecycle to the host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  /**
   * Only starts the instance manager and logs; React Native's delegate also creates a root view
   * running the main component and sets it as the content view.
   */
  public void onCreate(Bundle savedInstanceState) {
    getReactNativeHost().getReactInstanceManager().onHostCreate(mActivity);
    Log.i("ReactNative", "Running \"" + getMainComponentName() + "\" (no JS engine on the JVM)");
  }

  public void onResume() {
    getReactNativeHost().getReactInstanceManager().onHostResume(mActivity);
  }

  public void onPause() {
    getReactNativeHost().getReactInstanceManager().onHostPause();
  }

  public void onDestroy() {
    getReactNativeHost().getReactInstanceManager().onHostDestroy();
  }
}
