/*
 * Runs the web tier's shared startup and shutdown work for a servlet context. Each container
 * callback goes straight to a subclass hook when no security manager is installed. Otherwise the
 * listener and event are handed to AccessController.doPrivileged inside an action object. Startup
 * marks the post-deployment phase with JNDIUtil, disables the Log4j shutdown hook and derives a
 * log directory from the container temp directory. It then logs start information, runs
 * WebEnvironment discovery and, at debug level, dumps JNDI bindings. Only after that does it pass
 * the discovered environment to the subclass's two-argument init hook.
 */
package com.lanritec.belvarex.web.servlet;

import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.JNDIUtil;

import java.io.File;
import java.security.AccessController;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Startup/Shutdown code for the Web tier
 */
public abstract class AbstractLifeCycleListener implements ServletContextListener {
    private static final String VERSION = ModuleVersion.register("$Id: WebAppLifeCycleListener.java 207693 2017-06-03 23:17:59Z jdoe $");

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        // Under a security manager the work is wrapped in a privileged action, so it runs with
        // this code's own permissions rather than those of every caller on the stack.
        if (System.getSecurityManager() == null) { // no SM
            _contextDestroyed_privact(event);
        } else {
            AccessController.doPrivileged(new AbstractLifeCycleListenerClosure(this, event));
        }
    }

    /**
     * Subclass teardown hook, reached from contextDestroyed either directly or through the
     * privileged action.
     */
    protected abstract void _contextDestroyed_privact(final ServletContextEvent event);

    @Override
    public void contextInitialized(final ServletContextEvent aEvent) {
        // Same dispatch as contextDestroyed: direct call without a security manager, privileged
        // action with one.
        if (System.getSecurityManager() == null) { // no SM
            _contextInitialized_privact(aEvent);
        } else {
            AccessController.doPrivileged(new AbstractLifeCycleListenerClosure2(this, aEvent));
        }
    }

    // Do our basic initialization that doesn't have any app specific code in it
    protected void _contextInitialized_privact(final ServletContextEvent aEvent) {
        // Console messages carry a bracketed simple class name, for example
        // "[WebAppLifeCycleListener]", because they are printed before any LogHelper exists.
        String className = "[" + this.getClass().getSimpleName() + "]";
        /*
         * Tell JNDIUtil that we are in the post-deployment phase
         */
        JNDIUtil.notePostDeployment();

        // Set the temp directory for logging
        ServletContext sctx = aEvent == null ? null : aEvent.getServletContext();
        // A null event or context leaves tempfile null, which skips all log-directory and config
        // temp-dir setup below.
        File tempfile = sctx == null ? null : (File) sctx.getAttribute(ServletContext.TEMPDIR);

        // Disable Log4j shutdown hook
        System.setProperty("log4j.shutdownHookEnabled", "false");
        // The property is set before the LogHelper below is built, so Log4j can see it when this
        // code first touches logging.
        System.out.println(className + " Log4j Shutdownhook disabled");
        if (tempfile != null) {
            // Treat tempfile as logdir if it's not already set
            if (System.getProperty("pega.logdir") == null) {
                // Precedence is an existing log directory, then the tmpdir property, then the
                // container temp path; with neither property set and a container temp dir of
                // /work/tmp, the log directory becomes /work/tmp.
                if (System.getProperty("pega.tmpdir") != null) {
                    System.setProperty("pega.logdir", System.getProperty("pega.tmpdir"));
                    System.out.println(className + " Setting pega.logdir to pega.tmpdir");
                } else {
                    System.setProperty("pega.logdir", tempfile.getPath());
                    System.out.println(className + " Setting pega.logdir to " + ServletContext.TEMPDIR);
                }
            }
            // Point the configuration temp directory at the servlet container's temp directory
            ConfigFinder.setPaaSTempDir(tempfile);
        }
        // Built only after the log-directory property is settled, so its output goes to the chosen
        // directory.
        LogHelper oLog = new LogHelper(this.getClass());

        oLog.infoForced("System Start Date: " + new Date());
        logStartupInfo(); // Once Log4J is initialized, pick this up...
        WebEnvironment wenv = WebEnvironment.getInstance();
        // Discovery must run before the debug dump and before the subclass hook, which receives
        // this same instance.
        wenv.runDiscovery(sctx);
        // Log the contents of our web environment
        if (oLog.isDebugEnabled()) {
            oLog.debug("Web environment:\n" + wenv.toString());

            StringBuffer sb;
            // Each of the four listings requests its own buffer of size 32 * 1024 = 32768, because
            // exchangeForString turns the previous one into the logged string.
            sb = StringBufferFactory.acquire(32 * 1024);
            sb.append("Web tier local JNDI bindings:\n");
            wenv.listLocalJNDIBindings(sb, "");
            oLog.debug(StringBufferFactory.exchangeForString(sb));

            sb = StringBufferFactory.acquire(32 * 1024);
            sb.append("Web tier java: JNDI bindings:\n");
            // Local bindings are listed under the prefixes "", "java:" and "java:comp"; remote
            // bindings only under "".
            wenv.listLocalJNDIBindings(sb, "java:");
            oLog.debug(StringBufferFactory.exchangeForString(sb));

            sb = StringBufferFactory.acquire(32 * 1024);
            sb.append("Web tier java:comp JNDI bindings:\n");
            wenv.listLocalJNDIBindings(sb, "java:comp");
            oLog.debug(StringBufferFactory.exchangeForString(sb));

            sb = StringBufferFactory.acquire(32 * 1024);
            sb.append("Web tier remote JNDI bindings:\n");
            wenv.listRemoteJNDIBindings(sb, "");
            oLog.debug(StringBufferFactory.exchangeForString(sb));
        }
        // The subclass hook runs last, after discovery and the optional dump.
        _contextInitialized_privact(aEvent, wenv);
    }

    protected abstract void _contextInitialized_privact(final ServletContextEvent aEvent, final WebEnvironment wenv);

    /**
     * Called once from startup, after the temp and log directories are set, to write build
     * details.
     */
    protected abstract void logStartupInfo();
}
