/*
 * A singleton that subscribes itself to "ShutdownEngineTopic" when the class is initialized. It
 * shuts the engine down on any event published to that topic, whatever the topic string or
 * payload.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventTopicSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

public class ShutdownHandler implements EventTopicSubscriber
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ShutdownHandler.class);
  /**
   * Eager creation means the subscription exists once the class is loaded, even if getInstance()
   * is never called.
   */
  private static ShutdownHandler instance = new ShutdownHandler();

  public static ShutdownHandler getInstance() {
    return instance;
  }

  private ShutdownHandler()
  {
    EventBus.subscribe("ShutdownEngineTopic", this);
  }

  public void onEvent(String s, Object msg)
  {
    // A null message is replaced so that the forced log line always has text.
    if (msg == null) {
      msg = "Shutdown Engine";
    }

    oLog.infoForced(msg);

    EngineStartup.shutEngine();
  }
}
