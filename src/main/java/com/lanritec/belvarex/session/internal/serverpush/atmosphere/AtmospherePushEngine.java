/*
 * Runs server push on the Atmosphere framework. startPushEngine builds an AtmosphereFramework from
 * the servlet context, gives it fixed and configurable init parameters, initializes it, registers
 * one managed handler for every path, and only then stores it in mFramework, the field isStarted
 * checks. Incoming HTTP requests pass through handleRequestHook into the framework's comet
 * support. Outgoing messages go to the broadcaster whose ID is "/" + requestorId + "/" +
 * portalName, or through the meta broadcaster when an error advice targets many clients.
 * stopPushEngine destroys the framework and removes the EventBus monitoring listener that
 * initializeMonitoring subscribed; only start and stop are synchronized.
 */
package com.lanritec.belvarex.session.internal.serverpush.atmosphere;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.external.serverpush.Subscriber;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics;
import com.lanritec.belvarex.session.internal.serverpush.AbstractPushEngine;
import com.lanritec.belvarex.session.internal.serverpush.DefaultPushSettings;
import com.lanritec.belvarex.session.internal.serverpush.JSONResponseGenerator;
import com.lanritec.belvarex.session.internal.serverpush.PushClientIdentifier;
import com.lanritec.belvarex.session.internal.serverpush.PushEngineErrorCode;
import com.lanritec.belvarex.session.internal.serverpush.atmosphere.interceptor.AtmosphereHeaderInterceptor;
import com.lanritec.belvarex.session.internal.serverpush.atmosphere.interceptor.SessionCookieInterceptorForPush;
import com.lanritec.belvarex.session.internal.serverpush.monitoring.PushServerMonitorEvent;
import com.lanritec.belvarex.session.internal.serverpush.monitoring.PushServerMonitorEventListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.atmosphere.client.TrackMessageSizeInterceptor;
import org.atmosphere.config.managed.ManagedAtmosphereHandler;
import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereFrameworkInitializer;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereRequestImpl;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResponse;
import org.atmosphere.cpr.AtmosphereResponseImpl;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterLifeCyclePolicy;
import org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor;
import org.atmosphere.interceptor.HeartbeatInterceptor;
import org.atmosphere.util.SimpleBroadcaster;

public class AtmospherePushEngine extends AbstractPushEngine {

    private static final String VERSION = ModuleVersion.register("$Id: AtmospherePushEngine.java 205507 2016-07-27 11:31:42Z jdoe $");
    private static final LogHelper oLog = new LogHelper(AtmospherePushEngine.class);

    public static final String PATH_SEPARATOR = "/";

    /**
     * Holds a value only after a start has fully succeeded, and is set back to null by
     * stopPushEngine; every send path reads it to find broadcasters.
     */
    protected  AtmosphereFramework mFramework;
    private static final String ATMOSPHERE_PACKAGE_LOGGER = "org.atmosphere";
    /**
     * The framework class's own logger name, so its level is changed and restored together with
     * the package logger.
     */
    private static final String ATMOSPHERE_FRAMEWORK_LOGGER = AtmosphereFramework.class.getName();
    /**
     * Both monitoring fields stay null until initializeMonitoring succeeds.
     */
    private AtmosphereMonitorStatisticsService mPushServerMonitorStatistics;
    private PushServerMonitorEventListener mMonitorEventListener;

    public AtmospherePushEngine(JSONResponseGenerator aJsonResponseGenerator) {
        super(aJsonResponseGenerator);
    }

    @Override
    public boolean isStarted() {
        // mFramework is assigned as the last step of a successful start, so a start that threw
        // part way through still reports not started.
        return this.mFramework != null;
    }

    @Override
    public synchronized void startPushEngine(final ServletContext aSctx) {
        debug("Request received to start the atmosphere framework.");
        // Atmosphere is initialized from a ServletConfig, so the bare context is wrapped to serve
        // as one.
        ServletConfig servletConfig = wrapServletContext(aSctx);
        DefaultPushSettings settings = DefaultPushSettings.getInstance();
        // The current level is captured before configureAtmosphereLogger changes it, so the
        // finally block can put it back.
        String initialLoggingLevel = LogHelper.getLoggerLevel(ATMOSPHERE_PACKAGE_LOGGER);
        AtmosphereFramework apFramework = null;
        try {
            configureAtmosphereLogger(initialLoggingLevel, settings);
            AtmosphereFrameworkInitializer atmosphereInitializer = new AtmosphereFrameworkInitializer(false, false);
            atmosphereInitializer.configureFramework(servletConfig, false, false, AtmosphereFramework.class);
            apFramework = atmosphereInitializer.framework();
            // Both groups of init parameters must be added before init(servletConfig), which is
            // where the framework reads them; the fixed group goes in first.
            addPreConfiguredSettings(apFramework);
            addConfigurableSettings(apFramework, settings);
            apFramework.init(servletConfig);
            debug("atmosphere framework started.");
            if (apFramework.getAsyncSupport() != null) {
              AtmospherePushEngine.oLog.infoForced("Async support implementation used by framework: " + apFramework.getAsyncSupport().getClass().getName());
            }
            // The handler is registered only after init, and mFramework is set only after that, so
            // isStarted turns true only once requests have a handler to reach.
            addHandler(apFramework);
            mFramework = apFramework;
        } catch (Exception ex) {
            // Any failure is logged and swallowed; mFramework keeps its earlier value, so after a
            // first failed start the engine stays not started and sendMessage drops messages with
            // an error log.
            oLog.error("Initialization of push engine failed.", ex);
            return;
        }
        finally{
        	// Runs on success and on failure, so the raised Atmosphere log level never outlives
        	// startup.
        	resetAtmosphereLogger(initialLoggingLevel, settings);
        }
    }

    private ServletConfig wrapServletContext(final ServletContext aSctx) {
        // The servlet name is fixed, and init parameters are delegated to the context, so
        // context-level parameters from the application reach Atmosphere as if they were servlet
        // parameters.
        ServletConfig servletConfig = new ServletConfig() {
            @Override
            public String getServletName() {
                return "WebStandardAsync";
            }

            @Override
            public ServletContext getServletContext() {
                return aSctx;
            }

            @Override
            public String getInitParameter(String name) {
                return aSctx.getInitParameter(name);
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return aSctx.getInitParameterNames();
            }
        };
        return servletConfig;
    }

    private void resetAtmosphereLogger(String initialLoggingLevel, DefaultPushSettings aSettings) {
        // Mirrors the check in configureAtmosphereLogger: when push logging is off nothing was
        // changed, so there is nothing to restore.
        if (!aSettings.hasPushLoggerEnabled()) {
            return;
        }
        oLog.debug("resettting org.atmosphere logger level to :" + initialLoggingLevel);
        LogHelper.setLoggerLevel(ATMOSPHERE_PACKAGE_LOGGER, initialLoggingLevel);
        LogHelper.setLoggerLevel(ATMOSPHERE_FRAMEWORK_LOGGER, initialLoggingLevel);
    }

	private void configureAtmosphereLogger(String initialLoggingLevel, DefaultPushSettings settings) {
		if (!settings.hasPushLoggerEnabled()) {
            return;
        }
		oLog.infoForced("DefaultPushSettings: %s", DefaultPushSettings.getInstance());
		oLog.debug("org.atmosphere logger level :" + initialLoggingLevel);
		// The package logger gets the configured debug level, while the framework class logger is
		// always opened fully to ALL.
		LogHelper.setLoggerLevel(ATMOSPHERE_PACKAGE_LOGGER, settings.getPushDebugLoggerLevel());
		LogHelper.setLoggerLevel(ATMOSPHERE_FRAMEWORK_LOGGER, "ALL");
		oLog.infoForced("Logging level for logger org.atmosphere has been set to ALL for debug purposes");
	}

    /**
     * These is for reference only, Not to be tweaked by customers.
     */
    private void addPreConfiguredSettings(AtmosphereFramework aAtmosphere) {
        debug("adding preConfiguredSettings");
        // Start of Atmosphere, static configurations.
        aAtmosphere.addInitParameter("org.atmosphere.container.JSR356AsyncSupport.mappingPath", "/PRPushServlet");
        aAtmosphere.addInitParameter("org.atmosphere.cpr.jsr356.pathMappingLength", "4");
        // One comma-separated value lists all five interceptors, including the session cookie and
        // header interceptors from this module.
        aAtmosphere.addInitParameter("org.atmosphere.cpr.AtmosphereInterceptor", TrackMessageSizeInterceptor.class.getName() + "," +
        		AtmosphereResourceLifecycleInterceptor.class.getName() + "," + HeartbeatInterceptor.class.getName() +","
        		+ SessionCookieInterceptorForPush.class.getName() +"," + AtmosphereHeaderInterceptor.class.getName());
        aAtmosphere.addInitParameter("org.atmosphere.cpr.broadcasterClass", SimpleBroadcaster.class.getName());
        // Passes only the enum constant's name, IDLE_DESTROY, as the policy value.
        aAtmosphere.addInitParameter("org.atmosphere.cpr.broadcasterLifeCyclePolicy", BroadcasterLifeCyclePolicy.ATMOSPHERE_RESOURCE_POLICY.IDLE_DESTROY.name());
        aAtmosphere.addInitParameter("org.atmosphere.cpr.broadcaster.shareableThreadPool", "true");
        aAtmosphere.addInitParameter("org.atmosphere.cpr.Broadcaster.sharedListenersList", "true");
        aAtmosphere.addInitParameter("org.atmosphere.cpr.AtmosphereFramework.analytics", "false"); // No atmosphere analytics.
        aAtmosphere.addInitParameter("org.atmosphere.cpr.Broadcaster.scanClassPath", "false"); //No Broadcaster scanning
        aAtmosphere.addInitParameter("org.atmosphere.cpr.scanClassPath", "false");  //Don't scan class paths, any of them,  broadcaster/atmospherehandlers are added manully
        aAtmosphere.addInitParameter("org.atmosphere.cpr.atmosphereHandlerPath", "/*");
        aAtmosphere.addInitParameter("org.atmosphere.cpr.AbstractReflectorAtmosphereHandler.twoStepsWrite", "true");
        aAtmosphere.addInitParameter("org.atmosphere.useNative", "false");
        aAtmosphere.addInitParameter("org.atmosphere.cpr.showSupportMessage", "false");
        aAtmosphere.addInitParameter("org.atmosphere.cpr.dropAccessControlAllowOriginHeader", "true");  //Do not echo origin in access control header.
        // End of Atmosphere, static configurations.

        aAtmosphere.allowAllClassesScan(false);
    }

    /**
     * Configurable settings can be tweaked by customers.
     */
    private void addConfigurableSettings(AtmosphereFramework aAtmosphere, DefaultPushSettings aSettings){
        debug("adding configurable Settings");

        //No need to set the broadcasterCache if cache is disabled.
        if(aSettings.isCacheEnabled()) {
            aAtmosphere.addInitParameter("org.atmosphere.cpr.broadcasterCacheClass", PegaBroadcasterCache.class.getName());
            aAtmosphere.addInitParameter("org.atmosphere.cache.UUIDBroadcasterCache.clientIdleTime", String.valueOf(aSettings.getCacheIdleTime()));
            aAtmosphere.addInitParameter("org.atmosphere.cache.UUIDBroadcasterCache.invalidateCacheInterval", String.valueOf(aSettings.getCachePruneInterval()));
        }
        // Init parameters are strings, so each number or flag goes through String.valueOf;
        // booleans become "true" or "false".
        aAtmosphere.addInitParameter("org.atmosphere.interceptor.HeartbeatInterceptor.heartbeatFrequencyInSeconds", String.valueOf(aSettings.getHeartbeatInterval()));
        aAtmosphere.addInitParameter("org.atmosphere.interceptor.HeartbeatInterceptor.clientHeartbeatFrequencyInSeconds", String.valueOf(aSettings.getClientHeartbeatInterval()));
        aAtmosphere.addInitParameter("org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor.timeout", String.valueOf(aSettings.getConnectionTimeout()));
        aAtmosphere.addInitParameter("org.atmosphere.useBlocking", String.valueOf(aSettings.isForceLongPollingToBlocking()));
        aAtmosphere.addInitParameter("org.atmosphere.interceptor.HeartbeatInterceptor.resumeOnHeartbeat", String.valueOf(aSettings.isResumeOnHeartbeat()));
        aAtmosphere.addInitParameter("org.atmosphere.websocket.bufferSize", String.valueOf(aSettings.getWebsocketBufferSize()));
        aAtmosphere.addInitParameter("org.atmosphere.websocket.maxTextMessageSize", String.valueOf(aSettings.getWebsocketMaxTextSize()));
        aAtmosphere.addInitParameter("org.atmosphere.cpr.CometSupport.maxInactiveActivity", String.valueOf(aSettings.getConnectionIdleTime()));
        aAtmosphere.addInitParameter("org.atmosphere.websocket.maxIdleTime", String.valueOf(aSettings.getWebsocketIdleTime()));

        aAtmosphere.addInitParameter("org.atmosphere.cpr.maxBroadcasterLifeCyclePolicyIdleTime", String.valueOf(aSettings.getBroadcasterLifeCyclePolicyIdleTime()));
        aAtmosphere.addInitParameter("org.atmosphere.cpr.allowCoreThreadTimeOut", String.valueOf(aSettings.allowCoreThreadTimeout()));
        aAtmosphere.addInitParameter("org.atmosphere.cpr.maxSchedulerThread", String.valueOf(aSettings.getSchedulerCoreThreadsCount()));
        // Zero or a negative timeout leaves the keep-alive parameter unset and the framework
        // default in place.
        if(aSettings.getThreadTimeoutInSeconds() > 0 ){
            aAtmosphere.addInitParameter("org.atmosphere.cpr.threadPool.maxKeepAliveThreads", String.valueOf(aSettings.getThreadTimeoutInSeconds()));
        }
    }

    private void addHandler(AtmosphereFramework aAtmosphere){
        // The managed handler delegates to a handler built with this engine and the framework's
        // broadcaster factory, which links incoming connections back to this engine.
        ManagedAtmosphereHandler handler = new ManagedAtmosphereHandler();
        AtmospherePegaHandler atmospherePegaHandler = new AtmospherePegaHandler(this, aAtmosphere.getBroadcasterFactory());
        handler.configure(aAtmosphere.getAtmosphereConfig(), atmospherePegaHandler);
        aAtmosphere.addAtmosphereHandler("/*", handler);
        debug("Handler added to atmosphere framework");
    }

    @Override
    public synchronized void stopPushEngine() {
        try {
            debug("Request received to destroy the atmosphere framework");
            // Clearing the field right after destroy makes isStarted false, so later sendMessage
            // calls log and return instead of using a destroyed framework.
            this.mFramework.destroy();
            this.mFramework = null;
            // Removes the listener that initializeMonitoring subscribed; if destroy throws first,
            // this line is skipped and the error is only logged.
            EventBus.unsubscribe(PushServerMonitorEvent.class, this.mMonitorEventListener);
        } catch (Exception ex) {
            oLog.error("Exception occured while shutting down the push engine", ex);
        }
    }

    private void debug(String aMessage) {
        // The setting is read on every call, so a change to push logging takes effect without a
        // restart.
        if (DefaultPushSettings.getInstance().hasPushLoggerEnabled()) {
            oLog.infoForced(aMessage);
        }
    }

    @Override
    public void handleRequestHook(HttpServletRequest aRequest, HttpServletResponse aResponse) {
        oLog.trace("DefaultPushSettings: %s", DefaultPushSettings.getInstance());
        try {
            AtmosphereRequest atmosphereRequest = AtmosphereRequestImpl.wrap(aRequest);
            AtmosphereResponse response = AtmosphereResponseImpl.wrap(aResponse);
            // use the post data stored in the request attributes as the atmosphere request body
            byte[] postDataBytes = (byte[]) atmosphereRequest.getAttribute("postDataBytes");
            if (postDataBytes != null) {
                atmosphereRequest.body(postDataBytes);
            }
            // mFramework is used without a started check; the caller is expected to route requests
            // here only after a successful start.
            mFramework.doCometSupport(atmosphereRequest, response);
        } catch (
				ServletException | IOException e) {
            // Servlet and I/O failures are logged in full but rethrown with a generic message.
            oLog.error(e);
            throw new PRRuntimeException("Internal Server Error");
        }catch(IllegalStateException e) {
            // An IllegalStateException here is treated as missing async support. The client's
            // broadcaster is found from the request attributes; for example, requestorId "R1" and
            // portal "P" give "/R1/P", and that client is told why before the exception is thrown.
            Broadcaster  b = this.mFramework.getBroadcasterFactory().lookup(getConnectionId((String)aRequest.getAttribute("requestorId"), (String)aRequest.getAttribute("portalName")));
            if(b != null){
            	// With no broadcaster for that client the advice is skipped, but the runtime
            	// exception below is still thrown.
            	b.broadcast(getErrorMessage(PushEngineErrorCode.ASYNC_SUPPORT_DISABLED, "Please either enable async support in your application web.xml "
    				+ "or disable non-blocking long-poll by changing DSS setting " + "server-push/longpolling/blocking/enabled" + " to true."));
            }
            oLog.error(e);
            //Do not expose the internal exception details outside.
            throw new PRRuntimeException("Please enable async support in your application web.xml "
				+ "or disable non-blocking long-poll by changing DSS setting "+"server-push/longpolling/blocking/enabled"+ " to true"
				+ " or upgrade to servlet 3.0 complaint web/application server for dynamic addition of Push servlet");
        }
    }

    @Override
    protected void handleResponse(String aJsonMessage, Subscriber aSubscriber) {
        oLog.debug("Broadcasting message: %s to subscriber: %s", aJsonMessage, aSubscriber);

        // An associated subscription is delivered on the main requestor's connection, so one
        // message reaches the main requestor rather than the subscribing requestor.
        if (aSubscriber.isAssociateRequestorSubscription()) {
            // push context case
            sendMessage(new PushClientIdentifier(aSubscriber.getMainRequestorId(), aSubscriber.getPortalName()), aJsonMessage);
        } else {
            // requestor context case
            sendMessage(new PushClientIdentifier(aSubscriber.getRequestorId(), aSubscriber.getPortalName()), aJsonMessage);
        }
    }

    @Override
    public void sendMessage(PushClientIdentifier aPushClientIdentifier, String aJsonMessage) {
        // Sending before start or after stop logs an error and drops the message instead of
        // failing.
        if (!this.isStarted()) {
            oLog.error("Request arrived for requestor:[%s]. But PushEngine is either not started or already shut-down. Failed to send message - [%s]", aPushClientIdentifier.getRequestorID(), aJsonMessage);
            return;
        }

        String broadcasterId = getConnectionId(aPushClientIdentifier.getRequestorID(), aPushClientIdentifier.getPortalName());
        oLog.debug("Broadcasting message: %s to req: %s", aJsonMessage, broadcasterId);
        // Protected, so a subclass can change how broadcasters are found; null means no client is
        // connected under that ID.
        Broadcaster broadcaster = getBroadcasterById(broadcasterId);
        if(broadcaster != null) {
            broadcastMessage(broadcaster, aJsonMessage);
        } else {
            oLog.warn("Message arrived for the Push Client :%s  Broadcaster not found. Message: [%s]",aPushClientIdentifier.toString(), aJsonMessage);
            // The dropped message is reported as a monitoring event, which the listener from
            // initializeMonitoring receives if it is subscribed.
            EventBus.publish(new PushServerMonitorEvent(PushServerMonitorEvent.Type.CALLBACK_MESSAGE_DROPPED));
        }
    }

    protected Broadcaster getBroadcasterById(String aBroadcasterId) {
        return mFramework.getBroadcasterFactory().lookup(aBroadcasterId);
    }

    private void broadcastMessage(Broadcaster aBroadcaster, String aJsonMessage) {

        String broadcasterId = aBroadcaster.getID();

        Collection<AtmosphereResource> resources = aBroadcaster.getAtmosphereResources();

        // More than one resource on a client broadcaster only gets a warning; the broadcast below
        // still reaches all of them.
        if (resources.size() > 1) {
            oLog.warn("Broadcaster : %s has %s atmosphere resources !!", broadcasterId, resources.size());
        }

        aBroadcaster.broadcast(aJsonMessage);
    }

    @Override
    public void sendErrorAdvice(PushEngineErrorCode aErrorCode) {
        String message = getErrorMessage(aErrorCode, aErrorCode.getDescription());
        oLog.debug("Sending error messages to all the clients. Message : %s ", message);
        // Uses the bare separator path for the message meant for all clients.
        broadcastViaMetaBroadcaster(PATH_SEPARATOR, message);
    }

    @Override
    public void sendErrorAdvice(PushEngineErrorCode aErrorCode, String aRequestorId) {
        String message = getErrorMessage(aErrorCode, aErrorCode.getDescription());
        oLog.debug("Sending error messages to all the connections of a requestor. Message : %s ", message);
        // All connections of the requestor share the requestorId path prefix
        broadcastViaMetaBroadcaster(PATH_SEPARATOR + aRequestorId + PATH_SEPARATOR + "*", message);
    }


    private void broadcastViaMetaBroadcaster(String aPath, String aMessage) {
        // When the engine is not started, or the framework has no meta broadcaster, the advice is
        // dropped with only a debug log.
        if (mFramework == null || mFramework.metaBroadcaster() == null) {
            oLog.debug("Framework or metabroadcaster is null, dropping message for path %s, message %s", aPath, aMessage);
            return;
        }

        mFramework.metaBroadcaster().broadcastTo(aPath, aMessage);
    }

    @Override
    public String getConnectionId(String aRequestorId, String aPortalName) {
        // The ID is also the broadcaster path, so requestor "R1" on portal "P" gives "/R1/P"; null
        // arguments become the text "null" through string concatenation.
        String connection = PATH_SEPARATOR + aRequestorId + PATH_SEPARATOR + aPortalName;
        return connection;
    }

    @Override
    protected void initializeMonitoring() {
        PushService pushService = null;
        try {
            // The push service is taken from the current session, and the statistics service gets
            // mFramework as it is at the moment of this call.
            pushService = PREngineProvider.getSession().getPushComponent().getPushService();
            this.mPushServerMonitorStatistics = new AtmosphereMonitorStatisticsService(pushService,this.mFramework);
            this.mMonitorEventListener = new PushServerMonitorEventListener(this.mPushServerMonitorStatistics);
            // Subscribing here is balanced by the unsubscribe in stopPushEngine, which uses the
            // same listener instance.
            EventBus.subscribe(PushServerMonitorEvent.class, mMonitorEventListener);
        } catch (PushException e) {
            // On failure both monitoring fields keep their earlier values, so until a later call
            // succeeds the statistics getter returns null.
            oLog.error("Exception occurred in initializing monitoring service", e);
        }
    }

    @Override
    public PushServerMonitorStatistics getPushServerMonitorStatistics() {
        // Returns null before monitoring has been initialized.
        return mPushServerMonitorStatistics;
    }
}
