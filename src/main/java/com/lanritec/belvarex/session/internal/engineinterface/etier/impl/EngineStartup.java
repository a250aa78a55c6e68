/*
 * Starts and stops the engine for this node and reports startup results to the web tier.
 * initEngine discovers the enterprise environment, loads configuration, and pushes alert and
 * requestor-id masking options into logging. Once per web or embedded environment, it resolves the
 * root and temp paths and storage. On the first call, before the session reports initialization,
 * it also opens the database, builds the engine thread and node state, and logs a success or
 * failure alert. Static flags carry state between calls, and a fatal bring-up failure makes the
 * finally block call shutEngine. invoke maps string commands onto initEngine, shutEngine and
 * getInfoForWebTier.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.engineinterface.etier.context.EtierEnvironment;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.InitializationParameters;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks.ShutdownEngineTaskRunner;
import com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks.ShutdownHandler;
import com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks.ShutdownTaskFactory;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class used to startup/shutdown the PR Engine.
 *
 */
public class EngineStartup implements EngineServant {
  private static final String VERSION = ModuleVersion.register("$Id: EngineStartup.java 207693 2016-08-11 23:17:59Z builder $");
  private static final LogHelper oLog = new LogHelper(EngineStartup.class);
  /**
   * Engine classes, fully-qualified, which should be loaded on startup in case they contain static
   * initialization which could result in exceptions when lazily loaded.
   */
  private static final String[] gPreloadedClasses = { "com.lanritec.belvarex.pub.database.ConnectionException",
      "com.lanritec.belvarex.pub.database.BadTableMappingException",
      "com.lanritec.belvarex.pub.clipboard.InvalidStreamError",
      "com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException",
      "com.lanritec.belvarex.pub.database.DuplicateKeyException",
      "com.lanritec.belvarex.pub.database.LockGoneException" };

  /**
   * Set to true only once a web or embedded environment has initialized. While it is false, each
   * initEngine call recomputes the temp and root paths and storage. So a startup made before the
   * web tier is ready has that work redone by a later call.
   */
  private static boolean gEnvInitComplete = false;
  private static int gSettingsSource = -1;

  /**
   * Assigned during the first full bring-up, after the engine thread exists. shutEngine passes it
   * to ShutdownTaskFactory, so a shutdown that runs before that point sees the default false.
   */
  private static boolean isPegaCloud;
  /**
   * Startup the PR Engine
   *
   * @return a HashMap of Name/Value pairs of information to be returned to the web client
   */
  public final static HashMap initEngine() {
    // This timer is ended only on the successful bring-up path, where its details are appended to
    // the success message. Repeat calls and failed startups start it but never end it here.
    StartupTimeTracker.getInstance().start("TOTAL_SERVER_STARTUP_TIME");
    // The caller's thread context is captured so the finally block can put it back, or clear the
    // container if there was none, after startup has bound engine threads.
    @SuppressWarnings("deprecation")
    PRThread oldThreadContext = ThreadContainer.get();
    // First make sure that the environment has been discovered.
    EtierEnvironment eenv = PREngineProvider.getSession().getEtierEnvironment();
    
    // initialize the ClipboardPageFactory
    initClipboardPageFactory();
    // start the ticker
    PRModulesProvider.get().getCoarseTickerManager().startTicker();
    // execute tasks
    PRModulesProvider.get().getStartupTaskExecutor().executeTasks();
    // Then determine initialization status
    WebEnvironment wenv = WebEnvironment.getInstance();
    EmbeddedEnvironment envEmbedded = EmbeddedEnvironment.getInstance();
    // The four initialization flags are snapshots taken before any work runs. Later branches use
    // these snapshots, so prInit stays false for the whole first call even after
    // getThreadAndInitialize has completed.
    boolean eenvInit = eenv.isInitialized();
    boolean wenvInit = wenv.isInitialized();
    boolean bEmbeddedInit = envEmbedded.isInitialized();    
    boolean prInit = PREngineProvider.getSession().isEnvironmentInitialized();
    // Set only by the bring-up failure handler. When true, the finally block runs shutEngine
    // instead of health-check setup, RAClient cleanup and thread-context restoration.
    boolean shutdownEngine = false;
    // Assigned only in the first-run path. The finally block reassigns it from wenv before reading
    // it, because repeat calls never reach the first assignment.
    boolean webOnly;
    try {        
        
        ShutdownHandler.getInstance();//initialize the ShutdownHandler in the current thread
        
        //node classification type validation; fail before anything else if it is not valid
        if( !PRModulesProvider.get().getEnvironment().getNodeClassification().isValidNodeClassification()) {
            // This exception is not caught inside this method. It passes through the finally block
            // with shutdownEngine still false, so no shutdown runs, and then propagates to the
            // caller.
            throw new PRRuntimeException("Invalid NodeClassficiation(check applicableNodeType, NodeType parameters). Check logs for errors related to applicableNodeTypes and NodeType");       
        }
        
        //Check to see if an engine environment needs to be discovered.
        if (!eenvInit) {
          // Discovery runs only when the snapshot showed the environment uninitialized. The debug
          // dump that follows lists JNDI bindings under three roots: the default, "java:" and
          // "java:comp".
          eenv.runDiscovery();
          if (oLog.isDebugEnabled()) {
            oLog.debug(StringUtils.concat(0, "Enterprise environment:\n", eenv.toString()));
            // Each 32768-capacity buffer is turned into a string by exchangeForString before
            // logging. A fresh buffer is acquired for each of the three listings rather than
            // reusing the previous one.
            StringBuffer sb = StringBufferFactory.acquire(32768);
            sb.append("Enterprise tier \"Engine\" bean JNDI bindings:\n");
            eenv.listLocalJNDIBindings(sb, "");
            oLog.debug(StringBufferFactory.exchangeForString(sb));
            sb = StringBufferFactory.acquire(32768);
            sb.append("Enterprise tier \"Engine\" bean java: JNDI bindings:\n");
            eenv.listLocalJNDIBindings(sb, "java:");
            oLog.debug(StringBufferFactory.exchangeForString(sb));
            sb = StringBufferFactory.acquire(32768);
            sb.append("Enterprise tier \"Engine\" bean java:comp JNDI bindings:\n");
            eenv.listLocalJNDIBindings(sb, "java:comp");
            oLog.debug(StringBufferFactory.exchangeForString(sb));
          }

        }
        // Get the prconfig.xml settings.
        if (PREngineProvider.getExec().getSettings().getConfigurationPath() == null) {
          // Settings are initialized only when no configuration path is set yet, so a repeat
          // startup call reuses the settings already loaded.
          PREngineProvider.getExec().getSettings().initialize();
        }
        //initialize alert options for the loggers
        Map alertOptions = new HashMap();
        // Alert options are rebuilt from settings on every call and handed to LogHelper as one
        // map. Each key falls back to the default shown when absent. For example, an empty
        // configuration yields a stack depth of 5, alert version "8", and a limit of 300 alerts
        // per 10-minute period.
        alertOptions.put("alerts/enabled", new Boolean(PREngineProvider.getExec().getSettings()
            .getAsBoolean("alerts/enabled", true)));
        alertOptions.put("alerts/exceptionalerts/enabled", new Boolean(PREngineProvider
            .getExec().getSettings()
            .getAsBoolean("alerts/exceptionalerts/enabled", true)));
        alertOptions.put("alerts/general/useV6Alert", new Boolean(PREngineProvider.getExec()
            .getSettings().getAsBoolean("alerts/general/useV6Alert", false)));
        alertOptions.put("alerts/general/alertVersion", PREngineProvider.getExec().getSettings()
            .getSetting("alerts/general/alertVersion", "8"));
        alertOptions.put("alerts/general/includeparameterpage", new Boolean(PREngineProvider
            .getExec().getSettings()
            .getAsBoolean("alerts/general/includeparameterpage", true)));
        // Integer defaults are passed through getAsInt. A configured value of "12" for
        // alerts/general/stackdepth stores Integer 12 instead of the default 5.
        alertOptions.put("alerts/general/stackdepth", new Integer(PREngineProvider.getExec()
            .getSettings().getAsInt("alerts/general/stackdepth", 5))); 
        alertOptions.put("alerts/general/alwaysDisplayDeveloperAlerts", new Boolean(PREngineProvider.getExec()
            .getSettings().getAsBoolean("alerts/general/alwaysDisplayDeveloperAlerts", false)));
        alertOptions.put("alerts/parameterpage/maxIndividualValueLen", new Integer(
            PREngineProvider.getExec().getSettings().getAsInt(
                "alerts/parameterpage/maxIndividualValueLen", 256)));
        alertOptions.put("alerts/parameterpage/maxFullValueLen", new Integer(PREngineProvider
            .getExec().getSettings()
            .getAsInt("alerts/parameterpage/maxFullValueLen", -1)));
        alertOptions.put("alerts/general/maxAlertCountInTimePeriod", new Integer(PREngineProvider
            .getExec().getSettings()
            .getAsInt("alerts/general/maxAlertCountInTimePeriod", 300)));
        alertOptions.put("alerts/general/maxAlertCountTimePeriodMinutes", new Integer(PREngineProvider
            .getExec().getSettings()
            .getAsInt("alerts/general/maxAlertCountTimePeriodMinutes", 10)));
        
        alertOptions.put("alerts/parameterpage/obfuscateKeywords", PREngineProvider
            .getExec().getSettings()
            .getSetting("alerts/parameterpage/obfuscateKeywords", ""));
        alertOptions.put("alerts/parameterpage/allowedKeywords", PREngineProvider
            .getExec().getSettings()
            .getSetting("alerts/parameterpage/allowedKeywords", ""));
        alertOptions.put("alerts/parameterpage/remoteFilterType", PREngineProvider
            .getExec().getSettings()
            .getSetting("alerts/parameterpage/remoteFilterType", "allowed"));
        // The primitive boolean is autoboxed here rather than wrapped explicitly, so this entry is
        // a Boolean like the other flag entries.
        alertOptions.put("alerts/streamOverwritten/enabled", PREngineProvider
            .getExec().getSettings()
            .getAsBoolean("alerts/streamOverwritten/enabled", false));
        LogHelper.setAlertOptions(alertOptions);
        
        // settings for RequestorId mask
        String doRequestorIdMask = PREngineProvider
                .getExec().getSettings()
                .getSetting("requestorId/mask");
        // No default is given, so RequestorIdMasker receives null when requestorId/mask is not
        // configured.
        RequestorIdMasker.setOptions(doRequestorIdMask);

        // Only need to do this the once regardless
        if (!gEnvInitComplete) {
          // First get temp path and root path from env
          String tempPath = null;
          File tempFile = null;
          // The environment-provided temp path comes from the web tier when it is initialized,
          // otherwise from the embedded environment. A root path exists only in the web case, so
          // embedded startups pass a null root to setPaths.
          String sTempPath = wenvInit ? wenv.getEnvironmentString("com.lanritec.web.tempdir_name")
              : envEmbedded.getEnvironmentString("com.lanritec.embeded.tempdir_name");
          String sRootPath = wenvInit ? wenv
              .getEnvironmentString("com.lanritec.web.real_resource_root_path") : null;

              // Next check for useWebRootTemp / useJavaIOTempDir / explicittempdir settings
              String explicitTemp = null;
              // usewebroottemp is only reported as an error and has no effect on which temp path
              // is chosen.
              if (PREngineProvider.getExec().getSettings().getAsBoolean(
                  "initialization/usewebroottemp", false)) {
                oLog.error("useWebRootTemp is no longer supported -- option ignored.");
              }
              // Temp path precedence is usejavaiotempdir first, then explicittempdir, then the
              // environment-provided path. For example, with usejavaiotempdir true and
              // java.io.tmpdir "/tmp", the path becomes "/tmp/pr_temp/" before ConfigFinder
              // normalizes it.
              if (PREngineProvider.getExec().getSettings().getAsBoolean(
                  "initialization/usejavaiotempdir", false)) {
                tempPath = System.getProperty("java.io.tmpdir");
                tempFile = new File(StringUtils.concat(0, tempPath, File.separator, "pr_temp",
                    File.separator));
                tempPath = ConfigFinder.normalizeFileSpec(tempFile.toString());
              }
              else if ((explicitTemp = PREngineProvider.getExec().getSettings()
                  .getFSSetting("initialization/explicittempdir", null, true, false)) != null) {
                // The explicit directory is used only when getFSSetting returns a non-null value;
                // otherwise control falls to the environment path below.
                tempPath = explicitTemp;
                tempPath = ConfigFinder.normalizeFileSpec(tempPath);
              }
              else {
                tempPath = sTempPath;
              }
              // Apply settings
              PREngineProvider.getExec().getSettings().setPaths(sRootPath, tempPath, true);
              // The effective paths are read back after setPaths rather than reusing the inputs,
              // and both the requested and effective values are logged below.
              String effectiveRoot = PREngineProvider.getExec().getSettings().getRootPath();
              String effectiveTemp = PREngineProvider.getExec().getSettings().getTempPath();
                            
              {
                //initialize storage using the storage/ settings
                HashMap hmStorageConfig = new HashMap();
                // Only settings whose keys start with "storage/" are copied into the storage
                // configuration handed to FileStorageManager.
                hmStorageConfig.putAll(PREngineProvider.getExec().getSettings()
                    .getSettingsStartingWith("storage/"));

                // TimeTracker records this step's duration under "SET_STAGE_DIR" in
                // StartupTimeTracker. runTask returns null because the step produces no value.
                new StartupTimeTracker.TimeTracker<Void>() {
                  @Override
                  protected Void runTask() {
                    // The stage directory is set from the effective temp path read back from
                    // settings, not from the path chosen above.
                    PREngineProvider.getDeploy().getParUtils()
                        .setStageDirectory(PREngineProvider.getExec().getSettings().getTempPath());
                    return null;
                  }
                }.trackTime("SET_STAGE_DIR");

                boolean isMT =  PREngineProvider.getData().isMultiTenantEnvironment();

                // FileStorageManager receives the same effective temp path together with the
                // multi-tenant flag read just above.
                FileStorageManager.init(hmStorageConfig, PREngineProvider.getExec().getSettings()
                    .getTempPath(), isMT); 
              }

              //refresh the node's root and temp path information
              boolean bResettingPaths = false;
              // Node path information is refreshed only when the engine had already initialized
              // before this call and a web or embedded environment is now available. This covers a
              // later call after a startup that ran without those environments.
              if (prInit && (wenvInit || bEmbeddedInit) && !gEnvInitComplete) {
                bResettingPaths = true;
                ((PRNodeImpl) PREngineProvider.getSession().static_PRNodeImpl()).refreshPathInfo();
              }
              // Finally log the path settings
              if (oLog.isInfoEnabled()) {
                if (bResettingPaths) {
                  oLog.info("New path information due to delayed web-tier initializtion:");
                }
                oLog.info("                    Root path: "
                    + (sRootPath != null ? sRootPath : "not available"));
                oLog.info("  Env-provided temporary path: " + sTempPath);
                oLog.info("  prconfig.xml temporary path: " + tempPath);
                oLog.info("BelvaRex effective root path: " + effectiveRoot);
                oLog.info("BelvaRex effective temp path: " + effectiveTemp);
              }
            // With only the enterprise environment initialized, this stays false and the whole
            // path block runs again on the next call.
            gEnvInitComplete = wenvInit || bEmbeddedInit;
          
        }        
        // All the above stuff happens regardless of whether the PR Engine has initialized before,
        // but now
        // we get into the part that will get called only the once, when the PR Engine is initially
        // started.
        if (!prInit) {
          // JVM properties.
          oLog.infoForced("JVM Information:");
          // JVM and host details are read directly from standard system properties and written
          // with infoForced.
          oLog.infoForced("\tVendor: " + System.getProperty("java.vendor") + ", JVM version: "
              + System.getProperty("java.version"));
          oLog.infoForced("\tVM Name: " + System.getProperty("java.vm.name") + "(build "
              + System.getProperty("java.runtime.version") + ")");
          oLog.infoForced("Host OS Information:");
          oLog.infoForced("\tOS: " + System.getProperty("os.name") + ", version: "
              + System.getProperty("os.version"));
          oLog.infoForced("\tArchitecture: "+ System.getProperty("os.arch"));

          String webBuildLabel = com.lanritec.belvarex.pub.util.BuildInfo.getLabel();
          String displayVersion = com.lanritec.belvarex.pub.util.BuildInfo.getDisplayVersion();
          // The build label is wrapped in parentheses only when it is non-blank. A label of "X1"
          // gives "(X1)" after the display version, and a blank label adds nothing.
          String webBuildLabelMessage = webBuildLabel.trim().length() > 0 ? "(" + webBuildLabel
              + ")" : "";
          oLog.infoForced("BelvaRex Enterprise Tier " + displayVersion + webBuildLabelMessage);
          oLog.infoForced(com.lanritec.belvarex.pub.util.BuildInfo.getBuildName() + ": "
              + com.lanritec.belvarex.pub.util.BuildInfo.getBuildDate());

          WebEnvironment env = WebEnvironment.getInstance();
          // Web-only mode holds only when the environment string is exactly "true". Null or any
          // other text counts as deployment in both tiers, which adds the enterprise-tier lines
          // below.
          webOnly = "true".equals(env.getEnvironmentString("com.lanritec.web.web_tier_only"));
          if (webOnly) {
            oLog.infoForced("Deployed in web tier only");
            oLog.infoForced("                       Servlet container: "
                + env.getEnvironmentString("com.lanritec.web.servlet_container"));
            oLog.infoForced("                              Web server: "
                + env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
            oLog.infoForced("                  Web server environment: "
                + env.getEnvironmentString("com.lanritec.web.server_environment"));
            oLog.infoForced("       Web-tier default Engine bean name: "
                + env.getDefaultEngineBeanName());
          }
          else {
            oLog.infoForced("Deployed in both web and enterprise tier");
            oLog.infoForced("                       Servlet container: "
                + env.getEnvironmentString("com.lanritec.web.servlet_container"));
            oLog.infoForced("                              Web server: "
                + env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
            oLog.infoForced("                  Web server environment: "
                + env.getEnvironmentString("com.lanritec.web.server_environment"));
            oLog.infoForced("       Web-tier default Engine bean name: "
                + env.getDefaultEngineBeanName());
            oLog.infoForced("           Enterprise server environment: "
                + eenv.getEnvironmentString("com.lanritec.ejb.server_environment"));
            oLog.infoForced("Enterprise-tier default Engine bean name: "
                + eenv.getDefaultEngineBeanName());
          }
          oLog.infoForced("    Web to Enterprise tier delegate type: "
              + env.getEnvironmentString("com.lanritec.web.etier_delegate_type"));

          oLog.infoForced("Now starting the BelvaRex Engine...");
          // Any Throwable from this block, including a DatabaseException rethrown below, reaches
          // the outer catch. That catch marks the node failed and requests shutdown.
          try {

            try {
              // The returned manager is discarded; only whether this call throws matters here.
              PREngineProvider.getData().getConnectionManager(true, true, null);
            }

            catch (DatabaseException dbEx) {
              // The exception's cause decides what happens. A non-SQL cause is rethrown, and so is
              // an SQL cause the data layer classifies as a connection exception. A null cause or
              // any other SQLException is treated as bad configuration and handled here without
              // shutdown.
              Throwable thrHandle = dbEx.getCause();

              if ((thrHandle != null) && (!(thrHandle instanceof SQLException))) {
                throw dbEx;
              }

              if ((thrHandle != null)
                  && (PREngineProvider.getData().invokeExceptionInformationIsConnectionException((SQLException) thrHandle))) {
                throw dbEx;
              }
                           
              oLog.debug("Encountered error in initialization: " + dbEx.getMessage(), dbEx);
              oLog.error("BelvaRex cannot initialize due to a bad or missing database configuration.");

              // A bad or missing database configuration is reported rather than thrown;
              // initialization is disabled and the web tier info is returned.
              oLog.error("Reason: ", dbEx);
              oLog.warnForced("BelvaRex has NOT initialized.");
              // Disabling initialization and returning early skips the rest of bring-up. The
              // finally block still runs with shutdownEngine false, so health-check setup is
              // attempted and the thread context is restored.
              PREngineProvider.getSession().setAllowInitialization(false);
              String systemName = PREngineProvider.getExec().getSettings().getSetting(
                  "Identification/SystemName", "NA");
              // The node id is obtained through the failure-time helper because no node container
              // is expected yet. A null id is shown as "NA" in the alert.
              String nodeId = PRNodeImpl.getNodeUniqueIdOnSystemFailure();
              oLog.alert("PEGA0009", "BelvaRex initialization failed. System: " +  systemName +
                  " NodeID: " +  (nodeId == null ? "NA" : nodeId) +
                  " ErrorMsg: " + dbEx.getMessage(), 0, 0, null, null);
              return getInfoForWebTier();
            }

            // Establish the PR Adapter resource adapter module logging level.
            // Failures are ignored, so this step is wrapped with a try-catch block.
            if (!webOnly) {
              try {
                String loggingSettings = PREngineProvider.getExec().getSettings().getSetting(
                    "pradapter/logginglevel");
                if (loggingSettings != null) {
                  // The client is used for one SetLoggingLevel call against the resource adapter.
                  // Nothing is sent when pradapter/logginglevel is unset.
                  RAClient cl = new RAClient();
                  HashMap hm = new HashMap();
                  hm.put("LOGGING_LEVEL", loggingSettings);
                  cl.execute(AsyncResource.RESOURCE_ADAPTER.name(), "SetLoggingLevel", hm);
                  cl.cleanup();
                }
              }
              catch (Error | Exception e) {
                // do nothing, we just won't have the module log level set.
                // slightly unsettling, but better than bombing out the whole engine.
              }
            }

            // Set up the engine initialization settings.
            
            InitializationParameters ipConfig = new InitializationParameters();
            // Embedded startups set one parameter for each embedded environment object that is
            // present: bootstap, allow_agents, extract_libraries and junit. Other startups always
            // set a fixed group of four, two of which also appear among the embedded options.
            if (bEmbeddedInit) {
               if (envEmbedded.getEnvironmentObject("com.lanritec.embedded.init.bootstap") != null) {
                ipConfig.setParameter(67108864);
              }
               
               if (envEmbedded.getEnvironmentObject("com.lanritec.embedded.init.allow_agents") != null) {
                ipConfig.setParameter(134217728);
              }
               
              if (envEmbedded.getEnvironmentObject("com.lanritec.embedded.init.extract_libraries") != null) {
                ipConfig.setParameter(Integer.MIN_VALUE);
              }
               
               if (envEmbedded.getEnvironmentObject("com.lanritec.embedded.init.junit") != null) {
                  ipConfig.setParameter(1073741824);                    
                }              
            }
            else {
              ipConfig.setParameter(Integer.MIN_VALUE);
              ipConfig.setParameter(536870912);
              ipConfig.setParameter(268435456);
              ipConfig.setParameter(134217728);
            }
           

            // Now we fully initialize the PR Engine and associated objects.
            PREngineProvider.getSession().getThreadAndInitialize(ipConfig);

            // load engine classes which may contain static initializations
            // which may cause exceptions; don't wait for lazy loading
            preloadExceptionClasses();
            
            // This must run after getThreadAndInitialize because it reads the current thread's
            // public API. The result is kept in the static field for shutEngine.
            isPegaCloud = isPegaCloud();

            // Log the installed product type.
            try {
              // The product key combines the display version with an optional label. For example,
              // version "8.1" and label "X1" give a key ending in "!8.1 X1", while a blank label
              // gives one ending in "!8.1".
              String subCode = (webBuildLabel.trim().length() > 0) ? (" " + webBuildLabel) : "";
              String dataAdminProductKey = "DATA-ADMIN-PRODUCT BELVAREX PROCESS COMMANDER!"
                  + displayVersion + subCode;
              Database db = PREngineProvider.getData().ctorDatabaseImpl(null);
              // Any exception from this lookup or the label read below is caught, so a missing
              // product record changes only the log line and does not abort startup.
              ClipboardPage dap = db.open(dataAdminProductKey, false);

              // A custom product label takes precedence over the installation type.
              final String customLabel = PREngineProvider
                  .getExec()
                  .getSystemSettings()
                  .getDynamic("Pega-RULES", "AlternateProductLabel");

              oLog.infoForced("Product type: " +
                  (Strings.isNullOrEmpty(customLabel) ? dap.getString("pzInstallType") : customLabel));
            }
            catch (Exception e) {
              oLog.infoForced("Product type has not been set");
            }

            // Query failures are caught and logged inside getIncorrectlyMappedClasses, so this
            // step yields at most warnings.
            logWarningsForIncorrectlyMappedRuleClasses();

            //initialize PDC appenders for alerts module
            try {
              String altSOAPURL = PREngineProvider.getExec().getSettings()
                  .getSetting("pdcconfig/altSOAPURL", null);
              String cookie = PREngineProvider.getExec().getSettings()
                  .getSetting("pdcconfig/cookie");
              Integer connectionTimeout = PREngineProvider.getExec().getSettings()
                  .getAsInt("pdcconfig/connectionTimeout", -1);
              // A timeout of -1 means unset and becomes null before reaching
              // initializeAESAppenders. A configured 30000 passes through unchanged.
              connectionTimeout = connectionTimeout.intValue() == -1 ? null : connectionTimeout;
              Integer socketTimeout = PREngineProvider.getExec().getSettings()
                  .getAsInt("pdcconfig/socketTimeout", -1);
              socketTimeout = socketTimeout.intValue() == -1 ? null : socketTimeout;

              // Appenders and the dynamic management daemon start only when altSOAPURL is
              // non-blank and appender setup returns true. Any exception here is logged without
              // stopping startup.
              if (!StringUtils.isBlank(altSOAPURL)) {
                if (LogHelper.initializeAESAppenders(altSOAPURL, cookie, connectionTimeout,
                    socketTimeout)) {
                  oLog.infoForced("Successfully initialized PDC on engine startup");
                  PREngineProvider.getMon().getManagementDaemon().initializeDynamic();
                } 
                else {
                  oLog.warn("PDC Appenders not initialized for : " + altSOAPURL);
                }
              }
            }
            catch (Exception e) {
              oLog.error("Exception occured initializing PDC ", e);
            }
            IPRNode oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();

            // Node fields fall back to "unknown" when there is no node container. nodeUrl also
            // falls back when the node itself returns null.
            String systemName = oNode != null ? oNode.getSystemName() : "unknown";
            String serverName = oNode != null ? oNode.getName() : "unknown";
            String nodeShortDescription = oNode != null ? oNode.getShortDescription() : "unknown";
            String nodeType = oNode.getNodeClassificationType();
            String nodeUrl = oNode != null ? oNode.getNodeUrl() : "unknown";
            nodeUrl = (nodeUrl != null) ? nodeUrl : "unknown";
            // The production level comes from the node's pxProcess page, and the same page seeds
            // the concurrent session service below.
            int productionLevel = oNode.getPage("pxProcess").getInteger("pzProductionLevel");

            // provide information to concurrent session tracking service
            PRModulesProvider.get().getOperatorPresence().getConcurrentSessionService()
                .initialize(oNode.getPage("pxProcess"));

            // If agents or startup agents are disabled, immediately move this node to the running state.
            boolean agentsEnabled = PREngineProvider.getExec().getSettings()
                .getAsBoolean("agent/enable", true);
            // When agents or startup agents are disabled, the node is set to running at once. When
            // both are enabled, the run state is left unchanged here.
            if (!agentsEnabled) {
              oNode.setRunState(PegaNode.RunState.running);
              oLog.infoForced(" Agent is disabled, immediately set node's run state to running!!!");
            }
            else {
              boolean startupAgentsEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("agent/startupagentenable",
                  true);
              if (!startupAgentsEnabled) {
                oNode.setRunState(PegaNode.RunState.running);
                oLog.infoForced("Agent is enabled and Startup agent disabled, immediately set node's run state to running!!!");
              }
            }

            // On startup assume this node has no active users.
            oNode.updateActiveUserCount(0);

            if (oLog.isDebugEnabled()) {
              oLog.debug("Embedded Env::" + bEmbeddedInit + "Web Env::" + wenvInit + "ETier::"
                  + eenvInit);
            }

            // Search landing page setup and the temp-path node-id adjustment run only for
            // non-embedded startups that are not in distributed search mode.
            if (!bEmbeddedInit && !PREngineProvider.getSearch().getSettings().isDistributedSearchMode()) {
              oNode.InitializeSearchLandingPageSetiings();
              oNode.modifyNodeIdWhenTempPathChanges();
            }

            String aesSettingMode = PREngineProvider
                .getExec()
                .getSystemSettings()
                .getDynamic("PegaAESRemote",
                    "aessetting/perfstatmode");

            // A null or empty dynamic setting defaults to "PULL" in the success message.
            if (aesSettingMode == null || "".equals(aesSettingMode)) {
              //default to PULL
              aesSettingMode = "PULL";
            }

            String timeZone = Calendar.getInstance().getTimeZone().getID();

            // The fields are joined in a fixed order. The startup timer details and the SRS status
            // are appended afterwards.
            String message = String.join("",
                "BelvaRex engine successfully started. TimeZone: ",
                timeZone,
                " AESPerfStatMode: ",
                aesSettingMode,
                " Server: " ,
                serverName,
                " System: " ,
                systemName,
                " Description: " ,
                nodeShortDescription,
                " NodeType: " , nodeType,
                " Tier: " , oNode.getNodeTier(),
                " Production Level : ",	String.valueOf(productionLevel),
                " URL: " , nodeUrl);

            // The timer ends before the SRS check and final logging, so the reported total
            // excludes them.
            StartupTimeTracker.getInstance().end("TOTAL_SERVER_STARTUP_TIME");
            message = StringUtils.concat(0, message, StartupTimeTracker.getInstance().details());

            
            CapabilityChecker capabilityChecker = PREngineProvider.getSearch().getSearchCapabilities();
            String srsStartupMessage = "\nSRS not configured";
            // The SRS message stays "not configured" unless the capability is activated. In that
            // case it reports UP or DOWN from the result of the check.
            if (capabilityChecker.isActivated(SearchCapability.SRS_STARTUP_CHECK)) {
              if (capabilityChecker.execute(SearchCapability.SRS_STARTUP_CHECK).isSuccessful()) {
                srsStartupMessage = "\nSRS connectivity status: UP";
              } else {
                srsStartupMessage = "\nSRS connectivity status: DOWN";
              }
            }
            message = StringUtils.concat(0, message, srsStartupMessage);
            
            oLog.infoForced(message);
            // The full success message is both logged and raised as alert PEGA0008. Both failure
            // paths raise PEGA0009 instead.
            oLog.alert("PEGA0008", message, 0, 0, null, null);            
          }
          catch (Throwable ex) {
            // Failure handling marks the node failed when a node container exists and uses its
            // name in the logs. It also flags shutdownEngine so the finally block runs shutEngine,
            // and passes the error to the health monitor.
            String serverName = "unknown";
            IPRNode oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();
            if (oNode != null) {
              ((PRNodeImpl) oNode).setInitializationFailed();
              serverName = oNode.getName();
            }
            oLog.error("BelvaRex initialization failed. Server: " + serverName, ex);
            oLog.infoForced("BelvaRex initialization failed. Server: " + serverName);
            String systemName = PREngineProvider.getExec().getSettings().getSetting(
                "Identification/SystemName", "NA");
            String nodeId = PRNodeImpl.getNodeUniqueIdOnSystemFailure();
            oLog.alert("PEGA0009", "BelvaRex initialization failed. Server: " +  serverName +
                " System: " +  systemName +
                " NodeID: " +  (nodeId == null ? "NA" : nodeId) +
                " ErrorMsg: " + ex.getMessage(), 0, 0, null, null);
            shutdownEngine = true;
            PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(ex);
          }
        }
      
    } finally {
      // On failure, shutEngine takes the place of the other cleanup, so health checks, RAClient
      // container cleanup and thread-context restoration do not run in that case.
      if(shutdownEngine) {
        shutEngine();
      } else {
        
        IPRNode oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();//PRNodeImpl
        // Health checks start only for a usable node whose classification is still valid, and only
        // outside embedded environments.
        if (oNode != null && oNode.isUsable() && PRModulesProvider.get().getEnvironment().getNodeClassification().isValidNodeClassification()) {
          if(!bEmbeddedInit) {
           	PRModulesProvider.get().getPegaManagement().getHealthMonitorService().initialize();
            oLog.infoForced("Health Check Service initialized");
          } else {
            oLog.infoForced("Health Checks Service not initialized");
          }          
       }
       else {
            oLog.infoForced("Health Checks Service not initialized");
       }
        
        // This is recomputed here because repeat calls, with prInit true, never assign webOnly
        // above. It uses the same exact "true" rule as before.
        webOnly = "true".equals(wenv.getEnvironmentString("com.lanritec.web.web_tier_only"));
        if (!webOnly) {
          try {
            RAClientContainer.cleanup();
          }
          catch (Exception ex) {
            oLog.error("Error cleaning up RAClient during startup processing", ex);
          }
        }
            // basic thread management
        if (oldThreadContext == null) {
          // Restoring the caller's context keeps the caller's thread state as it was before
          // startup bound its own.
          ThreadContainer.clear();
        }
        else {
          ThreadContainer.put(oldThreadContext);
        }
      }
      // The node is marked started whenever the session reports its environment initialized. This
      // runs after both the success and failure paths, including after shutEngine.
      if (PREngineProvider.getSession().isEnvironmentInitialized()){
    	  ((PRNodeImpl) PREngineProvider.getSession().getNodeContainer()).markNodeAsStarted();
      }
    }    
    // Both first and repeat calls end here. The returned status reflects whether the node is
    // usable at this moment.
    return getInfoForWebTier();      
  }
  
  /** Initializes the ClipboardPageFactory */
  private static void initClipboardPageFactory() {
    // The page returned by acquire is not kept; only the call itself matters here.
    ClipboardPageFactory.acquire();
    if (oLog.isInfoEnabled()) {
      oLog.info("ClipboardPageFactory initialized");
    }
  }

  /**
   * Attempts to load classes defined in {@link #gPreloadedClasses}
   */
  private static void preloadExceptionClasses() {
    // Class.forName runs each class's static initializer now. Missing classes are logged and
    // skipped, but errors thrown by an initializer are not caught here and reach initEngine's
    // failure handler.
    for (String className : gPreloadedClasses) {
      try {
        oLog.debug("loading engine class at startup: " + className);
        Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        oLog.warn("Exception preloading engine class " + className + ", skipping...", e);
      }
    }
  }

  /**
   * Shutdown the PR Engine by running the shutdown tasks for this node.
   */
  public static void shutEngine() {
    // The node container may be null and is passed as-is to ShutdownTaskFactory. Any Throwable
    // from the task runner is logged and not rethrown.
    IPRNode oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();

    try {
      new ShutdownEngineTaskRunner(new ShutdownTaskFactory(oNode, isPegaCloud)).run();
    } catch (Throwable e) {
      oLog.error("caught exception during engine shutdown : ", e);
    }
  }

  /**
   * Gets the PegaAPI of the current thread, creating an executable if needed, and returns the
   * value of its isPegaCloud method.
   * @return true if running in Pega Cloud, false otherwise or when there is no current thread
   */

  private static boolean isPegaCloud() {
    // When no PRThread is bound, this returns false without creating anything.
    PRThread prThread = ThreadContainer.get();
    boolean isPegaCloud = false;
    boolean isNewExecutable = false;
    PegaAPI tools = null;
    try {
      if (prThread != null) {
        tools = (PegaAPI) prThread.getPublicAPI();
        if (tools == null) {
          // If the thread has no public API, a temporary executable is created for it. The finally
          // block pops only executables created here, even when isPegaCloud throws.
          tools = (PegaAPI) PREngineProvider.getSessionForModules().getExecutableInstance((IPRThread) prThread);
          isNewExecutable = true;
        }
        isPegaCloud = tools.isPegaCloud();
      }
    }
    finally  {
      if (isNewExecutable && tools != null) {
        ((IExecutable) tools).pop();
      }
    }
    return isPegaCloud;
  }


  /**
   * Function for supporting the getetierinfo servant invocation parameter.
   * 
   * @return A HashMap with info the web tier may be interested in.
   */
  public final static HashMap getInfoForWebTier() {
    // Build information is always included. The init status is "success" with the node ID only
    // when the node is usable; otherwise it is "fail" and no node ID is added.
    HashMap infoForWeb = new HashMap();
    infoForWeb.put("com.lanritec.base.init.etier_major_version", com.lanritec.belvarex.pub.util.BuildInfo
        .getMajorVersion());
    infoForWeb.put("com.lanritec.base.init.etier_minor_version", com.lanritec.belvarex.pub.util.BuildInfo
        .getMinorVersion());
    infoForWeb.put("com.lanritec.base.init.etier_build_label", com.lanritec.belvarex.pub.util.BuildInfo.getLabel());
    infoForWeb.put("com.lanritec.base.init.etier_build_name", com.lanritec.belvarex.pub.util.BuildInfo
        .getBuildName());
    infoForWeb.put("com.lanritec.base.init.etier_build_date", com.lanritec.belvarex.pub.util.BuildInfo
        .getBuildDate());
    EtierEnvironment eenv = PREngineProvider.getSession().getEtierEnvironment();
    infoForWeb.put("com.lanritec.ejb.server_environment", eenv
        .getEnvironmentString("com.lanritec.ejb.server_environment"));
    IPRNode oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    if (oNode != null && oNode.isUsable()) {
      infoForWeb.put("com.lanritec.base.init.etier_init_status", "success");
      infoForWeb.put("node/NodeID", oNode.getNodeUniqueID());
    }
    else {
      infoForWeb.put("com.lanritec.base.init.etier_init_status", "fail");
    }

    // Store static content-related config.
    infoForWeb.putAll(PREngineProvider.getExec().getSettings().getSettingsStartingWith("storage/"));
    // Prefix groups are copied first so that the explicit puts below take precedence for
    // overlapping keys such as http/setsecurecookie and http/UseNoCacheHeaders, which then carry
    // the defaults shown when unset.
    infoForWeb.putAll(PREngineProvider.getExec().getSettings().getSettingsStartingWith("http/"));
    // A null default leaves the key present with a null value when the setting is absent, because
    // HashMap accepts null values.
    infoForWeb.put("initialization/httpcompression", PREngineProvider.getExec().getSettings()
        .getSetting("initialization/httpcompression", null));   
    // Maximum file upload size.
    infoForWeb.put("initialization/maximumfileuploadsizemb", PREngineProvider.getExec().getSettings()
        .getSetting("initialization/maximumfileuploadsizemb", null));   
    infoForWeb.put("initialization/pxserviceexportpath", PREngineProvider.getExec()
        .getStaticContentConfig().getServiceExportRoot());
    // MBeanAdmin properties.
    infoForWeb.putAll(PREngineProvider.getExec().getSettings().getSettingsStartingWith(
        "mbeanadmin/"));

    infoForWeb.put("initialization/displayexceptiontraceback", Boolean
        .toString(PREngineProvider.getSession().isClientTracebackRenderingEnabled()));
    // Unset cookie and cache settings yield the string defaults, for example "false" for secure
    // cookies and "true" for no-cache headers.
    infoForWeb.put("http/setsecurecookie", PREngineProvider.getExec().getSettings().getSetting(
        "http/setsecurecookie", "false"));
    infoForWeb.put("cookie/HttpOnly", PREngineProvider.getExec().getSettings().getSetting(
        "cookie/HttpOnly", "false"));
    infoForWeb.put("http/UseNoCacheHeaders", PREngineProvider.getExec().getSettings().getSetting(
        "http/UseNoCacheHeaders", "true"));
    infoForWeb.put("initialization/httpstreamduringassembly", PREngineProvider.getExec()
    .getSettings().getSetting("initialization/httpstreamduringassembly", "true"));
    infoForWeb.put("initialization/httpprogressivestreamingcompression", PREngineProvider.getExec()
    .getSettings().getSetting("initialization/httpprogressivestreamingcompression", "true"));
    infoForWeb.put("initialization/httpprogressivestreamingminflushsize", PREngineProvider.getExec()
    .getSettings().getSetting("initialization/httpprogressivestreamingminflushsize", "-1"));
    infoForWeb.put("initialization/httpprogressivestreamingbuffersize", PREngineProvider.getExec()
    .getSettings().getSetting("initialization/httpprogressivestreamingbuffersize", "-1"));
    // Node type for the web tier
    infoForWeb.put("initialization/nodetype", PREngineProvider.getExec().getSettings().getSetting(
        "initialization/nodetype", "intranet")); 
    // AllowFileUploadProcessing setting for the web tier
    infoForWeb.put("initialization/AllowFileUploadProcessing", PREngineProvider.getExec().getSettings().getSetting(
        "initialization/AllowFileUploadProcessing", "AuthenticatedOnly"));
    return infoForWeb;
  }

  /**
   * Checks if there are any Rule- classes, which are stored in a data admin table,
   * which has a Data-Admin-DB-Name which is NOT 'BelvaRex', and logs a warning for each.
   */
  private static void logWarningsForIncorrectlyMappedRuleClasses() {
    Set<String> incorrectlyMappedClasses = getIncorrectlyMappedClasses();
    // Nothing is logged when the set is empty, including when the query throws before any row is
    // read.
    if (!incorrectlyMappedClasses.isEmpty()) {
      oLog.warnForced("Found one or more classes stored in the wrong Data-Admin-DB-Name:");
      for (String badMapping : incorrectlyMappedClasses) {
        oLog.warnForced("\t" + badMapping);
      }
      oLog.warnForced("These classes should be mapped to the Data-Admin-DB-Name 'BelvaRex'");
    }
  }

  /**
   * Runs an SQL query to get all {@code Rule-*} classes which are mapped to a DB
   * name other than "BelvaRex"
   * @return the set of class names which are mapped incorrectly
   */
  protected static Set<String> getIncorrectlyMappedClasses() {
    Set<String> incorrectlyMappedClasses = new HashSet<String>();
    try {
      Database db = PREngineProvider.getData().ctorDatabaseImpl(null);
      ClipboardPage resultPage = ClipboardPageFactory.acquire();
      // The page passed to executeRDB is prepared with pyMaxRecords "0" before the query runs.
      resultPage.putString("pyMaxRecords", "0");
      // Only Data-Admin-DB-Table instances for classes whose names start with Rule- and that are
      // mapped to a database other than BelvaRex are returned.
      db.executeRDB("select pyClassName as \"pyClassName\" from " +
                  "{class:Data-Admin-DB-Table} where " +
                  "pxObjClass = 'Data-Admin-DB-Table' and " +
                  "pyDatabaseName != 'BelvaRex' " +
                  " and pyClassName like 'Rule-%'", resultPage);
      // Each pxResults entry holds a result page, and its pyClassName value is collected. The set
      // drops duplicate class names.
      Iterator<ClipboardProperty> iter = resultPage.getProperty("pxResults").iterator();
      while (iter.hasNext()) {
        incorrectlyMappedClasses.add(iter.next().getPageValue().getString("pyClassName"));
      }
    }
    catch (Exception e) {
      oLog.error("Exception encountered checking for incorrect Rule- mappings", e);
    }
    return incorrectlyMappedClasses;
  }

  /**
   * Dispatches the "startup", "shutdown" and "getetierinfo" servant requests.
   */
  @Override
  public Object[] invoke(Object[] aInput, Map aInfo) {
    // Only the first input element is examined, and commands are matched case-insensitively, so
    // "STARTUP" also starts the engine. Shutdown, empty input, non-String and unrecognized
    // commands all return a one-element array holding null.
    HashMap info = null;
    if (aInput.length > 0) {
      Object param = aInput[0];
      if (param instanceof String) {
        String sparam = (String) param;
        if ("startup".equalsIgnoreCase(sparam)) {
          info = initEngine();
        }
        else if ("shutdown".equalsIgnoreCase(sparam)) {
          shutEngine();
        }
        else if ("getetierinfo".equalsIgnoreCase(sparam)) {
          info = getInfoForWebTier();
        }
        else {
          oLog.error("Unrecognized parameter \"" + sparam + "\"");
        }
      }
      else {
        oLog.error("Invalid parameter - must be String");
      }
    }

    return new Object[] { info };
  }
}
