/* Stand-in for the PackageList that React Native's autolinking generates: the autolinked packages, here the push module's. */
package com.facebook.react;

import com.tencent.qcloud.rntimpush.TencentCloudPushPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new TencentCloudPushPackage()));
  }
}
