/* Stand-in for React Native's DisplayMetricsHolder: keeps the window's display metrics for React views. */
package com.facebook.react.uimanager;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayMetricsHolder {
  private static DisplayMetrics windowDisplayMetrics;

  private DisplayMetricsHolder() {}

  public static void initDisplayMetricsIfNotInitialized(Context context) {
    if (windowDisplayMetrics == null) {
      windowDisplayMetrics = new DisplayMetrics();
      windowDisplayMetrics.setTo(context.getResources().getDisplayMetrics());
    }
  }
}
