/* Stand-in for React Native's NativeModule: a module that JS reaches by its name, invalidated when its React instance goes. */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  default void invalidate() {}
}
