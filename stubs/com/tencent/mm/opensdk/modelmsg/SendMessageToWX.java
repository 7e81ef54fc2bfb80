/* Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier): a share request to a chat, the timeline or favorites. */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class SendMessageToWX {
  private SendMessageToWX() {}

  public static class Req extends BaseReq {
    public static final int WXSceneSession = 0;
    public static final int WXSceneTimeline = 1;
    public static final int WXSceneFavorite = 2;

    public WXMediaMessage message;
    public int scene;

    @Override
    public int getType() {
      return 2;
    }
  }
}
