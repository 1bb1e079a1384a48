// Stand-in for react-native-wechat-lib's WeChatModule and the WeChat sign-in service behind it:
// keeps each callback intent handed to it.
package com.theweflex.react;

import android.content.Intent;
import android.util.Log;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WeChatModule {
  public static final List<Intent> handledIntents = new CopyOnWriteArrayList<>();

  private WeChatModule() {}

  public static void handleIntent(Intent intent) {
    Log.i("WeChatModule", "handleIntent " + intent);
    handledIntents.add(intent);
  }
}
