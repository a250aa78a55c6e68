/*
 * Passes push-notification calls to the engine's async services manager. publishEvent builds
 * channel input data tagged with the current requestor's tenant and publishes the event data.
 * unSubscribeFromChannel builds input data with a subscription id and no tenant, then asks the
 * manager to drop that subscription.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.AsyncChannelInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class PushNotificationsUtilsImpl implements PushNotificationsUtils
{
  public static final String COPYRIGHT = "Copyright (c) 2015  Acme Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: PushNotificationsUtilsImpl.java 0 2019-10-10 14:58:58Z - $"); //$NON-NLS-1$

  private IPRThread mThread;

  public PushNotificationsUtilsImpl(IPRThread aThread)
  {
    mThread = aThread;
  }

  public void publishEvent(String aChannelName, ParameterPage aParameterPage, String aEventData)
  {
    IAsyncServicesManager lAsyncServicesMgr = PREngineProvider.getExec().getAsyncServicesManager();
    // Uses the thread from ThreadContainer, not the mThread field, to find the requestor and
    // tenant.
    PRThread lThread = ThreadContainer.get();
    PegaRequestor pegaRequestor = (PegaRequestor) lThread.getRequestor();
    String lTenant = pegaRequestor.getTenantName();
    // Only the tenant, channel name and parameter page are set; the other fields are null.
    AsyncServiceInputData lAsyncChannelInputData = AsyncChannelInputData.buildUsing(lTenant,
      null, null, null, aChannelName, aParameterPage);
    lAsyncServicesMgr.publishEvent(lAsyncChannelInputData, aEventData);
  }

  public void unSubscribeFromChannel(String aChannelName, ParameterPage aParameterPage,
                                     String aSubscriptionId)
  {
    IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
    // If no async services manager is available, the call does nothing.
    if (asm != null)
    {
      // A null parameter page falls back to the parameter page of the thread passed to the
      // constructor.
      aParameterPage = aParameterPage != null ? aParameterPage : mThread.getPublicAPI().getParameterPage();
      AsyncServiceInputData inputData = AsyncChannelInputData.buildUsing(null,
                                                null, null, aSubscriptionId, aChannelName, aParameterPage);
      asm.unSubscribeFromService(inputData);
    }
  }

}
