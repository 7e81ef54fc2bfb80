/* Stand-in for Aliyun's one-tap phone login SDK (a sign-in service, not served): receives the SDK's results as JSON. */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String result);

  void onTokenFailed(String result);
}
