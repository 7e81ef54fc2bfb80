/* Stand-in for React Native's Promise: how a native method settles the JS promise (JS's side implements it). */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);

  void reject(String code, String message, Throwable throwable);
}
