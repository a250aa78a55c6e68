package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBIRemote;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServantWithRequestor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.InvalidClassInvocationException;
import com.lanritec.belvarex.priv.factory.GenericObjectFactoryPool;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.services.PRApplicationException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.async.startup.StartupTaskUtil;
import com.lanritec.belvarex.session.internal.engineinterface.etier.engine.PRDiagnosticStream;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;

public class EngineImpl implements EngineBIRemote, EngineBILocal, EngineRunnable, GenericPoolable
{
    private static final String VERSION = ModuleVersion.register("$Id: EngineImpl.java 157749 2015-10-09 09:00:02Z JaneDoe $");
    static final LogHelper oLog = new LogHelper(EngineImpl.class);
    
    	/**
    	 * Loader used as the thread context loader while EngineServant instances run, captured
    	 * once when the class loads.
    	 */
    	private static ClassLoader gUseCL = EngineImpl.class.getClassLoader();

    public void cleanForReuse()
    {
    	// nothing here time being
    }

	/**
	 * Pool sizing constants; neither is read in this class.
	 */
	public static final int POOL_DEFAULT_SIZE = 100;
	public static final int POOL_LIMIT_SIZE = 200;

   /*
    ** Public Functions
    ** (required by the API)
    */



    /**
    * This is a one-time blocking call that is meant to set up the Business Tier Engine before starting
    *  to handle normal requests.  Once the call is complete, it is expected that the engine
    *  is ready to accept and process client requests.
    */
    public HashMap doStartup(HashMap aInput)
    {
    	// Taken before the thread checks so that the logged duration covers the whole startup,
    	// cleanup included.
    	long startTimestamp = System.currentTimeMillis();

		// Safety measure; reset the ThreadContainer prior to start of the commands
		PRThread oldThread = ThreadContainer.get();
		if (oldThread != null)
		{
			oLog.error( "doStartup: ThreadContainer not null on entry -- clearing." );
			ThreadContainer.clear();
		}

        HashMap infoForWeb = null;
    	// Without a security manager the init runs directly. With one, it runs through
    	// doPrivileged so that permission checks stop at this class's domain instead of the
    	// callers' domains. The same pattern is used throughout this class.
    	if (System.getSecurityManager() == null)
    	{
    	   	infoForWeb = _initEngine_privact();
    	}
    	else
    	{
	        infoForWeb = AccessController.doPrivileged(new EngineImplClosure(this));
    	}

		// Startup may leave resource adapter clients on this thread. Cleanup failures are only
		// logged, so that startup can still return its result map.
		try { RAClientContainer.cleanup(); } catch (Exception ex) { oLog.error( "Error cleaning up RAClient after startup", ex ); }

		// Safety measure; make sure the ThreadContainer has been cleared upon exit of the command
		PRThread newThread = ThreadContainer.get();
		if (newThread != null)
		{
			oLog.error( "doStartup: ThreadContainer not null on exit -- clearing." );
			ThreadContainer.clear();
		}

		oLog.info("Engine doStartUp completed in "+(System.currentTimeMillis()-startTimestamp)+" ms");
        return infoForWeb;
    }

    protected static HashMap _initEngine_privact()
    {
    	return EngineStartup.initEngine();
    }
    /**
    * This is a one-time blocking call to shutdown the engine
    */
    public HashMap doShutdown(HashMap aInput)
    {
    	// Always returns null, whichever path runs the shutdown.
    	if (System.getSecurityManager() == null)
    	{
    		_shutdownEngine_privact();
    	}
    	else
    	{
			AccessController.doPrivileged(new EngineImplClosure2(this));
    	}
        return null;
    }

    protected static void _shutdownEngine_privact()
    {
    	EngineStartup.shutEngine();
    }

    public HashMap getStaticContent(HashMap aInput)
    {
    	// Null or empty input returns null before any thread state is read or cleared.
    	if (aInput == null || aInput.isEmpty())
    	{
    		if (oLog.isDebugEnabled())
    		{
    			oLog.debug( "getStaticContent, aInput input param is null or empty" );
    		}
			return null;
    	}
		// Safety measure; reset the ThreadContainer prior to start of the commands
		PRThread oldThread = ThreadContainer.get();
		if (oldThread != null)
		{
			oLog.error( "getStaticContent: ThreadContainer not null on entry -- clearing." );
			ThreadContainer.clear();
		}
		// Same save, clear and restore of the caller's resource adapter client as in invokeEngine.
		RAClient oldRAClient = RAClientContainer.peek();
		if (oldRAClient != null)
		{
			RAClientContainer.put( null );
		}

        HashMap results = null;

		try
		{
	    	if (System.getSecurityManager() == null)
	    	{
	    		results = _getStaticContent_privact(aInput);
	    	}
	    	else
	    	{
				results = AccessController.doPrivileged(new EngineImplClosure3(this, aInput));
	    	}
		}
		finally
		{
			// Make sure not to use any un-initialized resource Adapter that may be left in the ThreadContainer
			// due to an exception during the above lookup
			try { RAClientContainer.cleanup(); } catch (Exception ex) { oLog.error( "Error cleaning up RAClient after static content lookup", ex ); }
			// prior to the cleanup above there might have been a RACLient that was being used by the current thread,
			// restore that RAClient 
			if (oldRAClient != null)
			{
				RAClientContainer.put( oldRAClient );
			}
		}

		// Safety measure; make sure the ThreadContainer has been cleared upon exit of the command
		PRThread newThread = ThreadContainer.get();
		if (newThread != null)
		{
			oLog.error( "getStaticContent: ThreadContainer not null on exit -- clearing." );
			ThreadContainer.clear();
		}
        return results;
    }

    protected HashMap _getStaticContent_privact(HashMap aInput)
    {
    	return PREngineProvider.getExec().getStaticContentResolver().processRequest( aInput );
    }

    /**
    * This is the method used to communicate with the engine.
    */
    public Object[] invokeEngine(String aClassName, Object[] aInput)
    	throws Exception
    {
    	return invokeEngine(aClassName, aInput, null);
    }

    /**
     * A null aInput returns null at once, before any thread state is touched. Otherwise the
     * caller's ThreadContainer is cleared, and its resource adapter client is set aside and
     * restored.
     */
    public Object[] invokeEngine(String aClassName, Object[] aInput, Map aInfo) throws Exception
    {
    	/*
    	** null arguments means, essentially, go away, we have no time for you.
    	*/
    	if (aInput == null)
    	{
    			return null;
    	}

		// Safety measure; reset the ThreadContainer prior to start of the commands
		PRThread oldThread = ThreadContainer.get();
		if (oldThread != null)
		{
			oLog.error( "invokeEngine: ThreadContainer not null on entry -- clearing." );
			ThreadContainer.clear();
		}
		// Any resource adapter client the caller thread already holds is set aside, so this call
		// starts with none. It is put back after cleanup, so cleanup never discards the caller's
		// client.
		RAClient oldRAClient = RAClientContainer.peek();
		if (oldRAClient != null)
		{
			RAClientContainer.put( null );
		}

        Object[] results = null;
        final EngineRunnable fThis = this;

        try
        {
	    	if (System.getSecurityManager() == null)
	    	{
	    		results = (Object[]) _invokeEngine_privact(aClassName, aInput, aInfo, fThis);
	    	}
	    	else
	    	{
				results = (Object[]) AccessController.doPrivileged(new EngineImplClosure4(this, aClassName, aInput, aInfo, fThis));
	    	}
		}
		catch (PrivilegedActionException pae)
		{
			// unwrap and rethrow the underlying exception
			Throwable cause = pae.getCause();
			if (cause instanceof Exception) {
		            throw (Exception) cause;
			}
			else {
				throw pae ;
			}
		}
		finally
		{
			// Make sure not to use any un-initialized resource Adapter that may be left in the ThreadContainer
			// due to an exception during the above engine invocation
			try { RAClientContainer.cleanup(); } catch (Exception ex) { oLog.error( "Error cleaning up RAClient after engine invocation", ex ); }
			// prior to the cleanup above there might have been a RACLient that was being used by the current thread,
			// restore that RAClient 
			if (oldRAClient != null)
			{
				RAClientContainer.put( oldRAClient );
			}
			// Safety measure; make sure the ThreadContainer has been cleared upon exit of the command
			PRThread newThread = ThreadContainer.get();
			if (newThread != null)
			{
				oLog.error( "invokeEngine: ThreadContainer not null on exit -- clearing." );
				ThreadContainer.clear();
			}
		}

        return results;
    }

	/*
	** Note: don't call getStaticContent() on the current software from this method, else we'll have an infinite recursive loop.
	*/
	protected final static Object _invokeEngine_privact( String aClassName, Object[] aInput, Map aInfo, EngineRunnable aThis )
			throws InvalidClassInvocationException, PRApplicationException
	{
		Object[] results = null;
		Object impl = GenericObjectFactoryPool.acquire(aClassName);

		if (impl != null)
		{
			Class<?> implClass = impl.getClass();

			if (EngineServant.class.isAssignableFrom(implClass))
			{
				Thread curThread = Thread.currentThread();
				ClassLoader oldCtxCL = curThread.getContextClassLoader();

				// The servant runs with this class's loader as the thread context loader. The
				// caller's loader is put back in the finally block, because the thread may belong
				// to a container pool and would otherwise keep the engine loader.
				curThread.setContextClassLoader(gUseCL);
				try
				{
					results = ((EngineServant)impl).invoke(aInput, aInfo);
				}
				finally
				{
					curThread.setContextClassLoader(oldCtxCL);
					GenericObjectFactoryPool.release(impl);
				}
			}
			else if (EngineServantWithRequestor.class.isAssignableFrom(implClass))
			{
				try {
					// Requestor-bound servants run under a locked requestor. The session later
					// calls back into run(...) on aThis, passing impl as aBase2.
					results = (Object[])(PREngineProvider.getSession().doWithRequestorLocked(null, 
														0, -1L,
														null, 
														impl, 
														aInput,
														aInfo,
														aThis));
				} finally {
					GenericObjectFactoryPool.release(impl);
				}
			}
			else
			{
				String msg = StringUtils.concat(0, "Class \"", aClassName, "\" may not be used with invokeEngine.",
								" Bad class name or not an instance of EngineServant or EngineServantWithRequestor");

				oLog.error(msg);
				throw new InvalidClassInvocationException(msg);
			}
		}
		else
		{
			String msg = StringUtils.concat(0, "Class \"", aClassName, "\" could not be instantiated.");

			oLog.error(msg);
			throw new InvalidClassInvocationException(msg);
		}
		return results;
	}

    /** Checks whether all startup tasks have finished or not, blocking until they do
     * when the request requires it.
     * <p>
     * @param aClassName the path to the engine operation.
     * @param aInput the engine-specific formatted inputs for the engine
     *           operation.
     * @return <code>null</code> when the request may proceed, otherwise an array
     *           holding a Map with the error information
     *
     */
    public static Object[] hasStartupTasksFinished(String aClassName, Object[] aInput)
    {
        boolean waitForStartupTasks = false;
        if (!"com.lanritec.belvarex.session.internal.engineinterface.etier.impl.AsyncServant".equals(aClassName))
        {
            // there are possible other callers, so the default is to always wait for engine startup.
            waitForStartupTasks = true;
        }
        else
        {
            Map inputParams = (Map) aInput[0];
            // A missing or unknown ResourceType makes valueOf throw, so the caller gets an
            // exception here rather than a null or an error array.
            AsyncResource resourceType = AsyncResource.valueOf((String) inputParams.get("ResourceType"));

            // only in case of ACK or STARTUP_TASKS call does
            // not make sense to block until the startup process finishes, since
            // that can lead to a deadlock
            if (AsyncResource.ACK_REQUIRED != resourceType && AsyncResource.STARTUP_TASKS != resourceType)
            {
                waitForStartupTasks = true;
            }
        }
        if (waitForStartupTasks)
        {
            // block until startup tasks are done...
            try
            {
                StartupTaskUtil.awaitStartupTasks();
            }
            catch (PRRuntimeException e)
            {
                Map diagMap = new HashMap();
                Map resultMap = new HashMap();

                diagMap.put("UnhandledException", e);
                resultMap.put("com.lanritec.web.response.error_information", PRDiagnosticStream.prepareStatusInfo(null, diagMap, false));
                return ObjectArrayFactory.acquire(resultMap);
            }
        }
        return null;
    }
    
    /**
     * Invokes the engine servant passed as aBase2, within a privileged block
     * when a security manager is installed.
     */
    public Object run(final IPRRequestor aRequestor, final Object aBase1, final Object aBase2, final Object[] aInputs, final Map aInfo)
    {
        // aBase2 must be an EngineServantWithRequestor, which is the impl passed in by
        // _invokeEngine_privact; any other type fails with ClassCastException. aRequestor and
        // aBase1 are not used here.
        EngineServantWithRequestor impl = (EngineServantWithRequestor)aBase2;
        Object results = null;

        if (System.getSecurityManager() == null)
        {
                results = _invoke_privact(impl, aInputs, aInfo);
        }
        else
        {
            results = AccessController.doPrivileged(new EngineImplClosure5(this, impl, aInputs, aInfo));
        }
        return results;
    }

    protected Object _invoke_privact(EngineServantWithRequestor aEngineContext, Object[] aInputs, Map aInfo)
    {
    	return aEngineContext.invoke(aInputs, aInfo);
    }
}
