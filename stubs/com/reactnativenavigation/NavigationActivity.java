/*
 * Stand-in for react-native-navigation's NavigationActivity (npm only): the activity that hosts
 * React Native's screens. On resume it makes itself the React context's current activity, and it
 * stops being that when destroyed.
 */
package com.reactnativenavigation;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactApplication;

public class NavigationActivity extends AppCompatActivity {
  @Override
  protected void onResume() {
    super.onResume();
    ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().onHostResume(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().onHostDestroy(this);
  }
}
