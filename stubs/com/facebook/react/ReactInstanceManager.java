/*
 * Stand-in for React Native's ReactInstanceManager. The JS runtime is not here; what the host does
 * at start is kept: one ReactApplicationContext for the application, holding the native modules of
 * the host's packages.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ReactInstanceManager {
  private final ReactNativeHost host;
  private ReactApplicationContext currentReactContext;

  ReactInstanceManager(ReactNativeHost host) {
    this.host = host;
  }

  public synchronized ReactContext getCurrentReactContext() {
    if (currentReactContext == null) {
      currentReactContext = new ReactApplicationContext(host.getApplication());
      for (ReactPackage reactPackage : host.getPackages()) {
        currentReactContext.addNativeModules(reactPackage.createNativeModules(currentReactContext));
      }
    }
    return currentReactContext;
  }
}
