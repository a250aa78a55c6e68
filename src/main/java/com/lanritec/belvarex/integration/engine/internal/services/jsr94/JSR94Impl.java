/*
 * Runs JSR-94 rule administration and runtime requests, choosing the operation from an integer
 * transaction code in aInput[0] and reading that operation's arguments from fixed positions in the
 * rest of the array. Codes 0 and 1 register or deregister a rule execution set through a new
 * PRAdministratorImpl, and codes 2 and 3 create a session or list registrations through a new
 * PRRuntimeImpl. Codes 4 to 6 act on a session object the caller passes back in: release, reset or
 * execute rules. Checked failures are wrapped in ServiceException. A non-null result array goes
 * through ObjectArrayFactory.acquire, while codes 0, 1, 4 and 5 return null.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.pub.services.PRApplicationException;
import com.lanritec.belvarex.pub.services.ServiceException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.rules.InvalidRuleSessionException;
import javax.rules.ObjectFilter;
import javax.rules.RuleSession;
import javax.rules.StatefulRuleSession;
import javax.rules.StatelessRuleSession;
import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetDeregistrationException;
import javax.rules.admin.RuleExecutionSetRegisterException;

/**
 * 
 *  Implementation for JSR94 functionality
 * 
 */
public class JSR94Impl implements EngineServant
{
	public static final String	COPYRIGHT = "Copyright (c) 2006 Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: JSR94Impl.java,v 1.5 2006/06/06 20:49:35 jsmith Exp $");
    /**
     * The class literal is cached here so the logger below can be built once, when the class is
     * initialized.
     */
    static Class jsr94ImplClass;
    private static final LogHelper oLog = new LogHelper(jsr94ImplClass == null ? (jsr94ImplClass = classForName("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl")) : jsr94ImplClass);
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
         // Cases 0, 1, 4 and 5 never assign this, so the method returns null for them instead of
         // an array.
         Object[] results = null;
         // aInput[0] must be an Integer, or this cast throws, before any case runs; the meaning of
         // every later slot depends on this code.
         int transaction = ((Integer)aInput[0]).intValue();
         String aServiceURI = null;
         Map aServiceProperties = null;
         
         // Only codes 0 to 6 are handled; any other value reaches the default branch and throws
         // ServiceException.
         switch (transaction)
         {
         	case 0 :
         		if (oLog.isDebugEnabled()) oLog.debug("REGISTERRULEEXECUTIONSET transaction - Start");
                try {
                    // A new administrator is created for each call, so this servant keeps no state
                    // between transactions.
                    PRAdministratorImpl adminImpl = new PRAdministratorImpl();

                    // Argument layout: [1] String, [2] RuleExecutionSet, [3] Map, [4]
                    // StatelessRuleSession.
                    adminImpl.registerRuleExecutionSet(
                            (String) aInput[1], 
                            (RuleExecutionSet) aInput[2], 
                            (Map) aInput[3], 
                            (StatelessRuleSession) aInput[4]);                    
                } catch (RuleExecutionSetRegisterException ex) {
                    // Both checked failures are wrapped the same way, with the original exception
                    // kept as the cause.
                    throw new ServiceException("Failed to create new Service session", ex);
                } catch (RemoteException ex) {
                    throw new ServiceException("Failed to create new Service session", ex);
                }
                break;
            case 1 :
            	if (oLog.isDebugEnabled()) oLog.debug("DEREGISTERRULEEXECUTIONSET transaction - Start");
                try {
                    PRAdministratorImpl adminImpl = new PRAdministratorImpl();
                    // Argument layout: [1] String, [2] Map, [3] StatelessRuleSession, one slot
                    // shorter than registration because no RuleExecutionSet is passed.
                    adminImpl.deregisterRuleExecutionSet(
                            ( String) aInput[1], 
                            ( Map) aInput[2], 
                            ( StatelessRuleSession) aInput[3]);
                    
                } catch (RuleExecutionSetDeregistrationException ex) {
                    throw new ServiceException("Failed to create new Service session", ex);
                } catch (RemoteException ex) {
                    throw new ServiceException("Failed to create new Service session", ex);
                }
                break;
            case 2 :
            	if (oLog.isDebugEnabled()) oLog.debug("CREATERULESESSION transaction - Start");
                // Argument layout: [1] service URI, [2] optional properties Map, [3] Integer
                // session type.
                aServiceURI = (String)aInput[1];
                aServiceProperties = (Map) aInput[2];
                results = new Object[2];
                try {
                    PRRuntimeImpl runtime = new PRRuntimeImpl();
                    HashMap theProperties = new HashMap();

                    // ServiceType is set before putAll, so a ServiceType key in the caller's map
                    // replaces "JSR94"; with a null map the property stays "JSR94".
                    theProperties.put("ServiceType", "JSR94");
                    if (aServiceProperties != null) {
                        theProperties.putAll(aServiceProperties);
                    }
                    // session type 1 is stateless, anything else stateful
                    if (((Integer) aInput[3]).intValue() == 1) {
                        // The result holds two entries, [0] the new session and [1] the metadata
                        // of its rule execution set.
                        results[0] = runtime.createStatelessRuleSession(aServiceURI, theProperties);
                        results[1] = ((StatelessRuleSession)results[0]).getRuleExecutionSetMetadata();
                    } else {
                        results[0] = runtime.createStatefulRuleSession(aServiceURI, theProperties);
                        results[1] = ((StatefulRuleSession)results[0]).getRuleExecutionSetMetadata();
                    }
                } catch (PRServiceException ex) {
                    throw new ServiceException("Failed to create new Service session", ex);
                } catch (RemoteException ex) {
                    // RemoteException and InvalidRuleSessionException can come from creating the
                    // session or from reading its metadata.
                    throw new ServiceException("Failed to create rule execution set metadata", ex);
                } catch (InvalidRuleSessionException ex) {
                    throw new ServiceException("Failed to create rule execution set metadata", ex);
                }
                break;
            case 3 :
            	if (oLog.isDebugEnabled()) oLog.debug("GETREGISTRATIONS transaction - Start");
                // aInput[1] must be a Boolean; its value is passed unchanged to getRegistrations.
                boolean wel = ((Boolean) aInput[1]).booleanValue();
                
                PRRuntimeImpl runtime = new PRRuntimeImpl();
                
                results = new Object[1];
                
                try{
                    results[0] = runtime.getRegistrations(wel);
                }
                catch (Exception ex) {
                    throw new ServiceException("Failed to create new Service session", ex);
                }                
                break;
            case 4 :
            	if (oLog.isDebugEnabled()) oLog.debug("RELEASE transaction - Start");
                try {
                    // aInput[2] equal to 1 means aInput[1] is a PRStatelessSession; any other
                    // value casts it to PRStatefulSession, the same type convention as cases 2 and
                    // 6.
                    if (((Integer) aInput[2]).intValue() == 1) {
                        ((PRStatelessSession) aInput[1]).release();
                    } else {
                        ((PRStatefulSession) aInput[1]).release();
                    }
                } catch (InvalidRuleSessionException ex) {
                    throw new ServiceException("Error releaseing session", ex);
                }
                break;
            case 5 :
            	if (oLog.isDebugEnabled()) oLog.debug("RESET transaction - Start");
                try {
                    ((PRStatefulSession) aInput[1]).reset();
                } catch (InvalidRuleSessionException ex) {
                    throw new ServiceException("Error releaseing session", ex);
                }                
                break;
            case 6 :
            	{
                	if (oLog.isDebugEnabled())  oLog.debug("EXECUTERULES transaction - Start");
                	
                    results = null;
                    RuleSession rSession = null;
                    
                    try {
                        // aInput[1] is the session type (1 for stateless) and aInput[2] is the
                        // session.
                        if (((Integer) aInput[1]).intValue() == 1) {
                            results = new Object[1];
                            StatelessRuleSession session = (StatelessRuleSession) aInput[2];
                                             
                            // aInput[3] tells whether aInput[5] holds an ObjectFilter; aInput[4]
                            // is the List of input objects in both branches.
                            if (((Boolean)aInput[3]).booleanValue()) {
                                // Filter provided so included in call
                                results[0] = ((PRStatelessSession)session).executeRules((List) aInput[4], (ObjectFilter) aInput[5]);
                            } else {
                                results[0] = ((PRStatelessSession)session).executeRules((List) aInput[4]);
                            }
                        } else {
                            // The stateful result has three entries, one for each getObjects index
                            // 0, 1 and 2.
                            results = new Object[3];
                            // aInput[3] is a Map and aInput[4] and aInput[5] are Lists; the
                            // objects are refreshed before executeRules and read back after it
                            // returns, so the result reflects this run.
                            rSession = (PRStatefulSession)aInput[2];
                            
                            ((PRStatefulSession)rSession).refreshObjects(
                                    (Map) aInput[3],
                                    (List) aInput[4],
                                    (List) aInput[5]);
                            ((PRStatefulSession)rSession).executeRules();
                            results[0] = ((PRStatefulSession)rSession).getObjects(0);
                            results[1] = ((PRStatefulSession)rSession).getObjects(1);
                            results[2] = ((PRStatefulSession)rSession).getObjects(2);
                        }
                    } catch (InvalidRuleSessionException ex) {
                        throw new ServiceException("Failed to create rule execution set metadata", ex);
                    }                     
                }              
                break;
            // Unknown codes throw before the end-of-transaction log line and the result wrapping.
            default : throw new ServiceException("Unkown transaction sent ");                
        }
        
        // Logged only on normal completion; any thrown exception skips it.
        if(oLog.isDebugEnabled()) oLog.debug("Transaction - End");

        if(results != null)
            return ObjectArrayFactory.acquire(results);
        else
            return null;        
    }
    /**
     * ClassNotFoundException is turned into NoClassDefFoundError, an unchecked error, so the
     * static logger initializer can call this without a try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
