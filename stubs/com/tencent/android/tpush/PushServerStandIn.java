// Stand-in for the TPNS push service and push server, which cannot be had here. It answers
// registration requests (a token made from the access id, the access key and the app's package;
// an empty key or a non-positive id is refused) and delivers messages and notification feedback to
// the app's XGPushBaseReceiver as the SDK would.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import com.tencent.android.tpush.common.BroadcastAgent;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class PushServerStandIn {
  public static final String ACTION_REGISTER = "com.tencent.android.xg.vip.action.REGISTER.V4";
  public static final String ACTION_REGISTER_RESULT = "com.tencent.android.xg.vip.action.REGISTER.RESULT.V4";
  public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
  public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";
  static final String EXTRA_ACCESS_ID = "accessId";
  static final String EXTRA_ACCESS_KEY = "accessKey";
  static final String EXTRA_CODE = "code";
  static final String EXTRA_MSG = "msg";
  static final String EXTRA_TOKEN = "token";
  static final String EXTRA_TITLE = "title";
  static final String EXTRA_CONTENT = "content";
  static final String EXTRA_CUSTOM = "customContent";
  static final String EXTRA_FEEDBACK = "feedbackType";
  static final String FEEDBACK_REGISTER = "register";
  static final String FEEDBACK_SHOW = "show";
  static final String FEEDBACK_CLICK = "click";
  public static final int CODE_INVALID_KEY = 10004;
  static final int CODE_TIMEOUT = 10008;

  private static Context sStartedFor;

  private PushServerStandIn() {}

  static synchronized void start(Context context) {
    if (sStartedFor == context.getApplicationContext()) return;
    BroadcastAgent.registerReceiver(context, new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent request) {
        answerRegister(c.getApplicationContext(), request);
      }
    }, new IntentFilter(ACTION_REGISTER), Context.RECEIVER_NOT_EXPORTED);
    sStartedFor = context.getApplicationContext();
  }

  private static void answerRegister(Context context, Intent request) {
    long accessId = request.getLongExtra(EXTRA_ACCESS_ID, 0L);
    String accessKey = request.getStringExtra(EXTRA_ACCESS_KEY);
    Intent reply = new Intent(ACTION_REGISTER_RESULT)
        .putExtra("bcRequestId", request.getLongExtra("bcRequestId", -1L));
    String token = null;
    // Only a non-positive id or a missing or empty key is refused; any other pair succeeds,
    // whereas the real push server rejects credentials it does not know.
    if (accessId <= 0 || accessKey == null || accessKey.isEmpty()) {
      reply.putExtra(EXTRA_CODE, CODE_INVALID_KEY).putExtra(EXTRA_MSG, "invalid accessId or accessKey");
    } else {
      // The token is derived locally with SHA-1, so the same id, key and package always give the
      // same 40-hex-digit token; the real service issues its own tokens.
      token = sha1(accessId + ":" + accessKey + ":" + context.getPackageName());
      reply.putExtra(EXTRA_CODE, 0).putExtra(EXTRA_TOKEN, token);
    }
    Log.i("PushServerStandIn", "register accessId=" + accessId + " -> " + reply.getIntExtra(EXTRA_CODE, -1));
    BroadcastAgent.sendBroadcast(context, reply);
    BroadcastAgent.sendBroadcast(context, new Intent(ACTION_FEEDBACK).putExtra(EXTRA_FEEDBACK, FEEDBACK_REGISTER)
        .putExtra(EXTRA_CODE, reply.getIntExtra(EXTRA_CODE, -1)).putExtra(EXTRA_TOKEN, token));
  }

  /** Pushes a text (pass-through) message to the app. */
  public static void pushTextMessage(Context context, String title, String content, String customContent) {
    BroadcastAgent.sendBroadcast(context, new Intent(ACTION_PUSH_MESSAGE)
        .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_CONTENT, content).putExtra(EXTRA_CUSTOM, customContent));
  }

  /** Tells the app that the SDK showed a notification. */
  public static void notificationShown(Context context, String title, String content) {
    BroadcastAgent.sendBroadcast(context, new Intent(ACTION_FEEDBACK).putExtra(EXTRA_FEEDBACK, FEEDBACK_SHOW)
        .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_CONTENT, content));
  }

  private static String sha1(String text) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
