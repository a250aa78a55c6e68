package com.lanritec.belvarex.session.internal.engineinterface.etier.ejb;

import com.lanritec.belvarex.session.internal.engineinterface.etier.context.EtierEnvironmentImpl;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineImpl;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBI;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBIRemote;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

/**
 * EJBean implementation of Engine.
 */
public class EngineBean extends GenericSessionBeanBase implements EngineBIRemote, EngineBILocal
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: EngineBean.java,v 1.15 2006/04/26 21:10:56 devuser Exp $");

    static final long serialVersionUID = 1605070119251920000L;

	/**
	 * Log module for this class.
	 */
	private static final LogHelper oLog = new LogHelper(EngineBean.engineBeanClass == null ? (EngineBean.engineBeanClass = loadClass("com.lanritec.belvarex.session.internal.engineinterface.etier.ejb.EngineBean")) : EngineBean.engineBeanClass);

	/**
	 * Cached class object used for the log module.
	 */
	static Class engineBeanClass;

	public void ejbCreate() throws CreateException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

    //--------------------------------------------------------------------------
    // Business Methods
    //--------------------------------------------------------------------------

    /**
     * Perform engine initialization.
     */
    public HashMap doStartup(HashMap aInput) throws Exception
    {
        EngineBean.oLog.debug("EngineBean.doStartup - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        // Startup runs with no transaction at all, so work done during initialization cannot be
        // rolled back by the container.
        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.NEVER,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.DO_SAVE_MYSELF, PRSessionContext.UniqueIDAttribute.DO_UNIQUE_ID_MYSELF, PRSessionContext.SaveAttribute.DO_SAVE_MYSELF);
        ThreadInEtier.set(mCtx);

    	// Stays null if no implementation is found, and the caller receives null rather than an
    	// exception.
    	HashMap infoForWeb = null;
    	try
    	{
            // obtain a POJO
            EngineBILocal impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                infoForWeb = impl.doStartup(aInput);

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        EngineBean.oLog.debug("EngineBean.doStartup - exit");
		return infoForWeb;
    }

    /**
     * Perform engine shutdown.
     */
    public HashMap doShutdown(HashMap aInput) throws Exception
    {
        EngineBean.oLog.debug("EngineBean.doShutdown - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.NEVER,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.DO_SAVE_MYSELF, PRSessionContext.UniqueIDAttribute.DO_UNIQUE_ID_MYSELF, PRSessionContext.SaveAttribute.DO_SAVE_MYSELF);
        ThreadInEtier.set(mCtx);

    	try
    	{
            // obtain a POJO
            EngineBILocal impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                impl.doShutdown(aInput);

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        EngineBean.oLog.debug("EngineBean.doShutdown - exit");

		// Shutdown never returns data, whatever the implementation does.
		return null;
    }

    /**
     * Obtain static content from the engine.
     *
     * @param aInput - Input parameters.
     * @return recovered content.
     */
    public HashMap getStaticContent(HashMap aInput) throws Exception
    {
        EngineBean.oLog.debug("EngineBean.getStaticContent - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.NEVER,
                                        PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
                                        PRSessionContext.SaveInOwnTransactionAttribute.DO_SAVE_MYSELF, PRSessionContext.UniqueIDAttribute.DO_UNIQUE_ID_MYSELF, PRSessionContext.SaveAttribute.DO_SAVE_MYSELF);
        ThreadInEtier.set(mCtx);

        HashMap results = null;
    	try
    	{
            // obtain a POJO
            EngineBI impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                results = impl.getStaticContent(aInput);

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        EngineBean.oLog.debug("EngineBean.getStaticContent - exit");

        return results;
    }

    /**
     * Invoke the named engine class with the given input.
     *
     * @param aClassName - class name to invoke
     * @param aInput - Input parameters.
     * @return results from the engine.
     */
    public Object[] invokeEngine(String aClassName, Object[] aInput) throws Exception, PRApplicationException
    {
        EngineBean.oLog.debug("EngineBean.invokeEngine - entry");

    	// set up to run this method with unique request scope
        PRSessionContext oSavedSession = ThreadInEtier.getSession();

        // Bean-managed transactions are the default; a missing or unrecognized deployment entry
        // leaves this value in place.
        PRSessionContext.TransactionAttribute ca = PRSessionContext.TransactionAttribute.BEAN;
        String deployedTransactionType = (String)EtierEnvironmentImpl.getInstance().lookupInLocalContext("java:comp/env/deploy/transactiontype");
        // Both "CMT" and "Container" select container-managed transactions; the comparison is
        // case-sensitive.
        if (("CMT".equals(deployedTransactionType)) || ("Container".equals(deployedTransactionType)))
        {
            ca = PRSessionContext.TransactionAttribute.REQUIRED;
        }

        // Unlike the other methods, requests use the locking and database beans instead of
        // managing them directly.
        mCtx.setAttributesForInvocation(ca,
        								PRSessionContext.LockAttribute.USE_LOCKING_BEAN,
										PRSessionContext.SaveInOwnTransactionAttribute.USE_DATABASE_BEAN, PRSessionContext.UniqueIDAttribute.USE_UNIQUE_ID_BEAN, PRSessionContext.SaveAttribute.USE_DATABASE_BEAN);
        ThreadInEtier.set(mCtx);

        Object[] results = null;
    	try
    	{
            // obtain a POJO
            EngineImpl impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO - pass security context info
				Map info = null;
				// The principal name is passed on only when the container supplies one; otherwise
				// the implementation receives a null info map.
				Principal callerPrincipal = mCtx.getCallerPrincipal();
				if (callerPrincipal != null)
				{
					info = new HashMap(16);
					info.put("com.lanritec.enterprise.caller_principal", callerPrincipal.getName());
				}
                results = impl.invokeEngine(aClassName, aInput, info);

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
        catch (Exception ex)
        {
        	// Both branches rethrow the same exception; the exception escapes unchanged and the
        	// finally block still restores the session.
        	if (ex instanceof PRApplicationException)
			{
        		throw (PRApplicationException) ex;
			}
        	else
        	{
        		throw ex;
        	}
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        EngineBean.oLog.debug("EngineBean.invokeEngine - exit");

        return results;
    }

	/**
	 * Get a EngineImpl POJO.
	 * @return A Engine activated and ready for interaction.
	 */
	private EngineImpl getPOJO()
	{
		// return object, if any
		EngineImpl impl = null;

		impl = (EngineImpl)EtierEnvironmentImpl.getInstance().getPOJO("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineImpl");

		if (impl == null)
		{
			oLog.fatal("Unable to locate implementation of Engine class");
		}

		return impl;
	}


	/**
	 * Release a EngineImpl POJO.
	 */
	private void releasePOJO(Object aInstance)
	{
		EtierEnvironmentImpl.getInstance().releasePOJO(aInstance);
	}

    static Class loadClass( String className )
    {
        try 
        {
            return Class.forName(className);
        }
        catch( java.lang.ClassNotFoundException ouch )
        {
            throw new java.lang.NoClassDefFoundError(ouch.getMessage());
        }
    }

}
