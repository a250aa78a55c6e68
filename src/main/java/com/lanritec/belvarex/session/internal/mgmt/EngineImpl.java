/*
 * Starts the embedded environment and reports the outcome as 1, 0 or -1. The public startEngine
 * overloads and startEngineBootstrap all go through startEngineImpl. It records the requested
 * options as environment objects, runs discovery, applies the caller's settings, and stops early
 * if a node container already exists. Otherwise it gets the "Engine" delegate, obtains startup
 * information from the enterprise tier and checks its status and versions. The result is decided
 * by the shared is_etier_usable environment object. The single instance is created in the static
 * initializer, and the remaining methods read the node from the session or bind a named thread to
 * a requestor.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.context.Engine;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.session.external.mgmt.IEngineImpl;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EngineImpl implements Engine, IEngineImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: EngineImpl.java 161077 2015-11-02 09:05:08Z DevUserOne $");

	private static EngineImpl mEngineHandle = null;
	
	static
	{

          // Created once when the class loads, so getInstance returns this same object on every
          // call.
          mEngineHandle = new EngineImpl();

	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.context.Engine#startEngine()
	 */
 public int startEngine() 
 {
	    
	  // Defaults are: extract libraries, no agents, no settings, not JUnit, not bootstrap.
	  return startEngine(true, false, null, false);
	
 }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.context.Engine#shutdownEngine()
   */
 public void shutdownEngine()
 { 
  
	 // Only delegates to EngineStartup; the singleton held by this class is left in place.
	 EngineStartup.shutEngine();
	 
 }

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.context.Engine#startEngine(boolean, boolean, java.util.Map, boolean)
	 */
  public int startEngine(boolean aExtractLibraries, boolean aStartAgents,
                                   Map aRMSettings, boolean aJUnitMode) 
  {		
	    // Public starts always pass aBootstrap false; only startEngineBootstrap passes true.
	    return startEngineImpl(aExtractLibraries, aStartAgents, aRMSettings, aJUnitMode, false);
	  
  }


/**=======================================================================
   *  Starts the BelvaRex Embedded environment in bootstrap mode.
   * 
   *  INTENDED FOR INTERNAL USE ONLY.  DO NOT USE!!
   * 
   * @return 1 on success, 0 if the node was already usable, -1 on failure
   *========================================================================
   */
  
  public int startEngineBootstrap()
  {
	    // Sets only the bootstrap flag: no library extraction, no agents and no settings.
	    return startEngineImpl(false, false, null, false, true);
  }

	
	/**=======================================================================
	 *  Starts the BelvaRex Embedded environment.
	 * 
	 *  @param aExtractLibraries  if true, requests extraction of Java libraries
	 *  @param aStartAgents       if true, agents are allowed to start
	 *  @param aRMSettings        (optional) Map containing Prconfigpros values.
	 *  @param aJUnitMode         if true, the environment is marked as running under JUnit
	 *  @param aBootstrap         is this service only starting to get sysinfo
	 *  @return 1 on success, 0 if the node was already usable, -1 on failure
	 *========================================================================
	 */
	private int startEngineImpl(boolean aExtractLibraries,
	                            boolean aStartAgents,
	                            Map aRMSettings,
	                            boolean aJUnitMode,
	                            boolean aBootstrap)
	{
		EmbeddedEnvironment embenv = EmbeddedEnvironment.getInstance();

		// Flags are only ever set to TRUE here, never cleared, so a false argument leaves any
		// value set by an earlier call in place. All flags are recorded before runDiscovery.
		if (aBootstrap)
		{
			embenv.setEnvironmentObject("com.lanritec.embedded.init.bootstap", Boolean.TRUE);
		}
		if (aExtractLibraries)
		{
			embenv.setEnvironmentObject("com.lanritec.embedded.init.extract_libraries", Boolean.TRUE);
		}
		if (aStartAgents)
		{
			embenv.setEnvironmentObject("com.lanritec.embedded.init.allow_agents", Boolean.TRUE);
		}
		if (aJUnitMode)
		{
			embenv.setEnvironmentObject("com.lanritec.embedded.init.junit", Boolean.TRUE);
		}

		// Discovery and the settings below run on every call, including calls that return 0 or -1
		// at the node check.
		embenv.runDiscovery();
	  
		// Apply the caller-supplied initial settings.
		if (aRMSettings != null)
		{
		  Iterator itr = aRMSettings.entrySet().iterator();
		  while (itr.hasNext())
		  {
		    Map.Entry entHandle = (Map.Entry) itr.next();
		    // Keys and values are cast to String. This loop is outside the try block, so a
		    // non-String entry's ClassCastException reaches the caller.
		    String key          = (String) entHandle.getKey();
		    String value        = (String) entHandle.getValue();
		    
		    // Null values are skipped, so they cannot clear a setting; {"a"="1","b"=null} sets
		    // only "a".
		    if (value != null)
		    {
		      PREngineProvider.getExec().getSettings().setSetting(key, value);
		    }
		  }
		}

		IPRNode nodeEngine = null;
		nodeEngine = (IPRNode)PREngineProvider.getSession().getNodeContainer();
		
		// Already initialized: report the state of the existing node.
		if (nodeEngine != null)
		{
		  // An existing node means startup already ran, so this returns without logging or
		  // contacting the enterprise tier again.
		  if (nodeEngine.isUsable())
		  {
		    return 0;
		  }
		  else
		  {
		    return -1;
		  }
		}	  
		  
		JNDIUtil.notePostDeployment();
		LogHelper oLog  = new LogHelper(EngineImpl.class);
		
		if (oLog.isInfoEnabled())
		{
			// The new Throwable puts the current call stack in the log, showing which caller
			// started the engine.
			oLog.info("BelvaRex beginning startup processing...", new Throwable());
		}
		
		String webMajorVersion = BuildInfo.getMajorVersion();
		String webMinorVersion = BuildInfo.getMinorVersion();
		String webBuildLabel = BuildInfo.getLabel();
		String webBuildName = BuildInfo.getBuildName();
		String webBuildDate = BuildInfo.getBuildDate();
		String displayVersion = BuildInfo.getDisplayVersion();
		// A label is bracketed only if it is non-blank after trimming. Label "B12" gives "(B12)"
		// and "  " gives "". The result is appended to the display version with no space.
		String webBuildLabelMessage = webBuildLabel.trim().length() > 0 ? "(" + webBuildLabel + ")" : "";
		
		oLog.infoForced( "BelvaRex Embedded Edition " + displayVersion + webBuildLabelMessage);
		oLog.infoForced( webBuildName + ": " + webBuildDate);
		oLog.infoForced("Now starting the BelvaRex Embedded Environment...");
		
		
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Embedded environment:\n" + embenv.toString());
			// Each of the four dumps gets its own 32K buffer, which exchangeForString turns into
			// the logged string before the next buffer is acquired.
			StringBuffer sb = StringBufferFactory.acquire(32 * 1024);
			sb.append("Embedded env local JNDI bindings:\n");
			embenv.listLocalJNDIBindings(sb, "");
			oLog.debug(StringBufferFactory.exchangeForString(sb));
			sb = StringBufferFactory.acquire(32 * 1024);
			sb.append("Embedded tier java: JNDI bindings:\n");
			embenv.listLocalJNDIBindings(sb, "java:");
			oLog.debug(StringBufferFactory.exchangeForString(sb));
			sb = StringBufferFactory.acquire(32 * 1024);
			sb.append("Embedded env java:comp JNDI bindings:\n");
			embenv.listLocalJNDIBindings(sb, "java:comp");
			oLog.debug(StringBufferFactory.exchangeForString(sb));
			sb = StringBufferFactory.acquire(32 * 1024);
			sb.append("Embedded env remote JNDI bindings:\n");
			embenv.listRemoteJNDIBindings(sb, "");
			oLog.debug(StringBufferFactory.exchangeForString(sb));
		}
		
		// Cleared only when no delegate is found, which skips all status and version checks.
		boolean continueInit        = true;
		Object engineDelegate       = null;
		HashMap infoFromEtier       = null;
		try
		{
			// The is_etier_usable flag is set before this call and reset
			// afterwards if anything goes wrong.
			embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "true");

			engineDelegate = embenv.getDelegate("Engine");
			if (engineDelegate == null)
			{
			  continueInit = false;
			  embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
			  oLog.fatal("Unable to locate implementation of BelvaRex Engine class");
			}
			else if (EngineBILocal.class.isAssignableFrom(engineDelegate.getClass()))
			{
			  // An in-process EngineBILocal delegate runs startup directly, and its returned map
			  // is the enterprise-tier info.
			  EngineBILocal engineImpl = (EngineBILocal) engineDelegate;
	
			  infoFromEtier = engineImpl.doStartup(null);
                      }
                        else
                        {
                          // Otherwise EngineStartup is invoked by class name. A result that is not
                          // a HashMap is ignored and leaves infoFromEtier null.
                          Object etierInfo = embenv.invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup", "getetierinfo");
    
                          if (etierInfo != null && etierInfo instanceof HashMap)
                          {
                            infoFromEtier = (HashMap) etierInfo;
                          }
		  
			}
	  
			if (continueInit)
			{
				if (infoFromEtier == null)
				{
					embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
				  		oLog.error("Enterprise tier failed to return status information, BelvaRex not available");
				}
				else
				{
					// The info map is stored even when the checks below mark the tier unusable.
					embenv.setEnvironmentObject("com.lanritec.embedded.etier_init_info", infoFromEtier);
						String etierStatus = (String) infoFromEtier.get("com.lanritec.base.init.etier_init_status");
						// Comparing on the literal means a missing status also counts as failure.
						// The version checks still run afterwards.
						if (!"success".equals(etierStatus))
						{
							embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
					oLog.error("Enterprise tier failed to initialize properly, BelvaRex not available");
				  }

					// Major is checked before minor, and either mismatch marks the tier unusable.
					// Web 7/2 against tier 7/3 fails on minor. Build names are compared only when
					// both versions match, and a mismatch there only logs a warning.
					if (!webMajorVersion.equals(infoFromEtier.get("com.lanritec.base.init.etier_major_version")))
					{
						embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
					  	oLog.error("Incompatible code versions between Enterprise and Web tiers");
					}
					else if (!webMinorVersion.equals(infoFromEtier.get("com.lanritec.base.init.etier_minor_version")))
					{
						embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
					  	oLog.error("Incompatible code versions between Enterprise and Web tiers");
					}
					else if (!webBuildName.equals(infoFromEtier.get("com.lanritec.base.init.etier_build_name")))
					{
					  	oLog.infoForced("Warning: Enterprise tier is running build " +
					  				infoFromEtier.get("com.lanritec.base.init.etier_build_name") + 
					  				" and Web tier is running build " + webBuildName
					  			  );
					}
				}
	  
			}
		}
		catch (Exception e)
		{
			// Any exception, including runtime ones from doStartup, marks the tier unusable and is
			// not rethrown.
			embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
			oLog.error("Exception during startup processing", e);
		}
		finally
		{
			// Runs on every path, so the delegate is released even after failure. engineDelegate
			// may be null here.
			EmbeddedEnvironment.getInstance().removeDelegate(engineDelegate);
		}
      
		// The flag starts as "true" and only failure paths change it, so a build-name warning
		// alone still returns 1.
		Object objIsUsable = embenv.getEnvironmentObject("com.lanritec.embedded.is_etier_usable");
		if ((objIsUsable != null) &&
				objIsUsable instanceof java.lang.String &&
				((String) objIsUsable).equals("true"))
		{
			oLog.infoForced("Embedded Environment initialization is complete.");
	    
			return 1;
		}
		else
		{
	    
			oLog.infoForced("Embedded Environment initialization failed.");
     
			return -1;
   		}

	}
	
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets a singleton instance of this class designed for in process thin client usage.
	 * @return a reference to an instance of this class
	 */
        public static Engine getInstance() 
	{
		return mEngineHandle; 
	}
        
        public PRNode getNode()
        {
          // Read from the session on each call rather than cached; startEngineImpl treats a null
          // container as not yet started.
          return PREngineProvider.getSession().getNodeContainer();
        }
	
        public String getNodeUniqueID()
        {
          return PREngineProvider.getSession().getNodeContainer().getNodeUniqueID();
        }
        
        public PRThread setCurrentThread(PRRequestor aRequestor, String aName) {
          // aRequestor must implement IPRRequestor. The named thread is fetched or created, made
          // the processing thread and returned.
          IPRThread theThread = (IPRThread)((IPRRequestor)aRequestor).getOrCreateThread(aName);
          ((IPRRequestor)aRequestor).setProcessingThread(theThread);
          return theThread;
        }
}
