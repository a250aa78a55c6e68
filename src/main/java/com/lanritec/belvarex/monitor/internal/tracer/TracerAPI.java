package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.ITracerAPI;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerEvent;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettings;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettingsBuilder;
import com.lanritec.belvarex.priv.monitor.tracer.TracerSessionStatus;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public API for tracer.
 */
public class TracerAPI implements ITracerAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(TracerAPI.class);


    private TracerAPIUtil mTracerAPIUtil;


    /**
     * Resolves the shared TracerAPIUtil singleton; the second constructor lets a caller supply its
     * own instance instead.
     */
    public TracerAPI() {
        mTracerAPIUtil = TracerAPIUtil.getInstance();
    }

    public TracerAPI(TracerAPIUtil aTracerAPIUtil) {
        mTracerAPIUtil = aTracerAPIUtil;
    }

    @Override
    public ITracerSettingsBuilder getTracerSettingsBuilder() {
        return new TracerSettingsBuilder();

    }

    @Override
    public String startRequestorTrace(String aTargetNodeId, String aRequestorToTrace, ITracerSettings aTracerSettings) {

        // Every node-scoped call starts with this check: the node id comparison ignores case, and
        // a null aTargetNodeId throws NullPointerException before any command runs.
        if (!aTargetNodeId.equalsIgnoreCase(mTracerAPIUtil.getCurrentNodeId()))
            throw new UnsupportedOperationException("This API is supported only on current node");
        /* apply default settings if client has not provided settings
        User will need to change settings to customize tracer
        such as tracer level, skipped events etc
         */
        if (aTracerSettings == null)
            aTracerSettings = mTracerAPIUtil.getDefaultSettings(this);

        /*
         * prepare the command : only "connect" and "disconnect" commands have this
         * property
         */
        Map mappedQueryData = new HashMap();

        // this should be part of settings.
        mappedQueryData.put("pySessionType", "STANDARD");
        mappedQueryData.put("pzNodeID", aTargetNodeId);

        mappedQueryData.put("pzDebugConnection", aRequestorToTrace);

        Map resultMap = new HashMap();
        /* Identify session from current tracer thread
          For normal execution path, it should be web user requestor id.
          Why to validate source requestor. Consider a scenario that, tracer is traced on background requestor.
          As background requestor does not have TraceTool privilege, it can not trace other requestor.
         */

        String sourceRequestorId = mTracerAPIUtil.getCurrentRequestorId();
        // The operator id is taken before the connect so the connect command carries the identity
        // of the tracing requestor, not the traced one.
        String operatorIdOfSourceRequestor = mTracerAPIUtil.getOperatorIdOfRequestor(sourceRequestorId);
        // Settings are copied into the query map before validation so validateRequestor and the
        // connect command both see the final option set.
        mTracerAPIUtil.populateSettings(aTracerSettings, mappedQueryData);

        mTracerAPIUtil.validateRequestor(aRequestorToTrace, mappedQueryData, resultMap, sourceRequestorId);

        try {
            /*
             * execute command to connect to requestor
             */
            boolean isTracingBackgroundRequestor = TracerAPIUtil.getInstance().isBackgroundRequestor(aRequestorToTrace);
            // The background check goes through TracerAPIUtil.getInstance() rather than
            // mTracerAPIUtil, so an injected util is bypassed for this one call. Any failure is
            // rethrown as PRRuntimeException carrying only the message, without the cause.
            mTracerAPIUtil.executeConnectCommand(mappedQueryData, resultMap, isTracingBackgroundRequestor, sourceRequestorId, operatorIdOfSourceRequestor);
        } catch (Exception e) {
            // report client
            throw new PRRuntimeException(e.getMessage());
        }

        // this is done to remove unnecessory string pzDebugBGConnection
        // as it is not required if tracing background requestor.
        aRequestorToTrace = aRequestorToTrace.replace("pzDebugBGConnection", "");

        // The returned id is the requested id with every "pzDebugBGConnection" removed, e.g.
        // "pzDebugBGConnectionABC" becomes "ABC"; ids without that text come back unchanged.
        return aRequestorToTrace;
    }

    @Override
    public void updateSettings(String aTargetNodeId, String aSessionId, ITracerSettings aTracerSettings) {

        if (!aTargetNodeId.equalsIgnoreCase(mTracerAPIUtil.getCurrentNodeId()))
            throw new UnsupportedOperationException("This API is supported only on current node");

		/*
         * case : client should be able to supply only selected settings.
		 * user may need to set events of interest out of all tracer events if restriction
		 * is applied for  skipped events and tracer level will be set to minimum
		 * 
		 */
        if (aTracerSettings == null)
            aTracerSettings = mTracerAPIUtil.getDefaultSettings(this);

        // prepare the command
        Map mappedQueryData = new HashMap();
        mappedQueryData.put("pzNodeID", aTargetNodeId);
        mappedQueryData.put("pzDebugConnection", aSessionId);
        // SETOPTIONS marks this as a settings change on an existing session, unlike
        // startRequestorTrace, which sends a connect with no pzSetCmd.
        mappedQueryData.put("pzSetCmd", TracerService.SETTING_COMMAND.SETOPTIONS.toString());

        Map resultMap = new HashMap();

        mTracerAPIUtil.populateSettings(aTracerSettings, mappedQueryData);

        mTracerAPIUtil.validateRequestor(aSessionId, mappedQueryData, resultMap, mTracerAPIUtil.getCurrentRequestorId());

        try {
            /*
             * execute command to apply the settings
             */
            mTracerAPIUtil.executeSettingsCommand(mappedQueryData, resultMap, mTracerAPIUtil.getCurrentRequestorId());
        } catch (Exception e) {
            // report client
            throw new PRRuntimeException(e.getMessage());
        }
    }

    @Override
    public List<ITracerEvent> getEvents(String aTargetNodeId, String aSessionId, int aNumberOfEvents) {

        if (!aTargetNodeId.equalsIgnoreCase(mTracerAPIUtil.getCurrentNodeId()))
            throw new UnsupportedOperationException("This API is supported only on current node");

        // Zero or negative counts are rejected before any command is built; the count travels to
        // the service as a decimal string.
        if (aNumberOfEvents <= 0) {
            throw new IllegalArgumentException("number of events should be greater than 0");
        }

        // setup query map
        Map mappedQueryData = new HashMap();

        mappedQueryData.put("pySessionType", "STANDARD");
        mappedQueryData.put("pzNodeID", aTargetNodeId);

        mappedQueryData.put("pzDebugConnection", aSessionId);
        mappedQueryData.put(TracerService.TAG.TAG_MAX_EVENTS.toString(), String.valueOf(aNumberOfEvents));
        try {
            return mTracerAPIUtil.executeGetTracerEventsCommand(mappedQueryData, mTracerAPIUtil.getCurrentRequestorId());
        } catch (PRException e) {
            throw new PRRuntimeException(e.getMessage());
        }
    }

    @Override
    public List<ITracerEvent> stopRequestorTrace(String aTargetNodeId, String aSessionId) {

        if (!aTargetNodeId.equalsIgnoreCase(mTracerAPIUtil.getCurrentNodeId()))
            throw new UnsupportedOperationException("This API is supported only on current node");

        // setup query data
        Map mappedQueryData = new HashMap();

        mappedQueryData.put("pySessionType", "STANDARD");
        mappedQueryData.put("pzNodeID", aTargetNodeId);

        mappedQueryData.put("pzDebugConnection", aSessionId);
        List<ITracerEvent> remainingEventsInEventQueue = new ArrayList<ITracerEvent>();
        try {
            // fetching of events will help us in getting the complete trace for
            // all executables in the mainthread
            int numberOfEventsInEventQueue = mTracerAPIUtil.executeGetEventsCountCommand(mappedQueryData, mTracerAPIUtil.getCurrentRequestorId());
            // Events are fetched only when the count is positive, so an empty queue skips the
            // second command and an empty list is returned.
            if (numberOfEventsInEventQueue > 0) {
                mappedQueryData.put(TracerService.TAG.TAG_MAX_EVENTS.toString(), String.valueOf(numberOfEventsInEventQueue));
                remainingEventsInEventQueue = mTracerAPIUtil.executeGetTracerEventsCommand(mappedQueryData, mTracerAPIUtil.getCurrentRequestorId());
            }
        } catch (PRException ex) {
            // A missing-session error keeps the original message; any other PRException is wrapped
            // with the cause. Both paths still run the disconnect in finally.
            if (ex.getMessage() != null && ex.getMessage().contains(String.format("session %s does not exist", aSessionId))) {
                PRRuntimeException exception = new PRRuntimeException(ex.getMessage());
                oLog.error("Exception occurred while stopping RequestorTracerSession.. \n {aTargetNodeId,aSessionId}={" + aTargetNodeId + "," + aSessionId + "}");
                oLog.error(exception);
                throw exception;
            } else {
                PRRuntimeException exception = new PRRuntimeException("Tracer session is closed. Failed to fetch remaining events.", ex);
                oLog.error("Exception occurred while stopping RequestorTracerSession.. \n {aTargetNodeId,aSessionId}={" + aTargetNodeId + "," + aSessionId + "}");
                oLog.error(exception);
                throw exception;
            }
        } finally {
            // mark delete queue so processDisconnectCommand will not fail.
            mappedQueryData.put(TracerService.TAG.TAG_DESTROY_QUEUE.toString(), "true");
            // Both flags are set in finally so the disconnect destroys the queue and skips source
            // validation even when the fetch failed.
            mappedQueryData.put("pzSkipSourceRequestorValidation", "true");

            // disconnect from Requestor
            try {
                /*
                 * execute disconnect command as the job is done
				 */
                mTracerAPIUtil.executeDisonnectCommand(mappedQueryData, new HashMap(), mTracerAPIUtil.getCurrentRequestorId());

            } catch (Exception e) {
                // Disconnect errors are only logged, so they never replace the events being
                // returned or the exception from the fetch.
                oLog.error("Error while executing disconnect command ", e);
            }
        }

        return remainingEventsInEventQueue;
    }

    @Override
    public boolean doesTracerSessionExist(String aTargetNodeId, String aSessionId) {

        if (!aTargetNodeId.equalsIgnoreCase(mTracerAPIUtil.getCurrentNodeId()))
            throw new UnsupportedOperationException("This API is supported only on current node");

        return TracerAPIUtil.getInstance().doesTracerSessionExist(aSessionId);
    }

    @Override
    @Deprecated
    public void executeActivityInCurrentThreadWithNewExecutionContext(
            StringMap aActivityKeys, ClipboardPage aPrimaryPage,
            ParameterPage aParameterPage) {
        // Runs the activity on the calling thread under a fresh executable; refuses if the current
        // executable already has an active background tracer session.
        IPRThread currentThread = (IPRThread) ThreadContainer.get();
        if (currentThread == null) {
            throw new PRRuntimeException("No thread in thread container.");
        }

        IExecutable currentExecutable = currentThread.retrieveContext();
        if (currentExecutable != null && currentExecutable.isActiveBackgroundTracerSessionAvailable()) {
            throw new PRRuntimeException("This requestor is already participating in a rule watch, stop it and try again.");
        }

        IExecutable newExecutable = null;
        boolean clearBackgroundTracerSession = false;

        try {
            if (currentExecutable != null) {
                TracerSession tracerSession = getTracerSessionOfCurrentRequestor(currentThread);
                currentExecutable.setBackgroundTracerSession(tracerSession);
                // The flag records that a session was attached, so finally detaches it only when
                // this call set it, even if the session found was null.
                clearBackgroundTracerSession = true;
            }
            // If currentExecutable is not null, this forces the new IExecutable instance to
            // be in a different tracer group than currentExecutable.
            newExecutable = getNewExecutableForThread(currentThread);
            newExecutable.doActivity(aActivityKeys, aPrimaryPage, aParameterPage);
        } finally {
            if (newExecutable != null) {
                // The new executable is popped before the background session is cleared, undoing
                // the setup in reverse order even when doActivity throws.
                newExecutable.pop();
            }
            // Detach the background tracer session that was attached above.
            if (clearBackgroundTracerSession) {
                currentExecutable.setBackgroundTracerSession(null);
            }
        }
    }

    /**
     * Retrieves the TracerSession associated with this requestor.
     *
     * @param currentThread the IPRThread for this execution
     * @return the TracerSession if found, or null
     */
    protected TracerSession getTracerSessionOfCurrentRequestor(IPRThread currentThread) {
        // The session is looked up by the requestor id of the given thread; null is returned, not
        // thrown, when none is registered.
        TracerSession tracerSession = PREngineProvider.getMon().getTracerSessionRack().getSession(currentThread.getRequestor().getId());
        if (tracerSession == null) {
            // A missing session is tolerated, so only log at debug level.
            oLog.debug(String.format("Tracer session not found for requestor '%s', current thread is '%s'",
                    currentThread.getRequestor().getId(), currentThread.getName()));
        }
        return tracerSession;
    }

    /**
     * Returns a new IExecutable instance for this thread. The executable manager will put it into a different
     * tracer group than any other existing IExecutable instance already on this requestor.
     *
     * @param currentThread the IPRThread for this execution
     * @return a new IExecutable instance
     */
    protected IExecutable getNewExecutableForThread(IPRThread currentThread) {
        return PREngineProvider.getSession().getExecutableInstance(currentThread);
    }

    @Override
    public boolean terminateRuleWatch(String aRequestorID) {

        TracerRuleWatchRackImpl ruleWatchRack = TracerRuleWatchRackImpl.getInstance();
        // Returns false without sending anything when the requestor has no rule watch.
        TracerRuleWatch ruleWatch = ruleWatchRack.requestorIsWatching(aRequestorID);

        if (ruleWatch == null) {
            if (oLog.isDebugEnabled())
                oLog.debug("Rule watch session does not exist for requestor %s", aRequestorID);
            return false;
        }

        String insKey = ruleWatch.getInsKey();
        Map<String, String> mappedQueryData = new HashMap<String, String>();
        mappedQueryData.put("pySessionType", "RULEWATCH");
        mappedQueryData.put("pzDebugConnection", aRequestorID);
        mappedQueryData.put("pzNodeID", mTracerAPIUtil.getCurrentNodeId());
        // The watch's instance key identifies which rule watch session to disconnect.
        mappedQueryData.put("pyWatchInsKey", insKey);

        // mark delete queue so processDisconnectCommand will not fail.
        mappedQueryData.put(TracerService.TAG.TAG_DESTROY_QUEUE.toString(), "true");

        // The operator id is that of the watched requestor itself, since this path has no separate
        // source requestor.
        String sourceOperatorID = TracerAPIUtil.getInstance().getOperatorIdOfRequestor(aRequestorID);
        try {
            /*
             * execute disconnect command as the job is done
             */
            DisconnectCommandForRuleWatchSession.getInstance()
                    .disconnect(new TracerRequest(TracerService.CLIENT_COMMAND.DISCONNECT, mappedQueryData, null, aRequestorID,
                            null, false, sourceOperatorID, null));
        } catch (Exception e) {
            oLog.error("Error while terminating rule watch for requestor id :  " + aRequestorID, e);
            // Disconnect failures are logged and reported as false rather than thrown.
            return false;
        }
        return true;
    }

    @Override
    public void pauseRequestorTracerSession(String aTargetNodeId, String aSessionId) {
        if (!aTargetNodeId.equalsIgnoreCase(mTracerAPIUtil.getCurrentNodeId()))
            throw new UnsupportedOperationException("This API is supported only on current node");

        // get session status
        TracerSessionStatus sessionStatus = mTracerAPIUtil.getTracerSessionStatus(aSessionId);
        // A missing session is logged and thrown; an already paused session is only noted at debug
        // level and the disconnect is still sent.
        if (sessionStatus.equals(TracerSessionStatus.SESSION_DOES_NOT_EXIST)) {
            PRRuntimeException exception = new PRRuntimeException(String.format("session %s does not exist", aSessionId));
            oLog.error("Exception occurred while pausing RequestorTracerSession.. \n {aTargetNodeId,aSessionId}={" + aTargetNodeId + "," + aSessionId + "}");
            oLog.error(exception);
            throw exception;
        }

        if (oLog.isDebugEnabled() && sessionStatus.equals(TracerSessionStatus.PAUSED))
            oLog.debug("Tracer session is already paused.");

        // setup query data
        Map mappedQueryData = new HashMap();

        mappedQueryData.put("pySessionType", "STANDARD");
        mappedQueryData.put("pzNodeID", aTargetNodeId);

        mappedQueryData.put("pzDebugConnection", aSessionId);


        // set destroy queue flag to false
        // disconnect method will not destory queue out of it.
        mappedQueryData.put(TracerService.TAG.TAG_DESTROY_QUEUE.toString(), String.valueOf(Boolean.FALSE));


        // Pausing is a disconnect that keeps the queue, so a later resume can reconnect and
        // continue reading. Errors here are logged and swallowed, so the caller gets no signal
        // that the pause failed.
        try {
            /*
             * execute disconnect command to pause the session
             */
            mTracerAPIUtil.executeDisonnectCommand(mappedQueryData, new HashMap(), mTracerAPIUtil.getCurrentRequestorId());

        } catch (Exception e) {
            oLog.error("Error while pausing tracer session ", e);
        }

    }

    @Override
    public TracerSessionStatus getTracerSessionStatus(String aTargetNodeId, String aSessionId) {
        if (!aTargetNodeId.equalsIgnoreCase(mTracerAPIUtil.getCurrentNodeId()))
            throw new UnsupportedOperationException("This API is supported only on current node");


        return mTracerAPIUtil.getTracerSessionStatus(aSessionId);
    }

    @Override
    public void resumeRequestorTracerSession(String aTargetNodeId, String aSessionId) {
        if (!aTargetNodeId.equalsIgnoreCase(mTracerAPIUtil.getCurrentNodeId()))
            throw new UnsupportedOperationException("This API is supported only on current node");

        // get session status
        TracerSessionStatus sessionStatus = mTracerAPIUtil.getTracerSessionStatus(aSessionId);
        // Resume mirrors pause: a missing session throws, and a session already tracing still gets
        // a connect command.
        if (sessionStatus.equals(TracerSessionStatus.SESSION_DOES_NOT_EXIST)) {
            PRRuntimeException exception = new PRRuntimeException(String.format("session %s does not exist", aSessionId));
            oLog.error("Exception occurred while resuming RequestorTracerSession.. \n {aTargetNodeId,aSessionId}={" + aTargetNodeId + "," + aSessionId + "}");
            oLog.error(exception);
            throw exception;
        }

        if (oLog.isDebugEnabled() && sessionStatus.equals(TracerSessionStatus.TRACING))
            oLog.debug("Tracer session is already running.");
        // setup query data
        Map mappedQueryData = new HashMap();

        mappedQueryData.put("pySessionType", "STANDARD");
        mappedQueryData.put("pzNodeID", aTargetNodeId);

        mappedQueryData.put("pzDebugConnection", aSessionId);

        Map resultMap = new HashMap();

        String sourceRequestorId = mTracerAPIUtil.getCurrentRequestorId();
        String operatorIdOfSourceRequestor = mTracerAPIUtil.getOperatorIdOfRequestor(sourceRequestorId);

        try {
            /*
             * execute command to connect to requestor
             */
            boolean isTracingBackgroundRequestor = TracerAPIUtil.getInstance().isBackgroundRequestor(aSessionId);
            // Unlike startRequestorTrace, no settings are populated and no validation runs before
            // reconnecting.
            mTracerAPIUtil.executeConnectCommand(mappedQueryData, resultMap, isTracingBackgroundRequestor, sourceRequestorId, operatorIdOfSourceRequestor);
        } catch (Exception e) {
            // report client
            throw new PRRuntimeException(e.getMessage());
        }
    }
}
