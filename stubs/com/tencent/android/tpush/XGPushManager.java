// Stand-in for the TPNS SDK's XGPushManager: notification channels and registration, which goes to
// the push server's stand-in through the SDK's PushClientResponHandler.
package com.tencent.android.tpush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import com.tencent.android.tpush.common.PushClientResponHandler;

public final class XGPushManager {
  private XGPushManager() {}

  public static void createNotificationChannel(Context context, String channelId, String channelName,
      boolean enableVibration, boolean enableLights, boolean enableSound, Uri soundUri) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
    channel.enableVibration(enableVibration);
    channel.enableLights(enableLights);
    if (!enableSound) channel.setSound(null, null);
    else if (soundUri != null) channel.setSound(soundUri, null);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  public static void registerPush(Context context, final XGIOperateCallback callback) {
    // Registers with a local in-app server started here, whereas the SDK registers with the TPNS
    // push service over the network.
    PushServerStandIn.start(context);
    Intent request = new Intent(PushServerStandIn.ACTION_REGISTER)
        .putExtra(PushServerStandIn.EXTRA_ACCESS_ID, XGPushConfig.getAccessId())
        .putExtra(PushServerStandIn.EXTRA_ACCESS_KEY, XGPushConfig.getAccessKey());
    PushClientResponHandler.getInstance().sendRequest(context, request, new PushClientResponHandler.ResultCallback() {
      @Override
      public void onResult(Context c, Intent reply) {
        int code = reply.getIntExtra(PushServerStandIn.EXTRA_CODE, -1);
        if (code == 0) {
          callback.onSuccess(reply.getStringExtra(PushServerStandIn.EXTRA_TOKEN), 0);
        } else {
          callback.onFail(null, code, reply.getStringExtra(PushServerStandIn.EXTRA_MSG));
        }
      }

      @Override
      public void onTimeout(Context c, Intent intent) {
        callback.onFail(null, PushServerStandIn.CODE_TIMEOUT, "register timeout");
      }
    });
  }
}
