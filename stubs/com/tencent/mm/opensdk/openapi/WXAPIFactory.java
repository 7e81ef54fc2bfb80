/*
 * Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier). The API hands requests on to
 * the WeChat app when it is installed and the app id registered, and rebuilds WeChat's reply from
 * the intent WeChat opens the app with. It never answers by itself.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
  private static final String WECHAT_PACKAGE = "com.tencent.mm";

  private WXAPIFactory() {}

  public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
    return new WXApi(context.getApplicationContext());
  }

  private static final class WXApi implements IWXAPI {
    private final Context context;
    private String registeredAppId;

    WXApi(Context context) {
      this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
      registeredAppId = appId;
      return true;
    }

    @Override
    public boolean isWXAppInstalled() {
      try {
        context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
    }

    @Override
    public boolean sendReq(BaseReq req) {
      if (registeredAppId == null || !isWXAppInstalled()) {
        return false;
      }
      Bundle bundle = new Bundle();
      req.toBundle(bundle);
      Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE)
          .putExtras(bundle).putExtra("wx_app_id", registeredAppId)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
      Bundle extras = intent == null ? null : intent.getExtras();
      if (extras == null) {
        return false;
      }
      BaseResp resp;
      switch (extras.getInt(BaseResp.KEY_COMMAND_TYPE)) {
        case SendAuth.TYPE:
          resp = new SendAuth.Resp();
          break;
        case PayResp.TYPE:
          resp = new PayResp();
          break;
        default:
          return false;
      }
      resp.fromBundle(extras);
      handler.onResp(resp);
      return true;
    }
  }
}
