/* Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier): WeChat's reply, carried in an intent's extras. */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
  public static final String KEY_COMMAND_TYPE = "wx_command_type";
  private static final String KEY_ERR_CODE = "wx_err_code";
  private static final String KEY_ERR_STR = "wx_err_str";

  public int errCode;
  public String errStr;
  public abstract int getType();

  public void toBundle(Bundle bundle) {
    bundle.putInt(KEY_COMMAND_TYPE, getType());
    bundle.putInt(KEY_ERR_CODE, errCode);
    bundle.putString(KEY_ERR_STR, errStr);
  }

  public void fromBundle(Bundle bundle) {
    errCode = bundle.getInt(KEY_ERR_CODE);
    errStr = bundle.getString(KEY_ERR_STR);
  }

  public interface ErrCode {
    int ERR_OK = 0;
    int ERR_COMM = -1;
    int ERR_USER_CANCEL = -2;
  }
}
