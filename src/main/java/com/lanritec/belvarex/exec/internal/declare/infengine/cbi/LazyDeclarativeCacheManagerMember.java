package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.internal.declare.infengine.InferenceEngineImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base for members that hold a reference to the declarative cache manager, set after construction,
 * and give subclasses access to the manager, its global cache and its inference engine.
 */
public abstract class LazyDeclarativeCacheManagerMember {

	private static final String VERSION = ModuleVersion.register("$Id: LazyDeclarativeCacheManagerMember.java 28676 2012-06-04 11:23:43Z devuser2 $");

	/**
	 * Null until initManager is called and again after clearManager; getGlobalCache and
	 * getInferenceEngine throw NullPointerException in that state.
	 */
	private DeclarativeCacheManagerImpl mManager = null;
	
	public LazyDeclarativeCacheManagerMember() 
	{

	}

	public void initManager(DeclarativeCacheManagerImpl aManager)
	{
		mManager = aManager;
	}
	
	protected final DeclarativeCacheManagerImpl getManager() 
	{
		return mManager; 
	}

	protected final GlobalCache getGlobalCache()
	{
		return mManager.getGlobalCache();
	}	

	protected final InferenceEngineImpl getInferenceEngine()
	{
		return mManager.getInferenceEngine();
	}		

	public void clearManager()
	{
		mManager = null;
	}

}
