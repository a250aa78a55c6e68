/*
 * Keeps a rule session's working memory between calls and runs the rule service over it on demand.
 * Each added object gets a new PRHandle and is recorded in three parallel structures: a
 * handle-to-object map, an input list passed to the service, and a handle list in insertion order.
 * executeRules sends the input list to the RuleServiceSession that the constructor obtained and
 * started. It optionally filters the output, then replaces all three structures with the results
 * under fresh handles. Every public operation on the objects first rejects a released session;
 * release stops the service session, and serialization passivates and reactivates its requestor
 * context.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.FilterHelper;
import com.lanritec.belvarex.priv.services.jsr94.PRHandle;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.rules.Handle;
import javax.rules.InvalidHandleException;
import javax.rules.InvalidRuleSessionException;
import javax.rules.ObjectFilter;
import javax.rules.RuleExecutionSetMetadata;
import javax.rules.StatefulRuleSession;

/**
 * Has implementation of all methods in StatefulRuleSession Interface and few PR
 * specific methods
 *
 * @see javax.rules.StatefulRuleSession
 */
public class PRStatefulSession extends PRSession
		implements
			StatefulRuleSession,
			java.io.Serializable {
	/**
	 * Provides standard copyright information, in the context of this
	 * framework.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

	/**
	 * Provides version information
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PRStatefulSession.java,v 1.8 2006/05/01 20:46:35 devuser Exp $");

	/**
	 * Generated Serial Version ID
	 *
	 * @serial
	 */
	static final long serialVersionUID = 1605070119251920000L;

	/**
	 * Log helper
	 */
	private static final LogHelper oLog = new LogHelper(PRStatefulSession.class);

	// instance variables
	private RuleServiceSession mServiceSession;
	/**
	 * Maps each handle to its object; its keys are what containsObject, getObject and updateObject
	 * test, and its values feed getObjects.
	 */
	private Map mStoredObjects;
	/**
	 * Objects in the order they were added; this list, not the map, is what executeRules hands to
	 * the service session.
	 */
	private List mInputObjects;
	/**
	 * Handles in the order they were issued; getHandles returns this very list rather than a copy.
	 */
	private List mStoredHandles;
	/**
	 * Holds the requestor context only across serialization: writeObject sets it just before the
	 * fields are written, and readObject restores it and clears it again.
	 */
	private Object mPassivatedContext = null;

	/**
	 * Constructor for the PRStatefulSession object
	 *
	 * @param aServiceInfo service info of the service record to be run
	 * @param aMetadata rule execution set metadata
	 * @param aProperties properties (includes requestor properties)
	 */
	public PRStatefulSession(ServiceInfo aServiceInfo,
							 RuleExecutionSetMetadata aMetadata,
							 Map aProperties)
            throws PRServiceException {
		super(aServiceInfo, aMetadata, aProperties, 0);
		if (oLog.isDebugEnabled())
			oLog.debug("Constructor - Start");

		mStoredObjects = new HashMap();
		mInputObjects = new ArrayList();
		mStoredHandles = new ArrayList();
		mIsReleased = false;
		// The service session is obtained and started once here and kept for the session's life;
		// release is what stops it.
		mServiceSession = oServiceHelper.getRuleServiceSession(mServiceInfo, mProperties);
		mServiceSession.start();

		if (oLog.isDebugEnabled())
			oLog.debug("Constructor - End");
	}

	/**
	 * This method is called to add an object into the session
	 *
	 * @param aObj object to be added
	 * @return Handle object
	 * @throws InvalidRuleSessionException if session has been released
	 */
	public Handle addObject(Object aObj) throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("addObject() - Start");

		if (isReleased()) {
			oLog.error("addObject() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		// A new handle is made on every call, so adding the same object twice yields two handles
		// and two entries in the input list.
		Handle handle = new PRHandle();
		mStoredObjects.put(handle, aObj);
		mInputObjects.add(aObj);
		mStoredHandles.add(handle);

		if (oLog.isDebugEnabled())
			oLog.debug("addObject() - End");
		return handle;
	}

	/**
	 * This method will add a list of objects into the session at one time
	 *
	 * @param aAddList array of objects to be added
	 * @return list of handles
	 * @throws InvalidRuleSessionException if session has been released
	 */
	public List addObjects(List aAddList) throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("addObject() - Start");

		if (isReleased()) {
			oLog.error("addObjects() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		// The input list is appended in one step before the loop, so its order matches the order
		// of the handles created below; a null list fails here with a NullPointerException, and an
		// empty one returns an empty handle list.
		mInputObjects.addAll(aAddList);
		List retList = new ArrayList(aAddList.size());

		for (Iterator iterator = aAddList.iterator(); iterator.hasNext();) {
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
	/*
	 * Setter method: replaces the stored objects, input objects and handles.
	 */

	public void refreshObjects(Map storedObj, List inputObj, List storedHandle) {
		// The references are adopted as given, not copied, so the caller's collections become the
		// live session state and must keep the same correspondence between map keys, handle list
		// and input list that addObject maintains.
		mStoredObjects = storedObj;
		mInputObjects = inputObj;
		mStoredHandles = storedHandle;
	}

	/*
	 * Getter method: returns the stored objects map (0), the input objects
	 * list (1) or the stored handles list (2); null for any other value.
	 */

	public Object getObjects(int which) {
		switch (which) {
			case 0 :
				return mStoredObjects;
			case 1 :
				return mInputObjects;
			case 2 :
				return mStoredHandles;
			default :
				return null;
		}
	}

	/**
	 * Checks whether an object with a handle exists
	 *
	 * @param aHandle handle of the object
	 * @return true if object exists with aHandle
	 * @throws InvalidRuleSessionException if session has been released
	 */
	public boolean containsObject(Handle aHandle) throws InvalidRuleSessionException, InvalidHandleException {
		if (oLog.isDebugEnabled())
			oLog.debug("containsObject() - Start");

		if (isReleased()) {
			oLog.error("containsObject() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}
		// Unlike getObject, a null handle is refused here with an IllegalArgumentException.
		if (aHandle == null) {
			throw new IllegalArgumentException("Handle cannot be (null)");
		}
		if (oLog.isDebugEnabled())
			oLog.debug("containsObject() - End");
		return mStoredObjects.containsKey(aHandle);
	}

	/**
	 * Gets the object retrieved for a handle
	 *
	 * @param aHandle handle of the object
	 * @return Resulting object, or null if no object is stored with that handle
	 * @throws InvalidRuleSessionException if session has been released
	 */
	public Object getObject(Handle aHandle)
			throws InvalidHandleException, InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("getObject() - Start");

		if (isReleased()) {
			oLog.error("getObject() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		// An unknown or null handle yields null rather than an InvalidHandleException.
		Object obj = mStoredObjects.get(aHandle);

		if (oLog.isDebugEnabled())
			oLog.debug("getObject() - End");

		return obj;
	}

	/**
	 * This returns all the result objects in a list
	 *
	 * @return List of result objects
	 * @throws InvalidRuleSessionException if RuleSession has been released
	 */
	public List getObjects() throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("getObjects() - Start");
		if (isReleased()) {
			oLog.error("getObjects() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		List returnList = new ArrayList();
		// The result is a new list of the map's values, so its order follows the HashMap and not
		// the order of addition, and changing it leaves the session untouched.
		returnList.addAll(mStoredObjects.values());
		if (oLog.isDebugEnabled())
			oLog.debug("getObjects() - End");

		return returnList;
	}

	/**
	 * This returns resulting objects in a list After being filtered by some
	 * filter
	 *
	 * @param aObjectfilter filter for the objects
	 * @return List of result objects
	 * @throws InvalidRuleSessionException if RuleSession has been released
	 */
	public List getObjects(ObjectFilter aObjectfilter)
			throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("getObjects(ObjectFilter aObjectfilter) - Start");
		if (aObjectfilter == null) {
			throw new IllegalArgumentException("Objectfilter cannot be (null)");
		}

		// The released check happens inside getObjects(), after the null filter check here.
		List returnList = this.getObjects();
		if (oLog.isDebugEnabled())
			oLog.debug("getObjects(ObjectFilter aObjectfilter) - End");

		return FilterHelper.filter(returnList, aObjectfilter);
	}

	/**
	 * This method updates the objects stored with corresponding handle
	 *
	 * @param aHandle handle for which object is to be updated
	 * @param aObj updated object
	 * @throws InvalidRuleSessionException if RuleSession has been released
	 */

	public void updateObject(Handle aHandle, Object aObj)
			throws InvalidRuleSessionException, InvalidHandleException {

		if (oLog.isDebugEnabled())
			oLog.debug("updateObject() - Start");
		if (isReleased()) {
			oLog.error("updateObject() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		// Checked before any change, so an unknown handle leaves all three structures as they
		// were.
		if (!mStoredObjects.containsKey(aHandle)) {
			oLog.error("updateObject() - InvalidHandleException");
			throw new InvalidHandleException("Handle not found in session");
		}
		Object objStored = mStoredObjects.get(aHandle);
		mStoredObjects.put(aHandle, aObj);
		// indexOf compares by equals and finds the first match: if object A was added twice under
		// handles h1 and h2, updating h2 replaces the first A in the input list while the map
		// changes only the entry for h2.
		int index = mInputObjects.indexOf(objStored);
		mInputObjects.set(index, aObj);

		if (oLog.isDebugEnabled())
			oLog.debug("updateObject() - End");

	}

	/**
	 * This method removes a object with a particular handle
	 *
	 * @param aHandle handle of the object to be removed
	 * @throws InvalidRuleSessionException if session has been released
	 */
	public void removeObject(Handle aHandle) throws InvalidHandleException, InvalidRuleSessionException {

		if (oLog.isDebugEnabled())
			oLog.debug("removeObject() - Start");

		if (isReleased()) {
			oLog.error("removeObject() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		// The object is looked up before the map entry goes, because the input list can only be
		// searched by value, not by handle.
		Object obj = mStoredObjects.get(aHandle);
		mStoredObjects.remove(aHandle);
		mInputObjects.remove(obj);
		mStoredHandles.remove(aHandle);

		if (oLog.isDebugEnabled())
			oLog.debug("removeObject() - End");
	}

	/**
	 * Method used to execute rules by this session
	 *
	 * @throws InvalidRuleSessionException if session has been released
	 */
	public void executeRules() throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("executeRules() - Start");

		if (isReleased()) {
			oLog.error("executeRules() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		List outputList = null;
		try {
			// Only the input list is sent; the handles in the map play no part in execution.
			outputList = mServiceSession.executeRule(mInputObjects);
			// The cast requires the helper to have returned a PRServiceSession; any other
			// implementation fails here with a ClassCastException.
			String defaultFilter = ((PRServiceSession)mServiceSession).getDefaultObjectFilter();
			if ((defaultFilter!=null) && (defaultFilter.length()!=0)) { 
				// if there is a default object filter, then apply it to the results of the executRule
				// before adding them to the stateful session
				oLog.info("Default object filter found, filtering results");
				Object filt=null;
				try {
					 // The filter is named by class name and built by reflection, so the class
					 // must be loadable here and have a public no-argument constructor, or an
					 // InvalidRuleSessionException is thrown; it must also implement ObjectFilter
					 // for the cast below.
					 filt = Class.forName(defaultFilter).newInstance();
				} catch (Exception e) {
		 			throw new InvalidRuleSessionException("Error instantiating default object filter "+defaultFilter+" "+e.getMessage());    
				} 
				outputList = FilterHelper.filter(outputList, (ObjectFilter)filt);
			}
		} catch (PRServiceException e) {
			oLog.error("executeRules() - Exception from ServiceSession while executing Service Records", e);
			throw new InvalidRuleSessionException("executeRules() - Exception from ServiceSession while executing Service Records", e);
		}
		// State is replaced only after execution and filtering succeed, so a failure above leaves
		// the previous objects and handles intact. New lists are assigned, then addObjects refills
		// all three structures from the output, so every handle issued before this call stops
		// being found.
		mStoredObjects.clear();
		mInputObjects = new ArrayList();
		mStoredHandles = new ArrayList();
		addObjects(outputList);
		if (oLog.isDebugEnabled())
			oLog.debug("executeRules() - End");

	}

	/**
	 * This method removes all objects created/modified in this session since it
	 * has been created
	 *
	 * @throws InvalidRuleSessionException if session has been released
	 */
	public void reset() throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("reset() - Start");

		if (isReleased()) {
			oLog.error("reset() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session has been released");
		}

		// Clears in place, so a list handed out earlier by getHandles is emptied too; the service
		// session stays started.
		mStoredObjects.clear();
		mInputObjects.clear();
		mStoredHandles.clear();

		if (oLog.isDebugEnabled())
			oLog.debug("reset() - End");
	}

	/**
	 * This method releases this session by first clearing all data and then
	 * changing its state to released.
	 *
	 * @throws InvalidRuleSessionException if session has been released
	 */
	public void release() throws InvalidRuleSessionException {
		if (oLog.isDebugEnabled())
			oLog.debug("release() - Start");

		if (isReleased()) {
			oLog.error("release() - InvalidRuleSessionException");
			throw new InvalidRuleSessionException("Session already released");
		}
		// Data is cleared before stopping the service; if stop throws, the session is left empty
		// but not marked released, so release can be called again.
		mStoredObjects.clear();
		mInputObjects.clear();
		mStoredHandles.clear();
		try {
			mServiceSession.stop();
			mIsReleased = true;
		} catch (PRServiceException e) {
			oLog.error("release() - exception ", e);
			throw new InvalidRuleSessionException("release() - Exception from ServiceSession ,while releasing Session", e);
		}
		if (oLog.isDebugEnabled())
			oLog.debug("release() - End");
	}

	/**
	 * The method name is passed both to the superclass and to the live service session, so the two
	 * hold the same name.
	 */
	public void setServiceMethod(String aMethodName) {
		super.setServiceMethod(aMethodName);
		mServiceSession.setServiceMethod(aMethodName);
	}
	
	private void activateRequestor(Object aPassivatedContext) {
		mServiceSession.activateRequestor(aPassivatedContext);
	}

	private Object passivateRequestor() {
		return mServiceSession.passivateRequestor();
	}

	/**
	 * @serialData Passivates the requestor when session is to be serialized
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		// Must run before defaultWriteObject so the passivated context is written out with the
		// other fields.
		mPassivatedContext = passivateRequestor();
		out.defaultWriteObject();
	}

	/**
	 * @serialData Activates the requestor when session is de-serialzed
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		// mServiceSession is restored from the stream first, so the context can be handed to it;
		// the field is then cleared so it is not kept after activation.
		activateRequestor(mPassivatedContext);
		mPassivatedContext = null;
	}

	public List getHandles() throws RemoteException, InvalidRuleSessionException {
		// The internal list is returned, so callers see later adds, removals and resets, and
		// changes they make alter the session's own handle list.
		return mStoredHandles;
	}
}
