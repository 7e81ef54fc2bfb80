/*
 * Stand-in for Aliyun's one-tap phone login SDK (a sign-in service, not served). Sign-in is not
 * rebuilt: the carrier's network is never available here, so environment checks and token requests
 * answer the listener with a failure.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
  public static final String CODE_ENV_UNAVAILABLE = "600024";
  public static final String CODE_TOKEN_FAILED = "600011";

  private final TokenResultListener listener;

  private PhoneNumberAuthHelper(TokenResultListener listener) {
    this.listener = listener;
  }

  public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    return new PhoneNumberAuthHelper(listener);
  }

  public void setAuthSDKInfo(String secretInfo) {}

  public void checkEnvAvailable(int type) {
    fail(CODE_ENV_UNAVAILABLE, "Phone number login is not available on this network");
  }

  public void getLoginToken(Context context, int timeout) {
    fail(CODE_TOKEN_FAILED, "Failed to get the login token");
  }

  public void quitLoginPage() {}

  public void setAuthUIConfig(AuthUIConfig config) {}

  public void setUIClickListener(AuthUIControlClickListener listener) {}

  public void closeAuthPageReturnBack(boolean closeOnBack) {}

  public void setAuthPageUseDayLight(boolean useDayLight) {}

  public void keepAuthPageLandscapeFullSreen(boolean keepFullScreen) {}

  private void fail(String code, String msg) {
    try {
      listener.onTokenFailed(new JSONObject().put("code", code).put("msg", msg).toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
