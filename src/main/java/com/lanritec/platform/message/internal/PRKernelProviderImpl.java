/*
 * Plugs the messaging subsystem into the kernel provider contract. Its only working behavior is
 * handing out the monitor service owned by the NotificationModule singleton. Initialization does
 * nothing, and the thread and requestor state factory methods return null, so no per-thread or
 * per-requestor state comes from this provider.
 */
package com.lanritec.platform.message.internal;

import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.kernel.external.PRKernelProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.session.external.serverpush.monitor.NotificationMonitorAPI;
import com.lanritec.platform.message.internal.broadcast.NotificationModule;

import java.util.Map;

/**
 * Implementation of the PRKernelProvider. 
 * 
 */
public class PRKernelProviderImpl extends SubsystemProviderImpl
    implements PRKernelProvider
{

  /** 
   * {@inheritDoc}
   */    
  public NotificationMonitorAPI getNotificationMonitorService()
  {
    // The first call here creates the NotificationModule singleton through its holder class, which
    // wires its listener, topic manager, subscription manager and engine.
    return NotificationModule.getInstance().getNotificationMonitorService();
  }

  /** 
   * {@inheritDoc}
   */
 @Override
  public void initialize()
  {
  }

 /** 
  * {@inheritDoc}
  */
 public PRThreadState ctorPRThreadState(IPRThread aThread)
 {
   return null;
 }

 /** 
  * {@inheritDoc}
  */
 public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor,
     Map aPassivatedContext)
 {
   return null;
 }

 /** 
  * {@inheritDoc}
  */
 public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor,
     Map aPassivatedContext)
 {
   return null;
 }
  
}
