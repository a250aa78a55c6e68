/*
 * Runs the engine's integration listeners as a managed background process whose status moves
 * through STOPPED, STARTING, STARTED, STOPPING and FAILED. start() looks up the static
 * startListener method by name and has the session run it under a locked requestor, which
 * initializes services through the integration engine. stop() runs a stop-listeners task instead.
 * The three lifecycle methods synchronize on the instance, so status reads and transitions never
 * interleave.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks.StopListenersTask;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessEventListener;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessStatus;

import java.lang.reflect.Method;
import java.util.Map;

public class PlatformListenersBackgroundEventListener
  implements BackgroundProcessEventListener
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final LogHelper oLog = new LogHelper(PlatformListenersBackgroundEventListener.class);
  private BackgroundProcessStatus backgroundProcessStatus;

  public PlatformListenersBackgroundEventListener()
  {
    // Begins as STOPPED so that the first start() call goes ahead.
    this.backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED, "PlatformListenersBackgroundEventListener");
  }

  public String getBackGroundProcessName()
  {
    return "Listeners";
  }

  public synchronized BackgroundProcessStatus start()
  {
    try
    {
      // Repeated calls while starting or started return the current status without launching the
      // listeners twice. A FAILED or STOPPED status lets start() try again.
      if ((this.backgroundProcessStatus.getStatus() == BackgroundProcessStatus.STATUS.STARTING) || (this.backgroundProcessStatus.getStatus() == BackgroundProcessStatus.STATUS.STARTED)) {
        return this.backgroundProcessStatus;
      }
      this.backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTING, "");
      oLog.info("starting listener");
      PRSessionProvider session = PREngineProvider.getSession();
      // Renaming startListener would break this lookup, which is by name only.
      Method initServices = session.getRunnableMethod(PlatformListenersBackgroundEventListener.class, "startListener");
      session.doWithRequestorLocked("APP", 0, -1L, null, null, null, null, initServices, TenantIdentifier.oDefaultShared);
      this.backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTED, "");
    }
    catch (Exception th)
    {
      oLog.error("Unable to start Listeners", th);
      // Any exception, whether from the lookup or from the locked run, leaves the status FAILED
      // and carries the exception message, which may be null.
      this.backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, th.getMessage());
    }

    return this.backgroundProcessStatus;
  }

  public synchronized BackgroundProcessStatus stop()
  {
    // No status check is made here, so the stop task runs even when already stopped. An exception
    // from the task propagates and leaves the status at STOPPING.
    this.backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPING, "");
    new StopListenersTask((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).exec();
    this.backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED, "");
    return this.backgroundProcessStatus;
  }

  public synchronized BackgroundProcessStatus status()
  {
    return this.backgroundProcessStatus;
  }

  // Looked up by name in start() and run under a locked requestor
  public static void startListener(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
    PRIntegrationEngineProvider prIntegrationEngineProvider = (PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine();
    // Labels the requestor so that its diagnostics show it came from engine startup rather than
    // from a client.
    aRequestor.setClientIPAddress("(Engine Startup Init Services)");
    aRequestor.setLastInputForDiagnostic("(Engine Startup Init Services)");
    aRequestor.setPublicTermination(false);
    prIntegrationEngineProvider.initServices(aRequestor);
  }
}
