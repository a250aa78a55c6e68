/*
 * Wraps an engine-side session object behind the stateful rule session interface, and keeps the
 * working memory on this side as three collections: a handle-to-object map, a list of input
 * objects in add order and a list of handles in add order. The add, update and remove methods
 * change the three together. executeRules sends all three, plus the engine session, to the engine
 * in one request array and takes replacement collections from the reply. reset and release empty
 * the collections and then notify the engine; after release, every method that checks the released
 * flag throws InvalidRuleSessionException.
 */
package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.rules.ConfigurationException;
import javax.rules.Handle;
import javax.rules.InvalidHandleException;
import javax.rules.InvalidRuleSessionException;
import javax.rules.ObjectFilter;
import javax.rules.RuleExecutionSetMetadata;
import javax.rules.StatefulRuleSession;

/**
 * The engine will implement this thin layer to satisfy the functionality of this interface.
 * 
 */
public class PRStatefulRuleSession implements StatefulRuleSession, Serializable {
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: PRStatefulRuleSession.java,v 1.4 2007/04/14 14:22:28 devuser Exp $");

	// Session within the engine holding the state
	private Object mRuleSession;

	// Object and Handle maps - ALWAYS in sync
	private Map mStoredObjects;

	/**
	 * Input objects in the order they were added; executeRules passes this list to the engine
	 * beside the map, and updateObject and removeObject find entries in it by equals().
	 */
	private List mInputObjects;

	/**
	 * Handles in the order they were created, one per added object; getHandles returns this list
	 * itself.
	 */
	private List mStoredHandles;

	// Execution set metadata for the session
	private PRExecutionSetMetadata mPRExecutionSetMetadata = null;

	// Log Helper
	private static final LogHelper oLog = new LogHelper(PRStatefulRuleSession.statefulSessionClass == null ? PRStatefulRuleSession.statefulSessionClass = classForName("com.lanritec.belvarex.priv.services.jsr94.PRStatefulRuleSession") : PRStatefulRuleSession.statefulSessionClass);

	/**
	 * Set only by release, after its engine call succeeds; every public method except
	 * getRuleExecutionSetMetadata, getType and getRuleSession checks it first.
	 */
	private boolean isReleased = false;

	static final long serialVersionUID = 1605070119251930000L;

	/**
	 * The engine session is kept as an opaque object and handed to the engine on each execute,
	 * reset and release request; the metadata is only stored and returned.
	 */
	protected PRStatefulRuleSession(Object ses, PRExecutionSetMetadata met) {
		super();
		mRuleSession = ses;
		mPRExecutionSetMetadata = met;

		if (oLog.isDebugEnabled())
			oLog.debug("Constructor - Start");

		mStoredObjects = new HashMap();
		mInputObjects = new ArrayList();
		mStoredHandles = new ArrayList();

		isReleased = false;

		if (oLog.isDebugEnabled())
			oLog.debug("Constructor - End");
	}

	/**
	 * @see javax.rules.StatefulRuleSession#containsObject(javax.rules.Handle)
	 */
	public boolean containsObject(Handle aHandle) throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException, javax.rules.InvalidHandleException {

		if (oLog.isDebugEnabled())
			oLog.debug("containsObject() - Start");

		// Checked before the argument, so a released session reports InvalidRuleSessionException
		// even for a null handle.
		if (isReleased) {
			oLog.error("containsObject() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		if (aHandle == null)
			throw new IllegalArgumentException("Handle cannot be (null)");

		if (oLog.isDebugEnabled())
			oLog.debug("containsObject() - End");

		// Answers from the handle-to-object map alone; the two lists are not consulted.
		return mStoredObjects.containsKey(aHandle);
	}

	/**
	 * @see javax.rules.StatefulRuleSession#addObject(java.lang.Object)
	 */
	public Handle addObject(Object aObj) throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException {

		if (oLog.isDebugEnabled())
			oLog.debug("addObject() - Start");

		if (isReleased) {
			oLog.error("addObject() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		// Create a new handle and add the object
		Handle handle = new PRHandle();
		// Each add creates a fresh handle, so adding the same object twice gives two handles and
		// two entries in the input list.
		mStoredObjects.put(handle, aObj);
		mInputObjects.add(aObj);
		mStoredHandles.add(handle);

		if (oLog.isDebugEnabled())
			oLog.debug("addObject() - End");

		return handle;
	}

	/**
	 * @see javax.rules.StatefulRuleSession#addObjects(java.util.List)
	 */
	public List addObjects(List aAddList) throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("addObject() - Start");

		if (isReleased) {
			oLog.error("addObjects() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		// Add a block of objects to the session
		// Put all objects in first
		mInputObjects.addAll(aAddList);

		// Then generate individual handles
		List retList = new ArrayList(aAddList.size());

		// One handle is made per element in list order, so the result lines up with the argument:
		// retList.get(i) is the handle for aAddList.get(i).
		Iterator iterator = aAddList.iterator();
		while (iterator.hasNext()) {
			Object inputObject = iterator.next();
			Handle handle = new PRHandle();
			mStoredObjects.put(handle, inputObject);
			mStoredHandles.add(handle);
			retList.add(handle);
		}
		if (oLog.isDebugEnabled())
			oLog.debug("addObjects() - End");

		return retList;
	}

	/**
	 * @see javax.rules.StatefulRuleSession#updateObject(javax.rules.Handle, java.lang.Object)
	 */
	public void updateObject(Handle aHandle, Object aObj) throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException, javax.rules.InvalidHandleException {

		if (oLog.isDebugEnabled())
			oLog.debug("updateObject() - Start");

		if (isReleased) {
			oLog.error("updateObject() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		// A handle not registered in this session is rejected before the map is updated.
		if (!mStoredObjects.containsKey(aHandle)) {
			oLog.error("updateObject() - InvalidHandleException");

			throw new InvalidHandleException("Handle is not registered in this session");
		}

		// Replace the old object with the new object
		Object objStored = mStoredObjects.get(aHandle);
		// The old object is read before the put because it is the value used to find its position
		// in the input list afterwards.
		mStoredObjects.put(aHandle, aObj);
		// Do the same in the input object list
		int index = mInputObjects.indexOf(objStored);
		// indexOf matches by equals() and takes the first equal element; the handle list stays as
		// it is because the handle itself does not change.
		mInputObjects.set(index, aObj);

		if (oLog.isDebugEnabled())
			oLog.debug("updateObject() - End");
	}

	/**
	 * @see javax.rules.StatefulRuleSession#removeObject(javax.rules.Handle)
	 */
	public void removeObject(Handle aHandle) throws java.rmi.RemoteException, javax.rules.InvalidHandleException, javax.rules.InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("removeObject() - Start");

		if (isReleased) {
			oLog.error("removeObject() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		// Remove object
		Object obj = mStoredObjects.get(aHandle);
		// The object is read before the map entry is dropped because it is needed to remove it
		// from the input list, where the first equals() match goes.
		mStoredObjects.remove(aHandle);
		mInputObjects.remove(obj);
		// And associated handle
		mStoredHandles.remove(aHandle);

		if (oLog.isDebugEnabled())
			oLog.debug("removeObject() - End");
	}

	/**
	 * @see javax.rules.StatefulRuleSession#getObjects()
	 */
	public List getObjects() throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("getObjects() - Start");

		if (isReleased) {
			oLog.error("getObjects() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		List returnList = new ArrayList();
		// Copies the map's values into a new list, so the caller can change the result without
		// touching the session; a HashMap keeps no fixed order, so this order need not match the
		// add order of the input list.
		returnList.addAll(mStoredObjects.values());

		if (oLog.isDebugEnabled())
			oLog.debug("getObjects() - End");

		return returnList;
	}

	/**
	 * @see javax.rules.StatefulRuleSession#getHandles()
	 */
	public List getHandles() throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException {
		if (isReleased) {
			oLog.error("getHandles() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		return mStoredHandles;
	}

	/**
	 * @see javax.rules.StatefulRuleSession#getObjects(javax.rules.ObjectFilter)
	 */
	public List getObjects(ObjectFilter aObjectfilter) throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("getObjects(filter) - Start");

		if (isReleased) {
			oLog.error("getObjects() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		if (aObjectfilter == null)
			throw new IllegalArgumentException("Objectfilter cannot be (null)");

		List returnList = new ArrayList(mStoredObjects.values());

		// A fresh copy of the map's values is filtered, so the filter never gets the session's own
		// collections.
		List newList = FilterHelper.filter(returnList, aObjectfilter);

		if (oLog.isDebugEnabled())
			oLog.debug("getObjects(filter) - End");

		return newList;
	}

	/**
	 * @see javax.rules.StatefulRuleSession#executeRules()
	 */
	public void executeRules() throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException {
		try
		{
			if (oLog.isDebugEnabled())
				oLog.debug("executeRules() - Start");

			if (isReleased) {
				oLog.error("executeRules() - InvalidRuleSessionException");

				throw new InvalidRuleSessionException("Session has been released");
			}

			// Request layout: slot 0 is an integer code from IntegerPool, slot 1 the session kind
			// (0 for stateful, the value getType returns), slot 2 the engine session, and slots 3
			// to 5 the session's own map and lists, passed as they are.
			Object[] requestList = ObjectArrayFactory.acquire(6);
			requestList[0] = IntegerPool.get(6);
			requestList[1] = IntegerPool.get(0);  // 0 = Stateful session
			requestList[2] = mRuleSession;

			requestList[3] = mStoredObjects; // Map with _all_ objects
			requestList[4] = mInputObjects; // Input objects
			requestList[5] = mStoredHandles; // List of _all_ handles

			Object[] resultObject = null;
			try {
				// Any failure from the engine, ConfigurationException included, is rethrown as
				// InvalidRuleSessionException with the original as its cause, and the collections
				// then stay as they were before the call.
				resultObject = PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
			} catch (ConfigurationException e) {
				throw new InvalidRuleSessionException("Error starting engine ", e);
			} catch (java.lang.Exception e) {
				throw new InvalidRuleSessionException("Error in engine ", e);
			}

			// The reply's first slot is itself an array whose slots 0, 1 and 2 become the new map,
			// input list and handle list, in the same order as request slots 3 to 5; with a null
			// reply the current collections are kept.
			if (resultObject != null) {
				mStoredObjects = (Map) ((Object[]) resultObject[0])[0];
				mInputObjects = (List) ((Object[]) resultObject[0])[1];
				mStoredHandles = (List) ((Object[]) resultObject[0])[2];
			}
			// Both arrays go back to ObjectArrayFactory here, so neither may be used after these
			// calls.
			ObjectArrayFactory.release(resultObject);
			ObjectArrayFactory.release(requestList);

			if (oLog.isDebugEnabled())
				oLog.debug("executeRules() - End");
		}
		finally
		{
			// Runs on every exit, including the released-session and engine-failure exceptions.
			LogContext.clear();
		}
	}

	/**
	 * @see javax.rules.StatefulRuleSession#reset()
	 */
	public void reset() throws java.rmi.RemoteException, javax.rules.InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("reset() - Start");

		if (isReleased) {
			oLog.error("reset() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		// Clear objects
		mStoredObjects.clear();
		// The local collections are emptied before the engine is asked to reset, so if the engine
		// call throws, the session is already empty on this side.
		mInputObjects.clear();
		mStoredHandles.clear();

		// Two-slot request: slot 0 is an integer code from IntegerPool, slot 1 the engine session.
		Object[] requestList = ObjectArrayFactory.acquire(2);

		requestList[0] = IntegerPool.get(5);
		requestList[1] = mRuleSession;
		try {
			PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
		} catch (ConfigurationException e) {
			throw new InvalidRuleSessionException("Error starting engine ", e);
		} catch (java.lang.Exception e) {
			throw new InvalidRuleSessionException("Error in engine ", e);
		}

		ObjectArrayFactory.release(requestList);

		if (oLog.isDebugEnabled())
			oLog.debug("reset() - End");
	}

	/**
	 * @see javax.rules.StatefulRuleSession#getObject(javax.rules.Handle)
	 */
	public Object getObject(Handle aHandle) throws java.rmi.RemoteException, javax.rules.InvalidHandleException, javax.rules.InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("getObject() - Start");

		if (isReleased) {
			oLog.error("getObject() - InvalidRuleSessionException");

			throw new InvalidRuleSessionException("Session has been released");
		}

		// A handle that is not in the map gives null here rather than an InvalidHandleException.
		Object obj = mStoredObjects.get(aHandle);

		if (oLog.isDebugEnabled())
			oLog.debug("getObject() - End");

		return obj;
	}

	/**
	 * @see javax.rules.RuleSession#getRuleExecutionSetMetadata()
	 */
	public RuleExecutionSetMetadata getRuleExecutionSetMetadata() throws InvalidRuleSessionException, RemoteException {
		// Has no released check, so it still works after release.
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

		// Clear objects
		mStoredObjects.clear();
		// As in reset, the collections are cleared before the engine call.
		mInputObjects.clear();
		mStoredHandles.clear();

		// Three-slot request: an integer code, the engine session and the session kind, 0 for
		// stateful.
		Object[] requestList = ObjectArrayFactory.acquire(3);

		requestList[0] = IntegerPool.get(4);
		requestList[1] = mRuleSession;
		requestList[2] = IntegerPool.get(0);
		try {
			PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
		} catch (ConfigurationException e) {
			throw new InvalidRuleSessionException("Error starting engine ", e);
		} catch (java.lang.Exception e) {
			throw new InvalidRuleSessionException("Error in engine ", e);
		}

		ObjectArrayFactory.release(requestList);

		// Set only after the engine call returns, so if that call throws, the session still counts
		// as not released and release can be called again.
		isReleased = true;

		if (oLog.isDebugEnabled())
			oLog.debug("release() - End");
	}

	/**
	 * @see javax.rules.RuleSession#getType()
	 */
	public int getType() throws RemoteException, InvalidRuleSessionException {
		// 0 matches the session kind sent in slot 1 of the execute request.
		return 0;
	}

	/**
	 * Returns the engine-side session object.
	 */
	public Object getRuleSession() {
		return mRuleSession;
	}
    
    /**
     * Filled in once by the oLog initializer through classForName; it must keep no initializer of
     * its own, since one would run after oLog's and overwrite the cached class with null.
     */
    static Class statefulSessionClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be called from
     * a static field initializer, which may not throw checked exceptions.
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
