/*
 * Runs rules in a JSR 94 stateless session by sending positional request arrays to the engine from
 * PRRuntime.getEngine, naming a fixed implementation class in each invokeEngine call. Both
 * executeRules methods pack two pooled integer codes, the wrapped engine session, a filter flag
 * and the input list (plus the filter when one is given). They then take the result list from the
 * first element of the first returned array. Request and result arrays come from
 * ObjectArrayFactory and go back to it after the result is read. release sends its own request and
 * then sets isReleased, after which executeRules and release throw InvalidRuleSessionException.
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
import javax.rules.RuleRuntime;
import javax.rules.StatelessRuleSession;

/**
 * Implementation of activities related to Rule execution in a Stateless Rule Session for JSR 94 compliance
 */

public class PRStatelessRuleSession implements StatelessRuleSession
{
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: PRStatelessRuleSession.java 0 2019-10-10 14:59:50Z - $");

    static final long serialVersionUID = 1605070119251940000L;
	private final static LogHelper oLog = new LogHelper(PRStatelessRuleSession.class);
	private Object mRuleSession;
	/**
	 * Becomes true only after the engine accepts the release request; it is checked before any
	 * request array is built.
	 */
	private boolean isReleased=false;
	private PRExecutionSetMetadata mPRExecutionSetMetadata=null;

	/**
	 * Stores the engine session and metadata as passed, without null checks; getRuleSession and
	 * getRuleExecutionSetMetadata return them unchanged.
	 */
	protected PRStatelessRuleSession(Object ses, PRExecutionSetMetadata met)
	{
		mRuleSession = ses;
		mPRExecutionSetMetadata = met;
	}

	public List executeRules(List mInputObjects) throws InvalidRuleSessionException, RemoteException
	{
	    // The finally clears LogContext on every exit from this method, including the exceptions
	    // thrown below.
	    try
	    {
		List output = null;
		
		if (oLog.isDebugEnabled()) {
			oLog.debug("executeRules(inputObjects) - Start");
		}

		if (isReleased)
		{
			oLog.error("executeRules(inputObjects) - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		//Execute the rule
		Object[] requestList = ObjectArrayFactory.acquire(5);

		requestList[0] = IntegerPool.get(6);
		requestList[1] = IntegerPool.get(1);
		requestList[2] = mRuleSession;
		// False marks a request without a filter; the filtered overload sets true and adds the
		// filter in a sixth slot.
		requestList[3] = new Boolean(false);
		requestList[4] = mInputObjects;

		Object[] resultObject = null;
		try
		{
			resultObject = PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
		}
		catch (ConfigurationException e)
		{
			// Both failure kinds become InvalidRuleSessionException with the cause kept; only the
			// message tells a configuration failure from other engine errors.
			throw new InvalidRuleSessionException("Error starting engine ", e);
		}
		catch (Exception e)
		{
			throw new InvalidRuleSessionException("Error in engine ", e);
		}
		
		if (resultObject != null)
			output = (List) ((Object[])resultObject[0])[0];

		ObjectArrayFactory.release(resultObject);
		ObjectArrayFactory.release(requestList);
		
		if (oLog.isDebugEnabled()) {
			oLog.debug("executeRules(inputObjects) - End");
		}

		return output;
	    }
	    finally {
	    		LogContext.clear();
	    }
	}

	public List executeRules(List mInputObjects, ObjectFilter objFilt) throws InvalidRuleSessionException, RemoteException
	{
		List output = null;

		if (oLog.isDebugEnabled()) {
			oLog.debug("executeRules(inputObj, filter) - Start");
		}

		if (isReleased)
		{
			oLog.error("executeRules(inputObj, filter) - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		//Execute the rule
		Object[] requestList = ObjectArrayFactory.acquire(6);

		requestList[0] = IntegerPool.get(6);
		requestList[1] = IntegerPool.get(1);
		requestList[2] = mRuleSession;
		// True goes with the ObjectFilter placed at index 5, which is why this request array is
		// acquired with six slots rather than five.
		requestList[3] = new Boolean(true);
		requestList[4] = mInputObjects;
		requestList[5] = objFilt;

		Object[] resultObject = null;
		try
		{
			resultObject = PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
		}
		catch (ConfigurationException e)
		{
			throw new InvalidRuleSessionException("Error starting engine ", e);
		}
		catch (Exception e)
		{
			throw new InvalidRuleSessionException("Error in engine ", e);
		}
		
		if (resultObject != null)
			output = (List) ((Object[])resultObject[0])[0];

		ObjectArrayFactory.release(resultObject);
		ObjectArrayFactory.release(requestList);
		
		if (oLog.isDebugEnabled()) {
			oLog.debug("executeRules(inputObj, filter) - End");
		}

		return output;
	}

	public RuleExecutionSetMetadata getRuleExecutionSetMetadata() throws InvalidRuleSessionException, RemoteException
	{

		// Returned even after release, since no released check is made here.
		return mPRExecutionSetMetadata;
	}

	public void release() throws RemoteException, InvalidRuleSessionException
	{
		if (oLog.isDebugEnabled()) {
			oLog.debug("release() - Start");
		}

		if (isReleased)
		{
			oLog.error("release() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session already released");
		}

		//Release the session in the engine
		Object[] requestList = ObjectArrayFactory.acquire(3);

		// The release request has its own layout: a code, the session, then a second code, with no
		// flag or inputs.
		requestList[0] = IntegerPool.get(4);
		requestList[1] = mRuleSession;
		requestList[2] = IntegerPool.get(1);

		try
		{
			PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
		}
		catch (ConfigurationException e)
		{
			throw new InvalidRuleSessionException("Error starting engine ", e);
		}
		catch (Exception e)
		{
			throw new InvalidRuleSessionException("Error in engine ", e);
		}
		// Set only after invokeEngine returns normally, so a failed release leaves the session
		// usable and release can be called again.
		isReleased = true;
		
		if (oLog.isDebugEnabled()) {
			oLog.debug("release() - End");
		}
	}

	public int getType() throws RemoteException, InvalidRuleSessionException
	{
		return RuleRuntime.STATELESS_SESSION_TYPE;
	}

	public Object getRuleSession()
	{
		return mRuleSession;
	}

}
