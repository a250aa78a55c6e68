/*
 * Implements a stateful JSR-94 rule session that keeps its working memory locally in three
 * parallel collections: a handle-to-object map, the input objects in insertion order, and the
 * issued handles. Add, update and remove calls keep all three in step, and the query calls read
 * from the map. executeRules, reset and release each build a pooled request array whose first slot
 * is a request code and pass it, with the engine's session token, to the engine from
 * PRRuntime.getEngine(). executeRules then replaces the three collections with the ones the engine
 * returns. After a successful release, the isReleased flag makes the working-memory and execution
 * methods throw InvalidRuleSessionException.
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
import javax.rules.RuleRuntime;
import javax.rules.StatefulRuleSession;

public class PRStatefulRuleSession implements StatefulRuleSession, Serializable{

    /** Pega Copyright */
    public static final String COPYRIGHT =
        "Copyright (c) 2004  Pegasystems Inc.";

    /** Module Version and History */
    public static final String VERSION =
        ModuleVersion.register("$Id: PRStatefulRuleSession.java 0 2019-10-10 14:59:50Z - $");

    static final long serialVersionUID = 1605070119251930000L;

    //  variable for logging individual messages.
    private final static LogHelper oLog = new LogHelper(PRStatefulRuleSession.class);

    // Holds the information needed for RuleSession
    private Object mRuleSession;

    // Map, List and flag to hold register handles, their associated objects. Also holds a flag for the release status of
    // the stored objects
    private Map mStoredObjects;
    /**
     * Input objects in the order they were added; this list goes to the engine alongside the map.
     */
    private List mInputObjects;
    /**
     * Handles in the order they were issued; getHandles returns this list itself rather than a
     * copy.
     */
    private List mStoredHandles;
    private boolean isReleased;

    /**
     * Set by the constructor and returned unchanged by getRuleExecutionSetMetadata.
     */
    private PRExecutionSetMetadata mPRExecutionSetMetadata = null;

    /**
     * PRRuntime.createStatefulRuleSession builds sessions from the first two entries of the
     * engine's reply: the session token and its metadata.
     */
    protected PRStatefulRuleSession(Object ses, PRExecutionSetMetadata met)
    {
        isReleased = false;
        this.mRuleSession = ses;
        this.mPRExecutionSetMetadata = met;
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Constructor - Start");
        }
        // Create the object Store and handle store
        mStoredObjects = new HashMap();
        mInputObjects = new ArrayList();
        mStoredHandles = new ArrayList();
        isReleased = false;
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Constructor - End");
        }
    }

    public boolean containsObject(Handle aHandle)
    throws RemoteException, InvalidRuleSessionException, InvalidHandleException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("containsObject() - Start");
        }
        if (isReleased)
        {
            oLog.error("containsObject() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }
        if (aHandle == null)
        {
            throw new IllegalArgumentException("Handle cannot be (null)");
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("containsObject() - End");
        }
        // Lookup relies on the handle's equals and hashCode, because the store is a HashMap.
        return mStoredObjects.containsKey(aHandle);
    }

    /**
     * Null objects are accepted, since HashMap values and ArrayList elements may be null.
     */
    public Handle addObject(Object aObj)
    throws RemoteException, InvalidRuleSessionException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("addObject() - Start");
        }
        if (isReleased)
        {
            oLog.error("addObject() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }
        // Each call makes a fresh handle, so adding the same object twice yields two handles and
        // two entries in the input list.
        Handle handle = new PRHandle();
        mStoredObjects.put(handle, aObj);
        mInputObjects.add(aObj);
        mStoredHandles.add(handle);
        if (oLog.isDebugEnabled())
        {
            oLog.debug("addObject() - End");
        }
        return handle;
    }

    public List addObjects(List aAddList)
    throws RemoteException, InvalidRuleSessionException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("addObject() - Start");
        }
        if (isReleased)
        {
            oLog.error("addObjects() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }
        Handle handle;
        // All inputs are appended in one step, keeping the caller's order. The loop then pairs
        // each element with a new handle, so retList.get(i) is the handle for aAddList.get(i). An
        // empty list adds nothing and returns an empty list.
        mInputObjects.addAll(aAddList);
        List retList = new ArrayList(aAddList.size());
        Object inputObject;

        /*
         * Register a new handle for each input object and collect
         * the handles for returning
         */
        for (Iterator iterator = aAddList.iterator(); iterator.hasNext();)
        {
            inputObject = iterator.next();

            handle = new PRHandle();
            mStoredObjects.put(handle, inputObject);
            mStoredHandles.add(handle);
            retList.add(handle);

        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("addObjects() - End");
        }
        return retList;
    }

    public void updateObject(Handle aHandle, Object aObj)
    throws RemoteException, InvalidRuleSessionException, InvalidHandleException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("updateObject() - Start");
        }
        if (isReleased)
        {
            oLog.error("updateObject() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }
        // A handle not registered in this session is rejected before the map is updated.
        if (!mStoredObjects.containsKey(aHandle))
        {
            oLog.error("updateObject() - InvalidHandleException");
            throw new InvalidHandleException("Handle is not registered in this session");
        }
        Object objStored = mStoredObjects.get(aHandle);
        mStoredObjects.put(aHandle, aObj);
        // The input-list slot is found by the previously stored object, so the replacement lands
        // in that object's position. indexOf uses equals, so the first equal element is the one
        // replaced.
        int index = mInputObjects.indexOf(objStored );
        mInputObjects.set(index , aObj );
        if (oLog.isDebugEnabled())
        {
            oLog.debug("updateObject() - End");
        }
    }

    public void removeObject(Handle aHandle)
    throws RemoteException, InvalidHandleException,InvalidRuleSessionException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("removeObject() - Start");
        }
        if (isReleased)
        {
            oLog.error("removeObject() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }
        // The value is read before the map entry is removed because it identifies what to drop
        // from the input list. List.remove(Object) drops only the first equal element.
        Object obj = mStoredObjects.get(aHandle);
        mStoredObjects.remove(aHandle);
        mInputObjects.remove(obj);
        mStoredHandles.remove(aHandle);
        if (oLog.isDebugEnabled())
        {
            oLog.debug("removeObject() - End");
        }
    }

    public List getObjects()
    throws RemoteException, InvalidRuleSessionException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("getObjects() - Start");
        }
        if (isReleased)
        {
            oLog.error("getObjects() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }

        List returnList = new ArrayList();
        // Returns a new list built from the map's values. Its order follows HashMap iteration, not
        // insertion, and later session changes do not affect it.
        returnList.addAll(mStoredObjects.values());
        if (oLog.isDebugEnabled())
        {
            oLog.debug("getObjects() - End");
        }
        return returnList;
    }

    public List getHandles()
    throws RemoteException, InvalidRuleSessionException
    {
        if (isReleased)
        {
            oLog.error("getHandles() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }
        return mStoredHandles;
    }

    public List getObjects(ObjectFilter aObjectfilter)
    throws RemoteException, InvalidRuleSessionException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("getObjects(filter) - Start");
        }
        if (isReleased)
        {
            oLog.error("getObjects() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }
        if (aObjectfilter == null)
        {
            throw new IllegalArgumentException("Objectfilter cannot be (null)");
        }

        // The filter runs over a copy of the map values, so changes made to that list do not alter
        // the session's map.
        List returnList = new ArrayList(mStoredObjects.values() );
        List newList = FilterHelper.filter(returnList,aObjectfilter);
        if (oLog.isDebugEnabled())
        {
            oLog.debug("getObjects(filter) - End");
        }
        return newList;
    }

    public void executeRules()
    throws RemoteException, InvalidRuleSessionException
    {
        try {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("executeRules() - Start");
            }
            if (isReleased)
            {
                oLog.error("executeRules() - InvalidRuleSessionException");
                throw new InvalidRuleSessionException(
                    "Session has been released");
            }

            // Setup the parameters to be passed for executing the request
            Object requestList[] = ObjectArrayFactory.acquire(6);
            // Slot 0 carries request code 6 and slot 1 a 0. Slots 2 to 5 give the engine the
            // session token and the live map and lists.
            requestList[0]       = IntegerPool.get(6);
            requestList[1]       = IntegerPool.get(0);
            requestList[2]       = this.mRuleSession;
            requestList[3]       = this.mStoredObjects;
            requestList[4]       = this.mInputObjects;
            requestList[5]       = this.mStoredHandles;
            Object resultObject[]=null;

            // invoke the engine Request
            try {

            // Any failure from the engine, including a startup failure inside getEngine, is
            // rethrown as InvalidRuleSessionException with the original exception as its cause.
            resultObject  = PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
            }
            catch(ConfigurationException ce)
                {
                    throw new InvalidRuleSessionException("Error starting engine ", ce);
                }
                catch (Exception e)
                {
                    throw new InvalidRuleSessionException("Error in engine ", e);

                }
            // If a valid resultObject,update the internal data;
            if (resultObject != null)
            {
                // The reply's first element is a nested array holding the updated map, input list
                // and handle list. All three are swapped in together so they stay consistent. A
                // null result leaves the current state as it was.
                mStoredObjects = (Map) ((Object[])resultObject[0])[0];
                mInputObjects = (List)((Object[])resultObject[0])[1];
                mStoredHandles = (List)((Object[])resultObject[0])[2];
            }

            // Both pooled arrays go back to ObjectArrayFactory only after their contents have been
            // read.
            ObjectArrayFactory.release(resultObject);
            ObjectArrayFactory.release(requestList);

            if (oLog.isDebugEnabled())
            {
                oLog.debug("executeRules() - End");
            }
        } finally {
            // Runs on every exit, including the released-session and engine-failure throws, so
            // LogContext is cleared after each executeRules call.
            LogContext.clear();
        }
    }


    public void reset()
    throws RemoteException, InvalidRuleSessionException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("reset() - Start");
        }
        if (isReleased)
        {
            oLog.error("reset() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }
        // The local collections are cleared before the engine request, so they stay empty even if
        // that request then throws.
        mStoredObjects.clear();
        mInputObjects.clear();
        mStoredHandles.clear();

        // setup the parameters for the execute request
        Object requestList[] = ObjectArrayFactory.acquire(2);
        // Request code 5 followed by the session token. Any result the engine returns is ignored.
        requestList[0]       = IntegerPool.get(5);
        requestList[1]       = this.mRuleSession;

        // execute the request
        try {
            PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList); 
        }
        catch(ConfigurationException ce)
            {
                throw new InvalidRuleSessionException("Error starting engine ", ce);
            }
            catch (Exception e)
            {
                throw new InvalidRuleSessionException("Error in engine ", e);

            }
            
        ObjectArrayFactory.release(requestList);            
        if (oLog.isDebugEnabled())
        {
            oLog.debug("reset() - End");
        }
    }
    public java.lang.Object getObject(Handle aHandle)
    throws RemoteException, InvalidHandleException, InvalidRuleSessionException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("getObject() - Start");
        }
        if (isReleased)
        {
            oLog.error("getObject() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session has been released");
        }

        // An unknown or null handle gives null, because HashMap.get returns null for absent keys.
        Object obj = mStoredObjects.get(aHandle);

        if (oLog.isDebugEnabled())
        {
            oLog.debug("getObject() - End");
        }
        return obj;
    }

    public RuleExecutionSetMetadata getRuleExecutionSetMetadata()
    throws InvalidRuleSessionException, RemoteException
    {
        // No isReleased check is made, so this still works after release.
        return this.mPRExecutionSetMetadata;
    }

    public void release()
    throws RemoteException, InvalidRuleSessionException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("release() - Start");
        }
        if (isReleased)
        {
            oLog.error("release() - InvalidRuleSessionException");
            throw new InvalidRuleSessionException(
                "Session already released");
        }
        // The collections are cleared before the engine is told to release. If that request
        // throws, isReleased stays false, and release can be called again on the now-empty
        // session.
        mStoredObjects.clear();
        mInputObjects.clear();
        mStoredHandles.clear();

        // call the engine to release the rulseSession
        Object requestList[] = ObjectArrayFactory.acquire(3);
        // Request code 4, then the session token, then a 0.
        requestList[0]       = IntegerPool.get(4);
        requestList[1]       = this.mRuleSession;
        requestList[2]       = IntegerPool.get(0);

        // execute the request
        try {

            PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", requestList);
        }
        catch(ConfigurationException ce)
            {
                throw new InvalidRuleSessionException("Error starting engine ", ce);
            }
            catch (Exception e)
            {
                throw new InvalidRuleSessionException("Error in engine ", e);

            }
        ObjectArrayFactory.release(requestList);
        
        // set a flag called released to true so that further operations on the session dont succeed
        this.isReleased = true;
        if (oLog.isDebugEnabled())
        {
            oLog.debug("release() - End");
        }
    }

    public int getType()
    throws RemoteException, InvalidRuleSessionException
    {
        // Always the stateful type, and returned even after release.
        return RuleRuntime.STATEFUL_SESSION_TYPE;
    }

    // Non Interface Method
    public Object getRuleSession()
    {
        // Gives the raw engine session token. Unlike the interface methods, it does not check
        // isReleased.
        return this.mRuleSession;
    }

}
