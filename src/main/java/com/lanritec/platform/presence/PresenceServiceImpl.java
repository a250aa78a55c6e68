/*
 * Gives callers operator presence: setting and clearing attributes, querying records and counting
 * sessions, with reads going to a PresenceDataGrid and attribute writes to a
 * PresenceDataProcessor. start does the setup only when the settings report presence enabled: it
 * initializes the grid and the concurrent browser requestor service, then subscribes event-bus
 * listeners, and stop undoes this only after a completed start. Attribute writes, queries and the
 * thread-based record lookup first check that presence is enabled and throw PresenceException if
 * it is not, while several other reads go straight to the grid. Methods that need a tenant read it
 * from the requestor of the thread held in ThreadContainer.
 */
package com.lanritec.platform.presence;

import com.google.inject.Inject;
import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.presence.PresenceException;
import com.lanritec.belvarex.pub.presence.PresenceQueryClause;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.presence.PresenceServiceInternal;
import com.lanritec.belvarex.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.platform.presence.daemon.PresenceSessionStateTracker;
import com.lanritec.platform.presence.listener.NodeLifeCycleEventListener;
import com.lanritec.platform.presence.listener.PresenceBlacklistOperatorsEventListener;
import com.lanritec.platform.presence.listener.PresencePublishEvent;
import com.lanritec.platform.presence.listener.PresencePublishEventListener;
import com.lanritec.platform.presence.listener.PresenceStandardLifeCycleListener;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;
import com.lanritec.platform.presence.query.PresenceQueryTokenizer;
import com.lanritec.platform.presence.query.PresenceQueryValidator;
import com.lanritec.platform.presence.sessionconcurrency.system.ConcurrentBrowserRequestorsServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public class PresenceServiceImpl implements PresenceServiceInternal {

    /**
     * Registers this class's revision string with ModuleVersion when the class loads; the field is
     * not read anywhere else here.
     */
    private static final String VERSION = ModuleVersion.register("$Id: PresenceServiceImpl.java 207693 2016-08-11 23:17:59Z jdoe $");
    static final LogHelper oLog = new LogHelper(PresenceServiceImpl.class);

    /**
     * Set only at the end of start on an enabled service, so stop on an instance that skipped
     * setup unsubscribes nothing.
     */
    private boolean mIsStarted = false;
    private PresenceDataGrid mDataGrid;
    private Boolean mIsEnabled = null;
    private PresenceDataProcessor mDataProcessor;
    private IPresenceQueryEngine mQueryEngine;
    private PresenceStandardLifeCycleListener mStandardLifeCylceListener;
    private PresencePublishEventListener mPresencePublishEventListener;
    private PresenceSessionStateTracker mPresenceSessionStateTracker;
    private PresenceLifeCycleEventManager mPresenceLifeCycleEventManager;
    private PresenceBlacklistOperatorsEventListener mPresenceBlacklistOperatorsEventListener;
    private NodeLifeCycleEventListener mNodeLifeCycleEventListener;
    private ConcurrentBrowserRequestorsService mConcurrentBrowserRequestorsService;

    /**
     * Source of the enabled flag; isEnabled asks it on every call rather than caching the answer.
     */
    private PresenceSettings presenceSettings;

    /**
     * Guice supplies every collaborator except the blacklist listener, which start creates; the
     * constructor only stores them and all setup waits for start.
     */
    @Inject
    public PresenceServiceImpl(PresenceDataGrid dataGrid,
                               PresenceDataProcessor dataProcessor,
                               PresenceLifeCycleEventManager presenceLifeCycleEventManager,
                               ConcurrentBrowserRequestorsService concurrentBrowserRequestorsService,
                               IPresenceQueryEngine queryEngine,
                               PresenceStandardLifeCycleListener standardLifeCylceListener,
                               PresencePublishEventListener presencePublishEventListener,
                               NodeLifeCycleEventListener nodeLifeCycleEventListener,
                               PresenceSessionStateTracker presenceSessionStateTracker, PresenceSettings presenceSettings) {
        mDataGrid = dataGrid;
        mDataProcessor = dataProcessor;
        mPresenceLifeCycleEventManager = presenceLifeCycleEventManager;
        mConcurrentBrowserRequestorsService = concurrentBrowserRequestorsService;
        mQueryEngine = queryEngine;
        mStandardLifeCylceListener = standardLifeCylceListener;
        mPresencePublishEventListener = presencePublishEventListener;
        mNodeLifeCycleEventListener = nodeLifeCycleEventListener;
        mPresenceSessionStateTracker = presenceSessionStateTracker;
        this.presenceSettings = presenceSettings;
    }

    @Override
    public void start() {

        // A disabled service returns before touching the grid or the event bus, leaving mIsStarted
        // false.
        if(!isEnabled()) {
            oLog.debug("Presence Service is Disabled. To enable it use prconfig setting operatorpresence/enabled=true. It needs a server restart");
            return;
        }

        // start and stop both cast the injected concurrency service to
        // ConcurrentBrowserRequestorsServiceImpl, so it must be that class. The grid is
        // initialized before the service is handed this instance, and both happen before any
        // listener subscribes, so no event reaches a listener before that setup.
        mDataGrid.initialize();
        ((ConcurrentBrowserRequestorsServiceImpl) mConcurrentBrowserRequestorsService).initialize(this, true);
        //IMPORTANT: we register event listeners post initialization.
        EventBus.subscribe(RequestorLifeCycleEvent.class, mStandardLifeCylceListener);
        EventBus.subscribe(PresencePublishEvent.class, mPresencePublishEventListener);
        EventBus.subscribe(NodeLifeCycleEvent.class, mNodeLifeCycleEventListener);

        // subscribe this only in single tenant environment
        if(!PREngineProvider.getData().isMultiTenantEnvironment()){
            // Created and subscribed to changes of the blacklisted-operators system setting only
            // on this single-tenant path; in a multi-tenant environment the field stays null.
            mPresenceBlacklistOperatorsEventListener = new PresenceBlacklistOperatorsEventListener();
            PREngineProvider.getExec().getSystemSettings().subscribeForSettingChange(PresenceSettings.BLACKISTED_OPERATORS_SETTING_RULESET, PresenceSettings.BLACKISTED_OPERATORS_SETTING_NAME, mPresenceBlacklistOperatorsEventListener);
        }

        mIsStarted = true;
    }

    @Override
    public boolean setAttributes(String aOperatorId, String aCustomCategoryName, Map<String, String> aCustomAttributeNameAndValues, Map<String, String> aStandardAttributeNameAndValues) throws PresenceException {
        // The operator id is lower-cased before it reaches the data processor.
        validatePresenceAvailability();
        return mDataProcessor.setAttributes(aOperatorId.toLowerCase(), aCustomCategoryName, aCustomAttributeNameAndValues, aStandardAttributeNameAndValues, true);
    }

    @Override
    public List<PresenceRecord> queryPresence(String aQueryString, List<PresenceQueryClause> aQueryClauses,
                                              String aCategoryToReturn) throws PresenceException {

        validatePresenceAvailability();
        // A null clause list becomes an empty list, so the validators and the query engine never
        // receive null.
        List<PresenceQueryClause> queryClauses = aQueryClauses == null ? new ArrayList<>() : aQueryClauses;
        //Validate inputs
        validateQueryInputs(aQueryString, queryClauses, aCategoryToReturn);

        // Tokenizing runs only after input validation, and the engine evaluates this token list
        // rather than the raw string.
        List<String> tokens = PresenceQueryTokenizer.tokenizeExpression(aQueryString);
        //Query clause identifiers in the expression should match clauses passed in
        validateQueryClausesWithTokens(queryClauses, tokens);

        if (oLog.isDebugEnabled()) {
            oLog.debug("Expression %s after tokenizing %s", aQueryString, tokens);
        }
        return mQueryEngine.queryPresence(tokens, queryClauses, aCategoryToReturn);
    }

    /**
     * Each token classified as VAR must equal String.valueOf of some clause identifier; tokens of
     * any other class are skipped. For example, with clauses identified 1 and 2, a VAR token 3
     * matches neither and raises PresenceRuntimeException. Clauses that the expression never
     * mentions are not reported.
     */
    private void validateQueryClausesWithTokens(List<PresenceQueryClause> aQueryClauses, List<String> tokens) throws PresenceException {
        for (String token : tokens) {
            if (!PresenceQueryValidator.getInstance().classifyToken(token).equals(PresenceQueryValidator.Token.VAR)) {
                continue;
            }
            boolean hasFound = false;
            for (PresenceQueryClause clause : aQueryClauses) {
                if (token.equals(String.valueOf(clause.getQueryClauseIdentifier()))) {
                    hasFound = true;
                    break;
                }
            }
            if (!hasFound) {
                throw new PresenceRuntimeException("Query Clause doesn't exist for Clause Identifier: " + token);
            }
        }
    }

    /**
     * Rejects a blank category, then any mismatch between string and clauses: a non-empty query
     * string needs at least one clause, and a non-empty clause list needs a non-empty string. An
     * empty string with no clauses passes.
     */
    private void validateQueryInputs(String aQueryString, List<PresenceQueryClause> aQueryClauses, String aCategoryToReturn) throws PresenceException {
        if (StringUtils.isBlank(aCategoryToReturn)) {
            throw new PresenceRuntimeException("categoryToReturn cannot be null or empty");
        }

        if (!StringUtils.isEmpty(aQueryString) && CollectionUtils.isEmpty(aQueryClauses)) {
            throw new PresenceRuntimeException("You should have query clauses.");
        }

        if (null != aQueryClauses && !aQueryClauses.isEmpty() && StringUtils.isEmpty(aQueryString)) {
            throw new PresenceRuntimeException("You should have query string.");
        }
    }

    /**
     * Returns the same processor as getDataProcessor.
     */
    public PresenceDataProcessor getDataStore() {
        return mDataProcessor;
    }

    public PresenceSessionStateTracker getPresenceTracker() {
        return mPresenceSessionStateTracker;
    }


    public PresenceLifeCycleEventManager getPresenceLifeCycleEventManager() {
        return mPresenceLifeCycleEventManager;
    }

    @Override
    public void stop() {
        // Only a completed start leads to the three event-bus listeners being unsubscribed and the
        // concurrency service being destroyed.
        if (mIsStarted) {
            EventBus.unsubscribe(RequestorLifeCycleEvent.class, mStandardLifeCylceListener);
            EventBus.unsubscribe(PresencePublishEvent.class, mPresencePublishEventListener);
            EventBus.unsubscribe(NodeLifeCycleEvent.class, mNodeLifeCycleEventListener);
            ((ConcurrentBrowserRequestorsServiceImpl) mConcurrentBrowserRequestorsService).destroy();
        }
    }

    @Override
    public boolean isEnabled() {
        return presenceSettings.isPresenceEnabled();
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }


    @Override
    public PresenceRecord getPresenceRecordByRequestorId(String requestorId) {

        // The grid lookup takes a list, so the single id is wrapped in one.
        List<String> operatorsIds = Arrays.asList(requestorId);
        List<? extends PresenceRecord> operatorRecords = mDataGrid.getPresenceRecordsByRequestorIds(operatorsIds);

        PresenceRecord presenceRecord = null;

        // Zero records gives null with a debug log, one gives that record, and two or more throw
        // PresenceRuntimeException with the count. There is no enabled check on this path.
        switch (operatorRecords.size()) {
            case 0:
                oLog.debug("No presence record found for given requestor. Requestor Id:%s", requestorId);
                break;
            case 1:
                presenceRecord = operatorRecords.get(0);
                break;
            default:
                throw new PresenceRuntimeException("More than one presence record found for given requestor. RequestorId Id: " + requestorId + ", No of records found: " + operatorRecords.size());
        }

        return presenceRecord;
    }

    /**
     * Guard used before attribute writes, queries and the thread-based getPresenceRecord; throws
     * PresenceException when presence is disabled.
     */
    private void validatePresenceAvailability() throws PresenceException {
        if(!isEnabled()) {
            throw new PresenceException("Presence Service is Disabled. To enable it use prconfig setting operatorpresence/enabled=true. It needs a server restart");
        }
    }

    @Override
    public void setCurrentRequestorStateAsDisconnected() {
        if (!isEnabled()) {
            oLog.debug("Skipping update of presence state of requestor to disconnected , as Presence Service is disabled");
            return;
        }

        // Without a thread in ThreadContainer this throws PRRuntimeException. A requestor whose
        // authentication reports a timeout is left as is, so only requestors that have not timed
        // out are marked disconnected.
        PRThread currentThread = ThreadContainer.get();
        if (null != currentThread) {
            String currentReqID = currentThread.getRequestor().getId();
            IAuthentication auth = ((IPRRequestor) currentThread.getRequestor()).getAuthentication();
            if (!auth.isTimedOut(false)) {
                mPresenceLifeCycleEventManager.updateSessiontoDisconnected(currentReqID);
            }
        } else {
            // very unlikely that we would have current thread null
            throw new PRRuntimeException("Current thread is null.");
        }
    }

    @Override
    public long getActiveSessionCount(String aNodeId) {
        // Adds up, over all records on the node, the sessions that FilterActiveSession accepts for
        // that node. CollectionUtils.filter removes the rejected sessions from each record's list
        // in place before its size is added, so records must be PresenceRecordInternal. Example:
        // records holding 3 and 1 sessions, of which 2 and 1 pass, give 3. A null session list
        // adds nothing.
        List<? extends PresenceRecord> recordsList = mDataGrid.getPresenceRecordsByNodeId(aNodeId);
        long activeSessionCount = 0;
        for(PresenceRecord presenceRecord: recordsList) {
            List<PresenceRecord.Session> aSession = ((PresenceRecordInternal)presenceRecord).getSessions();
            if(null != aSession) {
                CollectionUtils.filter(aSession, new FilterActiveSession(this, aNodeId));
                activeSessionCount += aSession.size();
            }
        }
        return activeSessionCount;
    }

    @Override
    public PresenceRecord getPresenceRecord(String operatorId, String customCategory) throws PresenceException {
        validatePresenceAvailability();
        // The tenant hash comes from the current thread's requestor, so a thread must be in
        // ThreadContainer. The operator id goes to the grid without trimming or lower-casing.
        PRThread thread = ThreadContainer.get();
        String tenantHash = ((IPRRequestor)thread.getRequestor()).getTenantIDHash();
        return mDataGrid.getPresenceRecord(operatorId, tenantHash, customCategory);
    }

    @Override
    public PresenceRecord getPresenceRecord(String aOperatorId, String aTenantHash, String aCustomCategory) {
        // Takes an explicit tenant hash and skips the enabled check; a missing record is logged at
        // debug level and returned as null.
        PresenceRecord presenceRecord = mDataGrid.getPresenceRecord(aOperatorId, aTenantHash, aCustomCategory);
        if (presenceRecord == null) {
            oLog.debug("No presence record found for given OperatorId Id:%s & tenantHash:%s", aOperatorId, aTenantHash);
        }
        return presenceRecord;
    }

    @Override
    public Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String requestorId) {
        return mDataGrid.activeSessionsForAnOperatorUsingRequestorId(requestorId);
    }

    @Override
    public Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String operatorId) {
        // The tenant again comes from the current thread, and this operator id is lower-cased,
        // whereas the requestor-id variant passes its id straight to the grid.
        PRThread thread = ThreadContainer.get();
        String tenantHash = ((IPRRequestor)thread.getRequestor()).getTenantIDHash();
        return mDataGrid.activeSessionsForAnOperatorUsingOperatorId(operatorId.toLowerCase(), tenantHash);
    }

    @Override
    public boolean clearCustomAttributes(String aOperatorId, String aCustomCategoryName) throws PresenceException {
        validatePresenceAvailability();
        // Both inputs must be non-blank; the operator id is then trimmed and lower-cased, so " Op1
        // " becomes "op1".
        if (!StringUtils.isBlank(aOperatorId) && !StringUtils.isBlank(aCustomCategoryName)) {
            if (oLog.isTraceEnabled()) {
                // A new Exception captures the current stack for the trace call and is built only
                // when tracing is enabled.
                oLog.trace(new Exception(), "Clearing custom attributes for operator: %s, custom category: %s", aOperatorId, aCustomCategoryName);
            }
            return getDataProcessor().clearCustomAttributes(aOperatorId.trim().toLowerCase(), aCustomCategoryName);

        } else {
            throw new PresenceException("Invalid inputs. OperatorId and/or custom category name is blank");
        }

    }

    public PresenceDataProcessor getDataProcessor() {
        return this.mDataProcessor;
    }

    @Override
    public boolean setAttributes(String aOperatorId, ClipboardPage aCustomAttributesClipboardPage) throws PresenceException {
        validatePresenceAvailability();
        // Needs a non-blank operator id and a non-null page; the page's getXML is called only
        // inside the trace guard.
        if (!StringUtils.isBlank(aOperatorId) && null != aCustomAttributesClipboardPage) {
            if (oLog.isTraceEnabled()) {
                oLog.trace(new Exception(), "Setting custom attributes for operator: %s, customAtrributePage: %s", aOperatorId, aCustomAttributesClipboardPage.getXML());
            }
            return getDataProcessor().setAttributes(aOperatorId.trim().toLowerCase(), aCustomAttributesClipboardPage);

        } else {
            throw new PresenceException("Invalid inputs. OperatorId is blank || clipboard page is null");
        }
    }

    @Override
    public List<PresenceRecord> getAllPresenceRecords(String customCategory) {
        return mDataGrid.getAllPresenceRecords(customCategory);
    }

    @Override
    public void defragmentPresenceSessions() throws DatabaseException {
        // Delegates to the grid with no enabled check; a DatabaseException from the grid
        // propagates to the caller.
        mDataGrid.defragmentPresenceSessions();
    }
}
