/*
 * Renders a fixed sample stream against a temporary page on the requestor's thread and returns the
 * resulting text; any throwable is passed to the monitor service and then rethrown.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

import java.util.Map;

public class PegaHTMLStreamRunnable implements EngineRunnable
{

  private static final String VERSION = "$Id$";
  private HealthMonitorService mMonitorService;

  public PegaHTMLStreamRunnable(HealthMonitorService aMonitorService)
  {
    mMonitorService = aMonitorService;
  }

  @Override
  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    try
    {
      String sResult = null;
      PRThread currentThread = aRequestor.getThread();
      PublicAPI tools = currentThread.getPublicAPI();
      StringMap keys = new HashStringMap();
      keys.putString("pyStreamName", "pySampleStreamForPingService");
      // A temporary page of the base class serves as the stream's page and is removed from the
      // clipboard once rendering returns.
      ClipboardPage page = tools.createPage("@baseclass", null);
      // PegaHTMLStreamHealthCheck treats a null result here as a failure.
      sResult = tools.getStream(keys, page);
      page.removeFromClipboard();

      return sResult;
    }
    catch (Throwable th)
    {
      // If no service was given, the error is only rethrown.
      if (mMonitorService != null)
      {
        mMonitorService.processCriticalError(th);
      }
      // Rethrowing lets the original throwable reach the caller unchanged after the service has
      // seen it.
      throw th;
    }
  }
}
