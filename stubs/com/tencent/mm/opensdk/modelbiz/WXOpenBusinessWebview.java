/* Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier): a request to open a business web view. */
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.HashMap;

public final class WXOpenBusinessWebview {
  private WXOpenBusinessWebview() {}

  public static class Req extends BaseReq {
    public int businessType;
    public HashMap<String, String> queryInfo;

    @Override
    public int getType() {
      return 25;
    }
  }
}
