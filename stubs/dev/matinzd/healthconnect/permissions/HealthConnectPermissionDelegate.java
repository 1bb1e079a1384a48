// Stand-in for react-native-health-connect's HealthConnectPermissionDelegate: keeps the activity
// that will launch Health Connect's permission screen.
package dev.matinzd.healthconnect.permissions;

import android.app.Activity;

public final class HealthConnectPermissionDelegate {
  private static Activity sActivity;

  private HealthConnectPermissionDelegate() {}

  public static void setPermissionDelegate(Activity activity) {
    sActivity = activity;
  }

  public static Activity getActivity() {
    return sActivity;
  }
}
