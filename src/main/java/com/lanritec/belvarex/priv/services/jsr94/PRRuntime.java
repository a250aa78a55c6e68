package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.internal.etier.interfaces.EngineBI;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.rules.ConfigurationException;
import javax.rules.RuleExecutionSetNotFoundException;
import javax.rules.RuleRuntime;
import javax.rules.RuleSession;
import javax.rules.RuleSessionCreateException;
import javax.rules.RuleSessionTypeUnsupportedException;
import javax.rules.StatefulRuleSession;
import javax.rules.StatelessRuleSession;

/**
 * JSR-94 RuleRuntime backed by the Pega engine. Every request goes through invokeEngine with an
 * Object array whose first element is an integer request code, and results come back as
 * resultObject[0], itself an Object array of values.
 */
public class PRRuntime implements RuleRuntime
{
    /** Pega Copyright */
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Pegasystems Inc.";

    /** Pega Revision and History */
    public static final String VERSION =
        ModuleVersion.register("$Id: PRRuntime.java 0 2019-10-10 14:59:50Z - $");

    static final long serialVersionUID = 1605070119251920000L;

    private final static LogHelper oLog = new LogHelper(PRRuntime.class);


    // ==================================================================
    // DEFINE MEMBER VARIABLES
    // ==================================================================
    /**
     * Reference to the Pega Engine
     */
    static EngineBI prEngine = null;

    /**
     * Reference to the Pega Inner Engine
     */
    Object engineDelegateHolder = null;

    /**
     * Member variable to store the PRRuleSession
     */
    RuleSession mRuleSession = null;

    // ==================================================================
    // END OF MEMBER VARIABLE DEFINITIONS
    // ==================================================================

// ==================================================================
// METHOD PRRuntime()
// ==================================================================
/**
 * Constructor for PRRuntime
 */
protected PRRuntime() throws ConfigurationException
{

    // This assigns the shared static engine reference, so constructing any PRRuntime starts the
    // engine for all instances and for the session classes that call getEngine.
    prEngine = PRRuntime.getEngine();

}   // END PRRuntime()

    /**
     * Static method that returns the Engine. If the engine hasn't been initialized yet, it will
     * initialize it at this point.
     * 
     * @return the engine reference.
     */
    public static EngineBI getEngine() throws ConfigurationException
    {
        // This check is not synchronized; two threads can both see null and both call startEngine.
        // startEngine is synchronized, so they run one after the other, not at the same time.
        if (prEngine == null)
        {
            // startEngine may return null when no engine delegate is found, so the field stays
            // null and the next call tries startup again.
            prEngine = startEngine();
        }

        return prEngine;
    }

/**
 * Creates the RuntimeSession
 * 
 * @param aURI of the ruleSet for which retrieval is requested
 * @param aMapProperties optional properties for session
 * @param aRuleSessionType STATELESS or STATEFUL
 * @return ruleSession created.
 * @exception javax.rules.RuleSessionTypeUnsupportedException
 * @exception javax.rules.RuleSessionCreateException
 * @exception javax.rules.RuleExecutionSetNotFoundException
 */
public RuleSession createRuleSession(
    String aURI,
    Map aMapProperties,
    int aRuleSessionType)
throws
    javax.rules.RuleSessionTypeUnsupportedException,
    javax.rules.RuleSessionCreateException,
    javax.rules.RuleExecutionSetNotFoundException
{
    if (oLog.isDebugEnabled())
    {
        oLog.debug("createRuleSession() - Start");
    }
    // A null property map is replaced by an empty one, so the engine request never carries null in
    // slot 2.
    if (aMapProperties == null)
    {
        oLog.warn("createRuleSession() - MapProperties Null");
        aMapProperties = new HashMap();
    }
    Object lRuleSession = null;

    try {
        if (aRuleSessionType == RuleRuntime.STATELESS_SESSION_TYPE)
        {
            // returns PRStatelessRuleSession if creation was successful.
            
            lRuleSession = this.createStatelessRuleSession(aURI, aMapProperties);  

        }
        else if (aRuleSessionType == RuleRuntime.STATEFUL_SESSION_TYPE)
        {
            // returns PRStatefulRuleSession if creation was successful.
            
            lRuleSession = this.createStatefulRuleSession(aURI, aMapProperties);

        }
        else
        {
           oLog.error("createRuleSession() - Invalid ruleSessionType: " + aRuleSessionType);
           // Only the two JSR-94 session type constants are accepted; any other value fails here
           // before the engine is contacted.
           throw new RuleSessionTypeUnsupportedException(
                "Invalid ruleSessionType:"+aRuleSessionType);

        }
        // A null session here means the engine call returned no result array, which the create
        // helpers pass back as null. It is reported as a missing execution set, not as a creation
        // failure.
        if (lRuleSession == null)
        {
        	oLog.error("createRuleSession() - ruleSession object Null");
        	throw new RuleExecutionSetNotFoundException(
                    "Could not create ruleSession for uri: "+aURI);
        }
    }
    catch(PRServiceException exp)
        {
            // Catch the exception but throw it further up the chain.
            oLog.error("createRuleSession() - exception thrown from ServiceInterface Layer", exp);
            // Only PRServiceException is converted to RuleSessionCreateException. The exceptions
            // thrown inside this try pass through unchanged because they are declared
            // RuleException subtypes.
            throw new RuleSessionCreateException(
                " Exception thrown from Service Interface Layer when creating a rule session to : "+aURI +  exp.toString());
        }
       
    if (oLog.isDebugEnabled())
    {
        oLog.debug("createRuleSession() - End");
    }
    return (RuleSession)lRuleSession;

}   //  END createRuleSession()


// ==================================================================
// METHOD getRegistrations()
// ==================================================================
/**
 * Returns a list of the input strings corresponding uri's
 * if that uri has an executionSet associated with it.
 * 
 * @return List of all uri's with their registered executionSets
 * @exception RemoteException
 */
public List getRegistrations()
throws RemoteException
{
    // The public form always requests unqualified URIs.
    return getRegistrations(false);

} //  END getRegistrations()


// ==================================================================
// METHOD getRegistrations(boolean returnQualifiedAltURI)
// ==================================================================
/**
 * Returns a list of the input strings corresponding uri's
 * if that uri has an executionSet associated with it.
 * 
 * @param returnQualifiedAltURI flag passed through to the engine request
 * @return List of all uri's with their registered executionSets
 * @exception RemoteException
 */
protected List getRegistrations(boolean returnQualifiedAltURI)
throws RemoteException
{
    if (oLog.isDebugEnabled())
    {
        oLog.debug("getRegistrations() - Start");
    }
    
    // Form parameters to pass through to the engine for invoking
    // the Implementation class: the request code and the flag.
    Object requestList[] = ObjectArrayFactory.acquire(2) ;
    // Request code 3 selects the registrations query in the engine implementation class; slot 1
    // carries the qualified-URI flag.
    requestList[0]       = IntegerPool.get(3);
    requestList[1]       = new Boolean(returnQualifiedAltURI);

    Object resultObject[] = null;
    List result = null;
    try
    {
        resultObject = getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
    }
    catch (ConfigurationException ce)
    {
        // Engine startup and invocation failures both become RemoteException, so callers see a
        // single checked type. The cause appears only as text in the message.
        throw new RemoteException("Error starting engine " + ce);
    }
    catch (Exception e)
    {
        throw new RemoteException("Exception in invokeEngine " + e);
    }

    if (resultObject != null)
    {
        // The list is the first value of the first result element. When the engine returns null,
        // the method returns null rather than an empty list.
        result = (List)((Object[])resultObject[0])[0];
    }
    // Both arrays go back to the pool on the success path only. If invokeEngine throws,
    // requestList is not released.
    ObjectArrayFactory.release(resultObject);
    ObjectArrayFactory.release(requestList);
    if (oLog.isDebugEnabled())
    {
        oLog.debug("getRegistrations() - End");
    }
    return result;

} //  END getRegistrations(boolean returnQualifiedAltURI)


// ==================================================================
// METHOD createStatelessRuleSession(String aUri, Map aMapProperties)
// ==================================================================
/**
 * Creates the StatelessRuleSession (implements Rulesession)
 * Internally calls the service interface method that creates
 * the new session. this is a private method.
 * It is called from the public createRuleSession() in PRRuntime
 * 
 * @param aUri of the ruleSet
 * @param aMapProperties Map optional map for properties
 * @return ruleSession Object
 * @exception PRServiceException
 */
private StatelessRuleSession createStatelessRuleSession(
    String aUri,
    Map aMapProperties)
throws PRServiceException
{
    if (oLog.isDebugEnabled())
    {
        oLog.debug("createStatelessRuleSession() - Start");
    }
    PRStatelessRuleSession returnRuleSession = null;
    
    // Form parameters needed for executing the request
    Object requestList[] = ObjectArrayFactory.acquire(4);
    // Request code 2 creates a session; slot 3 tells the engine which session type to build.
    requestList[0]       = IntegerPool.get(2);
    requestList[1]       = aUri;
    requestList[2]       = aMapProperties;
    requestList[3]       = IntegerPool.get(RuleRuntime.STATELESS_SESSION_TYPE);
    
    Object resultObject[]= null;

    try {
        // invoke the interface and get back the results
        resultObject  = getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
    }
    catch (ConfigurationException ce)
    {
       throw new PRServiceException("Error starting engine " + ce);
    } 
    catch (Exception e) 
    {
        throw new PRServiceException("Exception in invokeEngine " + e);
    } 
    
    // if there is a valid resultObject form an PRStatlessRuleSession  object out of it and return
    if (resultObject != null)
    {
        // Result element 0 holds the engine-side session object, and element 1 holds its execution
        // set metadata.
        returnRuleSession =
            new PRStatelessRuleSession(
                ((Object[])resultObject[0])[0],
                (PRExecutionSetMetadata)((Object[])resultObject[0])[1]
                );
    }
    
    ObjectArrayFactory.release(resultObject);
    ObjectArrayFactory.release(requestList);
    
    if (oLog.isDebugEnabled())
    {
        oLog.debug("createStatelessRuleSession() - End");
    }
    
    return (StatelessRuleSession)returnRuleSession;

}   //  END createStatelessRuleSession(String aUri, Map aMapProperties)


// ==================================================================
// METHOD createStatefulRuleSession()
// ==================================================================
/**
 * Creates the StatefulRuleSession (implements Rulesession)
 * Internally calls the service interface method that creates
 * the new session. this is a private method.
 * It is called from the public createRuleSession() in PRRuntime
 * 
 * @param aUri of the ruleSet
 * @param aMapProperties Map optional map for properties
 * @return ruleSession Object
 * @exception PRServiceException
 */
private StatefulRuleSession createStatefulRuleSession(String aUri, Map aMapProperties)
throws PRServiceException
{
    PRStatefulRuleSession returnRuleSession = null;
    
    // Form parameters for the request to be executed
    Object requestList[] = ObjectArrayFactory.acquire(4);
    // This is the same create request as the stateless path; only the session type in slot 3
    // differs.
    requestList[0]       = IntegerPool.get(2);
    requestList[1]       = aUri;
    requestList[2]       = aMapProperties;
    requestList[3]       = IntegerPool.get(RuleRuntime.STATEFUL_SESSION_TYPE);
    
    // Invoke the request!
    Object resultObject[] = null;

    try {
        resultObject = getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
    }
    catch (ConfigurationException ce)
    {
        throw new PRServiceException("Error starting engine " + ce);
    }
    catch (Exception e)
    {
        throw new PRServiceException("Exception in invokeEngine " + e);
    }
    
    // If there was a result returned, construct back a PRStatefulRuleSession object
    // with the information received back from call.
   if (resultObject != null)
   {
       // The result layout matches the stateless case: the engine session object, then the
       // metadata.
       returnRuleSession =
            new PRStatefulRuleSession(
                ((Object[])resultObject[0])[0],
                (PRExecutionSetMetadata)((Object[])resultObject[0])[1]
                );
   }
    ObjectArrayFactory.release(resultObject);
    ObjectArrayFactory.release(requestList);
    return (StatefulRuleSession)returnRuleSession;

}   //  END createStatefulRuleSession()
    /**
     * Locates and starts the Pega Engine
     * 
     * @return EngineBILocal, or null if no implementation was found
     * @throws ConfigurationException
     */
    private static synchronized EngineBILocal startEngine() throws ConfigurationException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("startEngine() - start");
        }
        
        EmbeddedEnvironment embenv = EmbeddedEnvironment.getInstance ();
        // Discovery must run before getDelegate, so the "Engine" delegate can be found.
        embenv.runDiscovery();

        EngineBILocal engineImpl = null;
        Object engineDelegate = null;

        try
        {
            // The flag is set to "true" before the lookup and set back to "false" on every failure
            // path below.
            embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "true");
            engineDelegate = embenv.getDelegate("Engine");
            
            // Any delegate that is not an EngineBILocal is treated as absent. The method then
            // returns null instead of throwing.
            if(engineDelegate!=null && EngineBILocal.class.isAssignableFrom(engineDelegate.getClass()))
            {
                engineImpl = (EngineBILocal)engineDelegate;
                engineImpl.doStartup(null);

            }
            else
            {
                embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Unable to locate implementation of BelvaRex Engine class");
                }
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("BelvaRex Engine initialization is complete.");
                }
            }
        }
        catch (Exception e)
        {
            embenv.setEnvironmentObject("com.lanritec.embedded.is_etier_usable", "false");
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Exception during startup processing");
            }
            // Startup exceptions are wrapped as ConfigurationException. Callers in this package
            // convert that type into their own exception types.
            throw new ConfigurationException("Exception during startup processing", e);
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("startEngine() - End");
        }

        return engineImpl;
    }

}   //  END class PRRuntime
