/*
 * Stand-in for React Native's ReactContext. It keeps what the host does: the native modules it
 * created, the current activity (set by onHostResume, cleared by onHostDestroy), and the events
 * native code emits to JS, which go to the listeners that the JS side added.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
  private final Map<Class<?>, NativeModule> nativeModules = new ConcurrentHashMap<>();
  private final List<BiConsumer<String, Object>> jsEventListeners = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter =
      (eventName, data) -> {
        for (BiConsumer<String, Object> listener : jsEventListeners) {
          listener.accept(eventName, data);
        }
      };
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getClass(), module);
    }
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    return moduleClass.cast(nativeModules.get(moduleClass));
  }

  /** JS side: DeviceEventEmitter.addListener for every event name. */
  public void addJSEventListener(BiConsumer<String, Object> listener) {
    jsEventListeners.add(listener);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(deviceEventEmitter);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }
}
