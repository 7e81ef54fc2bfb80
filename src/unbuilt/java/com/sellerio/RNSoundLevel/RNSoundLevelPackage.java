/*
 * Hands React Native's host a new sound-level module, built against the given context on each
 * createNativeModules call.
 */
package com.sellerio.RNSoundLevel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * React package that registers RNSoundLevelModule as its only native module and provides no view
 * managers.
 */
public class RNSoundLevelPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNSoundLevelModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        // Collections.emptyList is shared and immutable, so callers cannot add to it.
        return Collections.emptyList();
    }
}
