// Stand-in for the TPNS SDK's XGPushClickedResult.
package com.tencent.android.tpush;

public class XGPushClickedResult {
  private final String mTitle;

  public XGPushClickedResult(String title) {
    mTitle = title;
  }

  public String getTitle() {
    return mTitle;
  }
}
