/*
 * Wraps an engine-side session object behind the stateless rule session interface and holds no
 * working memory: each executeRules call sends the caller's input list straight to the engine in
 * one request array and returns the output list from the reply. The two execute overloads differ
 * only in a boolean flag and an extra filter slot. release sends a request carrying the stateless
 * session kind and then marks the session released, after which executeRules throws
 * InvalidRuleSessionException.
 */
package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;

import java.rmi.RemoteException;
import java.util.List;

import javax.rules.ConfigurationException;
import javax.rules.InvalidRuleSessionException;
import javax.rules.ObjectFilter;
import javax.rules.RuleExecutionSetMetadata;
import javax.rules.StatelessRuleSession;

/**
 * The engine will implement this thin layer to satisfy the functionality of this interface.
 * 
 */
public class PRStatelessRuleSession implements StatelessRuleSession {
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: PRStatelessRuleSession.java,v 1.3 2007/04/14 14:22:29 devuser Exp $");

	// Session within the engine holding the state
	private Object mRuleSession;

	// Execution set metadata for the session
	private PRExecutionSetMetadata mPRExecutionSetMetadata = null;

	// Log Helper
	private static final LogHelper oLog = new LogHelper(PRStatelessRuleSession.statelessSessionClass == null ? PRStatelessRuleSession.statelessSessionClass = classForName("com.lanritec.belvarex.priv.services.jsr94.PRStatelessRuleSession") :
		PRStatelessRuleSession.statelessSessionClass);

	/**
	 * Set only by release after a successful engine call; getRuleExecutionSetMetadata, getType and
	 * getRuleSession don't check it.
	 */
	private boolean isReleased = false;

	static final long serialVersionUID = 1605070119251940000L;

	/**
	 * The engine session is passed to the engine on every request; the metadata is only stored and
	 * returned.
	 */
	protected PRStatelessRuleSession(Object ses, PRExecutionSetMetadata met) {
		super();
		mRuleSession = ses;
		mPRExecutionSetMetadata = met;
	}

	/**
	 * @see javax.rules.StatelessRuleSession#executeRules(java.util.List)
	 */
	public List executeRules(List mInputObjects) throws InvalidRuleSessionException, RemoteException {
	// The try/finally makes LogContext.clear run on every exit, including the released-session and
	// engine-failure exceptions.
	try
	{
		List output = null;

		if (oLog.isDebugEnabled())
			oLog.debug("executeRules(inputObjects) - Start");

		if (isReleased) {
			oLog.error("executeRules(inputObjects) - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		// Request layout: slot 0 is an integer code from IntegerPool, slot 1 the session kind (1
		// for stateless), slot 2 the engine session, slot 3 a filter flag and slot 4 the caller's
		// input list, passed as is.
		Object[] requestList = ObjectArrayFactory.acquire(5);
		requestList[0] = IntegerPool.get(6);
		requestList[1] = IntegerPool.get(1);  // 1 = Stateless session
		requestList[2] = mRuleSession;
		// false goes with this five-slot array; the filtered overload sends true and adds the
		// filter as slot 5.
		requestList[3] = new Boolean(false);  // No filtering
		requestList[4] = mInputObjects;

		Object[] resultObject = null;
		try {
			// Engine failures are rethrown as InvalidRuleSessionException with the original
			// exception's text appended to the message, not attached as a cause.
			resultObject = PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
		} catch (ConfigurationException e) {
			throw new InvalidRuleSessionException("Error starting engine " + e);
		} catch (java.lang.Exception e) {
			throw new InvalidRuleSessionException("Error in engine " + e);
		}
		// The output list is read from slot 0 of the array held in the reply's first slot; a null
		// reply makes this method return null.
		if (resultObject != null) {
			output = (List) ((Object[]) resultObject[0])[0];
		}
		ObjectArrayFactory.release(resultObject);
		ObjectArrayFactory.release(requestList);

		if (oLog.isDebugEnabled())
			oLog.debug("executeRules(inputObjects) - End");

		return output;
	}
	finally
	{
		LogContext.clear();
	}
	}

	/**
	 * @see javax.rules.StatelessRuleSession#executeRules(java.util.List, javax.rules.ObjectFilter)
	 */
	public List executeRules(List mInputObjects, ObjectFilter objFilt) throws InvalidRuleSessionException, RemoteException {
		// Builds the same request as the one-argument overload except for the flag value and the
		// filter slot.
		List output = null;

		if (oLog.isDebugEnabled())
			oLog.debug("executeRules(inputObj, filter) - Start");

		if (isReleased) {
			oLog.error("executeRules(inputObj, filter) - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		Object[] requestList = ObjectArrayFactory.acquire(6);
		requestList[0] = IntegerPool.get(6);
		requestList[1] = IntegerPool.get(1);  // 1 = Stateless session
		requestList[2] = mRuleSession;
		// true marks that slot 5 carries the filter, which is passed to the engine as given.
		requestList[3] = new Boolean(true);
		requestList[4] = mInputObjects;
		requestList[5] = objFilt;

		Object[] resultObject = null;
		try {
			resultObject = PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
		} catch (ConfigurationException e) {
			throw new InvalidRuleSessionException("Error starting engine " + e);
		} catch (java.lang.Exception e) {
			throw new InvalidRuleSessionException("Error in engine " + e);
		}
		if (resultObject != null) {
			// As in the unfiltered overload, a null reply leaves output null and that null is
			// returned.
			output = (List) ((Object[]) resultObject[0])[0];
		}
		ObjectArrayFactory.release(resultObject);
		ObjectArrayFactory.release(requestList);

		if (oLog.isDebugEnabled())
			oLog.debug("executeRules(inputObj, filter) - End");

		return output;
	}

	/**
	 * @see javax.rules.RuleSession#getRuleExecutionSetMetadata()
	 */
	public RuleExecutionSetMetadata getRuleExecutionSetMetadata() throws InvalidRuleSessionException, RemoteException {
		return mPRExecutionSetMetadata;
	}

	/**
	 * @see javax.rules.RuleSession#release()
	 */
	public void release() throws RemoteException, InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("release() - Start");

		if (isReleased) {
			oLog.error("release() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session already released");
		}

		// Three-slot request: an integer code, the engine session and the session kind 1, the
		// value getType returns.
		Object[] requestList = ObjectArrayFactory.acquire(3);

		requestList[0] = IntegerPool.get(4);
		requestList[1] = mRuleSession;
		requestList[2] = IntegerPool.get(1);
		try {
			PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
		} catch (ConfigurationException e) {
			throw new InvalidRuleSessionException("Error starting engine " + e);
		} catch (java.lang.Exception e) {
			throw new InvalidRuleSessionException("Error in engine " + e);
		}

		// Set only after the engine call returns, so a failed release leaves the session usable
		// and release can be called again.
		isReleased = true;

		if (oLog.isDebugEnabled())
			oLog.debug("release() - End");
	}

	/**
	 * @see javax.rules.RuleSession#getType()
	 */
	public int getType() throws RemoteException, InvalidRuleSessionException {
		// 1 matches the session kind sent in slot 1 of each execute request.
		return 1;
	}

	/**
	 * Returns the engine-side session object.
	 */
	public Object getRuleSession() {
		return mRuleSession;
	}
    
    /**
     * Set once by the oLog initializer through classForName; an initializer here would run
     * afterwards and reset it to null.
     */
    static Class statelessSessionClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so a static field initializer can call
     * it without handling a checked exception.
     */
    static Class classForName(String aClassName)
    {
        try
        {
            return Class.forName(aClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
