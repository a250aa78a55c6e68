/*
 * Starts the module service at startup and stops it at shutdown. Both steps look up the web
 * environment's "ModuleService" delegate, call doStartup or doShutdown with a null argument, log
 * the outcome and then remove the delegate in a finally block. Any exception from the service is
 * logged and not rethrown, so it never stops the application from starting or going down.
 * logStartupInfo replaces the base class's startup message with one for the module service.
 */
package com.lanritec.belvarex.web.servlet;

import com.lanritec.belvarex.internal.etier.interfaces.ModuleServiceBI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;

import java.util.HashMap;

import javax.servlet.ServletContextEvent;

/**
 * Startup/Shutdown of the module service of a web application: after the web tier's basic
 * initialization (AbstractLifeCycleListener) it starts the web environment's "ModuleService"
 * delegate, and stops it when the application goes down.
 */
public class ModuleServiceLifeCycleListener extends AbstractLifeCycleListener
{
    private static final String VERSION = ModuleVersion.register("$Id: ModuleServiceLifeCycleListener.java $");

    static final String MODULE_SERVICE_DELEGATE = "ModuleService";

    @Override
    protected void _contextInitialized_privact(final ServletContextEvent aEvent, final WebEnvironment wenv)
    {
        LogHelper oLog = new LogHelper(this.getClass());
        ModuleServiceBI moduleService = null;
        try
        {
            moduleService = (ModuleServiceBI) wenv.getDelegate(MODULE_SERVICE_DELEGATE);
            if (moduleService == null)
            {
                // A missing implementation is logged as fatal, and startup returns without an
                // exception. The finally block still runs.
                oLog.fatal("Unable to locate implementation of the module service");
                return;
            }
            HashMap info = moduleService.doStartup(null);
            // The map doStartup returns is appended to the completion message, or a plain period
            // when it is null.
            oLog.infoForced("Module service initialization is complete" + (info == null ? "." : ": " + info));
        }
        catch (Exception e)
        {
            oLog.error("Exception during module service startup", e);
        }
        finally
        {
            wenv.removeDelegate(moduleService);
        }
    }

    @Override
    protected void _contextDestroyed_privact(final ServletContextEvent event)
    {
        LogHelper oLog = new LogHelper(this.getClass());
        // No environment is passed in on shutdown, so the environment's shared instance is used.
        WebEnvironment wenv = WebEnvironment.getInstance();
        ModuleServiceBI moduleService = null;
        try
        {
            moduleService = (ModuleServiceBI) wenv.getDelegate(MODULE_SERVICE_DELEGATE);
            if (moduleService != null)
            {
                // Without a delegate there is nothing to stop, and shutdown logs completion all
                // the same.
                moduleService.doShutdown(null);
            }
        }
        catch (Exception e)
        {
            oLog.error("Exception during module service shutdown", e);
        }
        finally
        {
            wenv.removeDelegate(moduleService);
            // Logged in finally, so the message appears even when doShutdown threw.
            oLog.infoForced("Module service shutdown complete");
        }
    }

    @Override
    protected void logStartupInfo()
    {
        new LogHelper(this.getClass()).infoForced("Now starting the module service...");
    }
}
