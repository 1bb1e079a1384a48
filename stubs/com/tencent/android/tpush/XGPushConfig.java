// Stand-in for the TPNS SDK's XGPushConfig: the app's registration settings.
package com.tencent.android.tpush;

import android.content.Context;

public final class XGPushConfig {
  private static volatile long sAccessId;
  private static volatile String sAccessKey = "";
  private static volatile boolean sDebug;
  private static volatile boolean sNotificationShowEnable = true;

  private XGPushConfig() {}

  public static void setAccessId(Context context, long accessId) {
    sAccessId = accessId;
  }

  public static void setAccessKey(Context context, String accessKey) {
    sAccessKey = accessKey;
  }

  public static void enableDebug(Context context, boolean debug) {
    // Only stored here and never read, unlike the SDK, which turns on its debug logging.
    sDebug = debug;
  }

  public static void setNotificationShowEnable(Context context, boolean enable) {
    sNotificationShowEnable = enable;
  }

  static long getAccessId() {
    return sAccessId;
  }

  static String getAccessKey() {
    return sAccessKey;
  }
}
