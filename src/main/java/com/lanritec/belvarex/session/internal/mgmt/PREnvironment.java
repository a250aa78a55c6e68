/*
 * Brings the engine node up once per process and then hands each caller a pooled worker thread.
 * getThreadAndInitialize does the first setup under gInitLock. It publishes the node in gNode, and
 * then has finishInit invoked by reflection under a locked BATCH requestor. finishInit runs the
 * remaining startup steps in a fixed order, with barriers between groups of async tasks. It ends
 * by marking the cluster instance initialized. Separate static helpers preload classes from jars.
 * They also scan a directory tree of generated class files, collecting size statistics in the
 * shared smallest, largest and histogram fields.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.cluster.external.SystemNodesDAO;
import com.lanritec.belvarex.cluster.internal.PRClusterImpl;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.phase2.IPRAppLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.factory.AbstractContainerFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InitializationFailedError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.search.external.PRSearchProvider;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.InitializationParameters;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.async.startup.StartupTaskUtil;
import com.lanritec.belvarex.session.internal.security.PegaDeserializationFilter;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.session.Session;
import com.lanritec.platform.web.internal.settings.WebSettingsImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PREnvironment {
  private static final String                   VERSION                                 = ModuleVersion
                                                                                            .register("$Id: PREnvironment.java 207693 2016-08-11 23:17:59Z devuser $");
  public static final LogHelper                 oLog                                    = new LogHelper(
                                                                                            PREnvironment.class);
  /**
   * A second logger, keyed by a category name rather than by this class.
   */
  public static final LogHelper                 oLifeCycle                              = new LogHelper(
                                                                                            "com.lanritec.TRACE.requestor_lifecycle");
  // Uses the htttplockretry settings.
  public static int                             MAX_LOCK_ATTEMPTS                       = 6;
  /**
   * Both lock-retry defaults equal the fallbacks passed to getAsInt during first initialization,
   * so they only change once getThreadAndInitialize has read the settings.
   */
  public static long                            LOCK_RETRY_INTERVAL                     = 20000L;
  /**
   * Guards first initialization so that only one thread builds gNode, while the others block and
   * then see the result.
   */
  private static final Object                   gInitLock                               = new Object();
  /**
   * Matches the parameter list of finishInit (requestor, two base objects, input array, info map).
   */
  public static final Class[]                   gStdArgs                                = new Class[] { IPRRequestor.class, Object.class,
      Object.class, Object[].class, Map.class };
  /**
   * Set by the first call that reaches PRNodeImpl.initialize and not cleared afterwards, so later
   * callers skip setup. finishInit dereferences it, so it must be set before finishInit runs.
   */
  public static PRNodeImpl                      gNode                                   = null;
  /**
   * Turned on when bit 0x4000000 of the startup parameters is set. While on, the cluster
   * consistency check is skipped. No shown code turns it back off.
   */
  public static boolean                         gDBBootstrapMode                        = false;
  /**
   * Every setting whose name starts with this prefix is passed to FileStorageManager.init.
   */
  private static final String                   STORAGE_PREFIX                          = "storage/";
  /**
   * Space-separated fallback used when initialization/preloadenginejars is not set.
   */
  public static final String                    gDefaultListOfJarsConfiguredToBeLoaded  = "prpublic.jar prenginext.jar ecj-4.4.1-Pega.jar";
  /**
   * Always preloaded, whether or not engine-jar preloading is enabled.
   */
  protected static final String[]               jarsToBePreloaded                       = { "prprivate-data.jar" };
  /**
   * preloadArtifacts only loads anything when this loader is an IPRAppLoader.
   */
  public static ClassLoader                     gUseCL                                  = PREnvironment.class.getClassLoader();
  /**
   * Byte sizes of the smallest and largest qualifying generated class files. Being static, they
   * accumulate across every scan in the process.
   */
  private static long                           smallest,
      largest;
  /**
   * Maps a bucket index (file length divided by the byte limit) to the number of files in that
   * bucket.
   */
  private static TreeMap<Integer, Integer>      histogram;
  static {
    // touch the exec provider while the class is initialized
    PREngineProvider.getExec();
    // Starting at the integer extremes means the first file scanned replaces both bounds.
    smallest = Integer.MAX_VALUE;
    largest = Integer.MIN_VALUE;
    histogram = new TreeMap<>();
  }

  /**
   * Only static members are used, so no instances are created.
   */
  private PREnvironment() {
    super();
  }

  /**
   * Returns the shared array itself, so a caller's writes to it change what preloadArtifacts
   * loads.
   */
  public static String[] getJarsToBePreloaded() {
    return jarsToBePreloaded;
  }

  /**
   * Bit 0x4000000 of the parameters switches on bootstrap mode. The returned thread is chosen from
   * bits 1, 2 and 0x4000000. A null argument throws IllegalArgumentException before any state
   * changes.
   */
  public static PRThread getThreadAndInitialize(InitializationParameters aStartupParams) {
    if (aStartupParams == null) {
      throw new IllegalArgumentException();
    } else {
      final int nInitParams = aStartupParams.getParameters();
      // Fast path: once the session reports the environment as initialized, neither the lock nor
      // setup is touched.
      if (!PREngineProvider.getSession().isEnvironmentInitialized()) {
        synchronized (gInitLock) {
          // A thread that waited on the lock while another initialized finds gNode set and skips
          // setup.
          if (gNode == null) {
            oLog.debug("PREnvironment initializing");
            if (!PREngineProvider.getSession().isAllowInitialization()) {
              throw new IllegalStateException("BelvaRex Initialization is currently disabled.");
            } else {
              if ((nInitParams & 0x4000000) != 0) {
                gDBBootstrapMode = true;
              }
              // Get the setup for lock retries;
              MAX_LOCK_ATTEMPTS = PREngineProvider.getExec().getSettings().getAsInt("initialization/httpmaxlockattempts", 6);
              LOCK_RETRY_INTERVAL = PREngineProvider.getExec().getSettings().getAsInt("initialization/httplockretryinterval", 20000);
              PREngineProvider.getSession().setThreadDumpTimestampInterval(
                  PREngineProvider.getExec().getSettings().getAsInt("initialization/httplockthreaddumpinterval", 300000));
              // Init storage manager if not yet initialized
              if (!FileStorageManager.isInitialized()) {
                // grab all settings starting with storage/ into a hashmap
                HashMap hmStorageConfig = new HashMap();
                // The storage-prefixed settings are copied into a fresh map before init, and only
                // when the manager is not already initialized.
                hmStorageConfig.putAll(PREngineProvider.getExec().getSettings().getSettingsStartingWith(STORAGE_PREFIX));
                boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
                FileStorageManager.init(hmStorageConfig, PREngineProvider.getExec().getSettings().getTempPath(), isMT);
              }
              // Tell the session we're initializing the environment.
              PREngineProvider.getSession().setEnvironmentInitialized(true);
              boolean initResult = false;
              try {
                // The deserialization filter is installed before the node is created, so it
                // applies to everything loaded during initialization.
                PegaDeserializationFilter.getDeserializationFilter().setSerialFilter();
                gNode = (PRNodeImpl) PRNodeImpl.initialize();
                PREngineProvider.getExec().initStaticContent();
                initResult = gNode.initializeSystem();
                // In a clustered setup the node address is always refreshed, but the consistency
                // check is skipped in bootstrap mode.
                if (PRClusterImpl.isClusteringConfigured()) {
                  gNode.updateNodeAddress();
                  if (!gDBBootstrapMode) {
                    gNode.checkClusterConsistency();
                  }
                }
                // finishInit runs only after initializeSystem succeeds. It is looked up by name,
                // and nInitParams reaches it as the aBase2 argument, pooled by IntegerPool.
                if (initResult) {
                  Method finishInit = PREngineProvider.getSession().getRunnableMethod(PREnvironment.class, "finishInit");
                  PREngineProvider.getSession().doWithRequestorLocked("BATCH", 0, -1L, null, IntegerPool.get(nInitParams), null, null,
                      finishInit);
                  PREngineProvider.getMon().getInvocationTracker().initializeAtStartup();
                }
              } catch (Exception ex) {
                PREngineProvider.getSession().setEnvironmentInitialized(false);
                oLog.error(ex);
                throw new InitializationFailedError("PRNodeImpl init failed", ex);
              } catch (Error ex) {
                PREngineProvider.getSession().setEnvironmentInitialized(false);
                if (ex instanceof InitializationFailedError) {
                  throw (InitializationFailedError) ex;
                } else {
                  throw new InitializationFailedError("PRNodeImpl init failed", ex);
                }
              }
              // initializeSystem returning false counts as a failure even though no exception was
              // thrown.
              if (!initResult) {
                PREngineProvider.getSession().setEnvironmentInitialized(false);
                throw new InitializationFailedError("PRNodeImpl init failed.");
              }
            }
          }
          // gNode may already be set from a failed attempt. A later caller then skips setup, but
          // still sees the lowered flag and fails here instead of continuing.
          if (!PREngineProvider.getSession().isEnvironmentInitialized()) {
            throw new InitializationFailedError("PRNodeImpl init failed.");
          }
        }
      }
      PRThread theThread = null;
      // Bits are tested in order: 1 gives APP, then 2 gives BATCH, then 0x4000000 gives APP. For
      // example, 3 borrows an APP thread. With none of these bits set, null is returned.
      if ((nInitParams & 1) != 0) {
        theThread = PREngineProvider.getSession().borrowThread("APP");
      } else if ((nInitParams & 2) != 0) {
        theThread = PREngineProvider.getSession().borrowThread("BATCH");
      } else if ((nInitParams & 0x4000000) != 0) {
        theThread = PREngineProvider.getSession().borrowThread("APP");
      }
      // Runs on every call, including the fast path after the environment is already initialized.
      PREngineProvider.getGen().getAssemblyCache().finishInit(aStartupParams);
      return theThread;
    }
  }

  /**
   * Preloads all classes from the jars to be preloaded and, if enabled, from the configured engine jars.
   * 
   * @return total number of classes preloaded
   */
  public static int preloadArtifacts() {
    // Logs and returns 0 when the loader is not an IPRAppLoader.
    int totalClassesPreloaded = 0;
    if (gUseCL instanceof IPRAppLoader) {
      // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot take
      // addAll.
      List<String> jarList = new ArrayList<>(Arrays.asList(jarsToBePreloaded));
      if (PREngineProvider.getExec().shouldCacheBePreLoaded("initialization/preloadengineclasses", false)) {
        jarList.addAll(getListOfJarsConfiguredToBeLoaded());
      }
      for (String jarName : jarList) {
        // The result is the sum of the per-jar counts reported by the loader.
        totalClassesPreloaded += ((IPRAppLoader) gUseCL).loadAllClassesFromJar(jarName);
      }
    }
    oLog.info("Preloaded a total of " + totalClassesPreloaded);
    return totalClassesPreloaded;
  }

  /* 
   * @return list of jars configured (space separated) to be preloaded 
   */
  public static List<String> getListOfJarsConfiguredToBeLoaded() {
    // With the default setting this yields three entries. An empty setting yields an empty list.
    List<String> jars = new ArrayList<String>();
    String listOfJarsConfigured = PREngineProvider.getExec().getSettings().getSetting("initialization/preloadenginejars",
        gDefaultListOfJarsConfiguredToBeLoaded);
    if (null != listOfJarsConfigured && !listOfJarsConfigured.equals("")) {
      // Splitting on a single space means two adjacent spaces produce an empty entry.
      String[] listOfJars = listOfJarsConfigured.split(" ");
      for (String jar : listOfJars) {
        jars.add(jar);
      }
    }
    return jars;
  }

  /**
   * A non-blank local cache/contentionthreshold setting wins. Otherwise the dynamic system setting
   * is used. If both are blank, the threshold is left as it is. A non-numeric value throws
   * NumberFormatException from parseInt.
   */
  private static void updateFactorySettingsFromDASS() {
    String contentionThreshold = PREngineProvider.getExec().getSettings().getSetting("cache/contentionthreshold");
    if (!StringUtils.isBlank(contentionThreshold)) {
      AbstractContainerFactory.setContentionThreshold(Integer.parseInt(contentionThreshold));
    } else {
      String setting = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine",
          "prconfig/cache/contentionthreshold/default");
      if (!StringUtils.isBlank(setting)) {
        AbstractContainerFactory.setContentionThreshold(Integer.parseInt(setting));
      }
    }
  }

  /**
   * Same two-level lookup as the contention threshold. Boolean.parseBoolean treats any value other
   * than a case-insensitive "true" as false.
   */
  private static void updateAppAliasEnabledFromDASS() {
    String isAppAliasEnabled = PREngineProvider.getExec().getSettings().getSetting("http/url/applicationalias/default/enabled");
    if (StringUtils.isNotBlank(isAppAliasEnabled)) {
      boolean appAliasEnabled = Boolean.parseBoolean(isAppAliasEnabled);
      WebSettingsImpl.setShouldRedirectToDefault(appAliasEnabled);
    } else {
      String setting = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine",
          "prconfig/http/url/applicationalias/default/enabled/default");
      if (StringUtils.isNotBlank(setting)) {
        boolean appAliasEnabled = Boolean.parseBoolean(setting);
        WebSettingsImpl.setShouldRedirectToDefault(appAliasEnabled);
      }
    }
  }

  private static void updateHttpRequestSettings() {
    PRModulesProvider.get().getWeb().getSettings().updateSettings();
  }

  /**
   * finishInit needs to be public because it is called by reflection.
   */
  public static final Object finishInit(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
    // aBase2 carries the startup parameter bits from getThreadAndInitialize. A null or non-Integer
    // value fails here before any step runs.
    final int aInitParams = (Integer) aBase2;
    // Labels the requestor so diagnostics identify it as the startup finisher.
    aRequestor.setClientIPAddress("(Engine Startup Finish Init)");
    aRequestor.setLastInputForDiagnostic("(Engine Startup Finish Init)");
    aRequestor.setPublicTermination(false);
    //preload artifacts
    // Make the system cache warm before we start taking in requests from HTTP
    new StartupTimeTracker.TimeTracker<java.lang.Void>() {
      // Each TimeTracker wraps a single step and records it under the label given to trackTime.
      @Override
      protected Void runTask() {
        PREnvironment.preloadArtifacts();
        return null;
      }

    }.trackTime("PRELOAD_ARTIFACTS");
    // When settings are read from the database, verify that Data-Admin-System-Settings is mapped to the expected database and table.
    if (PRBootstrap.bootstrapPropertiesAreReadFromDB() || PREngineProvider.getExec().getSettings().getSettingsSource() == 2) {
      ClassMap classmap = PREngineProvider.getData().getClassMap();
      try {
        // A bad class definition throws BadClassDefinitionException, which is caught by the outer
        // handler. A missing one returns null.
        EngineClassDefinition.I def = classmap.getDef("Data-Admin-System-Settings");
        if (def != null) {
          try {
            String dbName = def.getDatabase();
            // The database name is compared case-insensitively. The table name is checked only
            // when the database matches, and that comparison is case-sensitive.
            if (dbName.equalsIgnoreCase("PegaDATA") == false) {
              oLog.warnForced("Configuration settings are being read from the database, but may be invalid because Data-Admin-System-Settings"
                  + " is mapped to the '" + dbName + "' database. Data-Admin-System-Settings must be mapped to the 'PegaDATA' database.");
            } else {
              String tableName = def.getTable().getTableName();
              if (tableName.equals("pr_data_admin") == false) {
                oLog.warnForced("Configuration settings are being read from the database, but may be invalid because Data-Admin-System-Settings"
                    + " is mapped to the table, '" + tableName + "'. Data-Admin-System-Settings must be mapped to the 'pr_data_admin' table.");
              }
            }
          } catch (DatabaseException e) {
            oLog.error("Was unable to verify Data-Admin-System-Settings configuration. System settings may be invalid", e);
          }
        } else {
          oLog.error("Data-Admin-System-Settings is not defined. System settings may be invalid.");
        }
      } catch (BadClassDefinitionException ex2) {
        oLog.error("Data-Admin-System-Settings is invalid. System settings may be invalid.", ex2);
      }
    } else {
      // The debug guard avoids building the message when debug logging is off.
      if (oLog.isDebugEnabled()) {
        oLog.debug("D-A-S-S validation skipped because prbootstrap = " + PRBootstrap.bootstrapPropertiesAreReadFromDB() + " and prconfig = "
            + PREngineProvider.getExec().getSettings().getSettingsSource() + ".");
      }
    }
    new StartupTimeTracker.TimeTracker<java.lang.Void>() {
      @Override
      protected Void runTask() {
        // Extraction receives the same parameter bits and uses gNode, which getThreadAndInitialize
        // set before invoking this method.
        PREnvironment.gNode.handleExtraction(aInitParams);
        return null;
      }
    }.trackTime("LIBRARY_EXTRACTION");
    StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_REPOSITORY_MANAGER);
    // Conclusions are loaded here unless both the executor and its conclusion loading are enabled.
    // In that case they are awaited later by task name instead.
    if (!isStartupTaskExecutorEnabled() || !isConclusionsLoadEnabledInStartupTaskExecutor()) {
      oLog.infoForced("Loading conclusions post thread is available");
      StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_PEGACONCLUSIONS);
    }
    StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_GLOBALDECLARATIVECLASSES);

    new StartupTimeTracker.TimeTracker<java.lang.Void>() {
      @Override
      protected Void runTask() {
        // Load dependent RuleSet names
        PREngineProvider.getExec().getDependentRuleSetListPool().prime(aRequestor);
        return null;
      }
    }.trackTime("DEPENDENT_RULESETLIST_PRIME");

    // The assembly cache is queued only when pure vtable mode is off and preloading is not
    // suppressed by minimal startup.
    if (!PREngineProvider.getGen().usePureVTable()) {
      if (PREngineProvider.getExec().shouldCacheBePreLoaded(null, true)) {
        StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_ASSEMBLYCACHE);
      } else {
        oLog.infoForced("Skipping assembly cache pre-load as minimal startup (initialization/minimalStartup) is enabled.");
      }
    }
    // Runs after the assembly cache task is queued and before search initialization.
    PREngineProvider.getGen().finishInit();

    // Search is set up only outside an embedded environment, asynchronously by default. When async
    // is turned off, it runs inline on this thread.
    if (!EmbeddedEnvironment.getInstance().isInitialized()) {
      if (PREngineProvider.getExec().getSettings().getAsBoolean("initialization/search/async", true)) {
        StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_SEARCH);
      } else {
        oLog.infoForced("Starts Initializing Search Infrastructure");
        PRSearchProvider search = PREngineProvider.getSearch();
        search.initializeFTS(PRNodeImpl.getInstance());
        if (!search.getSettings().isDistributedSearchMode()) {
          oLog.infoForced("This system is configured to use deprecated Search functionality. "
              + "Please migrate to the enhanced capabilities. See https://docs.example/documents/upgrade-guide for details");
        }
        oLog.infoForced("Ends Initializing Search Infrastructure");
      }
    }

    updateFactorySettingsFromDASS();

    // The alias redirect setting is refreshed only when app aliases are enabled.
    if (WebSettingsImpl.isAppAliasEnabled()) {
      updateAppAliasEnabledFromDASS();
    }
    // Refresh the HTTP request settings
    updateHttpRequestSettings();

    // Agents, the master agent and daemons are disabled unless the startup parameters enable them.
    if ((aInitParams & 0x8000000) == 0) {
      // For example, 0x10000000 alone leaves bit 0x8000000 clear, so these three settings become
      // "false" while listeners still start at the end.
      PREngineProvider.getExec().getSettings().setSetting("agent/enable", Boolean.FALSE.toString());
      PREngineProvider.getExec().getSettings().setSetting("agent/masteragentenable", Boolean.FALSE.toString());
      PREngineProvider.getExec().getSettings().setSetting("initialization/daemonenable", Boolean.FALSE.toString());
    }

    // Register this node in the service registry
    StartupTaskUtil.runTask(IStartupTask.ACTION.REGISTER_PEGA_NODE_IN_SERVICE_REGISTRY);

    // Barrier: waits for every task queued so far before conclusions are awaited and the executor
    // is shut down.
    StartupTaskUtil.awaitStartupTasks();

    // Both conditions must hold, the mirror of the earlier check, so conclusions are awaited here
    // only when they were not loaded inline.
    if (isStartupTaskExecutorEnabled() && isConclusionsLoadEnabledInStartupTaskExecutor()) {
      PRModulesProvider.get().getStartupTaskExecutor().awaitForCompletion("FIELD_VALUE_CONCLUSIONS", "RULE_FILE_BINARY_CONCLUSIONS",
          "OVERRIDE_CONCLUSIONS", "CLASS_INFO_CONCLUSIONS", "ACCESS_INFO_CONCLUSIONS", "PX_PROPERTY_INFO_CONCLUSIONS", "PY_PROPERTY_INFO_CONCLUSIONS",
          "PZ_PROPERTY_INFO_CONCLUSIONS");
      PREngineProvider.getExec().getConclusionCache().registerConclusionTypes();
    }

    // The executor is shut down once conclusions are in. Later steps are queued through
    // StartupTaskUtil.
    PRModulesProvider.get().getStartupTaskExecutor().shutDown();

    StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_QUEUE_PROCESSORS);

    //Start the presence service
    new StartupTimeTracker.TimeTracker<java.lang.Void>() {
      @Override
      protected Void runTask() {
        // start presence Service
        PRModulesProvider.get().getOperatorPresence().getPresenceService().start();
        return null;
      }
    }.trackTime("PRESENCE_SERVICE_START");

    StartupTaskUtil.runTask(IStartupTask.ACTION.CLEAR_PRESENCE_DATA);

    StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_APPALIAS_CACHE);

    StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_REMOTE_EXECUTION);
    // Second barrier: queue processors, presence cleanup, alias cache and remote execution must
    // finish before node permanence is checked.
    StartupTaskUtil.awaitStartupTasks();


    // If permanence cannot be established, the provisional node row is removed. The logged cause
    // depends on whether identification.nodeid was set explicitly. The registry session is then
    // unregistered and startup aborts with an empty message.
    if (!getServiceDiscovery().establishNodePermanence()) {
      deleteProvisionalNode();
      String explicitNodeId = System.getProperty("identification.nodeid");
      if (!StringUtils.isBlank(explicitNodeId)) {
        oLog.error("Service Discovery Check: Node name '" + explicitNodeId.toLowerCase()
            + "' is already being used by another node. Please restart this node with a different node name");
      } else {
        oLog.error("Service Discovery Check: Another node is using the same explicit temp directory on this system as this node "
            + "(same SysNodeID Hash is being generated). Please change the temp directory on this node and restart");
      }
      Session session = getServiceRegistry().getSessionByName("pega").get();
      try {
        getServiceRegistry().unregister(session);
      } catch (RegistryException e) {
        oLog.error("Error while unregistring the current session", e);
      }
      // the reason has already been logged above
      throw new InitializationFailedError("");
    }

    // The node is marked ready for declarative processing before DSM services start. Queue
    // processors start only after DSM finishes, and startNode follows.
    gNode.markNodeReadyForDeclarativeProcessing();
    StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_DSM_SERVICES);
    StartupTaskUtil.awaitStartupTasks();

    // Start queue processors
    StartupTaskUtil.runTask(IStartupTask.ACTION.START_QUEUE_PROCESSORS);

    gNode.startNode();

    // Listeners start only when bit 0x10000000 is set.
    if ((aInitParams & 0x10000000) != 0) {
      StartupTaskUtil.runTask(IStartupTask.ACTION.LISTENER_STARTUP);
    } else {
      oLog.infoForced("Skipping Listener startup.");
    }

    // Set last, so the cluster instance reports initialized only after every earlier step has
    // passed.
    PREngineProvider.getCluster().getInstance().setInitialized(true);
    return null;
  }

  private static boolean isConclusionsLoadEnabledInStartupTaskExecutor() {
    return PRModulesProvider.get().getStartupTaskExecutorConfig().isConclusionsLoadEnabledInStartupTaskExecutor();
  }

  /**
   * The executor counts as enabled only on the web tier, whatever its own configuration says.
   */
  private static boolean isStartupTaskExecutorEnabled() {
    return PRModulesProvider.get().getStartupTaskExecutorConfig().isStartupTaskExecutorEnabled()
        && PREngineProvider.getSessionForModules().isWebTier();
  }

  /**
   * The system name, node name and provisional node ID are read from the node's pxProcess page and
   * passed to deleteProvisionalNode.
   */
  private static void deleteProvisionalNode() {
    ClipboardPage pxProcess = PRNodeImpl.getInstance().getPage("pxProcess");
    String provID = pxProcess.getString("pxSystemNodeID");
    SystemNodesDAO.get().deleteProvisionalNode(pxProcess.getString("pySystemName"), pxProcess.getString("pyNodeName"), provID);
  }

  private static ServiceDiscovery getServiceDiscovery() {
    return PRModulesProvider.get().getServiceDiscovery();
  }

  private static ServiceRegistry getServiceRegistry() {
    return PRModulesProvider.get().getServiceRegistry();
  }

  public static ArrayList<String> getPreloadableClasses(String aStartingIn, int aLimit) {
    // aLimit arrives in KB and becomes bytes here. For example, 8 becomes 8192.
    aLimit *= 1024;
    // The top call passes false, so files directly inside aStartingIn are skipped and only
    // subdirectories are collected.
    ArrayList<String> results = getPreloadableClasses(aStartingIn, aLimit, new File(aStartingIn), false);
    if (PREngineProvider.getExec().getSettings().getAsBoolean("initialization/nofua/histogram", false)) {
      // low and hi are the smallest and largest bucket counts, not file sizes.
      int low = Integer.MAX_VALUE;
      int hi = Integer.MIN_VALUE;
      for (Map.Entry e : histogram.entrySet()) {
        int val = (Integer) e.getValue();
        if (low > val) {
          low = val;
        }
        if (hi < val) {
          hi = val;
        }
      }
      System.out.println("Historgram of Generated Java - size vs count");
      System.out.println("|" + StringUtils.center("(" + aLimit / 1024 + "KB)", 11) + "|     #     |                                                |");
      System.out.println("|  Buckets  |  Classes  |================================================|");
      int range = hi - low;
      for (Map.Entry e : histogram.entrySet()) {
        int val = (Integer) e.getValue();
        // Bars scale from low to hi over 50 characters. With low 2, hi 12 and a count of 7, the
        // bar gets 25 '=' signs. Buckets at the lowest count are not printed.
        if (val > low) {
          int len = (int) (((float) (val - low) / range) * 50);
          // The label is the bucket key times the byte limit. For example, key 3 with an 8192-byte
          // limit prints "< 24576".
          System.out.println("|" + StringUtils.padLeft("< " + ((Integer) e.getKey()) * aLimit, 10) + " |"
              + StringUtils.padLeft(e.getValue() + "", 10) + StringUtils.padRight(StringUtils.padRight(" |=", len, '='), 50) + "|");
        }
      }
      System.out.println("|===========|===========|================================================|");
    }
    // Printed on every call, whether or not the histogram is enabled, from the values accumulated
    // so far.
    System.out.println("Generated Java Class size range: Smallest: " + (smallest / 1024) + " KB, Largest: " + (largest / 1024) + " KB.");
    return results;
  }

  /**
   * Recurses into every subdirectory with aLoadFromHere set to true, so collection starts one
   * level below the starting directory.
   */
  private static ArrayList<String> getPreloadableClasses(String aBase, int aLimit, File aStartingIn, boolean aLoadFromHere) {
    ArrayList<String> results = new ArrayList<String>();
    String[] fileList = aStartingIn.list();
    if (fileList != null) {
      for (int i = 0; i < fileList.length; i++) {
        String fname = fileList[i];
        // The child path is joined with "/" before being wrapped in a File.
        String fileName = aStartingIn + "/" + fname;
        File file = new File(fileName);
        if (file.exists() && file.isDirectory()) {
          results.addAll(getPreloadableClasses(aBase, aLimit, file, true));
        } else {
          // only top-level generated ra_ classes, skipping inner classes and hash-suffixed names
          if (!aLoadFromHere || !StringUtils.toLowerCase(null, fname).endsWith(".class") || !fname.startsWith("ra_") || fname.indexOf('$') != -1
              || fname.lastIndexOf('_') == fname.length() - 39) {
          } else {
            long length = file.length();
            if (length > largest) {
              largest = length;
            }
            if (length < smallest) {
              smallest = length;
            }
            // Integer division picks the bucket. For example, 20000 bytes with an 8192-byte limit
            // lands in bucket 2.
            int len = (int) (length / aLimit);
            int count = histogram.containsKey(len) ? histogram.get(len).intValue() : 0;
            histogram.put(len, ++count);
            // Every qualifying file is counted in the histogram, but only files of at least aLimit
            // bytes become results.
            if (aLimit <= length) {
              // The base path prefix is dropped, then the leading separator and the six-character
              // ".class" suffix. Backslashes become dots, so C:\gen\a\ra_x.class under base C:\gen
              // gives a.ra_x.
              String className = file.getAbsolutePath().substring(aBase.length());
              className = className.substring(1, className.length() - 6).replace("\\", ".");
              results.add(className);
            }
          }
        }
      }
    }
    return results;
  }
}
