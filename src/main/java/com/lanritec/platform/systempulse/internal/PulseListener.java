/*
 * Handles PRPulse messages arriving on the topic. It logs their contents and queues them for the
 * consumer, but drops a pulse that came from this node unless it asks to run on its origin node.
 * setLocalNodeID must be called before any message arrives, because onMessage reads the local node
 * ID.
 */
package com.lanritec.platform.systempulse.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulse;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;

public class PulseListener implements MessageHandler<PRPulse> {

  private static final String VERSION = ModuleVersion.register("$Id: PulseListener.java 144636 2015-07-16 16:12:19Z SamRivera $");

  public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

  private final PulseConsumerController consumerController;
  /**
   * Set by setLocalNodeID after construction; SystemPulseImpl.initialize does this before
   * registering the listener.
   */
  private LocalUUID localNodeID;

  @Inject
  public PulseListener(PulseConsumerController consumerController) {
    this.consumerController = consumerController;
  }

  @Override
  public void onMessage(PRPulse pulseMessage) {
    if (oSystemPulseLog.isInfoEnabled()) {
      oSystemPulseLog.info("System Pulse messages received:");
      pulseMessage.getPulseMessages().forEach(pulseMsg->
      oSystemPulseLog.info("<< " + pulseMsg.toString()));
    }
    // A pulse from broadcastToRemoteNodes carries performOnOriginNode false, so on its own node
    // this test fails and it is not queued; other nodes queue it.
    if (!pulseMessage.getOriginatingNode().equals(localNodeID.getUUID().toString()) || pulseMessage.performOnOriginNode()) {
      consumerController.addPulseToQueue(pulseMessage);
    }
  }

  public void setLocalNodeID(LocalUUID localNodeID) {
    this.localNodeID = localNodeID;
  }
}
