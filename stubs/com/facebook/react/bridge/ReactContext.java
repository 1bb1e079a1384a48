// Stand-in for React Native's ReactContext: holds the native modules, the current activity and the
// lifecycle listeners. It also stands in for JS: every event emitted to JS is logged and kept.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArrayList<LifecycleEventListener> mListeners = new CopyOnWriteArrayList<>();
  private final List<Map.Entry<String, Object>> mEvents = new CopyOnWriteArrayList<>();
  private final RCTDeviceEventEmitter mEmitter = (eventName, data) -> {
    Log.i("ReactNativeJS", "event " + eventName + " " + data);
    mEvents.add(new AbstractMap.SimpleEntry<>(eventName, data));
  };
  private List<NativeModule> mModules = new ArrayList<>();
  private Activity mCurrentActivity;
  private boolean mActive = true;

  public ReactContext(Context base) {
    super(base);
  }

  public void setNativeModules(List<NativeModule> modules) {
    mModules = modules;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : mModules) {
      if (moduleClass.isInstance(module)) return moduleClass.cast(module);
    }
    return null;
  }

  public List<NativeModule> getNativeModules() {
    return mModules;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mEmitter);
  }

  /** The events emitted to JS so far, in order: name and data. */
  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return mEvents;
  }

  public boolean hasActiveReactInstance() {
    return mActive;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    mListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
    for (LifecycleEventListener listener : mListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : mListeners) listener.onHostPause();
  }

  /** Host teardown: listeners hear onHostDestroy, then every module is invalidated. */
  public void destroy() {
    for (LifecycleEventListener listener : mListeners) listener.onHostDestroy();
    for (NativeModule module : mModules) module.invalidate();
    mCurrentActivity = null;
    mActive = false;
  }
}
