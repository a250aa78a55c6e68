package com.lanritec.belvarex.session.internal.engineinterface.etier.ejb;

import com.lanritec.belvarex.session.internal.engineinterface.etier.context.EtierEnvironmentImpl;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.LockManagerImpl;
import com.lanritec.belvarex.internal.etier.interfaces.LockManagerBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.util.StringMap;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

/**
 * EJBean implementation of LockManager.
 */
public class LockManagerBean extends GenericSessionBeanBase implements LockManagerBILocal
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: LockManagerBean.java,v 1.2 2006/04/26 21:10:56 devuser Exp $");

    static final long serialVersionUID = 1605070119251920000L;

	/**
	 * Log module for this class.
	 */
	private static final LogHelper oLog = new LogHelper(LockManagerBean.lockManagerBeanClass == null ? (LockManagerBean.lockManagerBeanClass = loadClass("com.lanritec.belvarex.session.internal.engineinterface.etier.ejb.LockManagerBean")) : LockManagerBean.lockManagerBeanClass);

	/**
	 * Cached class object used for the log module.
	 */
	static Class lockManagerBeanClass;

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
     * Attempt to acquire a lock in a new transaction.
     * @param aLockName - name of the lock
     * @param aUnlockOnCommit - release this lock on commit
     * @param aInfo - additional info
     * @return lock status
     * @throws Exception
     */
    public int acquireLock(String aLockName, boolean aUnlockOnCommit, Map aInfo) throws Exception
    {
        LockManagerBean.oLog.debug("LockManagerBean.acquireLock - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        // Every lock operation runs in a new transaction, so lock changes commit independently of
        // the caller's transaction.
        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.USE_DATABASE_BEAN, PRSessionContext.UniqueIDAttribute.USE_UNIQUE_ID_BEAN, PRSessionContext.SaveAttribute.USE_DATABASE_BEAN);
        // From here on, the thread's session is this bean's context; the finally block must run to
        // restore the caller's session.
        ThreadInEtier.set(mCtx);

    	// Zero is returned when no implementation is available, so callers cannot tell that case
    	// apart from a real zero status.
    	int result = 0;
    	try
    	{
            // obtain a POJO
            LockManagerBILocal impl = getPOJO();

            // On an exception the implementation object is not released back to the environment;
            // only the session is restored.
            if (impl != null)
            {
                // delegate to the POJO
                result = impl.acquireLock( aLockName, aUnlockOnCommit, aInfo );

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        LockManagerBean.oLog.debug("LockManagerBean.acquireLock - exit");

        return result;
    }

	/**
	 * Check the required locks in a new transaction.
	 * @param keyset - set of lock keys
	 */
	public void checkRequiredLocks(Set keyset) throws Exception
	{
        LockManagerBean.oLog.debug("LockManagerBean.checkRequiredLocks - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.USE_DATABASE_BEAN, PRSessionContext.UniqueIDAttribute.USE_UNIQUE_ID_BEAN, PRSessionContext.SaveAttribute.USE_DATABASE_BEAN);
        ThreadInEtier.set(mCtx);

    	try
    	{
            // obtain a POJO
            LockManagerBILocal impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                impl.checkRequiredLocks( keyset );

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        LockManagerBean.oLog.debug("LockManagerBean.checkRequiredLocks - exit");
	}

    /**
     * Unlock all locks held by the current operator.
     * @return count of the number of locks released.
     */
    public int unlockAllForOperator() throws Exception
    {
        LockManagerBean.oLog.debug("LockManagerBean.unlockAllForOperator - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.USE_DATABASE_BEAN, PRSessionContext.UniqueIDAttribute.USE_UNIQUE_ID_BEAN, PRSessionContext.SaveAttribute.USE_DATABASE_BEAN);
        ThreadInEtier.set(mCtx);

    	// Zero also results when the implementation cannot be found, since getPOJO returns null
    	// after logging.
    	int result = 0;
    	try
    	{
            // obtain a POJO
            LockManagerBILocal impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                result = impl.unlockAllForOperator(  );

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        LockManagerBean.oLog.debug("LockManagerBean.unlockAllForOperator - exit");

        return result;
    }

    /**
     * Unlock all locks held by the current requestor.
     * @return count of the number of locks released.
     */
    public int unlockForRequestor() throws Exception
    {
        LockManagerBean.oLog.debug("LockManagerBean.unlockForRequestor - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.USE_DATABASE_BEAN, PRSessionContext.UniqueIDAttribute.USE_UNIQUE_ID_BEAN, PRSessionContext.SaveAttribute.USE_DATABASE_BEAN);
        ThreadInEtier.set(mCtx);

    	int result = 0;
    	try
    	{
            // obtain a POJO
            LockManagerBILocal impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                result = impl.unlockForRequestor(  );

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        LockManagerBean.oLog.debug("LockManagerBean.unlockForRequestor - exit");

        return result;
    }

    /**
     * Release all system locks.
     */
    public void releaseSystemLocks() throws Exception
    {
        LockManagerBean.oLog.debug("LockManagerBean.releaseSystemLocks - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.USE_DATABASE_BEAN, PRSessionContext.UniqueIDAttribute.USE_UNIQUE_ID_BEAN, PRSessionContext.SaveAttribute.USE_DATABASE_BEAN);
        ThreadInEtier.set(mCtx);

    	try
    	{
            // obtain a POJO
            LockManagerBILocal impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                impl.releaseSystemLocks();

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        LockManagerBean.oLog.debug("LockManagerBean.releaseSystemLocks- exit");
    }

    /**
     * Release a lock.
     * @param aLockName
     * @param aInDifferentRequestor
     * @param aRemoveLock
     * @return boolean
     * @throws Exception
     */
    public boolean unlock(String aLockName, boolean aInDifferentRequestor, boolean aRemoveLock) throws Exception
    {
        LockManagerBean.oLog.debug("LockManagerBean.unlock - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.USE_DATABASE_BEAN, PRSessionContext.UniqueIDAttribute.USE_UNIQUE_ID_BEAN, PRSessionContext.SaveAttribute.USE_DATABASE_BEAN);
        ThreadInEtier.set(mCtx);

    	// False is returned both when the unlock fails and when no implementation could be
    	// located.
    	boolean result = false;
    	try
    	{
            // obtain a POJO
            LockManagerBILocal impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                result = impl.unlock( aLockName, aInDifferentRequestor, aRemoveLock);

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        LockManagerBean.oLog.debug("LockManagerBean.unlock - exit");

        return result;
    }

    /**
     * Test to see if lock is held by someone.
     * @param aLockName
     * @param aInfo
     * @return boolean
     * @throws Exception
     */
    public boolean isLocked(String aLockName, Map aInfo) throws Exception
    {
        LockManagerBean.oLog.debug("LockManagerBean.isLocked - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.USE_DATABASE_BEAN, PRSessionContext.UniqueIDAttribute.USE_UNIQUE_ID_BEAN, PRSessionContext.SaveAttribute.USE_DATABASE_BEAN);
        ThreadInEtier.set(mCtx);

    	// False here can also mean no implementation was found, not only that the lock is free.
    	boolean result = false;
    	try
    	{
            // obtain a POJO
            LockManagerBILocal impl = getPOJO();

            if (impl != null)
            {
                // delegate to the POJO
                result = impl.isLocked( aLockName, aInfo);

				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        LockManagerBean.oLog.debug("LockManagerBean.isLocked - exit");

        return result;

    }

	/**
	 * Get a LockManagerImpl POJO.
	 * @return A LockManager activated and ready for interaction.
	 */
	private LockManagerImpl getPOJO()
	{
		// return object, if any
		LockManagerImpl impl = null;

		// A missing implementation is logged as fatal but not thrown, so every business method
		// silently returns its default.
		impl = (LockManagerImpl)EtierEnvironmentImpl.getInstance().getPOJO("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.LockManagerImpl");

		if (impl == null)
		{
			oLog.fatal("Unable to locate implementation of LockManager EJB class");
		}

		return impl;
	}


	/**
	 * Release a LockManagerImpl POJO.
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
