package com.lanritec.belvarex.session.internal.engineinterface.etier.ejb;

import com.lanritec.belvarex.session.internal.engineinterface.etier.context.EtierEnvironmentImpl;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.DatabaseImpl;
import com.lanritec.belvarex.internal.etier.interfaces.DatabaseBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

/**
 * EJBean implementation of Database.
 */
public class DatabaseBean extends GenericSessionBeanBase implements DatabaseBILocal
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DatabaseBean.java,v 1.4 2006/04/26 21:10:56 devuser Exp $");

    static final long serialVersionUID = 1605070119251920000L;

	/**
	 * Log module for this class.
	 */
	private static final LogHelper oLog = new LogHelper(DatabaseBean.databaseBeanClass == null ? (DatabaseBean.databaseBeanClass = loadClass("com.lanritec.belvarex.session.internal.engineinterface.etier.ejb.DatabaseBean")) : DatabaseBean.databaseBeanClass);

	/**
	 * Cached class object used for the log module.
	 */
	static Class databaseBeanClass;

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
     * Save the content of a clipboard page in its own transaction.
     */
    public void saveInOwnTransaction(Object aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity) throws Exception
    {
        DatabaseBean.oLog.debug("DatabaseBean.saveInOwnTransaction - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        // REQUIRES_NEW gives the save its own transaction, independent of any transaction the
        // caller holds, and this bean handles locking, saving and unique IDs itself.
        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.DO_SAVE_MYSELF, PRSessionContext.UniqueIDAttribute.DO_UNIQUE_ID_MYSELF, PRSessionContext.SaveAttribute.DO_SAVE_MYSELF);
        // The caller's session is saved before this call replaces it, so the finally block can put
        // it back even when the save throws.
        ThreadInEtier.set(mCtx);

    	try
    	{
            // obtain a POJO
            DatabaseBILocal impl = getPOJO();
            
            // A null implementation was already logged as fatal by getPOJO; the method then
            // returns normally without saving anything.
            if (impl != null)
            {
                // delegate to the POJO
                impl.saveInOwnTransaction( aInstancePage, aOnlyIfNew, aCheckSecurity );
                
				// release the POJO if no exception was thrown
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		// restore previous calling context
    		ThreadInEtier.set(oSavedSession);
    	}

        DatabaseBean.oLog.debug("DatabaseBean.saveInOwnTransaction - exit");
    }

    /**
     * A unique ID for a data object, drawn in a transaction of its own.
     */
    public String getDataUniqueID(Object aParent, Object aDataPageClass, Object aDataObj) throws DatabaseException
    {
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();
        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.DO_SAVE_MYSELF, PRSessionContext.UniqueIDAttribute.DO_UNIQUE_ID_MYSELF, PRSessionContext.SaveAttribute.DO_SAVE_MYSELF);
        ThreadInEtier.set(mCtx);

        String id = null;
    	try
    	{
            DatabaseImpl impl = getPOJO();
            if (impl != null)
            {
                id = impl.getDataUniqueID(aParent, aDataPageClass, aDataObj);
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		ThreadInEtier.set(oSavedSession);
    	}
        return id;
    }

    /**
     * Saves a modified object in a transaction of its own.
     */
    public Object save(Object aParam)
    {
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();
        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.SaveInOwnTransactionAttribute.DO_SAVE_MYSELF, PRSessionContext.UniqueIDAttribute.DO_UNIQUE_ID_MYSELF, PRSessionContext.SaveAttribute.DO_SAVE_MYSELF);
        ThreadInEtier.set(mCtx);

        Object result = null;
    	try
    	{
            DatabaseImpl impl = getPOJO();
            if (impl != null)
            {
                result = impl.save(aParam);
				releasePOJO(impl);
            }
        }
    	finally
    	{
    		ThreadInEtier.set(oSavedSession);
    	}
        return result;
    }

	/**
	 * Get a DatabaseImpl POJO.
	 * @return A Database activated and ready for interaction.
	 */
	private DatabaseImpl getPOJO()
	{
		// return object, if any
		DatabaseImpl impl = null;

		// The environment owns pooling of implementation objects; every object obtained here must
		// be handed back through releasePOJO.
		impl = (DatabaseImpl)EtierEnvironmentImpl.getInstance().getPOJO("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.DatabaseImpl");

		if (impl == null)
		{
			oLog.fatal("Unable to locate implementation of Database EJB class");
		}

		return impl;
	}


	/**
	 * Release a DatabaseImpl POJO.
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
