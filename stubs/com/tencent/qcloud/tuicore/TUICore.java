/* Stand-in for Tencent's TUICore (not served): an event bus keyed by key and sub-key. */
package com.tencent.qcloud.tuicore;

import com.tencent.qcloud.tuicore.interfaces.ITUINotification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Groups listeners by key and sub-key; notifyEvent calls that group's listeners in turn on the
 * caller's thread.
 */
public final class TUICore {
  private static final Map<String, List<ITUINotification>> listeners = new ConcurrentHashMap<>();

  private TUICore() {}

  public static void registerEvent(String key, String subKey, ITUINotification notification) {
    listeners.computeIfAbsent(key + "\n" + subKey, k -> new CopyOnWriteArrayList<>()).add(notification);
  }

  public static void notifyEvent(String key, String subKey, Map<String, Object> param) {
    List<ITUINotification> matching = listeners.get(key + "\n" + subKey);
    if (matching != null) {
      for (ITUINotification notification : matching) {
        notification.onNotifyEvent(key, subKey, param);
      }
    }
  }
}
