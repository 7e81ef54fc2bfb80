/* Stand-in for react-native-update (npm only): no downloaded bundle here, so null makes React Native load the bundled assets. */
package cn.reactnative.modules.update;

import android.content.Context;

public final class UpdateContext {
  private UpdateContext() {}

  public static String getBundleUrl(Context context) {
    return null;
  }
}
