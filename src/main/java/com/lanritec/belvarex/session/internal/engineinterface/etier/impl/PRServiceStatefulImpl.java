/*
 * Drives the lifecycle of a stateful ServiceSessionImpl, choosing the step from a method name in
 * aInput[3]. "ejbCreate" builds a session from the URI in aInput[0] and the properties in
 * aInput[1] and returns it. "invokeService" sets the service method from aInput[0] on the session
 * in aInput[4] and executes rules on the list in aInput[2]. "ejbRemove" releases the session in
 * aInput[4]. The caller must keep the session returned by ejbCreate and pass it back in aInput[4]
 * for the later steps.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.pub.services.PRApplicationException;
import com.lanritec.belvarex.pub.services.ServiceException;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceSessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 *  Encapsulates a stateful service session.
 * 
 */
public class PRServiceStatefulImpl implements EngineServant
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: PRServiceStatefulImpl.java,v 1.6 2006/05/01 20:46:35 kbrown Exp $");
    final static long serialVersionUID = 1605070119251920000L;
    /**
     * Used to execute implementation specific commands
     * 
     * @param aInput an object array representing the input objects
     * @param aInfo an opaque Map containing information about this invocation, e.g. username
     * and password, used for authentication purposes.
     * @return an object array representing the result objects
     * @throws PRApplicationException on failure
     */ 
     public Object[] invoke(Object[] aInput, Map aInfo) throws PRApplicationException
     {
    	// Calling equals on the literals means a null or unknown name matches no branch, so
    	// results stays null and nothing is executed.
    	String method = (String)aInput[3];
    	Object results = null;
    	
    	if ("ejbCreate".equals(method)){
    		
    		 String aServiceURI = (String) aInput[0];
             Map aServiceProperties = (Map) aInput[1];
             HashMap theProperties = new HashMap();
             
             // ServiceType is set first, so a ServiceType key in the caller's properties replaces
             // "EJB".
             theProperties.put("ServiceType", "EJB");
            
             if (aServiceProperties != null) {
                 theProperties.putAll(aServiceProperties);
             }
            
             try {
                 // The third argument is true here, while the stateless servant passes false for
                 // its one-shot sessions.
                 results = new ServiceSessionImpl(aServiceURI, theProperties, true);
             } catch (PRServiceException ex) {
                 throw new ServiceException("Failed to create new Service session", ex);
             }
             
    	}else if ("invokeService".equals(method)){
    		
    		 String aServiceMethod = (String) aInput[0];
             ArrayList aInputObjects = (ArrayList) aInput[2];
             // When aInput[4] is null, no rules run and the call returns with a null result.
             ServiceSessionImpl session = (ServiceSessionImpl)aInput[4];

             if (session != null) 
             {
	             try {
	                 // The method name from aInput[0] is set on the session before each execution,
	                 // so each call carries its own method.
	                 session.setServiceMethod(aServiceMethod);
	                results = session.executeRules(aInputObjects);
	            } catch (PRServiceException ex) {
	                // A PRApplicationException cause is rethrown as it is; any other failure is
	                // wrapped in ServiceException.
	                Throwable cause = ex.getCausedByException();
	
	                // Application exceptions are passed through unchanged
	                if (cause instanceof PRApplicationException) {
	                    throw (PRApplicationException)cause;
	                }
	                throw new ServiceException("Caught service invocation exception", ex);
	            }
             }
    	}else if ("ejbRemove".equals(method)){
    		
             ServiceSessionImpl session = (ServiceSessionImpl)aInput[4];
             // Releasing is skipped when no session was passed in.
             if (session != null) {
                 try {
                     session.release();
                 } catch (PRServiceException ex) {
                     throw new ServiceException("Failed to release Service session", ex);
                 }
                 
             }  
    	}
    	
        // This is reached on every branch, including with a null result after ejbRemove, an
        // unknown name or a missing session.
        return ObjectArrayFactory.acquire(results);
        
    }

}
