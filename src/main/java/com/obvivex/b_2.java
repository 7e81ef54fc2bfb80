package com.obvivex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

/**
 * Event sent as "onOpenMenu" to the view with viewTag; its data is an empty map.
 */
public final class b_2 extends Event {

  private final int a;

  public b_2(int surfaceId, int viewTag, int position) {
    super(surfaceId, viewTag);
    this.a = position;
  }


  @Override
  protected WritableMap getEventData() {
    return Arguments.createMap();
  }

  @Override
  public String getEventName() {
    return "onOpenMenu";
  }
}
