/*
 * Instance wrapper around the static EventBus.publish for node lifecycle events, so callers
 * publish through an object passed to them.
 */
package com.lanritec.platform.presence.listener;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.presence.NodeLifeCycleEvent;

public class PresenceEventBusWrapper {
  private static final String VERSION = ModuleVersion
      .register("$Id: PresenceEventBusWrapper.java 2019-11-21 23:17:59Z Jordan Smith $");

  public void publish(NodeLifeCycleEvent event) {
    EventBus.publish(event);
  }
}
