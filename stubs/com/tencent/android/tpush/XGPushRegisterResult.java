// Stand-in for the TPNS SDK's XGPushRegisterResult.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
  private final String mToken;

  public XGPushRegisterResult(String token) {
    mToken = token;
  }

  public String getToken() {
    return mToken;
  }
}
