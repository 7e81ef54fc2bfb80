/* Stand-in for Aliyun's one-tap phone login SDK (a sign-in service, not served): clicks on the login page. */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
  void onClick(String code, Context context, String jsonString);
}
