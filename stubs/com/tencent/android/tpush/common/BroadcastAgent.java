// Stand-in for the TPNS SDK's BroadcastAgent: broadcasts inside the app's own package.
package com.tencent.android.tpush.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class BroadcastAgent {
  private BroadcastAgent() {}

  public static void sendBroadcast(Context context, Intent intent) {
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    context.getApplicationContext().registerReceiver(receiver, filter, flags);
  }
}
