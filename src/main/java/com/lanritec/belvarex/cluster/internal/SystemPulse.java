package com.lanritec.belvarex.cluster.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulse;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;

import java.util.Collection;

/**
 * <p>
 * Interface definition for Pega System Pulse Delivery
 * </p>
 * 
 * <p>
 * Implementation: See each implementation class
 * </p>
 */
public interface SystemPulse
{
  /**
   * Registers this interface's version string when the interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * Called by PRCluster during initialize to start the
   * system pulse delivery service between cluster nodes
   */
  void initialize(LocalUUID nodeUUID);
  
  /**
   * Called when PRCluster is shutting down
   */
  void shutdown();
  
  /**
   * Broadcast a pulse message to all cluster nodes
   * 
   * @param pulses the list of pulse messages to send
   */
  void broadcastToAllNodes(Collection<PRPulseMessage> pulses);

  /**
   * Broadcast a pulse message to all cluster nodes
   * except for the source node of the message
   * 
   * @param pulses the list of pulse messages to send
   */
  void broadcastToRemoteNodes(Collection<PRPulseMessage> pulses);
  
  /**
   * Add a listener to receive pulse message broadcasts
   *
   * @param listener the handler to add
   */
  @Deprecated
  void addListener(MessageHandler<PRPulse> listener);

  /**
   * Remove listener to receive pulse message broadcasts
   * 
   * @param listener the handler to remove
   */
  @Deprecated
  void removeListener(MessageHandler<PRPulse> listener);  
}
