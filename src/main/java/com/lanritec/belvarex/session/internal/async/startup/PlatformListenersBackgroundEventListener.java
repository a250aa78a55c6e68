/*
 * Wraps the platform listeners as a background process named "Listeners". start, stop and status
 * are synchronized and share one status field, and each change replaces it with a new
 * BackgroundProcessStatus. start looks up the static startListener by name and runs it under a
 * locked "APP" requestor through the session provider, and that method initializes the integration
 * engine services. stop runs StopListenersTask. A new instance reports STOPPED.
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

public class PlatformListenersBackgroundEventListener implements BackgroundProcessEventListener
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final LogHelper oLog = new LogHelper(PlatformListenersBackgroundEventListener.class);
  /**
   * Starts as STOPPED with the class's simple name as its message. Later states carry an empty
   * message, or the exception message when a start fails.
   */
  private BackgroundProcessStatus backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED, PlatformListenersBackgroundEventListener.class.getSimpleName());

  @Override
  public String getBackGroundProcessName()
  {
    return "Listeners";
  }

  @Override
  public synchronized BackgroundProcessStatus start()
  {
    try
    {
      // Only STARTING or STARTED cause an early return. From STOPPED, STOPPING or FAILED a new
      // start is attempted, so a failed start can be tried again.
      if (backgroundProcessStatus.getStatus() == BackgroundProcessStatus.STATUS.STARTING || backgroundProcessStatus.getStatus() == BackgroundProcessStatus.STATUS.STARTED)
      {
        return backgroundProcessStatus;
      }
      backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTING, "");
      oLog.info("starting listener");
      PRSessionProvider session = PREngineProvider.getSession();
      // The method is found by the string "startListener", so the static method below must keep
      // that name.
      Method initServices = session.getRunnableMethod(PlatformListenersBackgroundEventListener.class, "startListener");
      // Runs the found method under the "APP" requestor for the default shared tenant; the other
      // arguments are 0, -1L or null.
      session.doWithRequestorLocked("APP", 0, -1L, null, null, null, null, initServices, TenantIdentifier.oDefaultShared);
      // STARTED is set only after doWithRequestorLocked returns without throwing.
      backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTED, "");
    }
    catch (Exception th)
    {
      oLog.error("Unable to start Listeners", th);
      // Any Exception ends here: the status becomes FAILED with the exception's message, which may
      // be null, and that status is returned instead of the exception being rethrown.
      backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, th.getMessage());
    }
    return backgroundProcessStatus;
  }

  @Override
  public synchronized BackgroundProcessStatus stop()
  {
    // stop does not check the current state, so it runs StopListenersTask even when already
    // stopped. If exec throws, the status stays STOPPING and the exception leaves stop.
    backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPING, "");
    new StopListenersTask((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).exec();
    backgroundProcessStatus = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED, "");
    return backgroundProcessStatus;
  }

  @Override
  public synchronized BackgroundProcessStatus status()
  {
    return backgroundProcessStatus;
  }

  /**
   * Reached by name from start; only aRequestor is used. It sets a fixed label as both the
   * requestor's client address and its last diagnostic input, then initializes the integration
   * engine services for that requestor.
   */
  public static void startListener(IPRRequestor aRequestor, Object aBase1, Object aBase2,
                                                 Object[] aInputs, Map aInfo)
  {
    PRIntegrationEngineProvider prIntegrationEngineProvider = (PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine();
    aRequestor.setClientIPAddress("(Engine Startup Init Services)");
    aRequestor.setLastInputForDiagnostic("(Engine Startup Init Services)");
    // Unset the public termination flag before the services are initialized.
    aRequestor.setPublicTermination(false);
    prIntegrationEngineProvider.initServices(aRequestor);
  }
}
