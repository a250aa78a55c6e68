/*
 * Registers the platform listeners as a background process and starts them only when the
 * background process controller says background processing should start. runTask and the
 * five-argument static method both lead to the no-argument startListener. The static method
 * ignores its arguments, catches any exception, logs it and returns null. Every call to
 * startListener creates a new PlatformListenersBackgroundEventListener and registers it with the
 * controller.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;

import java.util.Map;

/**
 *
 * This task registers the listeners background process and starts it when background processing is enabled.
 */

public class ListenerStartupTask extends StartupTask
{
  private static final String VERSION = ModuleVersion.register("$Id: ListenerStartupTask.java $");
  public static final LogHelper oLog = new LogHelper(ListenerStartupTask.class);


  public ListenerStartupTask()
  {
    mAction = IStartupTask.ACTION.LISTENER_STARTUP;
  }

  @Override
  public void runTask()
  {
    startListener();
  }

  /**
   * Starts the listeners; any failure is logged.
   *
   * @param aRequestor               PR Requestor
   * @param aBase1                   unused
   * @param aBase2                   unused
   * @param aInputs                  unused
   * @param aInfo                    unused
   * @return null
   */
  public static final Object startListener(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // Exceptions are logged and swallowed here, whereas runTask calls startListener directly and
    // lets them propagate.
    try
    {
      startListener();
    }
    catch (Exception ex)
    {
      oLog.error("Problem encountered in starting listeners", ex);
    }
    return null;
  }

  public static void startListener()
  {
    BackgroundProcessControllerForUpgradeRegistrar backgroundProcessController = PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeRegistrar();
    PlatformListenersBackgroundEventListener platformListenersBackgroundEventListener    = new PlatformListenersBackgroundEventListener();
    // The start decision is read before registration, and the process is registered whether or not
    // it is started here.
    boolean shouldStartProcessOnServerStartup = backgroundProcessController.shouldStartBackgroundProcessing();
    backgroundProcessController.registerBackgroundProcess(platformListenersBackgroundEventListener);
    oLog.info("shouldStartProcessOnServerStartup: "+shouldStartProcessOnServerStartup);
    if(shouldStartProcessOnServerStartup){
      // start runs the listener service initialization under a locked requestor and records the
      // result in the listener's own status.
      platformListenersBackgroundEventListener.start();
    }
  }
}
