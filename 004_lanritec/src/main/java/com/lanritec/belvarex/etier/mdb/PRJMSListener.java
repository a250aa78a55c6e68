/*
 * Receives JMS messages as a message-driven bean and forwards each one to a servant class that
 * runs through an Engine delegate. ejbCreate reads two environment entries and picks the engine
 * name from the UseCMT flag. It then makes an INIT call, and the first response element becomes
 * the listener ID. onMessage then sends INVOKE requests that carry that ID and the message. Both
 * paths build a pooled Object array with the function name at index 0 and pass it to callEngine,
 * which turns away non-INIT calls until the ID is set.
 */
package com.lanritec.belvarex.etier.mdb;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.JNDIUtil;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.MessageDrivenContext;

public class PRJMSListener implements javax.ejb.MessageDrivenBean, javax.jms.MessageListener
{
public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";
public static final String VERSION = ModuleVersion.register("$Id: PRJMSListener.java,v 1.12 2007/03/27 21:45:06 jdoe Exp $");
static final long serialVersionUID = 1605070119251920000L;
/* ***************************************************************************
*        Private Member Variables
*/
private static final LogHelper oLog = new LogHelper(PRJMSListener.class);
/**
 * Supplied by the container; only read in onMessage, to report a rollback-only transaction under
 * the EngineCMT engine.
 */
private MessageDrivenContext 
							mCtx;
/**
 * mEngineName starts as "Engine" and is replaced in ejbCreate by "EngineCMT" or "EngineBMT";
 * mListenerID stays null until INIT succeeds, and callEngine tests that null.
 */
private String 
        					mListenerID = null,
        					mListenerName = null,
							mEngineName = "Engine";
/**
 * Function codes placed at index 0 of each request array; callEngine reads that slot to decide
 * whether a listener without an ID may proceed.
 */
public static final String 
							INIT = "init",
							INVOKE = "invoke";
/* ***************************************************************************
* ejbCreate() method
*/
public void ejbCreate()
	throws javax.ejb.CreateException
{
	javax.naming.Context ctxJNDI = null;

	try {
		ctxJNDI = JNDIUtil.getInitialContext();

		// A lookup failure aborts creation with CreateException, so no bean instance runs without
		// a listener name.
		mListenerName = (String)ctxJNDI.lookup("java:comp/env/PRListener");

	} catch (javax.naming.NamingException ex) {
		String msg = "Error looking up PRListener environment entry, " + ex.toString();
		oLog.error(msg);

		throw new CreateException(msg);
	}

	try {
		String useCMT = (String)ctxJNDI.lookup("java:comp/env/UseCMT");
		// Only the exact string "true" selects "EngineCMT"; any other value, such as "TRUE" or
		// "yes", selects "EngineBMT".
		mEngineName = useCMT.equals("true") ? "EngineCMT" : "EngineBMT";

		if (oLog.isDebugEnabled())
			oLog.debug("Using Engine bean: " + mEngineName);
	} catch (javax.naming.NamingException ex) {
		String msg = "Error looking up UseCMT environment entry, " + ex.toString();
		
		if (oLog.isDebugEnabled())
			oLog.debug(msg);

		throw new CreateException(msg);
	}

	// Build the array of request data
	Object[] requestList = ObjectArrayFactory.acquire(2);
	requestList[0] = INIT;
	requestList[1] = mListenerName;

	if (oLog.isDebugEnabled())
		oLog.debug("Obtaining JMS MDB Listener ID for Listener: " + mListenerName);

	// Call the Engine
	Object[] response = callEngine(requestList);

	// callEngine returns null when a failure was swallowed under a non-CMT engine or when no ID
	// had been obtained; either way creation fails here.
	if ((response == null) || (response.length <= 0)) {
		// Hey...we got ourselves a problemo
		String msg = "Failed to obtain JMS MDB Listener ID for Listener: " + mListenerName;
		oLog.error(msg);

		throw new CreateException(msg);
	}
	// else the invocation succeeded

	mListenerID = (String)response[0];

	if (oLog.isDebugEnabled())
		oLog.debug("Found Listener ID: " + mListenerID + " for Listener: " + mListenerName);

	// Release the arrays to the factory
	ObjectArrayFactory.release(requestList);
}

/* ***************************************************************************
* ejbRemove() method
*/
public void ejbRemove()
{
	// With the ID cleared, any later INVOKE through callEngine is skipped with a warning.
	mListenerID = null;
}
/* ***************************************************************************
* setMessageDrivenContext(MessageDrivenContext) method
*/
public void setMessageDrivenContext(MessageDrivenContext argCtx)
{
	mCtx = argCtx;
} 
/* ***************************************************************************
* onMessage(Message) method
*/
public void onMessage(javax.jms.Message inMessage)
{
	// Build the array of request data
	Object[] requestList = ObjectArrayFactory.acquire(3);
	requestList[0] = INVOKE;
	// While mListenerID is null, callEngine logs a warning and returns null without reaching the
	// engine.
	requestList[1] = mListenerID;
	requestList[2] = inMessage;

	// Call the Engine
	callEngine(requestList);

	// Release the arrays to the factory
	ObjectArrayFactory.release(requestList);

	// if the transaction has been marked for rollback, just log it
	if (oLog.isDebugEnabled()) {
		// Checked only when debug logging is on; the mCtx null test covers messages that arrive
		// before a context was set.
		if ((mCtx != null) && (mEngineName.equals("EngineCMT")) && (mCtx.getRollbackOnly()))
			oLog.debug("Transaction marked for rollback");
	}
}// end onMessage()
/* ***************************************************************************
* callEngine(Object[]) method
*
* Passes the request array to the JMS listener servant through
*	the Engine bean named by mEngineName.
*/
private Object[] callEngine(Object[] aParams) {
	com.lanritec.belvarex.etier.interfaces.EngineBI engineImpl = null;
	Object[] responseList = null;
	// Callers must pass a non-empty array with a String at index 0.
	String function = (String)aParams[0];

	// Only INIT may run before the listener ID exists; other functions log a warning, skip the try
	// block and return null.
	if (!function.equals(INIT) && (mListenerID == null)) {
		if (oLog.isWarnEnabled())
			oLog.warn("Failed to perform function: " + function + ", Listener: " + mListenerName + " is not initialized");
	}
	else try{
		// Call the Engine
		engineImpl = (com.lanritec.belvarex.etier.interfaces.EngineBI)
			com.lanritec.belvarex.etier.context.EtierEnvironment.getInstance().getDelegate(mEngineName, null, null, true);
		if (engineImpl != null) {
			if (oLog.isDebugEnabled()) {
				String debugMessage = "Calling " + mEngineName + ", Listener: " + mListenerName + ", function: " + function;
				if( !function.equals(INIT) )
					debugMessage = debugMessage.concat(", Listener ID:" + mListenerID);
				oLog.debug(debugMessage);
			}
			// Both INIT and INVOKE go to the same servant class, which receives the function code
			// in aParams[0].
			responseList = engineImpl.invokeEngine("com.lanritec.belvarex.etier.impl.JMSListenerServant", aParams);
		} else {
			// Thrown inside the try, so the catch below treats it like any other engine failure.
			throw new EJBException("Unable to locate implementation of BelvaRex Engine class for " + mEngineName);
		}
	} catch (java.lang.Throwable aTT) {
		// Under EngineCMT, failures propagate: runtime exceptions and errors unchanged, checked
		// ones wrapped in EJBException. Under other engine names the stack trace is printed and
		// null is returned.
		if (mEngineName.equals("EngineCMT")) {
			if (aTT instanceof java.lang.RuntimeException)
				throw (java.lang.RuntimeException)aTT;
			else if (aTT instanceof java.lang.Error)
				throw (java.lang.Error)aTT;
			else throw new EJBException("PRPC Engine invocation failed, " + aTT.toString());
		}
		aTT.printStackTrace();
	} finally {
		// Runs whenever the try was entered, including when engineImpl is still null.
		com.lanritec.belvarex.etier.context.EtierEnvironment.getInstance().removeDelegate(engineImpl);
	}

	return responseList;
}
}
