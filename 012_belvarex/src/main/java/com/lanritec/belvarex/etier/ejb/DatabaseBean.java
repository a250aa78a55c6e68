package com.lanritec.belvarex.etier.ejb;

import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.etier.impl.DatabaseImpl;
import com.lanritec.belvarex.etier.interfaces.DatabaseBILocal;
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
	private static final LogHelper oLog = new LogHelper(DatabaseBean.databaseBeanClass == null ? (DatabaseBean.databaseBeanClass = loadClass("com.lanritec.belvarex.etier.ejb.DatabaseBean")) : DatabaseBean.databaseBeanClass);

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
    public void saveInOwnTransaction(ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity) throws DatabaseException
    {
        DatabaseBean.oLog.debug("DatabaseBean.saveInOwnTransaction - entry");

    	// set up to run this method with unique request scope
    	PRSessionContext oSavedSession = ThreadInEtier.getSession();

        // REQUIRES_NEW gives the save its own transaction, independent of any transaction the
        // caller holds, and this bean handles locking and the conclusion cache itself.
        mCtx.setAttributesForInvocation(PRSessionContext.TransactionAttribute.REQUIRES_NEW,
        								PRSessionContext.LockAttribute.DO_LOCKING_MYSELF,
										PRSessionContext.ConclusionCacheAttribute.DO_CONCLUSION_CACHE_MYSELF);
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
	 * Get a DatabaseImpl POJO.
	 * @return A Database activated and ready for interaction.
	 */
	private DatabaseImpl getPOJO()
	{
		// return object, if any
		DatabaseImpl impl = null;

		// The environment owns pooling of implementation objects; every object obtained here must
		// be handed back through releasePOJO.
		impl = (DatabaseImpl)EtierEnvironment.getInstance().getPOJO("com.lanritec.belvarex.etier.impl.DatabaseImpl");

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
		EtierEnvironment.getInstance().releasePOJO(aInstance);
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
