// Stand-in for the TPNS SDK's XGPushShowedResult.
package com.tencent.android.tpush;

/**
 * Carries only title and content, fewer fields than the SDK's class.
 */
public class XGPushShowedResult {
  private final String mTitle;
  private final String mContent;

  public XGPushShowedResult(String title, String content) {
    mTitle = title;
    mContent = content;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getContent() {
    return mContent;
  }
}
