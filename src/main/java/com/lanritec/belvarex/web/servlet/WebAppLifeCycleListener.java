/*
 * Completes the web tier's lifecycle on top of the shared startup. At startup it takes the
 * "Engine" delegate from the WebEnvironment and gets a status map from the enterprise tier. It
 * calls doStartup on an in-process engine, or invokes a startup class when the engine is remote.
 * The environment flag com.lanritec.web.is_etier_usable records whether that tier can be used. If
 * the status passes, it registers MBeans, initializes FileStorageManager and StaticContentClient,
 * and may register the push servlet and start the push lifecycle. Shutdown unregisters MBeans,
 * shuts down a pojo or local engine, closes logging and then reflectively calls a bootstrap
 * shutdown; both paths remove the engine delegate from the environment in a finally block.
 */
package com.lanritec.belvarex.web.servlet;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.management.MBeanManagement;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.serverpush.impl.ServletRegistrarHelper;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.PushLifecycle;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.web.staticcontent.StaticContentClient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.ejb.NoSuchObjectLocalException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * Startup/Shutdown code for the Web tier
 */
public class WebAppLifeCycleListener extends AbstractLifeCycleListener {

    private static final String VERSION = ModuleVersion.register("$Id: WebAppLifeCycleListener.java 207693 2016-08-11 23:17:59Z asmith $");

    @Override
    protected void _contextDestroyed_privact(final ServletContextEvent event) {
        // Get handles to some of the common objects we use...
        LogHelper oLog = new LogHelper(WebAppLifeCycleListener.class);

        if (oLog.isInfoEnabled()) {
            // The new Throwable adds a stack trace to the log entry, showing which call path
            // started the shutdown.
            oLog.info("BelvaRex beginning shutdown processing...", new Throwable());
        }

        try {
            // Both Error and Exception are swallowed, so a failed unregistration never prevents
            // the engine shutdown that follows.
            MBeanManagement.unregisterMBeans();
        } catch (Error | Exception e) {
            // Ignore failures while unregistering MBeans
        }

        // Only a POJO or local engine is shut down from here
        String delegateType = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.etier_delegate_type");
        // Any other delegate type, or none, skips the engine shutdown entirely.
        if ("pojo".equals(delegateType) || "local".equals(delegateType)) {
            EngineBILocal engineImpl = null;
            try {
                engineImpl = (EngineBILocal) WebEnvironment.getInstance().getDelegate("Engine");
                if (engineImpl == null) {
                    oLog.fatal("Unable to locate implementation of BelvaRex Engine class");
                } else {
                    engineImpl.doShutdown(null);
                }
            } catch (Exception e) {
                // This exception means the local enterprise bean is already gone, so it is logged
                // as information rather than as an error.
                if (e instanceof NoSuchObjectLocalException) {
                    oLog.infoForced("Enterprise tier has already shutdown...");
                } else {
                    oLog.error("Exception during shutdown processing", e);
                }
            } finally {
                // Always release the delegate
                WebEnvironment.getInstance().removeDelegate(engineImpl);
                // Logged in the finally block, so the message appears whether the shutdown
                // succeeded, threw, or found no engine.
                oLog.infoForced("BelvaRex shutdown complete");
            }
        }

        oLog.shutdown();
        // LogHelper has just been shut down, so this last message goes to the console, and the
        // flush below pushes it out at once.
        System.out.println("WebAppLifeCycleListener - logging shutdown complete");
        System.out.flush();

        // Shut down the bootstrap layer; reflection is used because the bootstrap class may not be present
        try {
            // The class is looked up through the bridge class's loader, and shutdown is looked up
            // with no parameters and invoked with a null target, so it must be a static
            // no-argument method.
            Class bootstrapClass = AppServerBridgeToPega.class.getClassLoader().loadClass("com.lanritec.belvarex.internal.bootstrap.PRBootstrap");
            Method theMethod = bootstrapClass.getMethod("shutdown", (Class[]) null);
            theMethod.invoke(null, (Object[]) null);
        } catch (ClassNotFoundException e) {
            // Nothing to do as the class is not present
        } catch (IllegalAccessException e) {
            // A missing class is ignored silently, while the other reflection failures are logged;
            // an exception thrown inside shutdown itself arrives wrapped as
            // InvocationTargetException.
            oLog.error(e);
        } catch (SecurityException e) {
            oLog.error(e);
        } catch (NoSuchMethodException e) {
            oLog.error(e);
        } catch (IllegalArgumentException e) {
            oLog.error(e);
        } catch (InvocationTargetException e) {
            oLog.error(e);
        }
    }

    @Override
    protected void _contextInitialized_privact(final ServletContextEvent aEvent, final WebEnvironment wenv) {

        ServletContext sctx = aEvent == null ? null : aEvent.getServletContext();
        // Now that log4j is initialized, we can set up a LogHelper for our class
        LogHelper oLog = new LogHelper(this.getClass());
        // These three values are later compared with the matching entries in the enterprise tier's
        // status map.
        String webMajorVersion = BuildInfo.getMajorVersion();
        String webMinorVersion = BuildInfo.getMinorVersion();
        String webBuildName = BuildInfo.getBuildName();

        // continueInit gates the storage, static content and push setup; bIsRemote chooses where
        // the temp path comes from and which closing log is written.
        boolean continueInit = true;
        Object engineDelegate = null;
        HashMap infoFromEtier = null;
        boolean bIsRemote = false;

        try {
            // Obtain and initialize the Engine delegate
            wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "true");
            // The usable flag was set to "true" just above. Every failure below, including the
            // final catch, resets it to "false", so it stays "true" only when no check fails.
            engineDelegate = wenv.getDelegate("Engine");
            if (engineDelegate == null) {
                continueInit = false;
                // With no delegate, continueInit is false and bIsRemote stays false, so only the
                // one-line "Web Tier initialization is complete." log runs after this.
                wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false"); // Without an Engine instance
                                                                                    // the enterprise tier is unusable
                oLog.fatal("Unable to locate implementation of BelvaRex Engine class");
            } else if (EngineBILocal.class.isAssignableFrom(engineDelegate.getClass())) {
                EngineBILocal engineImpl = (EngineBILocal) engineDelegate;
                // An in-process engine (pojo or local) is started directly, and the map it returns
                // serves as the enterprise tier's status.
                infoFromEtier = engineImpl.doStartup(null);
            } else {
                /*
                 * The delegate talks to a remote enterprise tier: ask it for its startup information.
                 */
                Object etierInfo = wenv.invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup", "getetierinfo");
                // A result that is not a HashMap, null included, leaves infoFromEtier null; the
                // engine is still treated as remote.
                if (etierInfo != null && etierInfo instanceof HashMap) {
                    infoFromEtier = (HashMap) etierInfo;
                }
                bIsRemote = true;
            }

            // The push setting is read with a default of true, whether or not the engine was
            // found.
            boolean isPushEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("server-push/enabled", true);
            boolean isPushServletRegistrationSuccessful = false;
            if (continueInit) {

                if (infoFromEtier == null) {
                    wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
                    oLog.error("Enterprise tier failed to return status information, BelvaRex not available");
                } else {
                    // The enterprise tier returned its status information
                    if (isPushEnabled) {
                        // The push servlet is registered before the status and version checks, and
                        // its boolean result later decides whether the push engine is started.
                        isPushServletRegistrationSuccessful = ServletRegistrarHelper.getInstance().registerServlet(sctx);
                    } else {
                        oLog.infoForced("Push is disabled!");
                    }

                    // The whole status map is stored in the environment under the init-info key.
                    wenv.setEnvironmentObject("com.lanritec.web.etier_init_info", infoFromEtier);

                    String etierStatus = (String) infoFromEtier.get("com.lanritec.base.init.etier_init_status");
                    // Any status other than "success", including a missing entry, disables the
                    // tier and clears continueInit; the version checks below still run so that a
                    // mismatch is also logged.
                    if (!"success".equals(etierStatus)) {
                        wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
                        oLog.error("Enterprise tier failed to initialize properly, BelvaRex not available");
                        continueInit = false;
                    }
                    // The strings here should match up with what was written to the HashMap in "init" method
                    if (!webMajorVersion.equals(infoFromEtier.get("com.lanritec.base.init.etier_major_version"))) {
                        wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
                        oLog.error("Incompatible code versions between Enterprise and Web tiers");
                    } else if (!webMinorVersion.equals(infoFromEtier.get("com.lanritec.base.init.etier_minor_version"))) {
                        wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
                        oLog.error("Incompatible code versions between Enterprise and Web tiers");
                    } else if (!webBuildName.equals(infoFromEtier.get("com.lanritec.base.init.etier_build_name"))) {
                        oLog.infoForced("Warning: Enterprise tier is running build " + infoFromEtier.get("com.lanritec.base.init.etier_build_name") + " and Web tier is running build "
                                + webBuildName);
                    }
                }

                try {
                    // Register MBeans using the node id returned by the enterprise tier
                    if (infoFromEtier != null) {
                        // The enterprise tier's node id is passed to registerMBeans; without one,
                        // no MBeans are registered and only a warning is logged.
                        if (infoFromEtier.get("node/NodeID") != null) {
                            oLog.infoForced("MBean registered via WebAppLifeCycle: " + infoFromEtier.get("node/NodeID").toString());
                            MBeanManagement.registerMBeans(infoFromEtier.get("node/NodeID").toString());
                        } else {
                            oLog.warn("MBean Management (Web) not initialized - Unable to get unique id for beans");
                        }
                    }
                } catch (Error e) {
                    // An Error is logged at forced-info level and an Exception at error level;
                    // neither one stops startup.
                    oLog.infoForced("MBean Management Error initializing", e);
                } catch (Exception e) {
                    oLog.error("MBean Management Exception initializing", e);
                }

                // continueInit is false here only when the status was not "success"; a version
                // mismatch alone does not clear it.
                if (continueInit) { // We will only get to this next bit if the readiness check passed
                    // Initialize File Storage Manager and Static Content services
                    // Default to the web tier temp directory
                    File tempFile = (File) WebEnvironment.getInstance().getEnvironmentObject("com.lanritec.web.tempdir");
                    // getCanonicalPath can throw IOException, which reaches the outer catch and
                    // marks the enterprise tier unusable.
                    String sTempPath = tempFile == null ? null : tempFile.getCanonicalPath();
                    // For a remote tier the web tier's temp path is kept, and the two storage
                    // class types received from that tier are only logged.
                    if (bIsRemote) { // Report storage class settings received from the remote enterprise tier
                        String sSharedPath = (String) infoFromEtier.get("storage/class/llc:/type");
                        if (sSharedPath == null) {
                            oLog.warnForced("No VFS llc: class setting received from remote enterprise tier - static content may not be served correctly");
                        } else {
                            oLog.warnForced("Using VFS llc: class setting received from remote enterprise tier - type: " + sSharedPath);
                        }
                        sSharedPath = (String) infoFromEtier.get("storage/class/web:/type");
                        if (sSharedPath == null) {
                            oLog.warnForced("No VFS web: class setting received from remote enterprise tier - static content may not be served correctly");
                        } else {
                            oLog.warnForced("Using VFS web: class setting received from remote enterprise tier - type: " + sSharedPath);
                        }
                    } else { // take temp path from etier only if running local (either pojo or local ejb)
                        // For a local engine the enterprise tier's temp path replaces the web one,
                        // even when that entry is null.
                        sTempPath = (String) infoFromEtier.get("runtime/temppath");
                    }

                    boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
                    // File storage is initialized before static content, and each receives the
                    // full status map.
                    FileStorageManager.init(infoFromEtier, sTempPath, isMT);
                    StaticContentClient.init(infoFromEtier, PREngineProvider.getExec().getStaticContentConfig(), PREngineProvider.getExec().getStaticContentResolver());
                    // The push engine starts only when push is enabled and the servlet
                    // registration above returned true.
                    if (isPushEnabled && isPushServletRegistrationSuccessful) {
                        initializePushEngine(sctx, oLog);
                    } else {
                        oLog.infoForced("Push Engine will not be initialized, because push enabled: %s and servlet registration is: ", isPushEnabled,
                                isPushServletRegistrationSuccessful);
                    }
                }
            }

            // A remote deployment logs a full JVM, OS, build and container summary; a local one
            // logs a single completion line.
            if (bIsRemote) {
                oLog.infoForced("JVM Information:");
                oLog.infoForced("\tVendor: " + System.getProperty("java.vendor") + ", JVM version: " + System.getProperty("java.version"));
                oLog.infoForced("\tVM Name: " + System.getProperty("java.vm.name") + "(build " + System.getProperty("java.runtime.version") + ")");
                oLog.infoForced("Host OS Information:");
                oLog.infoForced("\tOS: " + System.getProperty("os.name") + ", version: " + System.getProperty("os.version"));
                oLog.infoForced("\tArchitecture: " + System.getProperty("os.arch"));
                // Major and minor versions are parsed as integers, so "08" prints as 8. A
                // non-numeric value throws NumberFormatException, which the outer catch turns into
                // an unusable tier.
                oLog.infoForced("BelvaRex thin web tier " + Integer.parseInt(BuildInfo.getMajorVersion()) + "." + Integer.parseInt(BuildInfo.getMinorVersion()) + " (" + BuildInfo.getLabel()
                        + ")");
                oLog.infoForced(BuildInfo.getBuildName() + ": " + BuildInfo.getBuildDate());
                WebEnvironment env = WebEnvironment.getInstance();
                oLog.infoForced("Deployed as thin web tier with remote enterprise tier");
                oLog.infoForced("                       Servlet container: " + env.getEnvironmentString("com.lanritec.web.servlet_container"));
                oLog.infoForced("                              Web server: " + env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
                oLog.infoForced("                  Web server environment: " + env.getEnvironmentString("com.lanritec.web.server_environment"));
                oLog.infoForced("       Web-tier default Engine bean name: " + env.getDefaultEngineBeanName());
                if (infoFromEtier != null) {
                    String etier_appserver = (String) infoFromEtier.get("com.lanritec.ejb.server_environment");
                    // When the status map has no server environment entry, "(unknown)" is printed.
                    oLog.infoForced("           Enterprise server environment: " + (etier_appserver == null ? "(unknown)" : etier_appserver));
                }
                oLog.infoForced("    Web to Enterprise tier delegate type: " + env.getEnvironmentString("com.lanritec.web.etier_delegate_type"));
                oLog.infoForced("Thin Web Tier initialization is complete.");
            } else { // Local web tier

                oLog.infoForced("Web Tier initialization is complete.");

            }
        } catch (Exception e) {
            // Any exception in startup marks the tier unusable and is logged but not rethrown, so
            // contextInitialized returns normally.
            wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
            oLog.error("Exception during startup processing", e);
        } finally {
            // Always release the delegate
            WebEnvironment.getInstance().removeDelegate(engineDelegate);
        }
    }

    /**
     * A PushException is logged and the "finished" message is still written; any other runtime
     * exception goes up to the caller's catch.
     */
    private void initializePushEngine(ServletContext aCtx, LogHelper aLog) {
        aLog.infoForced("Initializing push engine...");
        try {
            PushLifecycle lifecycle = PREngineProvider.getSession().getPushComponent().getPushLifecycle();
            lifecycle.start(aCtx);
        } catch (PushException e) {
            aLog.error("Exception occurred in initializing push engine:" + e.getMessage(), e);
        }
        aLog.infoForced("Push engine initialization finished!");
    }

    @Override
    protected void logStartupInfo() {
        LogHelper oLog = new LogHelper(this.getClass());

        if (oLog.isInfoEnabled()) {
            // As at shutdown, the Throwable adds a stack trace showing where startup was
            // triggered.
            oLog.info("BelvaRex beginning startup processing...", new Throwable());
        }
        // Get the build info so we can write that to the log
        String webBuildLabel = BuildInfo.getLabel();
        String webBuildName = BuildInfo.getBuildName();
        String webBuildDate = BuildInfo.getBuildDate();
        String sourceURL = BuildInfo.getSourceURL();
        String sourceRevision = BuildInfo.getSourceRevision();
        String displayVersion = BuildInfo.getDisplayVersion();
        // A blank or whitespace-only label adds nothing; a label "GA" yields "(GA)", appended to
        // the display version with no space.
        String webBuildLabelMessage = webBuildLabel.trim().length() > 0 ? "(" + webBuildLabel + ")" : "";

        oLog.infoForced("BelvaRex Web Tier " + displayVersion + webBuildLabelMessage);
        oLog.infoForced(webBuildName + ": " + webBuildDate);
        oLog.infoForced(sourceURL + " (" + sourceRevision + ")");

        oLog.infoForced("Now starting the BelvaRex Web Tier...");
    }
}
