/*
 * Defines a React Native UI event named "onCloseMenu", addressed to a view by its surface id and
 * view tag, which dispatches an empty payload map.
 */
package com.obvivex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public final class CloseMenuEvent extends Event {

  private final int position;

  public CloseMenuEvent(int surfaceId, int viewTag, int position) {
    super(surfaceId, viewTag);
    this.position = position;
  }

  @Override
  protected WritableMap getEventData() {
    // A fresh empty map is built on each call, so JS handlers receive an event with no fields.
    return Arguments.createMap();
  }

  @Override
  public String getEventName() {
    return "onCloseMenu";
  }
}
