/*
 * Runs the rule service once per call without keeping any objects between calls. Each executeRules
 * call obtains its own RuleServiceSession from the helper with this session's service info and
 * properties, starts it, executes the given list, applies the service's default object filter if
 * one is named, and stops it. The filtering overload runs that path first and then applies the
 * caller's filter, and release only marks the session released.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.FilterHelper;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;

import java.util.List;
import java.util.Map;

import javax.rules.InvalidRuleSessionException;
import javax.rules.ObjectFilter;
import javax.rules.RuleExecutionSetMetadata;
import javax.rules.StatelessRuleSession;

/**
 * Implements all methods in StatelessRuleSession Interface
 *
 * @see javax.rules.StatelessRuleSession
 */
public class PRStatelessSession extends PRSession
		implements
			StatelessRuleSession,
			java.io.Serializable {
	/**
	 * Provides standard copyright information, in the context of this
	 * framework.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

	/**
	 * Provides version information
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PRStatelessSession.java,v 1.7 2006/05/01 20:46:35 devuser Exp $");

	/**
	 * Generated Serial Version ID
	 *
	 * @serial
	 */
	static final long serialVersionUID = 1605070119251920000L;

	/**
	 * Log/trace helper
	 */
	private static final LogHelper oLog = new LogHelper(PRStatelessSession.class);

	/**
	 * Constructor for the PRStatelessSession object
	 *
	 * @param aServiceInfo service info of the service record to be run
	 * @param aMetadata rule execution set metadata
	 * @param aProperties properties (includes requestor properties)
	 */
	public PRStatelessSession(ServiceInfo aServiceInfo, RuleExecutionSetMetadata aMetadata, Map aProperties) {
		// Nothing is acquired here; service sessions are requested per call in executeRules.
		super(aServiceInfo, aMetadata, aProperties, 1);
		mIsReleased = false;
		if (oLog.isDebugEnabled())
			oLog.debug("Constructor - End");

	}

	/**
	 * @param aObjects List of objects
	 * @return List of objects
	 * @throws InvalidRuleSessionException if RuleSession has been released
	 */
	public List executeRules(List aObjects)
			throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("executeRules - Start");

		List results = null;
		if (isReleased()) {
			oLog.error("executeRules() - InvalidRuleSession");
			throw new InvalidRuleSessionException("Session already released");
		}

		if (aObjects == null) {
			oLog.error("executeRules() - List Contains no data");
			throw new IllegalArgumentException("Service Record details must be there");
		}
		try {
			// A service session is requested and started on every call and stopped before
			// returning, so this object holds none between calls.
			RuleServiceSession ruleServiceSession = oServiceHelper.getRuleServiceSession(mServiceInfo, mProperties);
			ruleServiceSession.start();
			results = ruleServiceSession.executeRule(aObjects);
			// Same reflective default filter as the stateful session: the cast requires a
			// PRServiceSession, the name must be a loadable ObjectFilter class with a public
			// no-argument constructor, and an instantiation failure becomes an
			// InvalidRuleSessionException.
			String defaultFilter = ((PRServiceSession)ruleServiceSession).getDefaultObjectFilter();
			if ((defaultFilter!=null) && (defaultFilter.length()!=0)) { 
				// if there is a default object filter, then apply it to the results of the executeRule
				oLog.info("Default object filter found, filtering results");
				Object filt=null;
				try {
					 filt = Class.forName(defaultFilter).newInstance();
				} catch (Exception e) {
		 			throw new InvalidRuleSessionException("Error instantiating default object filter "+defaultFilter+" "+e.getMessage());    
				} 
				results = FilterHelper.filter(results, (ObjectFilter)filt);
			}
			// Reached only on success, after filtering; a PRServiceException from stop is reported
			// the same way as one from execution.
			ruleServiceSession.stop();
		} catch (PRServiceException e) {
			oLog.error("executeRules() - exception ", e);
			throw new InvalidRuleSessionException("Exception in executing", e);
		}

		if (oLog.isDebugEnabled())
			oLog.debug("executeRules -without filter- End");

		return results;
	}

	/**
	 * @param aObjects List of objects
	 * @param aFilter Filter to be applied to objects
	 * @return List of objects
	 * @throws InvalidRuleSessionException if RuleSession has been released
	 */
	public List executeRules(List aObjects, ObjectFilter aFilter)
			throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("executeRules -with filter- Start");

		List results = null;

		if (aFilter == null) {
			oLog.error("executeRules() - IllegalArgumentException");
			throw new IllegalArgumentException("aFilter can not be (null)");
		}
		// The released and null-list checks happen inside executeRules(List); the caller's filter
		// is applied after any default filter, so an object must pass both to be returned.
		results = executeRules(aObjects);

		results = FilterHelper.filter(results, aFilter);
		if (oLog.isDebugEnabled())
			oLog.debug("executeRules -with filter- end");

		return results;
	}

	/**
	 * This method changes this session to a released state
	 *
	 * @throws InvalidRuleSessionException if this RuleSession has already been
	 *	       released
	 */
	public void release() throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("release() - Start");

		if (isReleased()) {
			oLog.error("release() -- InvalidRuleSessionException");
			throw new InvalidRuleSessionException("RuleSession already released");
		}

		// Only the flag changes, since no service session is held between calls; later
		// executeRules calls are then refused.
		mIsReleased = true;

		if (oLog.isDebugEnabled())
			oLog.debug("release() - End");

		if (oLog.isInfoEnabled())
			oLog.info("RuleSession has been released");

	}
}
