/*
 * Publishes pulses to every node over a messaging topic and wires up incoming processing.
 * initialize gets the topic, registers PulseListener and starts the consumer thread. Broadcasts
 * made before that are buffered and then published, stamped with the local node ID. After
 * shutdown, broadcasts are ignored. addListener and removeListener use the messenger, which is
 * only set by initialize.
 */
package com.lanritec.platform.systempulse.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.cluster.internal.SystemPulse;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulse;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SystemPulseImpl implements SystemPulse {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final String SYSTEM_PULSE_LOG = "SystemPulse";

  public static final LogHelper oLog = new LogHelper(SYSTEM_PULSE_LOG);


  private LocalUUID localNodeID;
  private IMessagingManager messagingManager;
  private IMessenger<PRPulse> messenger;
  private PulseListener pulseListener;
  private PulseConsumerController consumerController;
  /**
   * Holds pulses broadcast before initialize, created without an originating node; guarded by the
   * lock on this.
   */
  private List<PRPulse> preInitPulses;
  /**
   * Volatile so that broadcast can check it without the lock once initialization has finished.
   */
  private volatile boolean initialized;
  private volatile boolean isShutdown;

  @Inject
  public SystemPulseImpl(
      IMessagingManager messagingManager,
      PulseListener pulseListener,
      PulseConsumerController controller) {
    this.consumerController = controller;
    this.messagingManager=messagingManager;
    this.pulseListener = pulseListener;
    this.preInitPulses=new ArrayList<>();
  }


  @Override
  public void initialize(LocalUUID localUUID) {
    // initialized is set only at the end, so a call made after initialization has completed does
    // nothing.
    if (!initialized) {
      localNodeID=localUUID;
      pulseListener.setLocalNodeID(localUUID);
      messenger= messagingManager.getTopic("SystemPulse/SystemPulseTopicName", PRPulse.class);
      messenger.registerHandler(pulseListener);
      consumerController.start();
      oLog.infoForced("System Pulse module initialized");
      // broadcast takes the same lock, so a racing broadcast is either buffered before this block
      // and published here, or sees initialized true and publishes directly; no pulse is left in
      // the buffer.
      synchronized(this) {
        if (!preInitPulses.isEmpty()) {
          preInitPulses.forEach(pulse->{
            // Buffered pulses had no node ID when created; stamping it here lets PulseListener
            // recognise them as local.
            pulse.setOriginatingNode(localNodeID.getUUID().toString());
            messenger.publish(pulse);
          });
        }
        initialized=true;
      }
    }
  }

  @Override
  public void broadcastToRemoteNodes(Collection<PRPulseMessage> pulseMessages) {
    // false means PulseListener on the sending node drops the pulse.
    broadcast(pulseMessages, false);
  }

  @Override
  public void broadcastToAllNodes(Collection<PRPulseMessage> pulseMessages) {
    // true means the sending node also queues and processes the pulse.
    broadcast(pulseMessages, true);
  }

  private void broadcast(Collection<PRPulseMessage> pulseMessages, boolean performOnOriginNode) {
    if (isShutdown) {
      return;
    }
    if (oLog.isInfoEnabled()) {
      oLog.info("Pulsing %d messages", pulseMessages.size());
    }
    if (oLog.isTraceEnabled()) {
      pulseMessages.forEach(pulseMessage->oLog.trace(pulseMessage.toString()));
    }
    // Checked again under the lock, so only the first check after initialize runs without taking
    // it.
    if (!initialized) {
      synchronized(this) {
        if (!initialized) {
          preInitPulses.add(new PRPulse(pulseMessages, performOnOriginNode));
        } else {
          messenger.publish(new PRPulse(pulseMessages, localNodeID.getUUID().toString(), performOnOriginNode));
        }
      }
    } else {
      messenger.publish(new PRPulse(pulseMessages, localNodeID.getUUID().toString(), performOnOriginNode));
    }
  }



  @Override
  public void addListener(MessageHandler<PRPulse> handler) {
    messenger.registerHandler(handler);
  }

  @Override
  public void removeListener(MessageHandler<PRPulse> handler) {
    messenger.unregisterHandler(handler);
  }

  @Override
  public void shutdown() {
    // Only an initialized module has a listener and consumer to stop; setting isShutdown makes
    // later broadcasts return at once.
    if (initialized) {
      messenger.unregisterHandler(pulseListener);
      consumerController.shutdown();
      isShutdown=true;
    }
    oLog.infoForced("System Pulse module shutdown");
  }


}
