package com.lanritec.belvarex.etier.engine;

import com.lanritec.jasper.JspC;
import com.lanritec.org.eclipse.jdt.internal.compiler.batch.FileSystem;
import com.lanritec.belvarex.authorization.context.GlobalContextCache;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.DirectStreamEncoder;
import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.BatchUtils;
import com.lanritec.belvarex.engine.context.InitialConfiguration;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.ConnectionManager;
import com.lanritec.belvarex.engine.database.DatabaseConnectionObjectFactory;
import com.lanritec.belvarex.engine.database.ExceptionInformation;
import com.lanritec.belvarex.engine.dictionary.ConclusionCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.InferenceEngineCacheManager;
import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.etier.interfaces.EngineServant;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaProfileAgent;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.MBeanManagement;
import com.lanritec.belvarex.priv.util.LogMessage;
import com.lanritec.belvarex.priv.util.LowerCasePool;
import com.lanritec.belvarex.priv.util.UpperCasePool;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.PerThreadLocal;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.services.ListenerStateManager;
import com.lanritec.belvarex.staticcontent.StaticContentResolver;
import com.lanritec.belvarex.staticcontent.StaticContentUtilsImpl;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

/** Static class for startup/shutdown of the BelvaRex Engine */
public class EngineStartup implements EngineServant
{
   public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
   public static final String VERSION =
      ModuleVersion.register("$Id: EngineStartup.java,v 1.46 2006/06/14 22:39:42 devuser Exp $");

  /**
   * Object that handles logging
   */
  private static final LogHelper oLog = new LogHelper(EngineStartup.engineStartupClass == null ? (EngineStartup.engineStartupClass = classForName("com.lanritec.belvarex.etier.engine.EngineStartup")) : EngineStartup.engineStartupClass);

  /** Global flag indicating whether {@link #initEngine()} has detected a Web-tier presence */
  private static boolean gWebInitComplete = false;

  /**
   * Initialize the BelvaRex Engine for use on Web- and Enterprise-tiers.
   *
   * Returns a map with startup information for the Web tier.
   */
  public static final HashMap initEngine()
  {

    // Captures the caller's thread context before any startup work, so the outer finally can put
    // it back (or clear it when there was none), whatever happens during initialization.
    PRThread oldThreadContext = ThreadContainer.get();
    EtierEnvironment eenv = EtierEnvironment.getInstance();
    WebEnvironment wenv = WebEnvironment.getInstance();
    // The three init flags are sampled once, up front, so every later branch decides on the state
    // at entry, even after discovery or engine startup changes it during this call.
    boolean eenvInit = eenv.isInitialized();
    boolean wenvInit = wenv.isInitialized();
    boolean prInit = PREnvironment.isEnvironmentInitialized();
    try
    {
      // Restart any shutdownhandlers from previous shutdown.
      ShutdownHandlerRegistry.restart();

      if (!eenvInit)
      {
        // Discover the enterprise environment
        eenv.runDiscovery();
  
        if (oLog.isDebugEnabled())
        {
          oLog.debug(StringUtils.concat(0, "Enterprise environment:\n", EtierEnvironment.getInstance().toString()));
          StringBuffer sb = StringBufferFactory.acquire(32 * 1024);
          sb.append("Enterprise tier \"Engine\" bean JNDI bindings:\n");
          eenv.listLocalJNDIBindings(sb, "");
          oLog.debug(StringBufferFactory.exchangeForString(sb));
          sb = StringBufferFactory.acquire(32 * 1024);
          sb.append("Enterprise tier \"Engine\" bean java: JNDI bindings:\n");
          eenv.listLocalJNDIBindings(sb, "java:");
          oLog.debug(StringBufferFactory.exchangeForString(sb));
          sb = StringBufferFactory.acquire(32 * 1024);
          sb.append("Enterprise tier \"Engine\" bean java:comp JNDI bindings:\n");
          eenv.listLocalJNDIBindings(sb, "java:comp");
          oLog.debug(StringBufferFactory.exchangeForString(sb));
        }
      } // if (!eenvInit)

      // Initialize Settings if nobody has done so yet
      if (Settings.getConfigurationPath() == null)
      {
        Settings.initialize();
      }

      // Path setup reruns on each call until a call sees the Web environment initialized;
      // gWebInitComplete is only set true from wenvInit at the end of this block.
      if (!gWebInitComplete)
      {
      // Determine required path info, possibly overriding some entries from Web. These
      // values are logged later in this method at INFO level.
      String tempPath = null;            // Temporary path
      File tempFile = null;
      String servletPath = wenv.getEnvironmentString("com.lanritec.web.real_resource_root_path");
      String servletTempPath = wenv.getEnvironmentString("com.lanritec.web.tempdir_name");

      String explicitTemp = null;

      // Option is no longer supported
      if (Settings.getAsBoolean("initialization/usewebroottemp", false))
      {
        oLog.error("useWebRootTemp is no longer supported -- option ignored.");
      } 
        
      // Temp directory precedence: java.io.tmpdir plus "pr_temp" when usejavaiotempdir is true,
      // else an explicit temp dir setting when present, else the Web tier's temp directory name.
      if (Settings.getAsBoolean("initialization/usejavaiotempdir", false))
      {
          // Use a subdirectory of java.io.tmpdir
          tempPath = System.getProperty("java.io.tmpdir");
          tempFile = new File(StringUtils.concat(0, tempPath,File.separator,"pr_temp",File.separator));
          tempPath = ConfigFinder.normalizeFileSpec(tempFile.toString());
      } else if ((explicitTemp = Settings.getFSSetting("initialization/explicittempdir", null, true, false)) != null) {
          tempPath = explicitTemp;
          tempPath = ConfigFinder.normalizeFileSpec(tempPath);
      } else {
          tempPath = servletTempPath;
      }

      // Make sure our static Settings reflect the real path, and get tokens for log
      Settings.setPaths(servletPath, tempPath, true);
      // These are read back from Settings rather than reusing tempPath, so the log shows the paths
      // Settings actually settled on.
      String effectiveRoot = Settings.getRootPath();
      String effectiveTemp = Settings.getTempPath();

      // Initialize the file storage manager with the storage settings and temp path
      HashMap hmStorageConfig = new HashMap();
      hmStorageConfig.putAll(Settings.getSettingsStartingWith("storage/"));
      FileStorageManager.init(hmStorageConfig,Settings.getTempPath());

      boolean bResettingPaths = false;
      // This is only true when the engine was already running at entry and the Web tier came up
      // later; the node then refreshes paths that were computed without Web-tier information.
      if (prInit && wenvInit && !gWebInitComplete)
      {
        bResettingPaths = true;
        PRNodeImpl.refreshPathInfo();
      }

      if (oLog.isInfoEnabled())
      {
        if (bResettingPaths) oLog.info("New path information due to delayed web-tier initializtion:");
        oLog.info("      Web-tier real root path: " + servletPath);
        oLog.info("      Web-tier temporary path: " + servletTempPath);
        oLog.info("  prconfig.xml temporary path: " + tempPath);
        oLog.info("BelvaRex effective root path: " + effectiveRoot);
        oLog.info("BelvaRex effective temp path: " + effectiveTemp);
      }

      // Records wenvInit as sampled at entry, so a call made before the Web tier is ready leaves
      // the flag false and a later call redoes the path setup.
      gWebInitComplete = wenvInit;
    }

      // Start of Enterprise engine initialization, only if not yet initialized
      if (!prInit)
      {

      oLog.infoForced("BelvaRex Enterprise Tier " + (Integer.parseInt(BuildInfo.getMajorVersion())) + "." + (Integer.parseInt(BuildInfo.getMinorVersion())) + " (" + BuildInfo.getLabel() + ")");
      oLog.infoForced(BuildInfo.getBuildName() + ": " + BuildInfo.getBuildDate());
      // Take note if this is split or not
      WebEnvironment env = WebEnvironment.getInstance();
      // The Web tier reports web-tier-only mode as the string "true"; any other value, including
      // null, counts as both tiers.
      boolean webOnly = "true".equals(env.getEnvironmentString("com.lanritec.web.web_tier_only"));
      if (webOnly)
      {
        oLog.infoForced("Deployed in web tier only");
        oLog.infoForced("                       Servlet container: " + env.getEnvironmentString("com.lanritec.web.servlet_container"));
        oLog.infoForced("                              Web server: " + env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
        oLog.infoForced("                  Web server environment: " + env.getEnvironmentString("com.lanritec.web.server_environment"));
        oLog.infoForced("       Web-tier default Engine bean name: " + env.getDefaultEngineBeanName());
      }
      else
      {
        oLog.infoForced("Deployed in both web and enterprise tier");
        oLog.infoForced("                       Servlet container: " + env.getEnvironmentString("com.lanritec.web.servlet_container"));
        oLog.infoForced("                              Web server: " + env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
        oLog.infoForced("                  Web server environment: " + env.getEnvironmentString("com.lanritec.web.server_environment"));
        oLog.infoForced("       Web-tier default Engine bean name: " + env.getDefaultEngineBeanName());
        EtierEnvironment etierEnv = EtierEnvironment.getInstance();
        oLog.infoForced("           Enterprise server environment: " + etierEnv.getEnvironmentString("com.lanritec.ejb.server_environment"));
        oLog.infoForced("Enterprise-tier default Engine bean name: " + etierEnv.getDefaultEngineBeanName());
      }
      oLog.infoForced("    Web to Enterprise tier delegate type: " + env.getEnvironmentString("com.lanritec.web.etier_delegate_type"));

      oLog.infoForced("Now starting the BelvaRex Engine...");

      try
      {
        try
        {
          // Initialize the ConnectionManager
          ConnectionManager.getInstance(true, true, null);
        }
        catch (DatabaseException dbEx)
        {
          // Only a DatabaseException with no cause, or whose cause is a non-connection
          // SQLException, is treated as a configuration problem; anything else is rethrown into
          // the outer Throwable handler.
          Throwable thrHandle = dbEx.getCause();
          // If a cause is present, it should be an SQLException
          if ((thrHandle != null) && !(thrHandle instanceof SQLException))
          {  throw dbEx;  }
          // If this was a connection-specific SQLException, don't handle it here
          if ((thrHandle != null) && ExceptionInformation.isConnectionException((SQLException) thrHandle))
          {  throw dbEx;  }
          // Ok, this one we know how to handle
          oLog.debug("Encountered error in initialization: " + dbEx.getMessage(), dbEx);
          oLog.error("BelvaRex cannot initialize due to a bad or missing database configuration.");
          oLog.error("Reason: ", dbEx);
          oLog.warnForced("BelvaRex has NOT initialized.");
          // Blocks later initialization attempts; returning the Web-tier info here still runs the
          // outer finally, which restores the thread context.
          PREnvironment.setAllowInitialization(false);
          oLog.alert(new LogMessage("PEGA0009", "BelvaRex initialization failed.", 0, 0));
          return getInfoForWebTier();
        }

        // The adapter is only contacted when an enterprise tier is present; any failure in syncing
        // the logging level is ignored so it cannot stop startup.
        if (!webOnly)
        {
          // Sync up the admin adapter with logging settings
          try
          {
            String loggingSettings = Settings.getSetting("pradapter/logginglevel");
            if (loggingSettings != null)
            {
              RAClient cl = new RAClient();
              HashMap hm = new HashMap();
              hm.put("LOGGING_LEVEL", loggingSettings);
              cl.execute("Adapter", "SetLoggingLevel", hm);
              cl.cleanup();
            }
          }
          catch (Error e) {}  // ignored
          catch (Exception e) {}  // ignored
        }

        // Performs the actual engine initialization on this thread; the thread context it leaves
        // behind is replaced by the outer finally.
        PREnvironment.getThreadAndInitialize(-1207959552);

        StaticContentResolver.init();

        // Log final startup complete message (Log the node name so that the cluster admin
        // can disambiguate incoming messages)
        PRNodeImpl oNode = (PRNodeImpl)PREnvironment.getNodeContainer();
        String serverName = "unknown";
        // The node container may be null if initialization did not create one; "unknown" is logged
        // in that case.
        if(oNode != null) {
          serverName = oNode.getName();
        }
        oLog.infoForced("BelvaRex engine successfully started. Server: " + serverName);
        // Log an alert to get an external message out
        oLog.alert(new LogMessage("PEGA0008","BelvaRex engine successfully started. Server: " + serverName, 0, 0));
      }
      catch ( Throwable ex )
      {
        String serverName = "unknown";
        PRNodeImpl oNode = (PRNodeImpl)PREnvironment.getNodeContainer();
        if(oNode != null) {
          // Marks the node as failed so getInfoForWebTier reports "fail" instead of the status of
          // a half-started node.
          oNode.setInitializationFailed();
          serverName = oNode.getName();
        }
        oLog.error("BelvaRex initialization failed. Server: " + serverName, ex);
        oLog.infoForced("BelvaRex initialization failed. Server: " + serverName);

        // Log an alert to get an external message out
        oLog.alert(new LogMessage("PEGA0009", "BelvaRex initialization failed. Server: " + serverName, 0, 0));
      }
      finally
      {
        // Runs whether startup succeeded or failed, so profiling started with enableatstartup and
        // allthreads is always switched off once startup ends.
        if (ProfileAgent.agentAvailable())
        {
          // If profiling of all threads was enabled at startup, disable it now
          if ((Settings.getAsBoolean("profiling/enableatstartup", false))
          &&  (Settings.getAsBoolean("profiling/allthreads", false)))
          {
            HashMap params = new HashMap();
            params.put("disable", "true");
            int status = ProfileAgent.initializeProfileAgent(params);
            // A status of 1 is treated as success; any other code is translated for the error
            // message.
            if (status == 1)
            {
              oLog.infoForced("Disabled ProfileAgent after initialization due to 'enableAtStartup' and 'allthreads'");
            }
            else
            {
              oLog.error("Problem disabling ProfileAgent after initialization: " + PegaProfileAgent.translateStatusCode(status));
            }
          }
        }
      }
      }
    }
    finally
    {
      // Recomputed here because the webOnly inside the try block is out of scope in this finally.
      boolean webOnly = "true".equals(wenv.getEnvironmentString("com.lanritec.web.web_tier_only"));

      // Don't need adapter registry, normally
      if (!webOnly)
      {
        try
        {
          RAClientContainer.cleanup();
        }
        catch (Exception ex)
        {
          oLog.error("Error cleaning up RAClient during startup processing", ex);
        }
      }

      // Return your calling thread to its previous state
      if (oldThreadContext == null)
      {
        ThreadContainer.clear();
      }
      else
      {
        ThreadContainer.put(oldThreadContext);
      }
    }

    return getInfoForWebTier();
  }

  /** Locally shutdown the Engine */
  public static void shutEngine()
  {
    // Each shutdown step is wrapped in its own catch of Throwable, so one failing step never keeps
    // the later steps from running.
    try
    {
    // Stop integrated agents
    try { Agent theAgent = Agent.getInstance(); if (theAgent != null) { theAgent.stop(); } } catch (Throwable ex) { }

    // Shutdown all listeners registered with ListenerStateManager
    try { ListenerStateManager.stopAllListeners(); } catch (Throwable ex) {}

    // Shutdown this node in the adapter
    try
    {
      // The adapter shutdown is sent only when not running in the Web tier.
      if (!BatchUtils.bWebTier)
      {
        RAClient cl = new RAClient();
        HashMap hm = new HashMap();
        cl.execute("Adapter", "Shutdown", hm);
      }
    }
    catch (Throwable ex) {}

    // Release JMX references
    try
    {
      MBeanManagement.unregisterMBeans();
    }
    catch (Throwable ex) {}

    // Unlike the steps around it, this call is not guarded, so an exception here skips the rest of
    // shutdown and goes straight to the finally.
    MBeanManagement.shutdown();

    // Release compiler resources
    try
    {  FileSystem.pegaShutdown();  } catch (Throwable ex) {}

    try
    {  JspC.shutdown();  } catch (Throwable ex) {}

    try
    {
      // Close the class loader repositories
      com.lanritec.belvarex.engine.context.PRNodeImpl node = (com.lanritec.belvarex.engine.context.PRNodeImpl) com.lanritec.belvarex.engine.context.PREnvironment.getNodeContainer();
      if (node != null)
      {
        com.lanritec.belvarex.util.PRClassLoader cl = (com.lanritec.belvarex.util.PRClassLoader) node.getClassLoader();
        if (cl != null)
        {
          cl.closeRepositories();
        }
      }
    }
    catch (Throwable ex) {}

    // Clear the FUA Cache and declarative structures
    try
    {
      FUACache.shutdown();

      DictionaryCache.clear();
      DeclarativeCache.clear();

      InferenceEngine.clear();
    }
    catch (Throwable ex) {}

    // Shutdown the cache container
    try
    {
      CacheContainer cc = CacheContainer.getInstance();
      if (cc != null)
      {
        cc.clear();
      }
    }
    catch (Throwable ex) {}

    // Run the registered shutdown handlers (first pass)
    try
    {  ShutdownHandlerRegistry.shutdown(false);  } catch (Throwable ex) {}

    // Clear per-thread pointers to conclusion cache data...
    try
    {
      // A null argument is passed; the comment above describes it as clearing per-thread pointers
      // to conclusion cache data.
      ConclusionCache.clearFromMemory(null);
    }
    catch (Throwable ex) {}

    // Clear per-thread pointers to inference engine (cache manager) data
    try
    {  InferenceEngineCacheManager.clear();  }
    catch (Throwable ex) {}

    try
    {  DatabaseConnectionObjectFactory.shutdown();  } catch (Throwable ex) {}

    try
    {
      // Clear memory pools and global caches
      DirectStreamEncoder.shutdown();
      GlobalContextCache.shutdown();    // Authorization cache and other global caches

      StringPool.clear();
    }
    catch (Throwable ex) {}

    // Force the prprivate jar file to be closed, but keep the cache around
    try
    {
      // Use the URL form of the prprivate file
      String prprivate = InitialConfiguration.getPRPrivatePath();
      if (prprivate != null)
      {
        // Backslashes become forward slashes so a Windows path forms a valid jar: URL, for example
        // C:\pr\prprivate.jar becomes jar:file:/C:/pr/prprivate.jar!/.
        prprivate = StringUtils.replaceAll(prprivate, "\\", "/");
        URL url = new URL("jar:file:/" + prprivate + "!/");
        URLConnection urlc = url.openConnection();
        // Caching is turned on so getJarFile returns the shared cached JarFile, and closing it
        // releases the handle held for the prprivate jar.
        urlc.setUseCaches(true);
        JarURLConnection jurlc = (JarURLConnection) urlc;
        JarFile jf = jurlc.getJarFile();
        jf.close();
      }
    }
    catch (Throwable ex) {}

    /**************************************************************************
     * WARNING: DO NOT PUT CODE that needs resources to run BEYOND            *
     * this comment.                                                          *
     *                                                                        *
     * Everything after this will invoke the registered Shutdown handlers;    *
     * any usage of resources from the jar files after here may fail, and     *
     * exceptions are swallowed below.                                        *
     *************************************************************************/
    try { ShutdownHandlerRegistry.shutdown(true);  } catch (Throwable ex) {}

    try
    {
      // Final cleanup, some of it per-thread
      UpperCasePool.clear();
      LowerCasePool.clear();
      PerThreadLocal.clearAllThreadData();
    }
    catch (Throwable ex) {}
    }
      finally
      {
        // Marks the node as failed after shutdown so getInfoForWebTier reports "fail" for it
        // afterwards.
        PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();
        if (oNode != null) oNode.setInitializationFailed();
      }

  }

  /** Return startup info of use by Web tier */
  public static final HashMap getInfoForWebTier()
  {
    HashMap infoForWeb = new HashMap();
    infoForWeb.put("com.lanritec.web.init.etier_major_version", BuildInfo.getMajorVersion());
    infoForWeb.put("com.lanritec.web.init.etier_minor_version", BuildInfo.getMinorVersion());
    infoForWeb.put("com.lanritec.web.init.etier_build_label", BuildInfo.getLabel());
    infoForWeb.put("com.lanritec.web.init.etier_build_name", BuildInfo.getBuildName());
    infoForWeb.put("com.lanritec.web.init.etier_build_date", BuildInfo.getBuildDate());
    PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();
    // Status is "success" only when a node exists and reports itself usable; a missing node counts
    // as "fail".
    if ((oNode != null) && oNode.isUsable())
    {
      infoForWeb.put("com.lanritec.web.init.etier_init_status", "success");
    }
    else
    {
      infoForWeb.put("com.lanritec.web.init.etier_init_status", "fail");
    }

    // Pick up storage, http and mbean settings for the Web tier
    infoForWeb.putAll(Settings.getSettingsStartingWith("storage/"));
    
    infoForWeb.putAll(Settings.getSettingsStartingWith("http/"));
    // The key is always put, with a null value when the setting is absent, so the Web tier sees
    // the key either way.
    infoForWeb.put("initialization/httpcompression", Settings.getSetting("initialization/httpcompression", null));
    
    infoForWeb.put("initialization/maximumfileuploadsizemb", Settings.getSetting("initialization/maximumfileuploadsizemb", null));
    
    // Static export resource root path
    infoForWeb.put("initialization/pxserviceexportpath", StaticContentUtilsImpl.getInstance().getServiceExportRoot());

    infoForWeb.putAll(Settings.getSettingsStartingWith("mbeanadmin/"));

    return infoForWeb;
  }

  /**
   * Startup and shutdown the engine on the Enterprise tier via a servant object
   * Just passes parameter to appropriate public method...
   */
  public Object[] invoke(Object[] aInput, Map aInfo)
  {
    HashMap info = null;
    // An empty input array, a non-String first element or an unknown command all return a
    // one-element array holding null.
    if (aInput.length > 0)
    {
      Object param = aInput[0];
      if (param instanceof String)
      {
        String sparam = (String)param;
        // Commands are matched case-insensitively; only "startup" and "getetierinfo" return a map,
        // "shutdown" returns null in the array.
        if ("startup".equalsIgnoreCase(sparam))
        {
          info = initEngine();
        }
        else if ("shutdown".equalsIgnoreCase(sparam))
        {
          shutEngine();
        }
        else if ("getetierinfo".equalsIgnoreCase(sparam))
        {
          info = getInfoForWebTier();
        }
        else
        {
          oLog.error("Unrecognized parameter \"" + sparam + "\"");
        }
      }
      else
      {
        oLog.error("Invalid parameter - must be String");
      }
    }
    return new Object[]{info};
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError so the static field initializer for
   * oLog can call it without a checked exception.
   */
  static Class classForName(String className)
  {
   try
   {
    return Class.forName( className );
   }
   catch( ClassNotFoundException c )
   {
    throw new NoClassDefFoundError( c.getMessage() );
   }
  }

  /**
   * Lazily filled by the oLog initializer through classForName and then reused.
   */
  static Class engineStartupClass;
}
