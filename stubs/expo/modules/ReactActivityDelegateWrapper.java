// Stand-in for Expo's ReactActivityDelegateWrapper: forwards every call to the delegate it wraps.
package expo.modules;

import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate mDelegate;

  /**
   * Ignores isNewArchitectureEnabled and, unlike Expo's wrapper, calls no module lifecycle
   * listeners.
   */
  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    mDelegate = delegate;
  }

  public ReactActivityDelegate getDelegate() {
    return mDelegate;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    mDelegate.onResume();
  }

  @Override
  public void onPause() {
    mDelegate.onPause();
  }

  @Override
  public void onDestroy() {
    mDelegate.onDestroy();
  }
}
