/* Stand-in for Tencent Cloud's React Native push module (npm only): the instance the host created, keeping the push ext info for JS. */
package com.tencent.qcloud.rntimpush;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class TencentCloudPushModule extends ReactContextBaseJavaModule {
  public static TencentCloudPushModule instance;
  private String extInfo;

  public TencentCloudPushModule(ReactApplicationContext reactContext) {
    super(reactContext);
    instance = this;
  }

  @Override
  public String getName() {
    return "TencentCloudPush";
  }

  public void storeExtInfo(String extInfo) {
    this.extInfo = extInfo;
  }

  public String getExtInfo() {
    return extInfo;
  }
}
