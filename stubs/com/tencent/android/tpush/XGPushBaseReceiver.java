// Stand-in for the TPNS SDK's XGPushBaseReceiver: turns the SDK's broadcasts into callbacks.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    String title = intent.getStringExtra(PushServerStandIn.EXTRA_TITLE);
    String content = intent.getStringExtra(PushServerStandIn.EXTRA_CONTENT);
    // Only text messages and register, show and click feedback are dispatched here; unlike the
    // SDK, nothing in this stub ever calls the unregister, tag, account or attribute callbacks.
    if (PushServerStandIn.ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
      onTextMessage(context, new XGPushTextMessage(title, content, intent.getStringExtra(PushServerStandIn.EXTRA_CUSTOM)));
    } else if (PushServerStandIn.ACTION_FEEDBACK.equals(intent.getAction())) {
      String type = String.valueOf(intent.getStringExtra(PushServerStandIn.EXTRA_FEEDBACK));
      switch (type) {
        case PushServerStandIn.FEEDBACK_REGISTER:
          onRegisterResult(context, intent.getIntExtra(PushServerStandIn.EXTRA_CODE, -1),
              new XGPushRegisterResult(intent.getStringExtra(PushServerStandIn.EXTRA_TOKEN)));
          break;
        case PushServerStandIn.FEEDBACK_SHOW:
          onNotificationShowedResult(context, new XGPushShowedResult(title, content));
          break;
        case PushServerStandIn.FEEDBACK_CLICK:
          onNotificationClickedResult(context, new XGPushClickedResult(title));
          break;
        default:
          break;
      }
    }
  }

  public abstract void onRegisterResult(Context context, int code, XGPushRegisterResult message);

  public abstract void onUnregisterResult(Context context, int code);

  public abstract void onSetTagResult(Context context, int code, String tag);

  public abstract void onDeleteTagResult(Context context, int code, String tag);

  public abstract void onSetAccountResult(Context context, int code, String account);

  public abstract void onDeleteAccountResult(Context context, int code, String account);

  public abstract void onSetAttributeResult(Context context, int code, String attribute);

  public abstract void onQueryTagsResult(Context context, int code, String tags, String msg);

  public abstract void onDeleteAttributeResult(Context context, int code, String attribute);

  public abstract void onTextMessage(Context context, XGPushTextMessage message);

  public abstract void onNotificationClickedResult(Context context, XGPushClickedResult message);

  public abstract void onNotificationShowedResult(Context context, XGPushShowedResult message);
}
