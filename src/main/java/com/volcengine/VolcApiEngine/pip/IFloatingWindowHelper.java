/*
 * The floating video window as callers see it: open, update and close it, and hear back through a
 * Listener. Result codes: 0 opened or updated, 1 the permission screen could not open, 2 failed,
 * 3 already open with the same config, 4 the overlay permission is held.
 */
package com.volcengine.VolcApiEngine.pip;

import android.content.Context;
import android.view.SurfaceView;

import java.util.Map;

public interface IFloatingWindowHelper {

  void closeFloatingWindow(Context context);

  Config getConfig();

  Map<String, Object> getExtraData();

  boolean isOpen();

  void openFloatingWindow(Context context, Config config, Map<String, Object> extraData);

  void requestOverlayPermission(Context context);

  void setEventListener(Listener listener);

  boolean updateConfig(Config config);

  /** Window shape (width / height) and top-left position in pixels. */
  class Config {
    public float aspectRatio;
    public int x;
    public int y;
  }

  interface Listener {
    void onOpenFloatingWindowResult(int result, Map<String, Object> extraData);

    void onCloseFloatingWindow(Map<String, Object> extraData);

    /** Returns true to let the helper open the overlay permission screen. */
    boolean onRequestOverlayPermission();

    void onWindowViewUpdate(SurfaceView surfaceView);

    void onClickFloatingWindow(Context context);

    void onClickFloatingWindowCloseBtn(Context context);

    void onClickFloatingWindowRestoreBtn(Context context);

    void onCustomBtnClick(Context context, String btnId, Map<String, Object> extraData);
  }
}
