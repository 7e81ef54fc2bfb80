/* Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier): a request to WeChat. */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
  public abstract int getType();

  public void toBundle(Bundle bundle) {
    bundle.putInt(BaseResp.KEY_COMMAND_TYPE, getType());
  }
}
