/*
 * Exposes a long-audio recorder to JavaScript under the name "RNMbLongRecorder", using one of two
 * back ends chosen at each start. In live mode, commands go as intents to RecorderService, and
 * promises are stored until the service posts a matching EventBus event. Otherwise an in-process
 * AudioRecordManager does the recording and each promise resolves at once. The supportLive flag
 * written by startRecorder routes later pause, resume and stop calls, so startRecorder must come
 * first. On both paths, JS receives device events named "volume", "duration" and "data".
 */
package com.velvira.mindos.rn;

import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import com.selrator.audiorecorderplayer.MessageEvent;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velvira.mindos.rn.longrecorder.recorder.RecorderService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import audiorecord.AudioRecordListener;
import audiorecord.AudioRecordManager;

public class RNMebotLongRecorderModule extends ReactContextBaseJavaModule {
    /**
     * Kept so that JS modules can be looked up and so that RecorderService can be started and
     * stopped from this context.
     */
    private final ReactApplicationContext reactContext;
    /**
     * Assigned on each non-live start; the recorder's listener callbacks emit through it.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    /**
     * Null until the first non-live start and replaced on every later one; pause, resume and stop
     * null-check it, so calling them before any start just resolves the promise.
     */
    private AudioRecordManager audioRecordManager;

    /**
     * Live-mode promise slots, one per command, each resolved by the service's matching event;
     * each slot holds only the latest promise passed for its command.
     */
    private Promise startPromise = null;
    private Promise stopPromise = null;
    private Promise resumePromise = null;
    private Promise pausePromise = null;

    /**
     * Defaults to false, so pause, resume and stop before any start take the non-live branch.
     */
    private volatile boolean supportLive = false;

    public RNMebotLongRecorderModule(ReactApplicationContext _reactContext) {
        super(_reactContext);
        this.reactContext = _reactContext;
        // Registered with the default EventBus so MessageEvents posted by the recorder service
        // reach onMessageEvent, until the React instance invalidates this module.
        EventBus.getDefault().register(this);
    }

    @Override
    public String getName() {
        return "RNMbLongRecorder";
    }

    @Override
    public void invalidate() {
        // Without this, the default EventBus would keep delivering events to a module whose React
        // instance is gone.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. Live-mode promises resolve only when the service posts the matching
     * event, not when the intent is sent; the service's data, volume and duration go on to JS.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Stream events are forwarded under the same name with their payload unchanged; the return
        // keeps them out of the promise checks below.
        if ("data".equals(event.getName()) || "volume".equals(event.getName()) || "duration".equals(event.getName())) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event.getName(), event.getObj());
            return;
        }
        // A control event resolves its promise only if that slot is set; if the slot is null, the
        // event is ignored.
        if ("rn-recordStart".equals(event.getName()) && startPromise != null) {
            startPromise.resolve(null);
            return;
        }
        if ("rn-recordStop".equals(event.getName()) && stopPromise != null) {
            stopPromise.resolve(null);
            return;
        }
        if ("rn-recordResume".equals(event.getName()) && resumePromise != null) {
            resumePromise.resolve(null);
            return;
        }
        if ("rn-recordPause".equals(event.getName()) && pausePromise != null) {
            pausePromise.resolve(null);
        }
    }

    @ReactMethod
    public void pauseRecorder(Promise _pausePromise) {
        // The promise is not resolved here; onMessageEvent resolves it when the service posts
        // "rn-recordPause".
        if (supportLive) {
            pausePromise = _pausePromise;
            Intent intent = new Intent(reactContext, RecorderService.class);
            intent.setAction("actionPause");
            reactContext.startService(intent);
        } else {
            // If no non-live start has happened, there is nothing to pause, but the caller's
            // promise still resolves.
            if (audioRecordManager != null) {
                audioRecordManager.pause();
            }

            _pausePromise.resolve(null);
        }
    }

    @ReactMethod
    public void resumeRecorder(Promise _resumePromise) {
        if (supportLive) {
            resumePromise = _resumePromise;
            Intent intent = new Intent(reactContext, RecorderService.class);
            intent.setAction("actionResume");
            reactContext.startService(intent);
        } else {
            if (audioRecordManager != null) {
                audioRecordManager.resume();
            }

            _resumePromise.resolve(null);
        }
    }

    @ReactMethod
    public void startRecorder(
            ReadableMap params,
            Promise _startPromise) {
        // Reset on every start, so a params map without the key selects the non-live recorder even
        // right after a live session.
        supportLive = false;


        if (params.hasKey("supportLive")) {
            supportLive = params.getBoolean("supportLive");
        }


        if (supportLive) {
            startPromise = _startPromise;
            long totalDuration = 0L;
            if (params.hasKey("totalDuration")) {
                // JS numbers arrive as doubles, and the cast truncates toward zero: for example,
                // 90000.7 becomes 90000.
                totalDuration = (long) params.getDouble("totalDuration");
            }
            Intent intent = new Intent(reactContext, RecorderService.class);
            intent.setAction("actionStart");
            intent.putExtra("filePath", params.getString("filePath"));
            intent.putExtra("totalDuration", totalDuration);
            // From Android O (API 26) on, the service has to be started with
            // startForegroundService; earlier versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.reactContext.startForegroundService(intent);
            } else {
                this.reactContext.startService(intent);
            }
        } else {
            // The emitter is fetched before the listener is installed, because every callback
            // below emits through it.
            eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            audioRecordManager = new AudioRecordManager();
            audioRecordManager.setListener(new AudioRecordListener() {
                @Override
                public void onVolume(double db) {
                    eventEmitter.emit("volume", db);
                }

                @Override
                public void onDuration(double ms) {
                    eventEmitter.emit("duration", ms);
                }

                @Override
                public void onData(byte[] bytes) {
                    // NO_WRAP produces one unbroken Base64 string with no newlines inserted.
                    String dataStr = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    eventEmitter.emit("data", dataStr);
                }
            });

            String filePath = params.getString("filePath");
            long totalDuration = 0;
            if (params.hasKey("totalDuration")) {
                totalDuration = (long) params.getDouble("totalDuration");
            }
            audioRecordManager.start(filePath, totalDuration);

            // The promise resolves as soon as start returns, not when the recorder confirms
            // anything.
            _startPromise.resolve(null);
        }
    }

    @ReactMethod
    public void stopRecorder(Promise _stopPromise) {
        // stopService sends no action; the promise waits until onMessageEvent sees
        // "rn-recordStop".
        if (supportLive) {
            stopPromise = _stopPromise;
            Intent intent = new Intent(reactContext, RecorderService.class);
            // This intent names only the service class, so it stops whichever RecorderService
            // instance is running.
            reactContext.stopService(intent);
        } else {
            if (audioRecordManager != null) {
                audioRecordManager.stop();
            }

            _stopPromise.resolve(null);
        }
    }
}
