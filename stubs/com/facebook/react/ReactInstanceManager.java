// Stand-in for React Native's ReactInstanceManager: creates the context and its native modules
// when the activity is created (no JS engine), and forwards the host lifecycle to them.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  /**
   * Builds the context and each package's modules synchronously on the first host creation, with
   * no JS bundle; React Native creates its context in the background after loading the bundle.
   */
  void onHostCreate(Activity activity) {
    if (mCurrentReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(mApplication);
      context.onHostResume(activity);
      List<NativeModule> modules = new ArrayList<>();
      for (ReactPackage reactPackage : mPackages) {
        modules.addAll(reactPackage.createNativeModules(context));
      }
      context.setNativeModules(modules);
      for (NativeModule module : modules) {
        Log.i("ReactNative", "initialize native module " + module.getName());
        module.initialize();
      }
      mCurrentReactContext = context;
    }
  }

  void onHostResume(Activity activity) {
    if (mCurrentReactContext != null) mCurrentReactContext.onHostResume(activity);
  }

  void onHostPause() {
    if (mCurrentReactContext != null) mCurrentReactContext.onHostPause();
  }

  /**
   * Destroys the context and drops it, so a later onHostCreate builds fresh modules; React
   * Native's manager keeps its context until the manager itself is destroyed.
   */
  void onHostDestroy() {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.destroy();
      mCurrentReactContext = null;
    }
  }
}
