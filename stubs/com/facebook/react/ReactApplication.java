// Stand-in for React Native's ReactApplication (the runtime needs JNI and a JS engine).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
