/* Stand-in for Firebase Performance (not served here): no traces are collected, so the connection is returned as it is. */
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
  private FirebasePerfUrlConnection() {}

  public static Object instrument(Object connection) {
    return connection;
  }
}
