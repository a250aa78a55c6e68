/*
 * Starts the embedded engine and hands out the objects callers use to run work on it. Startup
 * copies the caller's settings, returns early if a node container already exists, logs build
 * details and sets startup flags in the shared EmbeddedEnvironment. It then runs discovery, starts
 * the enterprise tier through the "Engine" delegate and checks that tier's status and versions
 * against this build. The outcome is kept as a "true"/"false" string in the environment and turned
 * into a return code. The other methods borrow batch requestors, select a requestor's thread and
 * fetch that thread's Executable.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.context.Engine;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.BuildInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EngineImpl implements Engine
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register ("$Id: EngineImpl.java,v 1.15 2006/10/25 17:32:06 devuser Exp $");

  /**
   * Singleton built once when the class loads; getInstance returns it, but the public constructor
   * still lets callers make other instances.
   */
  private static EngineImpl mEngineHandle = null;
  static {
    mEngineHandle = new EngineImpl();
  }

  public EngineImpl ()
  {
  }

  /**
   * Call to startEngine defaults:
   * extractLibraries==true, startAgents==false, RMSettings==null,
   * JUnitMode==false
   */
  public int startEngine ()
  {
    // Delegates with JUnit mode off and bootstrap off.
    return this.startEngine(true, false, null, false);
  }

  // implements public interface from Engine
  public int startEngine (boolean aExtractLibraries, boolean aStartAgents, Map aRMSettings, boolean aJUnitMode)
  {
    return this.startEngineImpl(aExtractLibraries, aStartAgents, aRMSettings, aJUnitMode, false);
  }

  /**
   * Call to startEngine defaults:
   * extractLibraries==true, startAgents==false, RMSettings==null
   * bootstrapMode==true
   */
  public int startEngineBootstrap ()
  {
    // Same defaults as startEngine(), except the bootstrap flag is set.
    return this.startEngineImpl(true, false, null, false, true);
  }

  /**
   * Returns 0 if a usable container already existed, 1 if this call left the enterprise tier
   * usable, and -1 otherwise.
   */
  private int startEngineImpl (boolean aExtractLibraries, boolean aStartAgents, Map aRMSettings, boolean aJUnitMode, boolean aBootstrap)
  {
    // aRMSettings must contain a Map or null
    // with keys and values of type String.
    if (aRMSettings != null) {
      // The raw map is cast entry by entry, so a non-String key or value throws ClassCastException
      // before startup begins. Null values are skipped and leave any earlier setting in place.
      for (Iterator itr = aRMSettings.entrySet().iterator(); itr.hasNext (); ) {
        Map.Entry entHandle = (Map.Entry)itr.next ();
        String key = (String)entHandle.getKey ();
        String value = (String)entHandle.getValue ();
        if (value != null) {
          Settings.setSetting (key, value);
        }
      }
    }
    PRNodeImpl nodeEngine = null;
    // Has someone else already started the container for us?
    nodeEngine = (PRNodeImpl)PREnvironment.getNodeContainer();
    // Settings have already been applied even on this early return, so a second call still updates
    // them.
    if (nodeEngine != null) {
      if (nodeEngine.isUsable()) {
        return 0;
      }
      return -1;
    }
    JNDIUtil.notePostDeployment();
    LogHelper oLog = setupLogging ();
    if (oLog.isInfoEnabled()) {
      // The fresh Throwable only puts the caller's stack into the log, showing who triggered
      // startup.
      oLog.info ("BelvaRex beginning startup processing...", new Throwable());
    }
    String webMajorVersion = BuildInfo.getMajorVersion();
    String webMinorVersion = BuildInfo.getMinorVersion();
    String webBuildLabel = BuildInfo.getLabel();
    String webBuildName = BuildInfo.getBuildName();
    String webBuildDate = BuildInfo.getBuildDate();
    // Only these two numbers are parsed. A non-numeric version throws NumberFormatException here,
    // outside the try block, so it reaches the caller.
    oLog.infoForced ("BelvaRex Embedded Edition " + Integer.parseInt (webMajorVersion) + "." 
    + Integer.parseInt(webMinorVersion) + " (" + webBuildLabel + ")");
    oLog.infoForced (webBuildName + ": " + webBuildDate);
    oLog.infoForced ("Now starting the BelvaRex Embedded Environment...");
    EmbeddedEnvironment embenv = EmbeddedEnvironment.getInstance();
    // Flags must be set before runDiscovery, which runs next. Unset flags are never written, so
    // only true values appear.
    if (aBootstrap) {
      embenv.setEnvironmentObject("com.lanritec.embedded.init.bootstap", Boolean.TRUE);
    }
    if (aExtractLibraries) {
      embenv.setEnvironmentObject("com.lanritec.embedded.init.extract_libraries", Boolean.TRUE);
    }
    if (aStartAgents) {
      embenv.setEnvironmentObject ("com.lanritec.embedded.init.allow_agents", Boolean.TRUE);
    }
    if (aJUnitMode) {
      embenv.setEnvironmentObject("com.lanritec.embedded.init.junit", Boolean.TRUE);
    }
    // Discovery has to finish before the delegate lookup and JNDI listings below.
    embenv.runDiscovery();
    if (oLog.isDebugEnabled()) {
      oLog.debug ("Embedded environment:\n" + embenv.toString());
      StringBuffer sb = null;
      // Each listing gets a fresh buffer with 32768 initial capacity, which is handed back through
      // exchangeForString.
      sb = StringBufferFactory.acquire (32768);
      sb.append ("Embedded env local JNDI bindings:\n");
      embenv.listLocalJNDIBindings (sb, "");
      oLog.debug (StringBufferFactory.exchangeForString (sb));
      sb = StringBufferFactory.acquire (32768);
      sb.append ("Embedded tier java: JNDI bindings:\n");
      embenv.listLocalJNDIBindings (sb, "java:");
      oLog.debug (StringBufferFactory.exchangeForString (sb));
      sb = StringBufferFactory.acquire (32768);
      sb.append ("Embedded env java:comp JNDI bindings:\n");
      embenv.listLocalJNDIBindings (sb, "java:comp");
      oLog.debug (StringBufferFactory.exchangeForString (sb));
      sb = StringBufferFactory.acquire (32768);
      sb.append ("Embedded env remote JNDI bindings:\n");
      embenv.listRemoteJNDIBindings (sb, "");
      oLog.debug (StringBufferFactory.exchangeForString (sb));
    }
    boolean continueInit = true;
    // Engine delegate, released in the finally block
    Object engineDelegate = null;
    // Info from the enterprise tier startup
    HashMap infoFromEtier = null;
    // Try block to get the delegate, start up the engine,
    //   and harvest the enterprise tier's build info
    try {
      // Usability starts as "true", and every failure path below overwrites it with "false". The
      // value read after the finally block is the only thing that decides the return code.
      embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "true");
      engineDelegate = embenv.getDelegate("Engine");
      if (engineDelegate == null) {
        // null engineDelegate causes us to skip the startup call
        continueInit = false;
        embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
        oLog.fatal ("Unable to locate implementation of BelvaRex Engine class");
      } else {
        // The Class object is looked up once and cached in a static field. If the lookup fails,
        // classForName throws NoClassDefFoundError, an Error that the catch of Exception below
        // does not handle, though the finally block still runs.
        if ((engineBILocalClass == null ? (engineBILocalClass = classForName("com.lanritec.belvarex.etier.interfaces.EngineBILocal")) : engineBILocalClass).isAssignableFrom(engineDelegate.getClass())) {
          // New-style startup and typed factory method
          EngineBILocal engineImpl = (EngineBILocal)engineDelegate;
          // Passes null as the argument to doStartup.
          infoFromEtier = engineImpl.doStartup(null);
        } else {
          // Old-style startup and reflection engine invocation
          Object etierInfo = embenv.invokeEngine("com.lanritec.belvarex.etier.engine.EngineStartup", "getetierinfo");
          // A non-HashMap result leaves infoFromEtier null, which is later reported as missing
          // status information.
          if ((etierInfo != null) && (etierInfo instanceof HashMap)) {
            infoFromEtier = (HashMap) etierInfo;
          }
        }
      }
      if (continueInit) {
        // Do we have info from the enterprise tier?
        if (infoFromEtier == null) {
          embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
          oLog.error("Enterprise tier failed to return status information, BelvaRex not available");
        } else {
          embenv.setEnvironmentObject("com.lanritec.embedded.etier_init_info", infoFromEtier);
          String etierStatus = (String)infoFromEtier.get("com.lanritec.base.init.etier_init_status");
          // Any status other than exactly "success" marks the tier unusable, including a missing
          // or null status. Version checks still run afterwards and may log a second error.
          if (!"success".equals(etierStatus)) {
            embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
            oLog.error("Enterprise tier failed to initialize properly, BelvaRex not available");
          }
          // Version verification, special cases for build name mismatch
          if (!webMajorVersion.equals(infoFromEtier.get("com.lanritec.base.init.etier_major_version"))) {
            embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
            oLog.error("Incompatible code versions between Enterprise and Web tiers");
          } else if (!webMinorVersion.equals(infoFromEtier.get("com.lanritec.base.init.etier_minor_version"))) {
            embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
            oLog.error("Incompatible code versions between Enterprise and Web tiers");
          } else if (!webBuildName.equals(infoFromEtier.get("com.lanritec.base.init.etier_build_name"))) {
            // A build name mismatch only logs a warning and leaves usability unchanged.
            oLog.infoForced ("Warning: Enterprise tier is running build "
                               + infoFromEtier.get("com.lanritec.base.init.etier_build_name")
                               + " and Web tier is running build "
                               + webBuildName);
          }
        }
      }
      // Logged even when the steps above marked the tier unusable.
      oLog.infoForced ("Embedded Environment initialization is complete.");
    } catch (Exception e) {
      // Any Exception from the delegate lookup, the startup call or the checks marks the tier
      // unusable instead of propagating.
      embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
      oLog.error ("Exception during startup processing", e);
    } finally {
      // Release the engine delegate
      EmbeddedEnvironment.getInstance().removeDelegate(engineDelegate);
    }
    // Return code tells the caller whether the engine is usable
    Object objIsUsable = embenv.getEnvironmentObject("com.lanritec.embedded.is_etier_usable");
    // Only the exact string "true" yields 1. A missing value or any other value falls through to
    // -1.
    if ((objIsUsable != null) && (objIsUsable instanceof String) && "true".equals((String)objIsUsable)) {
      return 1;
    }
    // Non-usable engine
    return -1;
  }

  /**
   * Accessor for Engine instance.
   */
  public static Engine getInstance ()
  {
    return mEngineHandle;
  }
  
  public PRNode getNode ()
  {
    // Returns whatever container PREnvironment currently holds, which may be null before startup.
    return PREnvironment.getNodeContainer ();
  }

  /**
   * Borrows a batch Requestor.
   * Its delete timeout is aTimeout seconds, but at least 60 seconds.
   */  
  public PRRequestor createBatchRequestor (int aTimeout)
  {
    PRRequestorImpl theRequestor = null;
    // Assumes the borrowed requestor is a PRRequestorImpl; the cast fails otherwise.
    theRequestor = (PRRequestorImpl)PREnvironment.borrowRequestor ("BATCH");
    // The timeout is clamped to a minimum of 60. For example, 30 or a negative value becomes 60,
    // and 120 stays 120.
    theRequestor.setDeleteTimeout (Math.max (60, aTimeout));
    return theRequestor;
  }

  /**
   * Create a PRThread or return the existing PRThread with the
   * given name. Making it the newly active thread
   *
   * @param aRequestor the requestor.
   * @param aName the thread name.
   */
  public PRThread setCurrentThread (PRRequestor aRequestor, String aName)
  {
    PRThreadImpl theThread = null;
    // The same name returns the existing thread. Making it the processing thread changes which
    // thread the requestor works on for later calls.
    theThread = (PRThreadImpl)((PRRequestorImpl)aRequestor).getOrCreateThread (aName);
    ((PRRequestorImpl)aRequestor).setProcessingThread (theThread);
    return theThread;
  }

  /**
   * Returns the initial or the current Executable of the given thread.
   */
  public PublicAPI getExecutable (PRThread aThread, boolean aMustBeInitial)
  {
    Executable theExecutable = null;
    // A true flag selects the thread's initial Executable, and false selects its current one. Both
    // paths require a PRThreadImpl.
    if (aMustBeInitial) {
      theExecutable = Executable.getInitial ((PRThreadImpl)aThread);
    } else {
      theExecutable = Executable.getInstance ((PRThreadImpl)aThread);
    }
    return theExecutable;
  }

  /**
   * Cached Class for the logger, filled on first use by setupLogging.
   */
  static Class engineImplClass;

  private static LogHelper setupLogging ()
  {
    // Builds a new LogHelper on each startup attempt, reusing the cached Class after the first
    // call.
    return new LogHelper((engineImplClass == null ? (engineImplClass = classForName("com.lanritec.belvarex.engine.context.EngineImpl")) : engineImplClass));
  }
  static Class engineBILocalClass;

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, so a missing class surfaces as an Error
   * carrying the original message.
   */
  static Class classForName (String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
