// Stand-in for the TPNS SDK's XGApiConfig: the push server's cluster suffix.
package com.tencent.tpns.baseapi;

import android.content.Context;

public final class XGApiConfig {
  private static volatile String sServerSuffix = "";

  private XGApiConfig() {}

  public static void setServerSuffix(Context context, String suffix) {
    sServerSuffix = suffix;
  }
}
