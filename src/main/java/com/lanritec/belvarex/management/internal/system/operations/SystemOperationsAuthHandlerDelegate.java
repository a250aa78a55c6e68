/*
 * Answers privilege questions about a SystemOperation using the authorization of the thread
 * currently held in ThreadContainer. Each check returns false for a null operation and otherwise
 * hands the decision to the operation itself. The two privilege checks throw
 * SystemOperationsException when no thread is bound, while the upgrade check needs no thread.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public class SystemOperationsAuthHandlerDelegate 
{
	
	private static final String VERSION = ModuleVersion.register("$Id: SystemOperationsAuthorizationHandler.java 207481 2016-08-09 17:53:20Z JaneDoe $");

    final static LogHelper O_LOG = new LogHelper(SystemOperationsAuthHandlerDelegate.class);
    
    private static SystemOperationsAuthHandlerDelegate authHandler;
    
    private SystemOperationsAuthHandlerDelegate(){}
    /**
     * The single instance is created on the first call and returned on every later call.
     */
    public static SystemOperationsAuthHandlerDelegate getInstance()
    {
    	if(authHandler == null)
    	{
    		authHandler = new SystemOperationsAuthHandlerDelegate();
    	}
    	return authHandler;
    }

	public boolean haveClusterAccess(final SystemOperation operationName)
	{
		if(operationName == null)
		{
			return false;
		}
		// Cluster-wide privilege is a separate check from haveAccess, though both receive the same
		// authorization from the current thread.
		return operationName.checkClusterPrivilege(getAuthorization());
		
	}
	public boolean haveAccess(final SystemOperation operationName)
	{
		if(operationName == null)
		{
			return false;
		}
		return operationName.checkPrivilege(getAuthorization());
	}
	
	/**
	 * Throws rather than returning null when ThreadContainer has no thread, so callers never run a
	 * privilege check without a thread; the thread's authorization is passed on as it is.
	 */
	private PRAuthorization getAuthorization()
    {
        final PRThread thread = ThreadContainer.get();
        
        PRAuthorization auth = null;
        if(thread == null)
        {
            final String errorMessage = "Unable to get thread from container";
            O_LOG.error(errorMessage);
            throw new SystemOperationsException(errorMessage);
        }
        auth = thread.getAuthorization();
        
        return auth;
    }
	
	/**
	 * Reads a flag from the operation alone, with no authorization lookup, so it works even when
	 * no thread is bound.
	 */
	public boolean isUnAuthorizedDuringUpgrade(SystemOperation operationName)
    {
        if(operationName == null)
        {
            return false;
        }
        return operationName.isUnAuthorizedDuringUpgrade();
    }
}
