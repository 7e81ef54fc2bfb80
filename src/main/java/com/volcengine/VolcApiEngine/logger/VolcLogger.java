/*
 * Writes the engine's messages to the Android log; each message is a String.format pattern with
 * its arguments.
 */
package com.volcengine.VolcApiEngine.logger;

import android.util.Log;

public final class VolcLogger {
  private static final String TAG = "VolcApiEngine";
  private static final VolcLogger INSTANCE = new VolcLogger();

  private VolcLogger() {}

  public static VolcLogger getInstance() {
    return INSTANCE;
  }

  public void debug(String format, Object... args) {
    Log.d(TAG, String.format(format, args));
  }

  public void info(String format, Object... args) {
    Log.i(TAG, String.format(format, args));
  }

  public void warn(String format, Object... args) {
    Log.w(TAG, String.format(format, args));
  }

  public void error(String format, Object... args) {
    Log.e(TAG, String.format(format, args));
  }
}
