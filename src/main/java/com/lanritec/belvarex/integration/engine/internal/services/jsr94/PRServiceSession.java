/*
 * Holds one caller's connection to a service rule: the rule's package, class and method,
 * credentials, tenant and service type, with execution delegated to a ServiceAPI. The constructor
 * reads settings from a property map, fills defaults and leaves the session passive. start copies
 * the settings into the ServiceAPI and makes the session active, and executeRule sends inputs and
 * converts results or failures. stop closes the requestor and removes any remote log appender. The
 * ServiceAPI is not serialized: readObject builds a new one and restarts a session that was
 * active.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPIFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.services.PRApplicationException;
import com.lanritec.belvarex.pub.services.PRQueuedRequestException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PRServiceSession implements RuleServiceSession, Serializable {
    private final static String VERSION =
    ModuleVersion.register("$Id: PRServiceSession.java 132025 2015-04-15 04:36:04Z asmith $");

    /**
     * Changing this value makes sessions serialized with the old value fail to deserialize with
     * InvalidClassException.
     */
    static final long serialVersionUID = 1605070119251920000L;
    protected ServiceInfo mServiceInfo;
    /**
     * Transient, so it is never written; readObject replaces it with a fresh default ServiceAPI.
     */
    protected transient ServiceAPI mServiceAPI;

    protected String mTenantName;
    protected String mUserName;
    protected String mPassword;
    protected String mRequestorId;
    protected String mRemoteLogHost;
    protected String mRemoteLogPort;
    /**
     * Set from addSocketAppender's result in the constructor; stop removes the appender when it is
     * true.
     */
    private boolean mIsLogging;
    /**
     * Checked by start and stop and reset by readObject; executeRule does not consult it.
     */
    private int mState;
    private String mServiceType = "";

    private static final String GUEST_USER = "guest";
    private static final String GUEST_PASSWORD = "";

    private static final LogHelper oLog = new LogHelper(PRServiceSession.class);

    /**
     * Leaves mServiceInfo and mServiceAPI null, so start, stop and executeRule need them set
     * before use.
     */
    public PRServiceSession() {
    }

    /**
     * Constructor
     * 
     * @param aServiceInfo
     * @param aProps
     * @exception PRServiceException
     */
    public PRServiceSession(ServiceInfo aServiceInfo, Map aProps) throws PRServiceException {

        if (oLog.isDebugEnabled())
            oLog.debug("PRServiceSession() -- Constructor Start");

        if (aServiceInfo == null || aProps == null) {
            oLog.error("PRServiceSession() - serviceInfo/ Properties Null");
            throw new IllegalArgumentException("ServiceInfo/ Properties can not be null");
        }

        mServiceInfo = aServiceInfo;
        // All property values are cast to String, so a non-String value throws ClassCastException.
        mUserName = (String) aProps.get("UserName");
        mPassword = (String) aProps.get("Password");

        mRequestorId = (String) aProps.get("SessionID");
        mRemoteLogHost = (String) aProps.get("RemoteLogHost");
        mRemoteLogPort = (String) aProps.get("RemoteLogPort");
        mServiceType = (String) aProps.get("ServiceType");

        // Validate the tenant name against the tenant information cache.
        if ((String) aProps.get("pzTenantName") != null) {
            // The tenant is looked up by its upper-cased name but stored as given: "acme" is
            // checked as "ACME" and kept as "acme".
            ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache()
                    .getInfoForName(((String) aProps.get("pzTenantName")).toUpperCase());

            // Throw exception in case if tenant name is incorrect.
            if (tenantInfo == null) {
                throw new PRServiceException("Incorrect Tenant Name. Tenant doesn't exist");
            }
            mTenantName = (String) aProps.get("pzTenantName");
        }

        // Apply defaults
        if (mUserName == null)
            mUserName = GUEST_USER;
        if (mPassword == null)
            mPassword = GUEST_PASSWORD;
        // Without a pzTenantName property the session runs under the "shared" tenant.
        if (mTenantName == null)
            mTenantName = "shared";
        if (mServiceType == null)
            mServiceType = "JSR94";

        // Remote logging is set up only when both host and port are non-empty strings.
        if (mRemoteLogHost != null && mRemoteLogHost.length() > 0 && mRemoteLogPort != null
                && mRemoteLogPort.length() > 0) {
            mIsLogging = LogHelper.addSocketAppender(mRemoteLogHost, mRemoteLogPort, Thread.currentThread());
        }

        mServiceAPI = ServiceAPIFactory.getDefaultServiceAPI();

        // 0 = passive, 1 = active
        mState = 0;
        if (oLog.isDebugEnabled())
            oLog.debug("PRServiceSession() -- Constructor End");

    }

    /**
     * start
     * 
     * @exception PRServiceException
     */
    @Override
    public void start() throws PRServiceException {

        if (oLog.isDebugEnabled())
            oLog.debug("start() -- Start");
        // start is allowed only from the passive state, so a second start without stop throws
        // PRServiceException with code 1.
        if (mState != 0) {
            oLog.error("start() - PRServiceSession not passive");
            throw new PRServiceException(1,
                    "BelvaRexServiceSession is not in PASSIVE state");
        }

        String packageName = mServiceInfo.getPackageName();
        String className = mServiceInfo.getClassName();
        String methodName = mServiceInfo.getMethodName();
        // Every setting is pushed into the ServiceAPI on each start, which is what lets readObject
        // restore a deserialized session by calling start again.
        mServiceAPI.setServiceType(mServiceType);
        mServiceAPI.setServicePackage(packageName);
        mServiceAPI.setServiceClass(className);
        mServiceAPI.setServiceMethod(methodName);
        mServiceAPI.setCredentials(mUserName, mPassword);
        mServiceAPI.setRequestorId(mRequestorId);
        mServiceAPI.setTenantName(mTenantName);
        mState = 1;
        if (oLog.isDebugEnabled())
            oLog.debug("start() -- End");

        if (oLog.isInfoEnabled())
            oLog.info("Service Session started");

    }

    /**
     * stop
     * 
     * @exception PRServiceException
     */
    @Override
    public void stop() throws PRServiceException {
        try {
            if (oLog.isDebugEnabled())
                oLog.debug("stop() -- Start");
            // The check sits inside try, so even a stop on a passive session runs the finally
            // block and removes the appender. mIsLogging is never cleared, so each later stop
            // tries the removal again.
            if (mState != 1) {
                oLog.error("stop() - PRServiceSession not active");
                throw new PRServiceException(1,
                        "PRServiceSession is not in active state");
            }
            mServiceAPI.closeRequestor();
            mState = 0;
            if (oLog.isDebugEnabled())
                oLog.debug("stop() -- End");

            if (oLog.isInfoEnabled())
                oLog.info("Service Session stopped");

        } finally {
            if (mIsLogging)
                LogHelper.removeSocketAppender(mRemoteLogHost, mRemoteLogPort);

        }
    }

    /**
     * executeRule
     * 
     * @param aObjects
     * @return List
     * @exception PRServiceException
     */
    @Override
    public List executeRule(List aObjects) throws PRServiceException {

        List outputs = null;

        if (oLog.isDebugEnabled())
            oLog.debug("executeRule() -- Start");
        if (aObjects == null) {
            oLog.error("executeRule() - Objects list Null");
            throw new IllegalArgumentException("List of objects can not be null");
        }

        // Service type names are compared case-sensitively, so "java" takes the single-parameter
        // path. executeRule does not check mState, so it relies on start having set up the
        // ServiceAPI.
        if (mServiceType.equals("EJB") || mServiceType.equals("Java")
                || mServiceType.equals("SAPJCo"))
            // For EJBs and Java and SAP JCo, pass the whole List of input
            // parameters
            mServiceAPI.addRequestParameters(aObjects);
        else
            mServiceAPI.addRequestParameter(aObjects);
        mServiceAPI.processRequest();

        // The failure message has the form "<type> service [<package>][<class>][<method>] failed",
        // for example "Java service [p][C][m] failed". The stack trace is appended when the
        // ServiceAPI reports an exception.
        if (!mServiceAPI.statusIsGood()) {
            Throwable thr = mServiceAPI.getExceptionObject();
            String msg = StringUtils.concat(0, mServiceType, " service [",
                    mServiceAPI.getServicePackage(), "][", mServiceAPI.getServiceClass(), "][",
                    mServiceAPI.getServiceMethod(), "] failed");
            if (thr != null) {
                msg = StringUtils.concat(0, msg, ":", StackTrace.getStackTrace(thr));
            }
            // For EJB, Java and SAPJCo, a RuntimeException or Error is rethrown as a new one of
            // the same base type that carries only the message. Any other throwable is wrapped in
            // PRServiceException code 3. With no throwable, the failure becomes an application or
            // queued-request exception.
            if (mServiceType.equals("EJB") || mServiceType.equals("Java")
                    || mServiceType.equals("SAPJCo")) {
                if (thr != null) {
                    if (thr instanceof RuntimeException)
                        throw new RuntimeException(msg);
                    if (thr instanceof Error)
                        throw new Error(msg);
                    throw new PRServiceException(3, msg, (Exception) thr);
                } else {
                    if (oLog.isDebugEnabled())
                        oLog.debug("executeRule() -- Ended with an application error");

                    // Get the queue item ID out of the response if present and wrap it
                    // in the exception
                    String QueueItemID = mServiceAPI.getQueueItemID();
                    if ((QueueItemID != null) && !(QueueItemID.equals("")))
                        throw new PRServiceException(3,
                                new PRQueuedRequestException(msg, QueueItemID));
                    // Application Specific stuff is created here
                    else
                        throw new PRServiceException(3,
                                new PRApplicationException(msg));
                }
            } else {
                // Every other service type fails with a plain PRServiceException code 3 holding
                // the message.
                throw new PRServiceException(3, msg);
            }
        }
        // With no response parameters the method returns null, not an empty list.
        int parameterCount = mServiceAPI.getResponseParameterCount();
        if (parameterCount > 0) {
            // EJB, Java and SAPJCo results are cut to the first response value. Other types return
            // every value in the iterator's order, so three response parameters give a
            // three-element list.
            if (mServiceType.equals("EJB") || mServiceType.equals("Java")
                    || mServiceType.equals("SAPJCo")) {
                // Return from the first out param only, as all the input
                // params are given in a list
                outputs = new ArrayList(1);
                outputs.add(mServiceAPI.getResponseParameterValue(0));
            } else {
                outputs = new ArrayList(parameterCount);
                Iterator it = mServiceAPI.getResponseParameterValues();
                while (it.hasNext()) {
                    outputs.add(it.next());
                }
            }
        }

        if (oLog.isDebugEnabled())
            oLog.debug("executeRule() -- End");

        return outputs;
    }

    /*************************************************************************** 
       *  This method is used on the receiving end of passivate/activate. 
       *  A passivated context is provided to the implementation and the 
       *  implementation is expected to pick up whatever it needs from the 
       *  context in order to continue operation on the receiving JVM that 
       *  has activated the context. 
       *  @param aPassivatedContext
       */
    @Override
    public void activateRequestor(Object aPassivatedContext) {
        // Both passivate and activate are delegated unchanged to the ServiceAPI, so they act on
        // its requestor, not on this session's fields.
        mServiceAPI.activateRequestor(aPassivatedContext);
    }

    /*************************************************************************** 
       * This method is used on the sending JVM end of passivate/activate. 
       * 
       * @return this requestor information ready for serialization
       */
    @Override
    public Object passivateRequestor() {
        Object passReq = mServiceAPI.passivateRequestor();
        return passReq;
    }

    /**
     * Set the method name for a JSR94.
     */
    @Override
    public void setServiceMethod(String aMethodName) {
        mServiceAPI.setServiceMethod(aMethodName);
    }

    /**
     * mServiceAPI is put back in finally so the live session keeps working even when writing
     * fails; the state and credential fields are written as they are.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        ServiceAPI api = mServiceAPI;
        mServiceAPI = null;
        try {
            out.defaultWriteObject();
        } finally {
            mServiceAPI = api;
        }
    }

    /**
     * defaultReadObject restores mState, but the new ServiceAPI knows none of the settings, so an
     * active session is set passive and started again. If start throws, the exception is dropped
     * and the session stays passive, since start sets mState to 1 only as its last step.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mServiceAPI = ServiceAPIFactory.getDefaultServiceAPI();
        if (mState == 1) {
            mState = 0;
            try {
                start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the default object filter, if any.
     */
    public String getDefaultObjectFilter() {
        // Reads the filter from the ServiceAPI; the session's own fields play no part.
        return mServiceAPI.getServiceDefaultFilter();
    }

}
