/* Stand-in for Aliyun's one-tap phone login SDK (a sign-in service, not served): a result, read from its JSON by fastjson. */
package com.mobile.auth.gatewayauth.model;

public class TokenRet {
  public String code;
  public String msg;
  public String token;
  public String requestId;
}
