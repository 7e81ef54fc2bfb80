/*
 * Runs a floating video window as a screen overlay that the user can drag and pinch to resize,
 * sized from a video aspect ratio and kept inside fixed screen margins. onStartCommand reads the
 * position and ratio extras, initUI adds the overlay view and wires its buttons, and the resulting
 * SurfaceView is handed to FloatingWindowHelper. The helper is also told about service start and
 * stop, taps and button clicks. The public update methods post their work to a main-looper
 * Handler, which also runs the auto-hide timer of the control overlay. An inner touch listener
 * drags, zooms, resizes on double tap and snaps the window to an edge, each time by rewriting the
 * shared mLayoutParams and calling updateViewLayout.
 */
package com.volcengine.VolcApiEngine.pip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.volcengine.VolcApiEngine.ResourceIds;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.List;

public class FloatingWindowService extends Service {
  private static final String TAG = "FloatingWindowService";
  private static final VolcLogger logger = VolcLogger.getInstance();
  /**
   * The window is kept at least 20 px from the left and right screen edges and 40 px from the top
   * and bottom. Every size calculation works in the drawable area, which is the screen minus these
   * margins, so a 1080 px wide screen leaves 1040 px.
   */
  private static final int MARGIN_LEFT = 20;
  private static final int MARGIN_RIGHT = 20;
  private static final int MARGIN_TOP = 40;
  private static final int MARGIN_BOTTOM = 40;
  private static final int LONGER_SIDE_MAX_LEN = 1000;
  // Key for Intent extra containing x position
  public static final String INTENT_EXTRA_KEY_X_POS = "x_pos";
  // Key for Intent extra containing y position
  public static final String INTENT_EXTRA_KEY_Y_POS = "y_pos";
  // Key for Intent extra containing aspect ratio
  public static final String INTENT_EXTRA_KEY_ASPECT_RATIO = "aspect_ratio";
  /**
   * Broadcast action that makes ActivityLaunchReceiver stop this service. The receiver only
   * listens for it after the new-window button has tried to launch the app.
   */
  public static final String ACTION_STOP_PIP_SERVICE =
      "com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE";
  /**
   * Milliseconds before the posted mHideControlsRunnable hides the control overlay. Each
   * scheduleAutoHide call restarts the count.
   */
  private static final int AUTO_HIDE_DELAY = 3000; // 3 seconds
  /**
   * These view references stay null until initUI inflates the layout, which only happens when
   * overlay permission is granted.
   */
  private SurfaceView mSurfaceView;
  private WindowManager mWindowManager;
  private WindowManager.LayoutParams mLayoutParams;
  private View mSmallWindowView;
  private View mControlOverlay;
  private View mPlayBtn;
  private View mPauseBtn;
  private View mProgressContainer;
  private ProgressBar mProgressBar;
  private View mCloseBtn;
  private View mNewWindowBtn;

  /**
   * Main-looper handler. The public updates post onto it and it runs the auto-hide runnable, so
   * view and state changes happen on the UI thread.
   */
  private Handler mHandler;
  private Runnable mHideControlsRunnable;
  /**
   * Set through updatePlaybackState and read by updatePlaybackButtonVisibility to choose whether
   * play or pause is shown.
   */
  private boolean mIsPlaying = false;
  /**
   * Last reported position and length. Only their ratio matters, because it becomes the progress
   * percentage.
   */
  private int mCurrentTime = 0;
  private int mDuration = 0;
  /**
   * Mirrors whether mControlOverlay is shown. The touch listener uses it to let touches inside the
   * overlay pass, and single taps flip it through toggleControlsVisibility.
   */
  private boolean mControlsVisible = false;

  private FloatingWindowHelper mFloatingWindowHelper;

  /**
   * The service is only started, never bound, so binding returns null.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    logger.debug("[PIP][%s] onCreate", TAG);
    super.onCreate();
    // The handler and runnable are created before any view exists, so the hideControls call during
    // initUI and later posted updates already have a handler to use.
    mHandler = new Handler(Looper.getMainLooper());
    mHideControlsRunnable = new Runnable() {
      @Override
      public void run() {
        hideControls();
      }
    };
    // setService runs before onStartService, so the helper already holds this service when it is
    // told of the start.
    mFloatingWindowHelper = FloatingWindowHelper.getInstance();
    if (mFloatingWindowHelper != null) {
      mFloatingWindowHelper.setService(this);
      mFloatingWindowHelper.onStartService();
    }
  }

  @Override
  public void onDestroy() {
    logger.debug("[PIP][%s] onDestroy", TAG);
    super.onDestroy();
    // Unregister the broadcast receiver
    unregisterActivityLaunchReceiver();

    // Cancel auto-hide timer
    if (mHandler != null && mHideControlsRunnable != null) {
      // A pending hide is removed so the runnable cannot run against this service's views after
      // destruction.
      mHandler.removeCallbacks(mHideControlsRunnable);
    }

    // A failure to remove the overlay view is only logged, so the helper is still told about the
    // stop below.
    if (mSmallWindowView != null) {
      try {
        mWindowManager.removeView(mSmallWindowView);
      } catch (Exception e) {
        logger.error("[PIP][%s] Error removing view: %s", TAG, e.getMessage());
      }
    }
    mFloatingWindowHelper.onStopService();
  }

  /**
   * Returns the overlay's SurfaceView, or null while no window has been built.
   */
  public SurfaceView getCurrentSurfaceView() {
    return mSurfaceView;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    logger.debug("[PIP][%s] onStartCommand", TAG);
    // A sticky restart brings no intent; its extras then take the defaults below.
    if (intent == null) {
      intent = new Intent();
    }

    // Extract parameters from the intent
    float aspectRatio =
        intent.getFloatExtra(INTENT_EXTRA_KEY_ASPECT_RATIO, 1.7777778f); // Default to 16:9
    // Missing extras fall back to a top-left position of 300,300. initUI then clamps both values
    // into the margins, so out-of-range coordinates are corrected rather than rejected.
    int x_pos = intent.getIntExtra(INTENT_EXTRA_KEY_X_POS, 300);
    int y_pos = intent.getIntExtra(INTENT_EXTRA_KEY_Y_POS, 300);

    // initUI must run first because it inflates the layout and fills mSurfaceView, which the
    // helper receives next.
    initUI(aspectRatio, x_pos, y_pos);

    // Hand the SurfaceView to the helper
    mFloatingWindowHelper.setSurfaceView(mSurfaceView);

    return super.onStartCommand(intent, flags, startId);
  }

  private void initUI(float aspectRatio, int x_pos, int y_pos) {
    // Builds the window parameters, sizes them from the aspect ratio and the current screen, and
    // clamps the position. It then inflates and attaches the layout and wires the controls.
    // Without overlay permission the parameters are still computed, but no view is added.
    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    mLayoutParams = new WindowManager.LayoutParams();

    // Set window type based on Android version
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O on, an overlay shown by a service needs TYPE_APPLICATION_OVERLAY. Older
      // releases use TYPE_PHONE.
      mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
    }

    mLayoutParams.format = PixelFormat.RGBA_8888;
    // TOP|START gravity makes x and y plain offsets from the top-left corner, which all the
    // clamping arithmetic in this class assumes.
    mLayoutParams.gravity = Gravity.TOP | Gravity.START;
    // NOT_TOUCH_MODAL lets touches outside the small window reach the windows behind it.
    // NOT_FOCUSABLE keeps key input away from the overlay.
    mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    // Get screen dimensions
    DisplayMetrics displayMetrics = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
    int screenWidth = displayMetrics.widthPixels;
    int screenHeight = displayMetrics.heightPixels;

    // Calculate window dimensions using new logic
    final int maxWidth = screenWidth - (MARGIN_LEFT + MARGIN_RIGHT);
    // The margins come off before sizing, so the computed window always fits the drawable area.
    // Example: a 1080x2340 portrait screen gives maxWidth 1040 and maxHeight 2260.
    final int maxHeight = screenHeight - (MARGIN_TOP + MARGIN_BOTTOM);
    final boolean isPortrait = screenHeight > screenWidth;

    int[] dimensions =
        calculateWindowDimensionsWithNewLogic(aspectRatio, maxWidth, maxHeight, isPortrait);
    // With the default 16:9 ratio on that portrait screen the result is 1040x585. The width fills
    // maxWidth and the height follows from the ratio.
    int windowWidth = dimensions[0];
    int windowHeight = dimensions[1];

    // Update window layout params
    mLayoutParams.width = Math.max(1, windowWidth);
    // Both sides are kept at least one pixel, so even a degenerate ratio or a tiny display yields
    // a valid window size.
    mLayoutParams.height = Math.max(1, windowHeight);

    // The start position is clamped into the margins. Math.max is applied last, so the left and
    // top margins win when the window leaves no room. Example: the default x of 300 with width
    // 1040 on a 1080 screen gives min(300, 20) = 20. A y of 300 with height 585 stays 300, because
    // the lower limit is 1715.
    mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(x_pos, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
    mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(y_pos, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));

    // Add the view to the window manager
    if (Settings.canDrawOverlays(this)) {
      // Without overlay permission this block is skipped, so mSurfaceView and every control view
      // stay null.
      LayoutInflater inflater = LayoutInflater.from(this);
      // Started again while running: the new window replaces the one already shown.
      if (mSmallWindowView != null) {
        mWindowManager.removeView(mSmallWindowView);
      }
      mSmallWindowView = inflater.inflate(ResourceIds.layout.floating_window_layout, null);

      // Set up touch listener for dragging and resizing
      mSmallWindowView.setOnTouchListener(new FloatingOnTouchListener());

      // The view is attached before anything else uses it, because the later updateViewLayout
      // calls require it to be in the window manager.
      mWindowManager.addView(mSmallWindowView, mLayoutParams);

      // Get references to UI elements
      mSurfaceView = mSmallWindowView.findViewById(ResourceIds.id.surface_view);
      // Control references are cached for later visibility and progress updates. Right after the
      // lookups the overlay is hidden, so the window starts with video only until the first single
      // tap.
      mControlOverlay = mSmallWindowView.findViewById(ResourceIds.id.control_overlay);
      mPlayBtn = mSmallWindowView.findViewById(ResourceIds.id.play_btn);
      mPauseBtn = mSmallWindowView.findViewById(ResourceIds.id.pause_btn);
      mProgressContainer = mSmallWindowView.findViewById(ResourceIds.id.progress_container);
      mProgressBar = mSmallWindowView.findViewById(ResourceIds.id.progress_bar);
      mCloseBtn = mSmallWindowView.findViewById(ResourceIds.id.close_btn);
      mNewWindowBtn = mSmallWindowView.findViewById(ResourceIds.id.new_window_btn);

      // Set initial state - hide all controls
      hideControls();

      // Set up button listeners
      mCloseBtn.setOnClickListener(v -> {
        // Stop the service
        logger.debug("[PIP][%s] Close button clicked", TAG);
        // The receiver is dropped and the helper closes and reports the close. stopSelf then leads
        // to onDestroy, which removes the view.
        unregisterActivityLaunchReceiver();
        if (mFloatingWindowHelper != null) {
          mFloatingWindowHelper.closeFloatingWindow(FloatingWindowService.this);
          mFloatingWindowHelper.onClickFloatingWindowCloseBtn(FloatingWindowService.this);
        }
        stopSelf();
      });

      // Play and pause clicks are only forwarded as named events. The icon flips only when the
      // caller reports the new state through updatePlaybackState.
      mPlayBtn.setOnClickListener(v -> {
        logger.debug("[PIP][%s] Play button clicked", TAG);
        // Notify the helper about the play action
        mFloatingWindowHelper.triggerCustomBtnClickEvent(FloatingWindowService.this, "play", null);
        scheduleAutoHide(); // Reset auto-hide timer on user interaction
      });

      mPauseBtn.setOnClickListener(v -> {
        logger.debug("[PIP][%s] Pause button clicked", TAG);
        // Notify the helper about the pause action
        mFloatingWindowHelper.triggerCustomBtnClickEvent(FloatingWindowService.this, "pause", null);
        scheduleAutoHide(); // Reset auto-hide timer on user interaction
      });

      mNewWindowBtn.setOnClickListener(v -> {
        logger.debug("[PIP][%s] New window button clicked", TAG);
        // Bring the app back to the front
        try {
          // First check if app is already running in foreground
          boolean isAppRunning = isAppRunningInForeground();
          // If the app already runs in the foreground, nothing is launched: the helper closes the
          // window, hears a restore click, and the service stops.
          if (isAppRunning) {
            logger.debug("[PIP][%s] App is already running in foreground, stopping service", TAG);
            unregisterActivityLaunchReceiver();
            if (mFloatingWindowHelper != null) {
              mFloatingWindowHelper.closeFloatingWindow(FloatingWindowService.this);
              mFloatingWindowHelper.onClickFloatingWindowRestoreBtn(FloatingWindowService.this);
            }
            stopSelf();
            return;
          }

          // If app is not in foreground, bring it to the front
          String packageName = getPackageName();
          // Otherwise the app's launcher activity is started. NEW_TASK is needed to start an
          // activity from a service context. The stop receiver is registered first, so an
          // ACTION_STOP_PIP_SERVICE broadcast arriving after the launch can end this service.
          Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
          if (launchIntent != null) {
            logger.debug("[PIP][%s] Launching app with intent: %s", TAG, launchIntent);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            registerActivityLaunchReceiver();
            startActivity(launchIntent);
          } else {
            logger.error("[PIP][%s] Could not create launch intent for package: %s", TAG, packageName);
          }
          // The helper closes the floating window whether or not a launch intent was found. The
          // service itself keeps running here and waits for the stop broadcast.
          if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.closeFloatingWindow(FloatingWindowService.this);
          }
        } catch (Exception e) {
          logger.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
        }
        scheduleAutoHide(); // Reset auto-hide timer on user interaction
      });

      // Set up the control overlay background click listener
      mControlOverlay.setOnClickListener(v -> {
        // Taps on the overlay background only restart the countdown, so the overlay stays up while
        // the user keeps interacting with it.
        logger.debug("[PIP][%s] Control overlay background clicked", TAG);
        // Reset the auto-hide timer when controls are clicked
        scheduleAutoHide();
      });
    }
  }

  /**
   * Check if the app is currently running in the foreground
   * @return true if the app is running in the foreground, false otherwise
   */
  private boolean isAppRunningInForeground() {
    // Looks for a process named exactly after the package and counts it only at
    // IMPORTANCE_FOREGROUND. A missing ActivityManager or process list yields false.
    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) {
      return false;
    }

    String packageName = getPackageName();
    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

    if (runningAppProcesses != null) {
      for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
        // A process whose name differs from the package name is never matched, even if it belongs
        // to the app.
        if (processInfo.processName.equals(packageName)) {
          // Check if the app is in the foreground
          if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            logger.debug("[PIP][%s] App is running in foreground: %s", TAG, packageName);
            return true;
          }
        }
      }
    }

    logger.debug("[PIP][%s] App is not running in foreground: %s", TAG, packageName);
    return false;
  }

  /**
   * Broadcast receiver that listens for the stop-PIP broadcast
   */
  private ActivityLaunchReceiver mActivityLaunchReceiver;

  /**
   * Inner class for the broadcast receiver
   */
  private class ActivityLaunchReceiver extends BroadcastReceiver {
    /**
     * Stops the service and then unregisters itself. A successful unregister clears the field, so
     * a later launch can register a fresh receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      logger.debug("[PIP][%s] Received broadcast to stop PIP service", TAG);
      if (ACTION_STOP_PIP_SERVICE.equals(intent.getAction())) {
        stopSelf();
        unregisterActivityLaunchReceiver();
      }
    }
  }

  /**
   * Register the broadcast receiver for the stop-PIP broadcast
   */
  @SuppressLint("UnspecifiedRegisterReceiverFlag")
  private void registerActivityLaunchReceiver() {
    // Registration is skipped while a receiver is held, so repeated new-window clicks never
    // register twice.
    if (mActivityLaunchReceiver == null) {
      mActivityLaunchReceiver = new ActivityLaunchReceiver();
      IntentFilter filter = new IntentFilter(ACTION_STOP_PIP_SERVICE);
      // From Android 13 on, registerReceiver is called with an explicit flag argument. Earlier
      // releases use the two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(mActivityLaunchReceiver, filter,
            Context.RECEIVER_EXPORTED | Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
      } else {
        registerReceiver(mActivityLaunchReceiver, filter);
      }
      logger.debug("[PIP][%s] ActivityLaunchReceiver registered", TAG);
    }
  }

  /**
   * Unregister the broadcast receiver for the stop-PIP broadcast
   */
  private void unregisterActivityLaunchReceiver() {
    // The field is cleared only after a successful unregister. If the framework reports the
    // receiver as not registered, the error is logged and the field is kept.
    if (mActivityLaunchReceiver != null) {
      try {
        unregisterReceiver(mActivityLaunchReceiver);
        mActivityLaunchReceiver = null;
        logger.debug("[PIP][%s] ActivityLaunchReceiver unregistered", TAG);
      } catch (IllegalArgumentException e) {
        logger.error("[PIP][%s] Receiver not registered: %s", TAG, e.getMessage());
      }
    }
  }

  /**
   * Toggle the visibility of the control overlay
   */
  private void toggleControlsVisibility() {
    // Runs on a single tap on the window. Showing restarts the auto-hide countdown and hiding
    // cancels it.
    if (mControlsVisible) {
      hideControls();
    } else {
      showControls();
    }
  }

  /**
   * Show the control overlay and start the auto-hide timer
   */
  private void showControls() {
    // The flag is set before updatePlaybackButtonVisibility runs, because that method does nothing
    // unless the controls are visible. As a result, play or pause always reflects the latest
    // mIsPlaying when the overlay appears.
    mControlsVisible = true;
    logger.debug("[PIP][%s] Showing controls", TAG);
    if (mControlOverlay != null) {
      mControlOverlay.setVisibility(View.VISIBLE);
    }
    updatePlaybackButtonVisibility();
    scheduleAutoHide(); // Start the auto-hide timer
  }

  /**
   * Hide the control overlay
   */
  private void hideControls() {
    // Cancelling keeps a queued hide from firing after the overlay is already gone, and makes this
    // method safe to call repeatedly.
    mControlsVisible = false;
    logger.debug("[PIP][%s] Hiding controls", TAG);
    if (mControlOverlay != null) {
      mControlOverlay.setVisibility(View.GONE);
    }
    cancelAutoHide();
  }

  /**
   * Schedule the auto-hide timer
   */
  private void scheduleAutoHide() {
    // Cancelling first keeps at most one hide queued, so every interaction pushes the hide 3
    // seconds past the latest one.
    cancelAutoHide();
    if (mHandler != null && mHideControlsRunnable != null) {
      mHandler.postDelayed(mHideControlsRunnable, AUTO_HIDE_DELAY);
    }
  }

  /**
   * Cancel the auto-hide timer
   */
  private void cancelAutoHide() {
    if (mHandler != null && mHideControlsRunnable != null) {
      mHandler.removeCallbacks(mHideControlsRunnable);
    }
  }

  /**
   * Calculate window dimensions based on aspect ratio and constraints
   * @param aspectRatio The video aspect ratio
   * @param maxWidth Maximum window width
   * @param maxHeight Maximum window height
   * @param isPortrait Whether the screen is in portrait mode
   * @return Array containing [width, height]
   */
  private int[] calculateWindowDimensions(
      float aspectRatio, int maxWidth, int maxHeight, boolean isPortrait) {
    int width, height;

    // Default base dimension depends on screen orientation
    int baseDimension = isPortrait ? maxWidth : maxHeight;

    // Adjust dimensions based on aspect ratio
    if (aspectRatio >= 1.0f) {
      // Landscape video (width > height)
      height = (int) (baseDimension / aspectRatio);
      if (isPortrait) {
        // In portrait mode, width is constrained to screen width
        if (baseDimension > maxWidth) {
          height = (int) (maxWidth / aspectRatio);
          baseDimension = maxWidth;
        }
        width = baseDimension;
      } else {
        // In landscape mode, height is constrained to screen height
        if (height > maxHeight) {
          width = (int) (maxHeight * aspectRatio);
          height = maxHeight;
        } else {
          width = baseDimension;
        }
      }
    } else {
      // Portrait video (height > width)
      width = (int) (baseDimension * aspectRatio);
      if (isPortrait) {
        // In portrait mode, width is constrained to screen width
        if (width > maxWidth) {
          width = maxWidth;
          height = (int) (width / aspectRatio);
        } else {
          height = baseDimension;
        }
      } else {
        // In landscape mode, height is constrained to screen height
        height = baseDimension;
        if (baseDimension > maxHeight) {
          width = (int) (maxHeight * aspectRatio);
          height = maxHeight;
        }
      }
    }

    // Log the calculated dimensions
    logger.debug(
        "[PIP][%s] calculateWindowDimensionsWithNewLogic result: width=%d, height=%d",
        TAG, width, height);
    return new int[] {width, height};
  }

  /**
   * Calculate window dimensions based on new logic:
   * - Portrait video in landscape screen: max height as base
   * - Portrait video in portrait screen: 1/2 of max width as base
   * - Landscape video in landscape screen: 1/2 of max height as base
   * - Landscape video in portrait screen: max width as base
   * - The other side follows from the aspect ratio; if it exceeds its maximum,
   *   it is capped and the base side is recalculated
   *
   * @param aspectRatio The video aspect ratio (width/height)
   * @param width Maximum window width
   * @param height Maximum window height
   * @param isPortrait Whether the screen is in portrait mode
   * @return Array containing [windowWidth, windowHeight]
   */
  private int[] calculateWindowDimensionsWithNewLogic(
      float aspectRatio, int width, int height, boolean isPortrait) {
    // A ratio of exactly 1.0 falls into the landscape-video branches.
    int newWindowWidth, newWindowHeight;

    logger.debug(
        "[PIP][%s] calculateWindowDimensionsWithNewLogic: aspectRatio=%f, isPortrait=%b",
        TAG, aspectRatio, isPortrait);

    // Each branch picks a base side and derives the other side from the ratio. If the derived side
    // passes its maximum, it is capped and the base side is recomputed from it, so the result
    // keeps the ratio up to int truncation.
    if (aspectRatio < 1.0f) {
      // Portrait video
      if (!isPortrait) {
        // Portrait video in landscape screen: use max height as base
        int baseHeight = height;
        newWindowHeight = baseHeight; // Start with base height
        newWindowWidth = (int) (baseHeight * aspectRatio); // Apply aspect ratio

        // Constrain to max dimensions
        if (newWindowWidth > width) {
          newWindowWidth = width; // Constrain width first
          newWindowHeight = (int) (newWindowWidth / aspectRatio); // Apply aspect ratio
        }
      } else {
        // Portrait video in portrait screen: use 1/2 of max width as base
        int baseWidth = width / 2;
        // Example: a portrait screen with maximum 1040x2260 and ratio 0.5625 gives base width 520
        // and height (int)(520/0.5625) = 924. That is under 2260, so the result is 520x924.
        newWindowWidth = baseWidth; // Start with base width
        newWindowHeight = (int) (baseWidth / aspectRatio); // Apply aspect ratio

        // Constrain to max dimensions
        if (newWindowHeight > height) {
          newWindowHeight = height; // Constrain height first
          newWindowWidth = (int) (newWindowHeight * aspectRatio); // Apply aspect ratio
        }
      }
    } else {
      // Landscape video
      if (!isPortrait) {
        // Landscape video in landscape screen: use 1/2 of max height as base
        int baseHeight = height / 2;
        // Example: a 2340x1080 landscape screen has maximum 2300x1000. With ratio 1.7777778 the
        // base height is 500 and the width is (int)(500*1.7777778) = 888, which fits, so the
        // result is 888x500.
        newWindowHeight = baseHeight; // Start with base height
        newWindowWidth = (int) (baseHeight * aspectRatio); // Apply aspect ratio

        // Constrain to max dimensions
        if (newWindowWidth > width) {
          newWindowWidth = width; // Constrain width first
          newWindowHeight = (int) (newWindowWidth / aspectRatio); // Apply aspect ratio
        }
      } else {
        // Landscape video in portrait screen: use max width as base
        int baseWidth = width;
        newWindowWidth = baseWidth; // Start with base width
        newWindowHeight = (int) (baseWidth / aspectRatio); // Apply aspect ratio

        // Constrain to max dimensions
        if (newWindowHeight > height) {
          newWindowHeight = height; // Constrain height first
          newWindowWidth = (int) (newWindowHeight * aspectRatio); // Apply aspect ratio
        }
      }
    }

    return new int[] {newWindowWidth, newWindowHeight};
  }

  /**
   * The size is recomputed from the screen as it is now, so a rotation since creation is taken
   * into account. A null x or y keeps the current position but still re-clamps it to the new size.
   * The initialization check runs on the caller's thread, before posting.
   */
  private void updateWindowConfigInternal(float aspectRatio, Integer x, Integer y) {
    if (mWindowManager != null && mLayoutParams != null && mSmallWindowView != null) {
      // Posting keeps the WindowManager and view calls on the main thread whatever thread called
      // updateWindowConfig. Any failure inside is only logged.
      mHandler.post(() -> {
        try {
          // Get updated screen dimensions
          DisplayMetrics displayMetrics = new DisplayMetrics();
          mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
          int screenWidth = displayMetrics.widthPixels;
          int screenHeight = displayMetrics.heightPixels;

          // Calculate window dimensions from aspect ratio
          final int maxWindowWidth = screenWidth - (MARGIN_LEFT + MARGIN_RIGHT);
          final int maxWindowHeight = screenHeight - (MARGIN_TOP + MARGIN_BOTTOM);
          final boolean portrait = screenHeight > screenWidth;

          // Calculate window dimensions using new logic
          int[] dimensions = calculateWindowDimensionsWithNewLogic(
              aspectRatio, maxWindowWidth, maxWindowHeight, portrait);
          int windowWidth = dimensions[0];
          int windowHeight = dimensions[1];

          // Update window layout params
          mLayoutParams.width = Math.max(1, windowWidth);
          mLayoutParams.height = Math.max(1, windowHeight);

          // Update position if specified
          updateWindowPosition(screenWidth, screenHeight, x, y);

          // Update the window
          mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);

          // Update the SurfaceView layout if needed
          updateSurfaceViewLayout();

          // The log labels the change "config" when a position was supplied and "aspect ratio"
          // otherwise.
          String updateType = (x != null && y != null) ? "config" : "aspect ratio";
          logger.debug("[PIP][%s] Window %s updated: aspectRatio=%f, x=%d, y=%d, width=%d, height=%d",
                      TAG, updateType, aspectRatio, mLayoutParams.x, mLayoutParams.y, mLayoutParams.width, mLayoutParams.height);
        } catch (Exception e) {
          logger.error("[PIP][%s] Error updating window config: %s", TAG, e.getMessage());
        }
      });
    } else {
      logger.error("[PIP][%s] updateWindowConfig: Window not initialized", TAG);
    }
  }

  /**
   * Update the position of the window
   */
  private void updateWindowPosition(int screenWidth, int screenHeight, Integer x, Integer y) {
    // Both coordinates must be given to move the window. With either one missing, the current
    // position is kept and only re-clamped, which matters after a resize that would push the
    // window past the right or bottom margin. Example: x 900 with width 520 on a 1080 screen
    // becomes min(900, 540) = 540.
    if (x != null && y != null) {
      // Ensure the window stays within screen bounds
      mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(x, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
      mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
    } else {
      mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(mLayoutParams.x, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
      mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
    }
  }

  /**
   * Update the SurfaceView layout to match the window size
   */
  private void updateSurfaceViewLayout() {
    // Keeps the SurfaceView exactly the size of the window. If the SurfaceView has no layout
    // params, nothing changes.
    if (mSurfaceView != null) {
      ViewGroup.LayoutParams surfaceParams = mSurfaceView.getLayoutParams();
      if (surfaceParams != null) {
        surfaceParams.width = mLayoutParams.width;
        surfaceParams.height = mLayoutParams.height;
        mSurfaceView.setLayoutParams(surfaceParams);
        mSurfaceView.requestLayout();
      }
    }
  }

  /**
   * Resizes only. The position stays, re-clamped to the new size.
   */
  public void updateWindowConfig(float aspectRatio) {
    updateWindowConfigInternal(aspectRatio, null, null);
  }

  /**
   * The ints are boxed and never null, so this overload always moves the window to the clamped x
   * and y.
   */
  public void updateWindowConfig(float aspectRatio, int x, int y) {
    updateWindowConfigInternal(aspectRatio, x, y);
  }

  /**
   * Update the playback state (playing or paused)
   * @param isPlaying Whether the video is currently playing
   */
  public void updatePlaybackState(boolean isPlaying) {
    // The state is stored on the main thread and the buttons refreshed. While the controls are
    // hidden, the new state takes effect the next time they are shown.
    mHandler.post(() -> {
      mIsPlaying = isPlaying;
      updatePlaybackButtonVisibility();
    });
  }

  /**
   * Update the playback button visibility based on play/pause state and control visibility
   */
  private void updatePlaybackButtonVisibility() {
    if (mControlsVisible) {
      if (mIsPlaying) {
        // When playing, show pause button and hide play button
        if (mPlayBtn != null) {
          mPlayBtn.setVisibility(View.GONE);
        }
        if (mPauseBtn != null) {
          mPauseBtn.setVisibility(View.VISIBLE);
        }
      } else {
        // When paused, show play button and hide pause button
        if (mPlayBtn != null) {
          mPlayBtn.setVisibility(View.VISIBLE);
        }
        if (mPauseBtn != null) {
          mPauseBtn.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Update the playback progress
   * @param currentTime Current playback time
   * @param duration Total duration
   */
  public void updateProgress(int currentTime, int duration) {
    // Every update sets the progress container visible, and hideControls never hides it again.
    mHandler.post(() -> {
      mCurrentTime = currentTime;
      mDuration = duration;
      // Show progress bar
      if (mProgressContainer != null) {
        mProgressContainer.setVisibility(View.VISIBLE);
      }
      updateProgress();
    });
  }

  /**
   * Update the progress bar based on current playback position
   */
  private void updateProgress() {
    if (mDuration > 0) {
      // The percentage of the duration played is computed in float, so currentTime * 100 cannot
      // overflow int before the division. Example: 30 of 120 gives 25. A zero or negative duration
      // leaves the bar unchanged.
      int progress = (int) ((float) mCurrentTime * 100 / mDuration);
      if (mProgressBar != null) {
        mProgressBar.setProgress(progress);
      }
    }
  }

  /**
   * Touch listener for dragging and resizing the floating window
   */
  private class FloatingOnTouchListener implements View.OnTouchListener {
    /**
     * Last raw pointer position, updated on every drag move so each move applies only the change
     * since the previous event.
     */
    private int x;
    private int y;
    /**
     * Raw position at ACTION_DOWN. Comparing against it with touchSlop tells a drag from a tap.
     */
    private int downX;
    private int downY;
    /**
     * Set once movement passes touchSlop or any zoom step runs. On release it chooses edge
     * snapping instead of tap handling.
     */
    private boolean isDragging;
    /**
     * True while the double-tap move animation runs. During that time onTouch swallows every
     * event.
     */
    private boolean isDoubleClickAnimating = false;
    /**
     * Distance in pixels, from the platform, that a pointer may move and still count as a tap.
     */
    private final int touchSlop;

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    /**
     * Set to MODE_DRAG on every ACTION_DOWN and to MODE_ZOOM when a second pointer lands more than
     * 10 px away. Any up resets it to MODE_NONE.
     */
    private int mode = MODE_NONE;
    /**
     * Pointer spacing at the previous zoom step. The scale is new spacing over this value, so each
     * move applies an incremental factor.
     */
    private float oldDist = 1f;

    // Screen and window dimensions
    private DisplayMetrics displayMetrics;
    /**
     * Screen size, drawable area and orientation, refreshed at each ACTION_DOWN by
     * updateScreenMetrics.
     */
    private int screenWidth;
    private int screenHeight;
    private int drawableWidth;
    private int drawableHeight;
    private boolean isPortraitScreen;
    /**
     * Width-to-height ratio of the window at the last ACTION_DOWN. Zoom and double-tap sizing keep
     * this ratio, not the ratio the service was started with.
     */
    private float initialAspectRatio;
    private int initialWidth;
    private int initialHeight;

    // Double click detection variables
    private long lastClickTime = 0;
    /**
     * A new ACTION_DOWN within this many milliseconds of lastClickTime counts as a double tap.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 200;
    /**
     * Set when a down was handled as a double tap, so the matching up does not also toggle the
     * controls.
     */
    private boolean justHandledDoubleClick = false;

    public FloatingOnTouchListener() {
      displayMetrics = new DisplayMetrics();
      // Touch slop is read once, from the application context's ViewConfiguration.
      touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
    }

    /**
     * Calculate the distance between two touch points for zoom functionality
     * @param event MotionEvent containing touch data
     * @return Distance between the first two touch points, or 0 if fewer than 2 points
     */
    private float spacing(MotionEvent event) {
      // Straight-line distance between pointer 0 and pointer 1, in view coordinates. With one
      // pointer it returns 0, which stays below the 10 px zoom threshold.
      if (event.getPointerCount() < 2) {
        return 0;
      }
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float) Math.sqrt(x * x + y * y);
    }

    private void updateScreenMetrics() {
      // Recomputed at each touch start, so a rotation between gestures changes the drawable area
      // and the portrait test used by zoom and double tap.
      mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
      screenWidth = displayMetrics.widthPixels;
      screenHeight = displayMetrics.heightPixels;
      drawableWidth = screenWidth - (MARGIN_LEFT + MARGIN_RIGHT);
      drawableHeight = screenHeight - (MARGIN_TOP + MARGIN_BOTTOM);
      isPortraitScreen = screenHeight > screenWidth;
    }

    /**
     * Handle double-click to toggle the window between its larger and smaller size
     * and move it to the nearest corner
     */
    private void handleDoubleClick(View view) {
      logger.debug("[PIP][%s] Double tap detected, resizing window", TAG);

      // The current geometry is captured before any change. The quadrant test and the animation
      // start point both use the position and size from before the resize.
      int currentX = mLayoutParams.x;
      int currentY = mLayoutParams.y;
      int currentWidth = mLayoutParams.width;
      int currentHeight = mLayoutParams.height;
      float aspectRatio = initialAspectRatio;

      // Calculate the larger ("half") size with the same bases as calculateWindowDimensionsWithNewLogic,
      // and the smaller ("quarter") size at half of that base
      int quarterScreenWidth, quarterScreenHeight, halfScreenWidth, halfScreenHeight;
      if (aspectRatio < 1.0f) {
        // Portrait video
        if (!isPortraitScreen) {
          // Portrait video in landscape screen: use max height as base
          int baseHeight = drawableHeight;
          halfScreenHeight = baseHeight;
          halfScreenWidth = (int) (baseHeight * aspectRatio);
          // Calculate 1/4 screen size
          quarterScreenHeight = baseHeight / 2;
          quarterScreenWidth = (int) (quarterScreenHeight * aspectRatio);
        } else {
          // Portrait video in portrait screen: use 1/2 of max width as base
          int baseWidth = drawableWidth / 2;
          halfScreenWidth = baseWidth;
          halfScreenHeight = (int) (baseWidth / aspectRatio);
          // Calculate 1/4 screen size
          quarterScreenWidth = baseWidth / 2;
          quarterScreenHeight = (int) (quarterScreenWidth / aspectRatio);
        }
      } else {
        // Landscape video
        if (!isPortraitScreen) {
          // Landscape video in landscape screen: use 1/2 of max height as base
          int baseHeight = drawableHeight / 2;
          halfScreenHeight = baseHeight;
          halfScreenWidth = (int) (baseHeight * aspectRatio);
          // Calculate 1/4 screen size
          quarterScreenHeight = baseHeight / 2;
          quarterScreenWidth = (int) (quarterScreenHeight * aspectRatio);
        } else {
          // Landscape video in portrait screen: use max width as base
          int baseWidth = drawableWidth;
          halfScreenWidth = drawableWidth;
          halfScreenHeight = (int) (drawableWidth / aspectRatio);
          // Calculate 1/4 screen size
          quarterScreenWidth = baseWidth / 2;
          quarterScreenHeight = (int) (quarterScreenWidth / aspectRatio);
        }
      }

      // Constrain dimensions to fit within full screen
      if (halfScreenWidth > drawableWidth) {
        // The caps apply width first, then height. A size that overflows both sides therefore ends
        // inside the drawable area while keeping the ratio.
        halfScreenWidth = drawableWidth;
        halfScreenHeight = (int) (halfScreenWidth / aspectRatio);
      }
      if (halfScreenHeight > drawableHeight) {
        halfScreenHeight = drawableHeight;
        halfScreenWidth = (int) (halfScreenHeight * aspectRatio);
      }
      if (quarterScreenWidth > drawableWidth) {
        quarterScreenWidth = drawableWidth;
        quarterScreenHeight = (int) (quarterScreenWidth / aspectRatio);
      }
      if (quarterScreenHeight > drawableHeight) {
        quarterScreenHeight = drawableHeight;
        quarterScreenWidth = (int) (quarterScreenHeight * aspectRatio);
      }

      // Calculate target size as average of 1/2 and 1/4 screen sizes
      int avgHalfAndQuarterWidth = (halfScreenWidth + quarterScreenWidth) / 2;
      int avgHalfAndQuarterHeight = (halfScreenHeight + quarterScreenHeight) / 2;

      // Toggle rule: a window no larger than the midpoint between the two sizes grows to the
      // larger one, and any other window shrinks to the smaller one. Example: 16:9 on a 1040x2260
      // drawable portrait area gives 1040x585 and 520x292, with midpoint 780x438. A 1040x585
      // window shrinks to 520x292, and a second double tap restores 1040x585.
      int targetWidth, targetHeight;
      // If current size is less than or equal to the average, alternate between 1/2 and 1/4
      if (currentWidth <= avgHalfAndQuarterWidth && currentHeight <= avgHalfAndQuarterHeight) {
        // Current size is small, set to 1/2 screen
        targetWidth = halfScreenWidth;
        targetHeight = halfScreenHeight;
      } else {
        // Current size is larger, set to 1/4 screen
        targetWidth = quarterScreenWidth;
        targetHeight = quarterScreenHeight;
      }

      // Ensure we don't exceed full screen dimensions
      if (targetWidth > drawableWidth) {
        targetWidth = drawableWidth;
        targetHeight = (int) (targetWidth / aspectRatio);
      }
      if (targetHeight > drawableHeight) {
        targetHeight = drawableHeight;
        targetWidth = (int) (targetHeight * aspectRatio);
      }

      // Ensure minimum size
      targetWidth = Math.max(1, targetWidth);
      targetHeight = Math.max(1, targetHeight);

      logger.debug("[PIP][%s] handleDoubleClick: aspectRatio=%f, isPortrait=%b, currentSize=%dx%d, maxSize=%dx%d, smallSize=%dx%d, targetSize=%dx%d",
                  TAG, aspectRatio, isPortraitScreen, currentWidth, currentHeight, halfScreenWidth, halfScreenHeight, quarterScreenWidth, quarterScreenHeight, targetWidth, targetHeight);

      // Update window size directly instead of animating
      mLayoutParams.width = targetWidth;
      // The size changes at once and only the position is animated afterwards. The window token
      // check skips the layout update once the view is detached.
      mLayoutParams.height = targetHeight;

      // Update the window layout
      if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);

        // Update the SurfaceView layout
        if (mSurfaceView != null) {
          ViewGroup.LayoutParams surfaceParams = mSurfaceView.getLayoutParams();
          if (surfaceParams != null) {
            surfaceParams.width = targetWidth;
            surfaceParams.height = targetHeight;
            mSurfaceView.setLayoutParams(surfaceParams);
            mSurfaceView.requestLayout();
          }
        }
      }

      // Calculate the target position for the new size: snap to the corner of the current quadrant
      int finalX;
      int finalY;

      // Determine which quadrant we're in to position appropriately
      boolean leftHalf = currentX < (screenWidth - MARGIN_LEFT - MARGIN_RIGHT) / 2 - currentWidth / 2 + MARGIN_LEFT;
      // The side is chosen by comparing the window's left or top edge with the position that would
      // centre it in the drawable area. Example: on a 1080 px screen, a 520 px window counts as
      // left when x < 520 - 260 + 20 = 280.
      boolean topHalf = currentY < (screenHeight - MARGIN_TOP - MARGIN_BOTTOM) / 2 - currentHeight / 2 + MARGIN_TOP;

      if (leftHalf && topHalf) {
        // Top-left quadrant: snap to top-left corner
        finalX = MARGIN_LEFT;
        finalY = MARGIN_TOP;
      } else if (leftHalf && !topHalf) {
        // Bottom-left quadrant: snap to bottom-left corner
        finalX = MARGIN_LEFT;
        finalY = screenHeight - targetHeight - MARGIN_BOTTOM;
      } else if (!leftHalf && topHalf) {
        // Top-right quadrant: snap to top-right corner
        finalX = screenWidth - targetWidth - MARGIN_LEFT;
        finalY = MARGIN_TOP;
      } else {
        // Bottom-right quadrant: snap to bottom-right corner
        finalX = screenWidth - targetWidth - MARGIN_LEFT;
        finalY = screenHeight - targetHeight - MARGIN_BOTTOM;
      }

      // Ensure we don't go outside screen bounds
      final int constrainedTargetX = Math.max(MARGIN_LEFT, Math.min(finalX, screenWidth - targetWidth - MARGIN_RIGHT));
      // The corner target is clamped again, so the window stays between the margins even when the
      // new size leaves little room.
      final int constrainedTargetY = Math.max(MARGIN_TOP, Math.min(finalY, screenHeight - targetHeight - MARGIN_BOTTOM));

      // Update X position with animation
      ValueAnimator xAnimator = ValueAnimator.ofInt(currentX, constrainedTargetX);
      // x and y animate separately over 200 ms from the old position. Each frame writes into the
      // shared mLayoutParams and relays out the touched view.
      xAnimator.setDuration(200);
      xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          mLayoutParams.x = (int) animation.getAnimatedValue();
          mWindowManager.updateViewLayout(view, mLayoutParams);
        }
      });

      // Update Y position with animation
      ValueAnimator yAnimator = ValueAnimator.ofInt(currentY, constrainedTargetY);
      yAnimator.setDuration(200);
      yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          mLayoutParams.y = (int) animation.getAnimatedValue();
          mWindowManager.updateViewLayout(view, mLayoutParams);
        }
      });

      // Combine both animations and start them together
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(xAnimator, yAnimator);
      // The animating flag makes onTouch ignore input for the duration. On end the exact targets
      // are written once more, and on cancel only the flag is cleared.
      animatorSet.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
          isDoubleClickAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          isDoubleClickAnimating = false;
          // Ensure final position is accurate
          mLayoutParams.x = constrainedTargetX;
          mLayoutParams.y = constrainedTargetY;
          if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
            mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          isDoubleClickAnimating = false;
        }
      });

      animatorSet.start();
    }

    /**
     * Handle drag movement of the window
     */
    private void handleDragMove(View view, MotionEvent event) {
      // Raw screen coordinates are used because the window moves under the finger, and
      // view-relative positions would shift with it.
      int movedX = (int) event.getRawX();
      int movedY = (int) event.getRawY();

      // Check if we've moved far enough to consider this a drag rather than a click
      if (!isDragging && (Math.abs(movedX - downX) > touchSlop ||
                          Math.abs(movedY - downY) > touchSlop)) {
        // Once movement from the down point passes touchSlop, the gesture is a drag until release.
        // Because x and y are updated on every move, the movement before this point is not applied
        // to the window.
        isDragging = true;
        // Reset the justHandledDoubleClick flag when user starts dragging after a double-click
        justHandledDoubleClick = false;
      }

      if (isDragging) {
        int changeX = movedX - x;
        int changeY = movedY - y;

        // Only the change since the previous move is applied. x is left unclamped while dragging,
        // and the snap on release moves the window to a side edge.
        mLayoutParams.x += changeX;
        mLayoutParams.y += changeY;

        // Ensure the window stays within screen bounds (except x axis)
        mLayoutParams.y =
            Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));

        mWindowManager.updateViewLayout(view, mLayoutParams);
      }

      x = movedX;
      y = movedY;
    }

    /**
     * Handle zoom movement of the window using pinch gesture
     */
    private void handleZoomMove(View view, MotionEvent event) {
      // A spacing of 10 px or less skips the resize, but the gesture is still marked as a drag at
      // the end of the method.
      float newDist = spacing(event);
      if (newDist > 10f) {
        // Calculate zoom center point
        float midX = (event.getX(0) + event.getX(1)) / 2f;
        // The pinch midpoint in view coordinates becomes a screen position by adding the window
        // offset, so that point can be held fixed while resizing.
        float midY = (event.getY(0) + event.getY(1)) / 2f;

        // Calculate absolute position of zoom center on screen
        float screenMidX = mLayoutParams.x + midX;
        float screenMidY = mLayoutParams.y + midY;

        // Calculate scale factor
        float scale = newDist / oldDist;

        // Get current dimensions
        int currentWidth = mLayoutParams.width;
        // The new width is the current width times the incremental factor. The height is always
        // derived from the width afterwards, to keep the ratio.
        int currentHeight = mLayoutParams.height;

        // Calculate new dimensions
        int newWidth = (int) (currentWidth * scale);

        // Determine maximum and minimum dimensions based on aspect ratio
        int maxWidth, maxHeight, minWidth, minHeight;

        // Example: a landscape video on a 2300x1000 drawable landscape area with ratio 1.7777778
        // gets a minimum of 575x323 and a maximum of 1150x646.
        if (initialAspectRatio < 1.0f) {
          // Portrait video
          if (!isPortraitScreen) {
            // Portrait video in landscape screen
            maxHeight = drawableHeight;
            minHeight = maxHeight / 3;
            minWidth = (int) (minHeight * initialAspectRatio);
            maxWidth = (int) (maxHeight * initialAspectRatio);
            if (maxWidth > drawableWidth) {
              maxWidth = drawableWidth;
              maxHeight = (int) (maxWidth / initialAspectRatio);
            }
          } else {
            // Portrait video in portrait screen
            minWidth = drawableWidth / 4;
            minHeight = (int) (minWidth / initialAspectRatio);
            maxWidth = drawableWidth / 2;
            maxHeight = (int) (maxWidth / initialAspectRatio);
            if (maxHeight > drawableHeight) {
              maxHeight = drawableHeight;
              maxWidth = (int) (maxHeight * initialAspectRatio);
            }
          }
        } else {
          // Landscape video
          if (!isPortraitScreen) {
            // Landscape video in landscape screen
            minWidth = drawableWidth / 4;
            minHeight = (int) (minWidth / initialAspectRatio);
            maxWidth = drawableWidth / 2;
            maxHeight = (int) (maxWidth / initialAspectRatio);
            if (maxHeight > drawableHeight) {
              maxHeight = drawableHeight;
              maxWidth = (int) (maxHeight * initialAspectRatio);
            }
          } else {
            // Landscape video in portrait screen
            maxHeight = drawableHeight;
            minHeight = maxHeight / 3;
            minWidth = (int) (minHeight * initialAspectRatio);
            maxWidth = (int) (maxHeight * initialAspectRatio);
            if (maxWidth > drawableWidth) {
              maxWidth = drawableWidth;
              maxHeight = (int) (maxWidth / initialAspectRatio);
            }
          }
        }

        // Ensure minimum dimensions are at least 1 pixel
        minWidth = Math.max(1, minWidth);
        // One-pixel floors keep the minimum usable on very small screens.
        minHeight = Math.max(1, minHeight);

        // Constrain new dimensions
        if (scale < 1.0f) {
          // Zooming out - use minimum sizes
          newWidth = Math.max(minWidth, newWidth);
          // When shrinking, the width is raised if its derived height would drop under minHeight.
          // When growing, it is lowered if the height would pass maxHeight.
          if ((int) (newWidth / initialAspectRatio) < minHeight) {
            newWidth = (int) (minHeight * initialAspectRatio);
          }
        } else {
          // Zooming in - use maximum sizes
          newWidth = Math.min(maxWidth, newWidth);
          if ((int) (newWidth / initialAspectRatio) > maxHeight) {
            newWidth = (int) (maxHeight * initialAspectRatio);
          }
        }

        // Clamp width between minimum and maximum
        newWidth = Math.max(minWidth, Math.min(newWidth, maxWidth));
        // The height is derived from the clamped width, so the ratio holds up to truncation.
        int newHeight = (int) (newWidth / initialAspectRatio);

        // Calculate new position to keep center point fixed
        int newX = (int) (screenMidX - (midX * newWidth / currentWidth));
        // Scaling the view-relative midpoint by newWidth/currentWidth and subtracting it from its
        // screen position keeps the point under the fingers in place. Example: x 100, midX 200 and
        // a width change from 400 to 480 give screenMidX 300 and newX 300 - 240 = 60.
        int newY = (int) (screenMidY - (midY * newHeight / currentHeight));

        // Update layout parameters
        mLayoutParams.x = newX;
        mLayoutParams.y = newY;
        mLayoutParams.width = newWidth;
        mLayoutParams.height = newHeight;

        // Ensure the window stays within screen bounds
        mLayoutParams.y =
            Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        // Zoom clamps x to the full screen width rather than the side margins. The snap on release
        // then places the window at a margin edge.
        mLayoutParams.x = Math.max(0, Math.min(mLayoutParams.x, screenWidth - mLayoutParams.width));

        // Update the SurfaceView layout
        if (mSurfaceView != null) {
          ViewGroup.LayoutParams surfaceParams = mSurfaceView.getLayoutParams();
          if (surfaceParams != null) {
            surfaceParams.width = mLayoutParams.width;
            surfaceParams.height = mLayoutParams.height;
            mSurfaceView.setLayoutParams(surfaceParams);
          }
        }

        // Update the window
        mWindowManager.updateViewLayout(view, mLayoutParams);

        // Update the previous spacing value
        oldDist = newDist;
      }
      // Marking the gesture as a drag makes the release snap the window to an edge, and keeps the
      // release from counting as a tap.
      isDragging = true;
    }

    /**
     * Animate window to nearest edge (left or right) when touch is released
     * @param view The floating window view
     */
    private void animateSnapToEdge(View view) {
      // The side is chosen by comparing the window centre with the screen centre. Example: on a
      // 1080 px screen, width 520 at x 300 gives a centre of 560, which is not below 540, so the
      // target is 1080 - 520 - 20 = 540.
      int windowWidth = mLayoutParams.width;
      int currentX = mLayoutParams.x;
      int windowCenterX = currentX + windowWidth / 2; // Calculate the center of the window

      int targetX;
      // Check which half of the screen the window's center is on
      if (windowCenterX < screenWidth / 2) {
        // Center is on the left half of the screen, snap to left
        targetX = MARGIN_LEFT;
      } else {
        // Center is on the right half of the screen, snap to right
        targetX = screenWidth - windowWidth - MARGIN_RIGHT;
      }

      if (currentX == targetX) {
        // No need to animate if already at the edge
        return;
      }

      // A 200 ms animation of x only. Each frame is clamped to the screen and applied only while
      // the view still has a window token. A failed update cancels the animation.
      ValueAnimator animator = ValueAnimator.ofInt(currentX, targetX);
      animator.setDuration(200); // Same duration as double-tap animation
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          mLayoutParams.x = (int) animation.getAnimatedValue();
          // Ensure the window stays within screen bounds (except y axis)
          if (mLayoutParams.x < 0) {
            mLayoutParams.x = 0;
          }
          if (mLayoutParams.x + windowWidth > screenWidth) {
            mLayoutParams.x = screenWidth - windowWidth;
          }
          try {
            if (mSmallWindowView != null
                && mSmallWindowView.getWindowToken() != null) {
              mWindowManager.updateViewLayout(view, mLayoutParams);
            }
          } catch (IllegalArgumentException e) {
            logger.warn(
                "[PIP][%s] animateSnapToEdge: View not attached? %s", TAG, e.getMessage());
            // Cancel this animation if the view is gone
            if (animation.isRunning()) {
              animation.cancel();
            }
          }
        }
      });
      animator.start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      // Update screen metrics at the start of each touch
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // Metrics are refreshed only at touch start, so every step of one gesture uses the same
        // screen size.
        updateScreenMetrics();
      }

      // If we're in double-click animation, ignore all touch events
      if (isDoubleClickAnimating) {
        // Only process ACTION_DOWN to prevent any state changes
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          // Resetting the mode means later moves of this same gesture are not treated as a drag.
          // The down itself is not recorded here, so no double tap can start from it.
          mode = MODE_NONE; // Reset mode to prevent any movement
        }
        return true;
      }

      // When controls are visible, don't intercept touch events on the control overlay
      if (mControlsVisible && mControlOverlay != null) {
        // Check if the touch event is on the control overlay
        float touchX = event.getX();
        float touchY = event.getY();
        // While the overlay is visible, a touch inside its bounds, in this view's coordinates, is
        // left unconsumed by this listener.
        if (touchX >= 0 && touchX <= mControlOverlay.getWidth() && touchY >= 0
            && touchY <= mControlOverlay.getHeight()) {
          // Touch is on control overlay, let it handle the event
          return false;
        }
      }

      // Masking the action folds the pointer-indexed POINTER_DOWN and POINTER_UP values into their
      // plain codes.
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          // The down records the start point, enters drag mode and samples the window ratio that
          // zoom and double tap keep for this gesture.
          x = (int) event.getRawX();
          y = (int) event.getRawY();
          downX = x;
          downY = y;
          mode = MODE_DRAG;

          // Save the initial aspect ratio and dimensions
          initialAspectRatio = (float) mLayoutParams.width / mLayoutParams.height;
          initialWidth = mLayoutParams.width;
          initialHeight = mLayoutParams.height;

          // Reset the justHandledDoubleClick flag on new touch
          justHandledDoubleClick = false;

          // Check for double tap
          long currentTime = System.currentTimeMillis();
          // Two downs less than 200 ms apart make a double tap. The resize runs at once, and the
          // flag stops the following up from toggling the controls.
          if (currentTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            // Handle double click to toggle the window size
            handleDoubleClick(view);
            // Set the flag to indicate we've handled a double-click
            justHandledDoubleClick = true;
          }
          lastClickTime = currentTime;
          break;

        case MotionEvent.ACTION_POINTER_DOWN:
          // A second pointer starts a zoom only when it is more than 10 px from the first.
          // Otherwise the mode stays drag, but two-pointer moves are ignored because dragging
          // requires exactly one pointer.
          oldDist = spacing(event);
          if (oldDist > 10f) {
            mode = MODE_ZOOM;
          }
          // Reset the justHandledDoubleClick flag when user starts a zoom gesture
          justHandledDoubleClick = false;
          break;

        case MotionEvent.ACTION_MOVE:
          if (mode == MODE_DRAG && event.getPointerCount() == 1) {
            handleDragMove(view, event);
          } else if (mode == MODE_ZOOM && event.getPointerCount() >= 2) {
            handleZoomMove(view, event);
          }
          break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
          // ACTION_UP and POINTER_UP share this handling. After a zoom, the first finger lifted
          // ends the gesture and snaps the window, and MODE_NONE stops the remaining finger from
          // dragging.
          boolean wasZooming = (mode == MODE_ZOOM);
          mode = MODE_NONE;
          if (isDragging) {
            isDragging = false;

            // Snap to edge after a single-pointer drag or a zoom
            if (event.getPointerCount() == 1 || wasZooming) {
              animateSnapToEdge(view);
            }
          } else {
            // If it's a single pointer UP and there was only one pointer
            if (event.getPointerCount() == 1 && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
              // Check again if movement was too small to be a drag
              if (Math.abs(event.getRawX() - downX) < touchSlop && Math.abs(event.getRawY() - downY) < touchSlop) {
                // Only handle single tap if no double-click was handled recently
                if (!justHandledDoubleClick) {
                  // A tap is a single-pointer up that never became a drag and stayed within
                  // touchSlop. It toggles the controls and reports the click to the helper, and
                  // the first tap of a double tap also ends up here.
                  logger.debug("[PIP][%s] Single tap detected, toggling controls", TAG);
                  toggleControlsVisibility();
                  mFloatingWindowHelper.onClickFloatingWindow(FloatingWindowService.this);
                } else {
                  logger.debug("[PIP][%s] Single tap ignored due to recent double click", TAG);
                }
              }
            }
          }
          break;
      }

      // Returning true consumes every event that reaches the switch, so this listener keeps
      // receiving the rest of each gesture.
      return true;
    }
  }
}
