package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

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
 * BelvaRex implementation of the JSR-94 RuleRunTime interface.
 */

public class PRRuntime implements RuleRuntime {

	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Corp.";

	public static final String VERSION =
		ModuleVersion.register("$Id: PRRuntime.java,v 1.3 2006/10/25 17:32:09 devthree Exp $");

	static final long serialVersionUID = 1605070119251920000L;

	private static final LogHelper oLog = new LogHelper(PRRuntime.class);

	/**
	 * Shared by every instance and set lazily by getEngine. There is no synchronisation, so two
	 * threads racing on first use can each call startEngine.
	 */
	static com.lanritec.belvarex.etier.interfaces.EngineBI prEngine = null;
	Object engineDelegateHolder = null;
	RuleSession mRuleSession = null;

	/**
	 * Creates the runtime, starting the BelvaRex engine if it is not yet running.
	 * 
	 * @exception javax.rules.ConfigurationException
	 */
	protected PRRuntime() throws ConfigurationException {
		// Starting or reusing the engine here means a failed start surfaces as
		// ConfigurationException at construction, not on the first session request.
		prEngine = getEngine();
	}

	/**
	 * Returns the cached engine or starts it once. If startEngine returns null because no usable
	 * delegate was found, the field stays null and the next call tries again.
	 */
	public static com.lanritec.belvarex.etier.interfaces.EngineBI getEngine()
		throws javax.rules.ConfigurationException {
		if (prEngine == null) {
			prEngine = startEngine();
		}
		return prEngine;

	}

	/**
	 * @see javax.rules.RuleRuntime#createRuleSession(String, Map, int)
	 */
	public RuleSession createRuleSession(
		String aURI,
		java.util.Map aMapProperties,
		int aRuleSessionType)
		throws
			RuleSessionTypeUnsupportedException,
			RuleSessionCreateException,
			RuleExecutionSetNotFoundException {

		if (oLog.isDebugEnabled())
			oLog.debug("createRuleSession() - Start");

		// A null property map is replaced by an empty one, so the request arrays sent to the
		// engine never carry null in slot 2.
		if (aMapProperties == null) {
			oLog.warn("createRuleSession() - MapProperties Null");
			aMapProperties = new HashMap();
		}

		RuleSession ruleSession = null;
		try {
			if (aRuleSessionType == RuleRuntime.STATELESS_SESSION_TYPE) {
				ruleSession = createStatelessRuleSession(aURI, aMapProperties);
			}
			else if (aRuleSessionType == RuleRuntime.STATEFUL_SESSION_TYPE) {
				ruleSession = createStatefulRuleSession(aURI, aMapProperties);
			}
			else {
				oLog.error(
					"createRuleSession() - Invalid ruleSessionType: "
						+ aRuleSessionType);

				throw new RuleSessionTypeUnsupportedException(
					"Invalid ruleSessionType:" + aRuleSessionType);
			}

			// Both create methods return null when the engine sends back no result; that case is
			// reported as the execution set not being found.
			if (ruleSession == null) {
				oLog.error("createRuleSession() - ruleSession object Null");
				throw new RuleExecutionSetNotFoundException(
					"Could not create ruleSession for uri: " + aURI);
			}

		}
		catch (PRServiceException exp) {
			oLog.error(
				"createRuleSession() - exception thrown from ServiceInterface Layer",
				exp);
			throw new RuleSessionCreateException(
				" Exception thrown from Service Interface Layer when creating a rule session to : "
					+ aURI
					+ exp.toString());
		}

		if (oLog.isDebugEnabled())
			oLog.debug("createRuleSession() - End");

		return ruleSession;
	}

	/**
	 * @see javax.rules.RuleRuntime#getRegistrations()
	 */
	public List getRegistrations() throws java.rmi.RemoteException {
		return getRegistrations(false);
	}

	/**
	 * Asks the engine for the list of registered rule execution sets.
	 */
	protected List getRegistrations(boolean returnQualifiedAltURI)
		throws java.rmi.RemoteException {
		if (oLog.isDebugEnabled())
			oLog.debug("getRegistrations() - Start");

		Object[] requestList = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(2);
		com.lanritec.belvarex.etier.interfaces.EngineBI engine;  
		// Request code 3 selects the registration listing in JSR94Impl, while 2 selects session
		// creation. The flag in slot 1 asks for qualified alternate URIs.
		requestList[0] = com.lanritec.belvarex.priv.util.IntegerPool.get(3);
		requestList[1] = new Boolean(returnQualifiedAltURI);
		Object[] resultObject = null;
		List result = null;

		try {
		    engine = getEngine(); 
		    resultObject = engine.invokeEngine("com.lanritec.belvarex.etier.impl.JSR94Impl", requestList);	    
		}
		catch (ConfigurationException e) {
			throw new RemoteException("Error starting engine " + e);
		}
		catch (Exception e) {
			throw new RemoteException("Exception in invokeEngine " + e);
		}
		if ( resultObject != null ) {
		        result = (List)((Object[])resultObject[0])[0] ;		
		}
		// Both pooled arrays are released on the success path only; if invokeEngine throws,
		// requestList is never returned to the pool.
		com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(resultObject);
		com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(requestList);	 
		

		if (oLog.isDebugEnabled())
			oLog.debug("getRegistrations() - End");	
			

		return result;
	}

	/**
	* Creates an instance of a StatelessRuleSession.
	*
	* @param aURI PegaURI of the ruleset intended for execution.
	* @param aMapProperties name-value pairs which can be use to specify additional BelvaRex parameters if the engine needs to run
	* @exception PRServiceException if a problem occurs while attempting to create this stateless rule session ex: can't find rule URI,
	* can't build engine, Invalid param, etc
	*/

	private StatelessRuleSession createStatelessRuleSession(
		String aURI,
		Map aMapProperties)
		throws PRServiceException {

		if (oLog.isDebugEnabled())
			oLog.debug("createStatelessRuleSession() - Start");

		// The request layout is: code 2, then URI, property map and session type. The stateful
		// variant uses the same layout, and only slot 3 differs.
		Object[] requestList = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(4);
		com.lanritec.belvarex.etier.interfaces.EngineBI engine;
		requestList[0] = com.lanritec.belvarex.priv.util.IntegerPool.get(2);
		requestList[1] = aURI;
		requestList[2] = aMapProperties;
		requestList[3] = com.lanritec.belvarex.priv.util.IntegerPool.get(javax.rules.RuleRuntime.STATELESS_SESSION_TYPE);

		Object[] resultObject = null;

		try {
			engine = getEngine();
			resultObject =
				engine.invokeEngine(
					"com.lanritec.belvarex.etier.impl.JSR94Impl",
					requestList);
			}
		catch (ConfigurationException e) {
			throw new PRServiceException(
				"Error starting engine " + e);
		}
		catch (Exception e) {
			throw new PRServiceException("Exception in invokeEngine " + e);
		}
		mRuleSession = null;
		if (resultObject != null) {
			// Slot 0 of the inner result array is the engine-side session handle and slot 1 is its
			// PRExecutionSetMetadata. The session is also kept in mRuleSession, so the field holds
			// the session from this runtime's last request, or null if that request returned nothing.
			mRuleSession =
				new PRStatelessRuleSession(
					((Object[]) resultObject[0])[0],
					(PRExecutionSetMetadata) ((Object[]) resultObject[0])[1]);
		}
		com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(resultObject);
		com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(requestList);

		if (oLog.isDebugEnabled())
			oLog.debug("createStatelessRuleSession() - End");

		// Should confirm it is still a stateless session only--Could be something weird
		// where result[0] is something other than what the requested PRStatelesssesion was.

		return (StatelessRuleSession) mRuleSession;
	}

	/**
	* Creates an instance of a StatefulRuleSession.
	*
	* @param aURI PegaURI of the ruleset intended for binding inside of the session.
	* @param aMapProperties name-value pairs which can be use to specify additional BelvaRex session parameters.
	* @exception PRServiceException if a problem occurs while attempting to create this stateful rule session ex: can't find rule URI,
	* can't build engine, Invalid param, etc
	*/

	private StatefulRuleSession createStatefulRuleSession(
		String aURI,
		Map aMapProperties)
		throws PRServiceException {

		// This matches the stateless request except that slot 3 carries STATEFUL_SESSION_TYPE.
		Object[] requestList = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(4);
		com.lanritec.belvarex.etier.interfaces.EngineBI engine;
		requestList[0] = com.lanritec.belvarex.priv.util.IntegerPool.get(2);
		requestList[1] = aURI;
		requestList[2] = aMapProperties;
		requestList[3] = com.lanritec.belvarex.priv.util.IntegerPool.get(javax.rules.RuleRuntime.STATEFUL_SESSION_TYPE);

		Object[] resultObject = null;

		try {
			engine = getEngine();
			resultObject =
				engine.invokeEngine(
					"com.lanritec.belvarex.etier.impl.JSR94Impl",
					requestList);
		}
		catch (ConfigurationException e) {
			throw new PRServiceException(
				"Error starting engine " + e);
		}
		catch (Exception e) {
			throw new PRServiceException("Exception in invokeEngine " + e);
		}
		mRuleSession = null;
		if (resultObject != null) {
			// As in the stateless case, the cast to PRExecutionSetMetadata assumes the engine put
			// the metadata in slot 1.
			mRuleSession =
				new PRStatefulRuleSession(
					((Object[]) resultObject[0])[0],
					(PRExecutionSetMetadata) ((Object[]) resultObject[0])[1]);
		}
		com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(resultObject);
		com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(requestList);	 

		// Should confirm it is still a stateful session only--Could be something weird
		// where result[0] is something other than what the requested PRStatefulRuleSession was.

		return (StatefulRuleSession) mRuleSession;
	}

	private static com.lanritec.belvarex.etier.interfaces.EngineBILocal startEngine() throws ConfigurationException {

		if (oLog.isDebugEnabled())
			oLog.debug("startEngine() - start");

		com.lanritec.belvarex.priv.context.web.WebEnvironment wenv = com.lanritec.belvarex.priv.context.web.WebEnvironment.getInstance(); 

		boolean continueInit = true;
		   com.lanritec.belvarex.etier.interfaces.EngineBILocal engineImpl = null;
		   java.util.HashMap infoFromEtier = null;
		   String webMajorVersion = com.lanritec.belvarex.pub.util.BuildInfo.getMajorVersion();
		   String webMinorVersion = com.lanritec.belvarex.pub.util.BuildInfo.getMinorVersion();
		   String webBuildName = com.lanritec.belvarex.pub.util.BuildInfo.getBuildName();
		   
		Object engineDelegate = null;  
		try {
			// The tier is marked usable before probing and flipped to false on each failure path
			// below, so the flag ends false unless every check passes.
			wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "true");
			engineDelegate = wenv.getDelegate("Engine");
			// The delegate must implement EngineBILocal. Otherwise startup is skipped and null is
			// returned without an exception.
			if ( engineDelegate == null || !EngineBILocal.class.isAssignableFrom(engineDelegate.getClass())) {
			   continueInit = false;
			   wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
			   if ( oLog.isDebugEnabled() ) {
			       oLog.debug("Unable to locate implementation of BelvaRex Engine class");
			   }		    
			}
			else {
				engineImpl = (com.lanritec.belvarex.etier.interfaces.EngineBILocal) engineDelegate;
			    infoFromEtier = engineImpl.doStartup(null);
			}

			if ( continueInit ) {
				if ( infoFromEtier == null ) {
					wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
					if ( oLog.isDebugEnabled() ) {
						oLog.debug("Enterprise tier failed to return status information, BelvaRex not available");
					}
				}
				else {
			       wenv.setEnvironmentObject("com.lanritec.web.etier_init_info", infoFromEtier);
			       String etierStatus = (String) infoFromEtier.get("com.lanritec.base.init.etier_init_status");
			       // A failed init status or a major or minor version mismatch only sets the flag.
			       // The engine is still returned and cached by getEngine.
			       if ( !"success".equals(etierStatus) ) {
					wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
					if ( oLog.isDebugEnabled() ) {
					       oLog.debug("Enterprise tier failed to initialize properly, BelvaRex not available");
					}			       	
			       }
			       if ( !webMajorVersion.equals(infoFromEtier.get("com.lanritec.base.init.etier_major_version")) ) {
					wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
					if ( oLog.isDebugEnabled() ) {
					       oLog.debug("Incompatible code versions between Enterprise and Web tiers");
					}			       	
			       }
			       else if ( !webMinorVersion.equals(infoFromEtier.get("com.lanritec.base.init.etier_minor_version")) ) {
					wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
					if ( oLog.isDebugEnabled() ) {
					       oLog.debug("Incompatible code versions between Enterprise and Web tiers");
					    }			       	
				   }
			       else if ( !webBuildName.equals(infoFromEtier.get("com.lanritec.base.init.etier_build_name")) ) {
					if ( oLog.isDebugEnabled() ) {
					       oLog.debug("Warning: Enterprise tier is running build " + infoFromEtier.get("com.lanritec.base.init.etier_build_name") +
					    		   " and Web tier is running build " + webBuildName );
					}			       	
				}
				}
			}
			if ( oLog.isDebugEnabled() ) {
			       oLog.debug("BelvaRex Engine initialization is complete.");
			    }			       	


		}
		catch (Exception e) {
			// Any exception during probing or doStartup marks the tier unusable and is rethrown as
			// ConfigurationException with the cause attached.
			wenv.setEnvironmentObject("com.lanritec.web.is_etier_usable", "false");
			if ( oLog.isDebugEnabled() ) {
			       oLog.debug("Exception during startup processing");
			    }
			     
			throw new ConfigurationException("Exception during startup processing", e );
		}
		if (oLog.isDebugEnabled())
			oLog.debug("startEngine() - End");

		return engineImpl;

	}
}
