/*
 * Process-wide singleton that drives a floating overlay window hosted by FloatingWindowService:
 * callers open, update and close it through this object, and results and user actions come back
 * through one registered Listener. Opening first checks the overlay permission, either letting the
 * listener approve a prompt through AssistantActivity or reporting failure, and otherwise starts
 * the service with aspect ratio and position extras. The service reports back through the
 * package-private hooks (setService, onStartService, onStopService, click and surface callbacks),
 * which forward to the listener when one is set. isRunning, mConfig, mExtraDataMap and mService
 * are shared state that onStopService and destroy reset together.
 */
package com.volcengine.VolcApiEngine.pip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.HashMap;
import java.util.Map;

public class FloatingWindowHelper implements IFloatingWindowHelper {

  private static final String TAG = "FloatingWindowHelper";
  private static final VolcLogger logger = VolcLogger.getInstance();
  /**
   * volatile so the double-checked locking in getInstance publishes a fully constructed instance
   * to other threads.
   */
  private static volatile FloatingWindowHelper sInstance;
  /**
   * Set true as soon as startService is requested, not when the service reports in, and cleared by
   * closeFloatingWindow, onStopService and destroy.
   */
  private boolean isRunning = false;
  /**
   * Only assigned through setService; while null, the surface, playback and progress calls do
   * nothing and both config updates return false.
   */
  private FloatingWindowService mService;
  private IFloatingWindowHelper.Listener mListener;
  private IFloatingWindowHelper.Config mConfig;
  private Map<String, Object> mExtraDataMap;

  private FloatingWindowHelper() {
    // 在构造函数或初始化时输出日志
    logger.debug("[PIP][%s] Created FloatingWindowHelper singleton instance", TAG);
  }

  public static FloatingWindowHelper getInstance() {
    if (sInstance == null) {
      synchronized (FloatingWindowHelper.class) {
        if (sInstance == null) {
          sInstance = new FloatingWindowHelper();
        }
      }
    }
    return sInstance;
  }

  private FloatingWindowService getService() {
    return mService;
  }

  /**
   * Either config being null counts as changed. Aspect ratios closer than 0.001 count as equal, so
   * 1.7778 against 1.778 (gap 0.0002) is unchanged, while any difference in x or y counts as a
   * change.
   */
  private boolean hasConfigChanged(IFloatingWindowHelper.Config config) {
    // 如果当前没有配置或新配置为空，认为配置已变更
    if (mConfig == null || config == null) {
      return true;
    }

    // 比较宽高比（精度0.001）
    if (Math.abs(mConfig.aspectRatio - config.aspectRatio) > 0.001f) {
      return true;
    }

    // 比较位置参数
    if (mConfig.x != config.x || mConfig.y != config.y) {
      return true;
    }

    return false;
  }

  /**
   * Returns true unconditionally, with no API level check.
   */
  public static boolean isPictureInPictureSupported() {
    return true;
  }

  /**
   * Clears isRunning right after stopService; the listener's close notice and the reset of config
   * and extra data come later through onStopService, not here.
   */
  @Override
  public void closeFloatingWindow(Context context) {
    if (!isRunning) {
      return;
    }

    Intent intent = new Intent(context, FloatingWindowService.class);
    context.stopService(intent);
    isRunning = false;
  }

  /**
   * Wipes all state including the listener, but sInstance keeps this same object, so getInstance
   * afterwards returns the cleared helper and a listener must be set again.
   */
  public void destroy() {
    mListener = null;
    mConfig = null;
    mExtraDataMap = null;
    isRunning = false;
    mService = null;
    logger.debug("[PIP][%s] Destroyed FloatingWindowHelper singleton instance", TAG);
  }

  @Override
  public IFloatingWindowHelper.Config getConfig() {
    return mConfig;
  }

  public SurfaceView getCurrentSurfaceView() {
    FloatingWindowService service = getService();
    if (service != null) {
      return service.getCurrentSurfaceView();
    }
    return null;
  }

  public IFloatingWindowHelper.Listener getEventListener() {
    return mListener;
  }

  @Override
  public Map<String, Object> getExtraData() {
    return mExtraDataMap;
  }

  @Override
  public boolean isOpen() {
    return isRunning;
  }

  void onClickFloatingWindow(Context context) {
    if (mListener != null) {
      mListener.onClickFloatingWindow(context);
    }
  }

  void onClickFloatingWindowCloseBtn(Context context) {
    if (mListener != null) {
      mListener.onClickFloatingWindowCloseBtn(context);
    }
  }

  void onClickFloatingWindowRestoreBtn(Context context) {
    if (mListener != null) {
      mListener.onClickFloatingWindowRestoreBtn(context);
    }
  }

  /**
   * Reports result 0 with the extra data stored by openFloatingWindow.
   */
  void onStartService() {
    if (mListener != null) {
      mListener.onOpenFloatingWindowResult(0, mExtraDataMap);
    }
  }

  /**
   * Resets config, extra data, running flag and service so the next openFloatingWindow takes the
   * closed-state path.
   */
  void onStopService() {
    if (mListener != null) {
      mListener.onCloseFloatingWindow(mExtraDataMap);
    }
    mConfig = null;
    mExtraDataMap = null;
    isRunning = false;
    mService = null;
  }

  /**
   * When already running, a changed config goes to updateConfig, which reports 0 and stores the
   * new extras on success, or 2 on failure; an unchanged config reports 3. When closed, a null
   * context or an aspect ratio of 0 or less reports 2. Otherwise config and extras are stored
   * before the permission check, so without permission the listener either approves a prompt or
   * gets 2, and the service is not started in that call.
   */
  @Override
  public void openFloatingWindow(
      Context context, IFloatingWindowHelper.Config config, Map<String, Object> extraDataMapMap) {
    if (isRunning) {
      // 更新配置
      if (hasConfigChanged(config)) {
        boolean configUpdated = updateConfig(config);
        if (mListener != null) {
          if (configUpdated) {
            mExtraDataMap = extraDataMapMap;
            mListener.onOpenFloatingWindowResult(0, extraDataMapMap);
          } else {
            mListener.onOpenFloatingWindowResult(2, extraDataMapMap);
          }
        }
      } else {
        // 如果到这里，说明已经打开了画中画模式，并且配置信息也没有更改
        if (mListener != null) {
          mListener.onOpenFloatingWindowResult(3, extraDataMapMap);
        }
      }
    } else {
      // 关闭状态下，开启画中画模式
      if (context == null || config.aspectRatio <= 0) {
        if (mListener != null) {
          mListener.onOpenFloatingWindowResult(2, extraDataMapMap);
        }
        return;
      }
      mConfig = config;
      mExtraDataMap = extraDataMapMap;
      if (!Settings.canDrawOverlays(context)) {
        if (mListener != null && mListener.onRequestOverlayPermission()) {
          requestOverlayPermission(context);
        } else {
          if (mListener != null) {
            mListener.onOpenFloatingWindowResult(2, extraDataMapMap);
          }
        }
      } else {
        // Passes the stored config as extras "aspect_ratio", "x_pos" and "y_pos"; isRunning goes
        // true here, while result 0 waits for onStartService.
        Intent intent = new Intent(context, FloatingWindowService.class);
        intent.putExtra("aspect_ratio", mConfig.aspectRatio);
        intent.putExtra("x_pos", mConfig.x);
        intent.putExtra("y_pos", mConfig.y);
        context.startService(intent);
        isRunning = true;
      }
    }
  }

  /**
   * A null context reports 2 with an error entry, and a permission already held reports 4 with
   * null extras. Otherwise AssistantActivity is launched, and a launch failure reports 1. Granting
   * the permission does not open the window; openFloatingWindow must be called again.
   */
  @Override
  public void requestOverlayPermission(Context context) {
    if (context == null) {
      logger.error("[PIP][%s] Context is null, cannot request overlay permission.", TAG);
      if (mListener != null) {
        Map<String, Object> extraData = new HashMap<>();
        extraData.put("error", "Context is null.");
        mListener.onOpenFloatingWindowResult(2, extraData);
      }
      return;
    }

    if (Settings.canDrawOverlays(context)) {
      if (mListener != null) {
        logger.info("[PIP][%s] Overlay permission already granted.", TAG);
        mListener.onOpenFloatingWindowResult(4, null);
      }
      return;
    }

    // 仅当需要显示界面时才启动 Activity
    try {
      Intent intent = new Intent(context, AssistantActivity.class);
      // A non-Activity context has no task to start the activity into, so NEW_TASK is added.
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    } catch (Exception e) {
      logger.error("[PIP][%s] Could not open overlay settings: %s", TAG, e.getMessage());
      if (mListener != null) {
        Map<String, Object> extraData = new HashMap<>();
        extraData.put("error", "Could not open overlay settings: " + e.getMessage());
        mListener.onOpenFloatingWindowResult(1, extraData);
      }
    }
  }

  @Override
  public void setEventListener(IFloatingWindowHelper.Listener listener) {
    mListener = listener;
  }

  void setService(FloatingWindowService service) {
    mService = service;
  }

  void setSurfaceView(SurfaceView view) {
    if (mListener != null) {
      logger.debug("[PIP][%s] setWindowView", TAG);
      mListener.onWindowViewUpdate(view);
    }
  }

  void triggerCustomBtnClickEvent(
      Context context, String btnId, Map<String, Object> extraDataMapMap) {
    if (mListener != null) {
      mListener.onCustomBtnClick(context, btnId, extraDataMapMap);
    }
  }

  /**
   * Re-sends the service's current SurfaceView to the listener; does nothing unless both a service
   * surface and a listener exist.
   */
  void triggerSurfaceConnection() {
    SurfaceView currentSurfaceView = getCurrentSurfaceView();
    if (currentSurfaceView != null && mListener != null) {
      logger.debug("[PIP][%s] Manually triggering surface connection", TAG);
      mListener.onWindowViewUpdate(currentSurfaceView);
    }
  }

  /**
   * Returns false for a ratio of 0 or less, when not running or without a service, or when the
   * service throws. Changes the ratio inside the existing mConfig object and keeps x and y. That
   * object is the one the caller passed in, so the caller's Config sees the new value.
   */
  public boolean updateConfig(float aspectRatio) {
    // 验证宽高比参数
    if (aspectRatio <= 0) {
      logger.error("[PIP][%s] updateConfig: Invalid aspect ratio: %f", TAG, aspectRatio);
      return false;
    }

    // 确保服务正在运行
    if (!isRunning || mService == null) {
      logger.error("[PIP][%s] updateConfig: Floating window is not running", TAG);
      return false;
    }

    try {
      // 更新内部配置对象
      if (mConfig != null) {
        mConfig.aspectRatio = aspectRatio;
      }

      // 直接调用服务的方法更新窗口
      mService.updateWindowConfig(aspectRatio);

      logger.debug(
          "[PIP][%s] Aspect ratio updated successfully: aspectRatio=%f", TAG, aspectRatio);
      return true;
    } catch (Exception e) {
      logger.error("[PIP][%s] Error updating aspect ratio: %s", TAG, e.getMessage());
      return false;
    }
  }

  public void updatePlaybackState(boolean isPlaying) {
    FloatingWindowService service = getService();
    if (service != null) {
      service.updatePlaybackState(isPlaying);
    }
  }

  public void updateProgress(int currentPosition, int totalDuration) {
    FloatingWindowService service = getService();
    if (service != null) {
      service.updateProgress(currentPosition, totalDuration);
    }
  }

  /**
   * Unlike the float-only overload, this replaces mConfig with the given object and sends ratio
   * and position to the service. mConfig is replaced before the service call, so it keeps the new
   * config even if that call throws and false is returned.
   */
  @Override
  public boolean updateConfig(IFloatingWindowHelper.Config config) {
    // 验证配置参数
    if (config == null || config.aspectRatio <= 0) {
      logger.error("[PIP][%s] updateConfig: Invalid config parameters", TAG);
      return false;
    }

    // 确保服务正在运行
    if (!isRunning || mService == null) {
      logger.error("[PIP][%s] updateConfig: Floating window is not running", TAG);
      return false;
    }

    try {
      // 更新内部配置
      mConfig = config;

      // 调用服务的方法更新窗口配置
      mService.updateWindowConfig(config.aspectRatio, config.x, config.y);

      logger.debug(
          "[PIP][%s] Config updated successfully: aspectRatio=%f, x=%d, y=%d",
          TAG, config.aspectRatio, config.x, config.y);
      return true;
    } catch (Exception e) {
      logger.error("[PIP][%s] Error updating config: %s", TAG, e.getMessage());
      return false;
    }
  }

  /**
   * Wraps the values in a fresh Config, so unlike the float-only overload it never mutates the
   * previously stored object.
   */
  public boolean updateConfig(float aspectRatio, int x, int y) {
    // 创建配置对象并调用现有方法
    IFloatingWindowHelper.Config config = new IFloatingWindowHelper.Config();
    config.aspectRatio = aspectRatio;
    config.x = x;
    config.y = y;
    return updateConfig(config);
  }

  /**
   * Short-lived Activity that opens the system overlay permission screen. On return it reports 4
   * if the permission is now held or 2 if not, then finishes.
   */
  public static class AssistantActivity extends Activity {
    private Listener mListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // requestCode and resultCode are ignored; the permission is checked again directly.
      if (!Settings.canDrawOverlays(this)) {
        if (mListener != null) {
          mListener.onOpenFloatingWindowResult(2, null);
        }
      } else {
        if (mListener != null) {
          mListener.onOpenFloatingWindowResult(4, null);
        }
      }
      finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The listener is captured once at creation, so a listener set later is not seen by this
      // activity.
      mListener = FloatingWindowHelper.getInstance().getEventListener();

      // Only builds before O attach a package: URI that points the settings screen at this app.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        startActivityForResult(intent, 1001);
      } else {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 1001);
      }
    }
  }
}
