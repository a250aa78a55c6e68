/*
 * Creates one instance of each engine subsystem provider by reflection when this class is first
 * initialized, and exposes them through static getters and a lookup by name. The provider names
 * and class names sit in an ordered map, and that order fixes the order in which providers are
 * both constructed and initialized. After every provider is constructed, module-facing wrappers
 * are built around data, execution and generation, and the modules provider is initialized. Each
 * provider's initialize then runs, session and monitor wrappers are built, and data is
 * post-initialized last. Any failing step throws out of the static initializer, so the class fails
 * to initialize.
 */
package com.lanritec.belvarex.common;

import com.lanritec.belvarex.asynexecutor.external.PRAsyncExecutorProvider;
import com.lanritec.belvarex.cluster.external.PRClusterProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.deploy.external.PRDeployProvider;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.generation.external.PRGenProvider;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.kernel.external.PRKernelProvider;
import com.lanritec.belvarex.management.external.PRManagementProvider;
import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.monitor.external.PRMonProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.process.external.PRProcessProvider;
import com.lanritec.belvarex.search.external.PRSearchProvider;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.updatemanager.external.PRUpdateManagerProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** This provider is the primary provider (other providers are
 * referenced via methods on this provider).
 */
public final class PREngineProvider
{
  private final static String VERSION =
    ModuleVersion.register
    ("$Id: PREngineProvider.java 91647 2014-06-02 13:07:03Z KennethOlson $");

  public static final String PRMODULESPROVIDER_INIT = "PRMODULESPROVIDER_INIT";

  private static final List<String[]> oOrderedProviderList = new ArrayList<String[]>();

  /** Map from provider name to implementation class name, in construction order. */
  private static final Map<String, String> oProviderNameClassMap = new LinkedHashMap<String, String>();

  /** Hashtable containing all of the subsystem providers indexed by name. */
  private static final Map<String, SubsystemProvider> oProviders = new HashMap<String, SubsystemProvider>();

  /**
   * The maps this block fills have initializers placed above it. The name constants are
   * compile-time constants. Both are therefore ready when staticInit runs, even though the
   * constants are declared further down.
   */
  static
  {
      // staticInit runs inside runTask so that the time it takes is recorded under the label
      // passed to trackTime.
      new StartupTimeTracker.TimeTracker<Void>()
        {
            @Override
            protected Void runTask()
            {
              staticInit();
              return null;
            }
        }.trackTime("MAIN_PRENGINEPROVIDER_INIT");

  }

  /**
   * Steps keep a fixed order. First every provider is built, then the data, exec and gen wrappers,
   * then the modules provider is initialized, then each provider, then the session and monitor
   * wrappers. The final statement calls postInitialize on data after all of that.
   */
  private static void staticInit()
  {
    /* ------------------------------------------------------------- */
    /* The implementation class for each subsystem. */
    /* ------------------------------------------------------------- */
    oProviderNameClassMap.put(sMonitorName,"com.lanritec.belvarex.monitor.internal.PRMonProviderImpl");
    // Insertion order is construction and initialize order: monitor (the entry above) comes first,
    // data second and async executor last. Reordering entries changes which providers already
    // exist or are initialized when another one's constructor or initialize runs.
    oProviderNameClassMap.put(sDataName,"com.lanritec.belvarex.data.internal.PRDataProviderImpl");
    oProviderNameClassMap.put(sGenerationName,"com.lanritec.belvarex.generation.internal.PRGenProviderImpl");
    oProviderNameClassMap.put(sSessionName,"com.lanritec.belvarex.session.internal.PRSessionProviderImpl");
    oProviderNameClassMap.put(sExecutionName,"com.lanritec.belvarex.exec.internal.PRExecProviderImpl");
    oProviderNameClassMap.put(sDeployName,"com.lanritec.belvarex.deploy.internal.PRDeployProviderImpl");
    // The integration providers end up only in untyped Object fields, but they still must
    // implement SubsystemProvider because of the cast in the loop below.
    oProviderNameClassMap.put(sIntEngineName,"com.lanritec.belvarex.integration.engine.internal.PRIntegrationEngineProviderImpl");
    oProviderNameClassMap.put(sIntConfigName,"com.lanritec.belvarex.integration.config.internal.PRIntegrationConfigProviderImpl");
    oProviderNameClassMap.put(sKernelConfigName,"com.lanritec.platform.message.internal.PRKernelProviderImpl");
    oProviderNameClassMap.put(sManagementName,"com.lanritec.belvarex.management.internal.PRManagementProviderImpl");
    oProviderNameClassMap.put(sSearchName,"com.lanritec.belvarex.search.internal.PRSearchProviderImpl");
    oProviderNameClassMap.put(sProcessName,"com.lanritec.belvarex.process.internal.PRProcessProviderImpl");
    oProviderNameClassMap.put(sUpdateManagerName,"com.lanritec.belvarex.updatemanager.internal.PRUpdateManagerProviderImpl");
    oProviderNameClassMap.put(sCluster,"com.lanritec.belvarex.cluster.internal.PRClusterProviderImpl");
    oProviderNameClassMap.put(sAsyncExecutor, "com.lanritec.belvarex.session.internal.asyncexecutor.PRAsyncExecutorProviderImpl");

    /* ------------------------------------------------------------- */
    /* Construct all of the providers and store them in the hash map. */
    /* ------------------------------------------------------------- */
    Iterator provIter = oProviderNameClassMap.keySet().iterator();
    // First pass: each class is loaded and created through its public no-argument constructor. No
    // initialize has run yet, and providers later in the map do not exist yet.
    while (provIter.hasNext())
    {
        String name = (String)provIter.next();
        String className = oProviderNameClassMap.get(name);
        try
        {
          Class classObj = Class.forName(className);
          Object provider = classObj.newInstance();
          // A class that does not implement SubsystemProvider fails this cast, and the
          // ClassCastException is reported like a load failure.
          oProviders.put(name,(SubsystemProvider)provider);
          // This chain copies the new instance into its typed field. A map entry with no matching
          // branch would be reachable only through getProvider.
          if (name.equals(sSessionName))
            oSession = (PRSessionProvider)provider;
          if (name.equals(sDataName))
            oData = (PRDataProvider)provider;
          if (name.equals(sGenerationName))
            oGen = (PRGenProvider)provider;
          if (name.equals(sExecutionName))
            oExec = (PRExecProvider)provider;
          if (name.equals(sMonitorName))
            oMon = (PRMonProvider)provider;
          if (name.equals(sDeployName))
            oDeploy = (PRDeployProvider)provider;
          if (name.equals(sIntEngineName))
            oIntegrationEngine = provider;
          if (name.equals(sIntConfigName))
            oIntegrationConfig = provider;
          if (name.equals(sManagementName))
            oManagement = (PRManagementProvider)provider;
          if (name.equals(sSearchName))
            oSearch = (PRSearchProvider)provider;
          if (name.equals(sProcessName))
            oProcess = (PRProcessProvider)provider;
          if (name.equals(sUpdateManagerName))
            oUpdateManager = (PRUpdateManagerProvider)provider;
          if (name.equals(sCluster))
            oCluster = (PRClusterProvider)provider;
          if (name.equals(sKernelConfigName))
            oKernel = (PRKernelProvider)provider;
          if (name.equals(sAsyncExecutor))
            oAsyncExecutor = (PRAsyncExecutorProvider)provider;
        }
        catch (Throwable ex)
        {
          // Catching Throwable also reports errors such as a missing class, tagged with the
          // provider name. Thrown from the static initializer, it leaves this class uninitialized.
          throw new RuntimeException("Unable to create provider " + name,ex);
        }
    }

    try
    {
      // Each wrapper is made through a public one-argument constructor taking the raw provider.
      // That provider is set by the loop above and has not had initialize called yet.
      Class classObj = Class.forName("com.lanritec.belvarex.data.internal.PRDataProviderForModulesImpl");
      Constructor ctor = classObj.getConstructor(new Class[]{PRDataProvider.class});
      oDataForModules = (PRDataProviderForModules) ctor.newInstance(new Object[]{oData});
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to initialize PRDataProviderForModules", e);
    }

    try
    {
      Class classObj = Class.forName("com.lanritec.belvarex.exec.internal.PRExecProviderForModulesImpl");
      Constructor ctor = classObj.getConstructor(new Class[]{PRExecProvider.class});
      oExecForModules = (PRExecProviderForModules) ctor.newInstance(new Object[]{oExec});
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to initialize PRExecProviderForModules", e);
    }

    try
    {
      Class classObj = Class.forName("com.lanritec.belvarex.generation.internal.PRGenProviderForModulesImpl");
      Constructor ctor = classObj.getConstructor(new Class[]{PRGenProvider.class});
      oGenForModules = (PRGenProviderForModules) ctor.newInstance(new Object[]{oGen});
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to initialize PRGenProviderForModules", e);
    }

    /* ------------------------------------------------------------- */
    /* Initialize the PRModulesProvider */
    /* ------------------------------------------------------------- */
    StartupTimeTracker.getInstance().start(PRMODULESPROVIDER_INIT);
    // initialize is a static method of the modules provider, so it is invoked reflectively with a
    // null target.
    try
    {
      Class classObj = Class.forName("com.lanritec.platform.modules.PRModulesProvider");
      Method method = classObj.getMethod("initialize");
      method.invoke(null);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to create PRModulesProvider", e);
    }
    finally
    {
      // Ending the timer in finally records the interval even when initialization throws.
      StartupTimeTracker.getInstance().end(PRMODULESPROVIDER_INIT);
    }

    /* ------------------------------------------------------------- */
    /* Initialize all the providers */
    /* ------------------------------------------------------------- */
    provIter = oProviderNameClassMap.keySet().iterator();
    // Second pass over the same ordered names. All providers and their typed fields exist now, so
    // an initialize can reach any other provider through the getters, though not all of them are
    // initialized yet.
    while (provIter.hasNext())
    {
        String name = (String)provIter.next();
        try
        {
          // Iteration runs over the class-name map, so a provider put into oProviders through
          // addSubsystemProvider does not get initialize called here.
          SubsystemProvider prov = getProvider(name);
          prov.initialize();
        }
        catch (Throwable ex)
        {
          throw new RuntimeException("Unable to initialize provider " + name,ex);
        }
    }
    try
    {
      Class classObj = Class.forName("com.lanritec.belvarex.session.internal.PRSessionProviderImplForModules");
      Constructor ctor = classObj.getConstructor(new Class[]{PRSessionProvider.class});
      // The session and monitor wrappers are built only after the initialize pass, so during those
      // initialize calls getSessionForModules and getMonForModules return null.
      oSessionForModules = (PRSessionProviderForModules) ctor.newInstance(new Object[]{oSession});
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to initialize PRSessionProviderForModules", e);
    }
    try
    {
      Class classObj = Class.forName("com.lanritec.belvarex.monitor.internal.PRMonProviderForModulesImpl");
      Constructor ctor = classObj.getConstructor(new Class[]{PRMonProvider.class});
      oMonProviderForModules = (PRMonProviderForModules) ctor.newInstance(new Object[]{oMon});
    }
    catch (Exception e)
    {
        throw new RuntimeException("Unable to initialize PRMonProviderForModules", e);
    }

    ((PRDataProvider)getProvider(sDataName)).postInitialize();
  }

  /**
   * An already-used name, including any built-in one, keeps its existing provider and the method
   * returns false. An added provider is not initialized here and fills no typed getter. It shares
   * the class lock with getProvider because oProviders is a plain HashMap.
   */
  final synchronized public static boolean addSubsystemProvider(String aName, SubsystemProvider aProvider)
  {
    if (oProviders.containsKey(aName))
      return false;
    oProviders.put(aName,aProvider);
    return true;
  }

  /**
   * Returns null for an unregistered name. Names are matched exactly, so for example "Integration
   * Engine" must keep its space and capitals.
   */
  final synchronized public static SubsystemProvider getProvider(String aName)
  {
    return oProviders.get(aName);
  }

  /**
   * The typed getters read fields written once during class initialization. Because
   * addSubsystemProvider cannot replace a used name, each returns the same instance getProvider
   * gives for its name.
   */
  final public static PRSessionProvider getSession()
  {
    return oSession;
  }

  /**
   * This method returns the provider for internal use by modules.
   * The method {@link #getSession()} is for external access
   */
  final public static PRSessionProviderForModules getSessionForModules()
  {

    return oSessionForModules;
  }

  final public static PRDataProvider getData()
  {
    return oData;
  }

  final public static PRGenProvider getGen()
  {
    return oGen;
  }

  final public static PRExecProvider getExec()
  {
    return oExec;
  }

  final public static PRMonProvider getMon()
  {
    return oMon;
  }

  final public static PRMonProviderForModules getMonForModules()
  {
    return oMonProviderForModules;
  }

  final public static PRDeployProvider getDeploy()
  {
    return oDeploy;
  }

  /**
   * Returned untyped, so callers must cast it to whatever integration interface they expect.
   */
  final public static Object getIntegrationEngine()
  {
    return oIntegrationEngine;
  }

  final public static Object getIntegrationConfiguration()
  {
    return oIntegrationConfig;
  }

  final public static PRManagementProvider getManagement()
  {
    return oManagement;
  }

  final public static PRSearchProvider getSearch()
  {
    return oSearch;
  }

  final public static PRProcessProvider getProcess()
  {
    return oProcess;
  }

  final public static PRUpdateManagerProvider getUpdateManager()
  {
    return oUpdateManager;
  }

  final public static PRClusterProvider getCluster()
  {
    return oCluster;
  }

  final public static PRKernelProvider getKernel()
  {
    return oKernel;
  }

  /**
   * Returns the environment class loader of the session provider.
   */
  public static ClassLoader getEnvClassLoader()
  {
    // oSession is set during the construction pass. This call fails only if it is reached from the
    // constructor of a provider ordered before session, which means monitor, data or generation.
    return oSession.getEnvClassLoader();
  }

  /** Provider identifier (must correspond to string in getProvider). */
  private static final String sSessionName = "Session";
  /**
   * These strings are the keys of oProviders and the names getProvider callers must pass. Changing
   * a value changes the lookup name for outside code.
   */
  private static final String sDataName = "Data";
  private static final String sGenerationName = "Generation";
  private static final String sExecutionName = "Execution";
  private static final String sMonitorName = "Monitor";
  private static final String sDeployName = "Deploy";
  private static final String sIntEngineName = "Integration Engine";
  private static final String sIntConfigName = "Integration Config";
  private static final String sKernelConfigName = "Kernel";
  private static final String sManagementName = "Management";
  private static final String sSearchName = "Search";
  private static final String sProcessName = "Process";
  private static final String sUpdateManagerName = "UpdateManager";
  private static final String sCluster = "Cluster";
  private static final String sAsyncExecutor = "AsyncExecutor";

  /* ------------------------------------------------------------- */
  /* The singleton provider instances. */
  /* ------------------------------------------------------------- */
  private static PRSessionProvider oSession;
  /**
   * These fields have no initializers on purpose. They are declared after the static block, so an
   * initializer such as = null would run after staticInit and wipe the values it stored.
   */
  private static PRSessionProviderForModules oSessionForModules;
  private static PRDataProvider oData;
  private static PRDataProviderForModules oDataForModules;
  private static PRExecProviderForModules oExecForModules;
  private static PRGenProvider oGen;
  private static PRGenProviderForModules oGenForModules;
  private static PRExecProvider oExec;
  private static PRMonProvider oMon;
  private static PRMonProviderForModules oMonProviderForModules;
  private static PRDeployProvider oDeploy;
  private static PRSearchProvider oSearch;
  private static PRProcessProvider oProcess;
  private static Object oIntegrationEngine;
  private static Object oIntegrationConfig;
  private static PRManagementProvider oManagement;
  private static PRKernelProvider oKernel;
  private static PRUpdateManagerProvider oUpdateManager;
  private static PRClusterProvider oCluster;
  private static PRAsyncExecutorProvider oAsyncExecutor;

  /**
   * Getter for the PR Async executor provider
   *
   * @return the provider.
   */
  public static final PRAsyncExecutorProvider getAsyncExecutor()
  {
    return oAsyncExecutor;
  }

  /** The code generation provider for internal use by modules; {@link #getGen()} is for external access. */
  public static PRGenProviderForModules getGenForModules()
  {
    return oGenForModules;
  }

  public static PRExecProviderForModules getExecProviderForModules()
  {
    // The execution, data and generation wrappers are set before any provider's initialize runs,
    // so they are non-null for the rest of class initialization.
    return oExecForModules;
  }

  /**
   * The data provider for internal use by modules (the platform's modules and the data layer's
   * own helpers); {@link #getData()} is for external access.
   */
  public static PRDataProviderForModules getDataForModules()
  {
    return oDataForModules;
  }
}
