/*
 * Publish-subscribe contract keyed by topic name strings: handlers register or unregister for one
 * or more names, and post delivers an event under each name given.
 */
package com.lanritec.platform.diagnostic.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.eventhandler.EventHandler;

public interface IEventBus {
  String VERSION = ModuleVersion.register("$Id$");

  <E extends Payload> void post(Event<E> anEvent, String... anEventType);

  <T extends Event<? extends Payload>> void registerHandler(EventHandler<T> anEventHandler,
      String... anEventType);

  void unregisterHandler(EventHandler<?> anEventHandler, String... anEventType);
}
