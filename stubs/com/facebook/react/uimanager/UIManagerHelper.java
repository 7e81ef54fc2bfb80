/*
 * Stand-in for React Native's UIManagerHelper. React Native sets a view's id to its react tag, so
 * the UI manager finds a view by that id in the current activity's window.
 */
package com.facebook.react.uimanager;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;

public final class UIManagerHelper {
  private UIManagerHelper() {}

  public static UIManager getUIManagerForReactTag(ReactContext context, int reactTag) {
    return tag -> {
      Activity activity = context.getCurrentActivity();
      return activity == null ? null : activity.getWindow().getDecorView().findViewById(tag);
    };
  }
}
