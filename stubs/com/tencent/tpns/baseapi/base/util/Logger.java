// Stand-in for the TPNS SDK's Logger: writes to logcat.
package com.tencent.tpns.baseapi.base.util;

import android.util.Log;

public final class Logger {
  private Logger() {}

  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void w(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void e(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }
}
