/* Stand-in for react-native-bootsplash (npm only): its splash view is drawn by the JS side, which is not here. */
package com.zoontek.rnbootsplash;

import android.app.Activity;

public final class RNBootSplash {
  private RNBootSplash() {}

  public static void init(Activity activity, int themeResId) {}
}
