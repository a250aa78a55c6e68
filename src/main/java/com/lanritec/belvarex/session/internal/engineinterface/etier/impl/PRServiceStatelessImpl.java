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
 *  Executes a service call in a new stateless service session.
 * 
 */
public class PRServiceStatelessImpl implements EngineServant
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: PRServiceStatelessImpl.java,v 1.6 2006/05/01 20:46:35 kbrown Exp $");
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
          // Each call builds a new session from slots 0 to 2: URI, optional properties and input
          // objects. Unlike the stateful servant, the session is not kept or released here.
          String aServiceURI = (String) aInput[0];
          Map aServiceProperties = (Map) aInput[1];
          ArrayList aInputObjects = (ArrayList) aInput[2];
          ArrayList results = null;
          
          ServiceSessionImpl session = null;
         
          HashMap Properties= new HashMap();
          
          try {
              // Set before putAll, so a caller-supplied ServiceType overrides "EJB".
              Properties.put("ServiceType", "EJB");
              if (aServiceProperties != null) {
                  Properties.putAll(aServiceProperties);
              }
              session = new ServiceSessionImpl(aServiceURI,Properties, false);
          } catch (PRServiceException ex) {
              throw new ServiceException("Failed to create new Service session", ex);
          }
          
          try {
             results = session.executeRules(aInputObjects);
         } catch (PRServiceException ex) {
             // The cause is checked so that application exceptions reach the client with their own
             // type; other failures become ServiceException.
             Throwable cause = ex.getCausedByException();

             // Application exceptions are passed through unchanged
             if (cause instanceof PRApplicationException) {
                 throw (PRApplicationException)cause;
             }
             throw new ServiceException("Caught service invocation exception", ex);
         }
         
         return ObjectArrayFactory.acquire(results);    	
    }
}
