/* Stand-in for the Alipay SDK (a billing service): no payment is made, every order answers unpaid (user canceled). */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  public PayTask(Activity activity) {}

  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "6001");
    result.put("memo", "Payment canceled");
    result.put("result", "");
    return result;
  }
}
