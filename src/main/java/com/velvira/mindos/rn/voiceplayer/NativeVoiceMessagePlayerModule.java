/*
 * Plays one voice message at a time for JS through a single ExoPlayer and reports its life cycle
 * as NativeVoiceMessagePlayerEvent events carrying playbackId, type and an optional extra map.
 * Every bridge method moves to the UI thread through runMainThread, so player, activePlaybackId
 * and releasedByUser are read and written on one thread. play tears down any current player before
 * building a new one, tags it with the caller's playbackId and emits loading. The player's
 * listener then emits playing, ready, ended or error only while its id still matches
 * activePlaybackId, and releasePlayer clears that id so callbacks from a released player stay
 * silent.
 */
package com.velvira.mindos.rn.voiceplayer;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** 聊天语音消息播放模块：管理一个 ExoPlayer，并把播放事件统一发回 JS。 */
public class NativeVoiceMessagePlayerModule extends ReactContextBaseJavaModule {
  /**
   * Buffer sizes used only for stream-player URLs: playback starts once 120 ms is buffered,
   * resumes after a stall at 250 ms, and the buffer is kept between 250 and 2500 ms.
   */
  private static final int STREAM_MIN_BUFFER_MS = 250;
  private static final int STREAM_MAX_BUFFER_MS = 2500;
  private static final int STREAM_PLAY_BUFFER_MS = 120;
  private static final int STREAM_REBUFFER_MS = 250;
  private static final String EVENT_NAME = "NativeVoiceMessagePlayerEvent";
  private static final String MODULE_NAME = "NativeVoiceMessagePlayer";

  private final ReactApplicationContext reactContext;

  private ExoPlayer player;
  /**
   * Id of the message the current player belongs to; empty means no player is active, and
   * listeners, stop, setPlaybackRate and isPlaying compare against it to drop stale calls.
   */
  private String activePlaybackId = "";
  /**
   * Set by stop and reset by play; an ENDED state seen while it is true emits no ended event.
   */
  private boolean releasedByUser = false;

  public NativeVoiceMessagePlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  @NonNull
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * No-op hooks for JS listener registration; emit never consults them, so events go out whether
   * or not a listener exists.
   */
  @ReactMethod
  public void addListener(String eventName) {}

  @ReactMethod
  public void removeListeners(double count) {}

  /**
   * 播放新消息时，先停止并释放旧实例，避免多个消息同时发声或残留一个不可见的播放器。
   */
  @ReactMethod
  public void play(ReadableMap options, Promise promise) {
    runMainThread(() -> {
      String playbackId = getString(options, "playbackId");
      String url = getString(options, "url");

      // Both fields default to an empty string when absent or null, so this also rejects missing
      // keys.
      if (playbackId.isEmpty() || url.isEmpty()) {
        promise.reject("invalid_options", "playbackId and url are required");
        return;
      }

      try {
        // Releasing first also clears activePlaybackId, so any late callback from the old player
        // fails its id check and emits nothing.
        stopInternal(false);
        activePlaybackId = playbackId;
        releasedByUser = false;
        // An absent or null headers entry yields an empty map, in which case no default request
        // properties are set.
        DataSource.Factory dataSourceFactory = createDataSourceFactory(getHeaders(options.hasKey("headers") && !options.isNull("headers") ? options.getMap("headers") : null));
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(reactContext)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory));
        if (isStreamPlayerUrl(url)) {
          // 流式播放地址使用短缓冲，降低起播等待。
          playerBuilder.setLoadControl(createLowLatencyStreamLoadControl());
        }
        // Read before the player is built, so a bad value leaves no player to release.
        double playbackRate = getDouble(options, "playbackRate", 1.0d);
        ExoPlayer nextPlayer = playerBuilder.build();

        // 语音消息是人声内容，用 speech 语义让系统侧效果优化更接近语音播放。
        nextPlayer.setAudioAttributes(new AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .setUsage(C.USAGE_MEDIA)
            .build(), true);
        nextPlayer.addListener(createPlayerListener(playbackId));
        nextPlayer.setMediaItem(createMediaItem(url));

        // A rate of 0 or below is ignored here and the player keeps normal speed, whereas
        // setPlaybackRate rejects such a rate.
        if (playbackRate > 0) {
          nextPlayer.setPlaybackParameters(new PlaybackParameters((float) playbackRate));
        }

        // Assigned before prepare so the ready check in the listener, which reads this field, sees
        // the new instance.
        player = nextPlayer;
        emit(playbackId, "loading", null);
        nextPlayer.prepare();
        nextPlayer.play();
        promise.resolve(null);
      } catch (Exception e) {
        // On failure the player field and activePlaybackId are cleared and the promise is rejected
        // with the exception message.
        releasePlayer();
        promise.reject("play_failed", e.getMessage(), e);
      }
    });
  }

  /** 调整当前播放器的播放速度。 */
  @ReactMethod
  public void setPlaybackRate(String playbackId, double playbackRate, Promise promise) {
    runMainThread(() -> {
      // Resolves false rather than rejecting when there is no player or the id is not the active
      // one, such as a request for a message that is no longer playing.
      if (player == null || playbackId == null || playbackId.isEmpty() || !playbackId.equals(activePlaybackId)) {
        promise.resolve(false);
        return;
      }

      if (playbackRate <= 0) {
        promise.reject("invalid_playback_rate", "playbackRate must be greater than 0");
        return;
      }

      // setPlaybackParameters 会作用于当前音轨，不需要重新 prepare。
      player.setPlaybackParameters(new PlaybackParameters((float) playbackRate));
      promise.resolve(true);
    });
  }

  @ReactMethod
  public void stop(String playbackId, Promise promise) {
    runMainThread(() -> {
      // A null or empty id means stop whatever is active; a non-matching id leaves the current
      // playback alone and resolves false.
      if (playbackId != null && !playbackId.isEmpty() && !playbackId.equals(activePlaybackId)) {
        promise.resolve(false);
        return;
      }

      boolean hadPlayer = player != null;
      // Captured before stopInternal, which empties activePlaybackId.
      String playbackIdToUpdate = activePlaybackId;

      // 用户主动停止时发 stopped；重复停止不重复发事件。
      releasedByUser = true;
      stopInternal(false);
      // A repeat call finds no player, so the promise then resolves false.
      if (hadPlayer && !playbackIdToUpdate.isEmpty()) {
        emit(playbackIdToUpdate, "stopped", null);
      }
      promise.resolve(hadPlayer);
    });
  }

  @ReactMethod
  public void isPlaying(String playbackId, Promise promise) {
    // True only if the requested id is the active one and ExoPlayer reports it is actually
    // playing, so a paused or buffering player answers false.
    runMainThread(() -> promise.resolve(player != null
        && playbackId != null
        && playbackId.equals(activePlaybackId)
        && player.isPlaying()));
  }

  /**
   * Runs inline when already on the UI thread; otherwise it posts the work there, and the promise
   * settles later.
   */
  private void runMainThread(Runnable runnable) {
    if (UiThreadUtil.isOnUiThread()) {
      runnable.run();
    } else {
      UiThreadUtil.runOnUiThread(runnable);
    }
  }

  /**
   * The headers go on every HTTP request this player makes; DefaultDataSource still reads file and
   * content URIs itself and hands http(s) to the HTTP factory.
   */
  private DataSource.Factory createDataSourceFactory(Map<String, String> headers) {
    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();

    if (!headers.isEmpty()) {
      httpDataSourceFactory.setDefaultRequestProperties(headers);
    }

    return new DefaultDataSource.Factory(reactContext, httpDataSourceFactory);
  }

  private DefaultLoadControl createLowLatencyStreamLoadControl() {
    return new DefaultLoadControl.Builder()
        .setBufferDurationsMsForStreaming(
            STREAM_MIN_BUFFER_MS,
            STREAM_MAX_BUFFER_MS,
            STREAM_PLAY_BUFFER_MS,
            STREAM_REBUFFER_MS
        )
        // 优先满足时间维度的缓冲阈值。
        .setPrioritizeTimeOverSizeThresholdsForStreaming(true)
        .build();
  }

  /**
   * Null values are skipped; every other value is read as a string and added under its key.
   */
  private Map<String, String> getHeaders(ReadableMap headersMap) {
    Map<String, String> headers = new HashMap<>();

    if (headersMap != null) {
      ReadableMapKeySetIterator iterator = headersMap.keySetIterator();
      while (iterator.hasNextKey()) {
        String key = iterator.nextKey();
        if (headersMap.isNull(key)) {
          continue;
        }

        headers.put(key, String.valueOf(headersMap.getDynamic(key).asString()));
      }
    }

    return headers;
  }

  private Player.Listener createPlayerListener(String playbackId) {
    return new Player.Listener() {
      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        // Only the transition into playing is reported; pauses and endings reach JS through other
        // events.
        if (!isPlaying || !playbackId.equals(activePlaybackId)) {
          return;
        }

        emit(playbackId, "playing", null);
      }

      @Override
      public void onPlaybackStateChanged(int playbackState) {
        if (!playbackId.equals(activePlaybackId)) {
          return;
        }

        if (playbackState == Player.STATE_BUFFERING) {
          emit(playbackId, "loading", null);
        } else if (playbackState == Player.STATE_READY && player != null && player.getPlayWhenReady()) {
          emit(playbackId, "ready", null);
        } else if (playbackState == Player.STATE_ENDED) {
          // The finished player is released at once, which also clears activePlaybackId.
          stopInternal(false);
          if (!releasedByUser) {
            emit(playbackId, "ended", null);
          }
        }
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        if (!playbackId.equals(activePlaybackId)) {
          return;
        }

        WritableMap extra = Arguments.createMap();
        extra.putString("message", error.getMessage());
        extra.putString("code", PlaybackException.getErrorCodeName(error.errorCode));

        // Released before emitting, so the module state is already cleared when the error event
        // goes out.
        stopInternal(false);
        emit(playbackId, "error", extra);
      }
    };
  }

  private MediaItem createMediaItem(String url) {
    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
        .setUri(resolveUri(url));
    String mimeType = getAudioMimeType(url);

    if (!mimeType.isEmpty()) {
      mediaItemBuilder.setMimeType(mimeType);
    }

    return mediaItemBuilder.build();
  }

  private String getAudioMimeType(String url) {
    String normalizedUrl = url.toLowerCase();

    if (isStreamPlayerUrl(normalizedUrl) || normalizedUrl.contains(".mp3")) {
      return MimeTypes.AUDIO_MPEG;
    }
    if (normalizedUrl.contains(".m4a") || normalizedUrl.contains(".aac")) {
      return MimeTypes.AUDIO_AAC;
    }
    if (normalizedUrl.contains(".wav")) {
      return MimeTypes.AUDIO_WAV;
    }
    if (normalizedUrl.contains(".ogg") || normalizedUrl.contains(".oga") || normalizedUrl.contains(".opus")) {
      return MimeTypes.AUDIO_OGG;
    }
    if (normalizedUrl.contains(".flac")) {
      return MimeTypes.AUDIO_FLAC;
    }

    return "";
  }

  private boolean isStreamPlayerUrl(String url) {
    return url != null && url.toLowerCase().contains("/rest/audio/stream/player");
  }

  /**
   * A string with a scheme such as https or content is used as is; a bare path like
   * /data/voice/a.m4a has no scheme and becomes a file URI.
   */
  private Uri resolveUri(String url) {
    Uri uri = Uri.parse(url);

    if (uri.getScheme() != null && !uri.getScheme().isEmpty()) {
      return uri;
    }

    return Uri.fromFile(new File(url));
  }

  /**
   * Absent and null keys both become an empty string, which play treats as missing.
   */
  private String getString(ReadableMap options, String key) {
    if (options == null || !options.hasKey(key) || options.isNull(key)) {
      return "";
    }

    return options.getString(key);
  }

  private double getDouble(ReadableMap options, String key, double defaultValue) {
    if (options == null || !options.hasKey(key) || options.isNull(key)) {
      return defaultValue;
    }

    return options.getDouble(key);
  }

  /**
   * Captures the id before releasePlayer clears it; when shouldEmitStopped is false, as every
   * caller here passes, it only releases.
   */
  @SuppressWarnings("SameParameterValue")
  private void stopInternal(boolean shouldEmitStopped) {
    String playbackIdToUpdate = activePlaybackId;

    releasePlayer();

    if (shouldEmitStopped && !playbackIdToUpdate.isEmpty()) {
      emit(playbackIdToUpdate, "stopped", null);
    }
  }

  private void releasePlayer() {
    ExoPlayer playerToRelease = player;

    // Both fields are cleared even when there was no player, so after this call the module is
    // idle.
    player = null;
    activePlaybackId = "";

    if (playerToRelease != null) {
      // release 前先清空引用，避免 release 期间同步回调又读到旧 player。
      playerToRelease.release();
    }
  }

  /**
   * Every event shares one name; JS tells them apart by playbackId and type, for example
   * playbackId with type "error" and an extra map holding message and code.
   */
  private void emit(String playbackId, String type, WritableMap extra) {
    WritableMap event = Arguments.createMap();
    event.putString("playbackId", playbackId);
    event.putString("type", type);

    if (extra != null) {
      event.putMap("extra", extra);
    }

    // 原生侧只暴露固定事件名和事件载荷。
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(EVENT_NAME, event);
  }
}
